/* Replacement for the missing shared server module (com.hp.tpd.share): base of the certificate store managers, PKCS12 keystores under <data>/etc/ read and written through the JDK. */
package com.hp.tpd.share.certificate;

import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A PKCS12 keystore under the data directory. A key store holds one server entry (private key and
 * certificate chain) under its entry alias; a trust store holds trusted certificates by alias.
 * The file is read at each call, so a change of data directory takes effect at once.
 */
public abstract class StoreManager {

    private static Logger logger = Logger.getLogger(StoreManager.class);

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final int SELF_SIGNED_KEY_SIZE = 2048;
    private static final int SELF_SIGNED_VALIDITY_DAYS = 3650;

    private final String storePath;
    private final String entryAlias;
    private final String selfSignedSubject;

    /**
     * @param storePath keystore file, relative to the data directory
     * @param entryAlias alias of the server entry (null for a trust store)
     * @param selfSignedSubject subject of the self-signed server entry made when the store has
     *            none (null: none is made)
     */
    protected StoreManager(String storePath, String entryAlias, String selfSignedSubject) {
        this.storePath = storePath;
        this.entryAlias = entryAlias;
        this.selfSignedSubject = selfSignedSubject;
    }

    /**
     * Alias of the store's server entry.
     */
    public String getEntryAlias() {
        return entryAlias;
    }

    /**
     * Certificate chain under the alias, leaf first (one certificate for a trusted entry), or null
     * when the store has no such alias.
     */
    public X509Certificate[] getCertificateChain(String alias) throws StoreManagerException {
        KeyStore keyStore = loadStore();
        try {
            if (selfSignedSubject != null && entryAlias.equals(alias) && !keyStore.containsAlias(alias)) {
                keyStore = generateSelfSignedEntry();
            }
            if (alias == null || !keyStore.containsAlias(alias)) {
                return null;
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null) {
                chain = new Certificate[] {keyStore.getCertificate(alias)};
            }
            return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        } catch (KeyStoreException e) {
            throw new StoreManagerException("Cannot read alias " + alias + " of " + storePath, e);
        }
    }

    /**
     * Parses an RSA private key given in PEM or bare base64 (PKCS#8, or PKCS#1 "RSA PRIVATE KEY").
     * The result is the JDK's RSA private CRT key.
     */
    public PrivateKey parsePrivateKey(String data) throws StoreManagerException {
        byte[] encoded = decodeBase64(data);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            try {
                return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
            } catch (InvalidKeySpecException notPkcs8) {
                PrivateKeyInfo keyInfo = new PrivateKeyInfo(
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    RSAPrivateKey.getInstance(encoded));
                return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
            }
        } catch (GeneralSecurityException | IOException | IllegalArgumentException | IllegalStateException e) {
            throw new StoreManagerException("Invalid private key data", e);
        }
    }

    /**
     * Reads the private key kept in the keystore at the given path (relative to the data
     * directory), such as the key saved when a certificate signing request was generated.
     */
    public PrivateKey getPrivateKey(String keystorePath) throws StoreManagerException {
        if (!ServerConfig.getDataFile(keystorePath).exists()) {
            throw new StoreManagerException("No private key: " + keystorePath + " does not exist");
        }
        KeyStore keyStore = load(keystorePath);
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    return (PrivateKey) keyStore.getKey(alias, STORE_PASSWORD);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new StoreManagerException("Cannot read the private key of " + keystorePath, e);
        }
        throw new StoreManagerException("No private key in " + keystorePath);
    }

    /**
     * Parses an X.509 certificate given in PEM (the first one when there are several) or bare
     * base64.
     */
    public Certificate parseCertificate(String data) throws StoreManagerException {
        byte[] encoded = data != null && data.contains("-----BEGIN")
            ? data.trim().getBytes(StandardCharsets.US_ASCII) : decodeBase64(data);
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new StoreManagerException("Invalid certificate data", e);
        }
    }

    /**
     * Removes the entry under the alias; nothing happens when there is none.
     */
    public void deleteCertificate(String alias) throws StoreManagerException {
        KeyStore keyStore = loadStore();
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                saveStore(keyStore);
            }
        } catch (KeyStoreException e) {
            throw new StoreManagerException("Cannot delete alias " + alias + " of " + storePath, e);
        }
    }

    /**
     * Stores a private key with its certificate chain (server certificate first, root last) under
     * the alias, replacing any entry there.
     */
    public void importServerCertificatePair(String alias, PrivateKey key, Certificate[] chain)
        throws StoreManagerException {
        if (chain == null || chain.length == 0 || Arrays.asList(chain).contains(null)) {
            throw new StoreManagerException("The certificate chain is incomplete");
        }
        KeyStore keyStore = loadStore();
        setKeyEntry(keyStore, alias, key, chain);
        saveStore(keyStore);
    }

    /**
     * Saves a key pair in a new keystore at the given path (relative to the data directory), with
     * a self-signed certificate for the subject, for getPrivateKey to read back.
     */
    public static void storePrivateKey(String keystorePath, KeyPair keyPair, X500Name subject)
        throws StoreManagerException {
        KeyStore keyStore = newKeyStore();
        setKeyEntry(keyStore, "privatekey", keyPair.getPrivate(),
            new Certificate[] {createSelfSignedCertificate(keyPair, subject)});
        save(keyStore, keystorePath);
    }

    /**
     * Replaces the server entry with a new key pair and a self-signed certificate, and returns the
     * saved store.
     */
    protected KeyStore generateSelfSignedEntry() throws StoreManagerException {
        logger.info("Making a self-signed certificate " + selfSignedSubject + " in " + storePath);
        KeyPair keyPair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(SELF_SIGNED_KEY_SIZE);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new StoreManagerException("Cannot make a key pair", e);
        }
        KeyStore keyStore = loadStore();
        setKeyEntry(keyStore, entryAlias, keyPair.getPrivate(),
            new Certificate[] {createSelfSignedCertificate(keyPair, new X500Name(selfSignedSubject))});
        saveStore(keyStore);
        return keyStore;
    }

    /**
     * Aliases of the store's entries, sorted.
     */
    protected List<String> getStoreAliases() throws StoreManagerException {
        try {
            List<String> aliases = Collections.list(loadStore().aliases());
            Collections.sort(aliases);
            return aliases;
        } catch (KeyStoreException e) {
            throw new StoreManagerException("Cannot list the aliases of " + storePath, e);
        }
    }

    /**
     * Stores a trusted certificate under the alias, replacing any entry there.
     */
    protected void putTrustedCertificate(String alias, Certificate certificate) throws StoreManagerException {
        if (StringUtils.isBlank(alias) || certificate == null) {
            throw new StoreManagerException("A certificate and its alias are required");
        }
        KeyStore keyStore = loadStore();
        try {
            keyStore.setCertificateEntry(alias, certificate);
        } catch (KeyStoreException e) {
            throw new StoreManagerException("Cannot store alias " + alias + " in " + storePath, e);
        }
        saveStore(keyStore);
    }

    private KeyStore loadStore() throws StoreManagerException {
        return load(storePath);
    }

    private void saveStore(KeyStore keyStore) throws StoreManagerException {
        save(keyStore, storePath);
    }

    private static X509Certificate createSelfSignedCertificate(KeyPair keyPair, X500Name subject)
        throws StoreManagerException {
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(SELF_SIGNED_VALIDITY_DAYS));
        BigInteger serialNumber = new BigInteger(64, new SecureRandom());
        try {
            return new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, serialNumber, notBefore, notAfter, subject, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));
        } catch (OperatorCreationException | CertificateException e) {
            throw new StoreManagerException("Cannot make a self-signed certificate", e);
        }
    }

    private static void setKeyEntry(KeyStore keyStore, String alias, PrivateKey key, Certificate[] chain)
        throws StoreManagerException {
        try {
            keyStore.setKeyEntry(alias, key, STORE_PASSWORD, chain);
        } catch (KeyStoreException e) {
            throw new StoreManagerException("Cannot store the key and certificate chain under " + alias, e);
        }
    }

    private static byte[] decodeBase64(String data) throws StoreManagerException {
        if (StringUtils.isBlank(data)) {
            throw new StoreManagerException("No data given");
        }
        try {
            return Base64.getMimeDecoder().decode(data.replaceAll("-----[^-]*-----", ""));
        } catch (IllegalArgumentException e) {
            throw new StoreManagerException("Invalid base64 data", e);
        }
    }

    private static KeyStore newKeyStore() throws StoreManagerException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new StoreManagerException("Cannot make a keystore", e);
        }
    }

    private static KeyStore load(String path) throws StoreManagerException {
        File file = ServerConfig.getDataFile(path);
        if (!file.exists()) {
            return newKeyStore();
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new StoreManagerException("Cannot read keystore " + file, e);
        }
    }

    private static void save(KeyStore keyStore, String path) throws StoreManagerException {
        File file = ServerConfig.getDataFile(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, STORE_PASSWORD);
        } catch (GeneralSecurityException | IOException e) {
            throw new StoreManagerException("Cannot write keystore " + file, e);
        }
    }
}
