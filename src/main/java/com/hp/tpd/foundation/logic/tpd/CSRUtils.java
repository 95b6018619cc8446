/*
 * Handles certificate signing requests and uploaded PEM certificates. splitCertificates cuts PEM
 * text into blocks with getCertificates, classifies each block with isCASignedCertificate through
 * its basic constraints, and returns a map keyed by SERVER_CERTIFICATE and, when present,
 * CA_CERTIFICATE. generateCSR makes an RSA key pair, builds the subject and optional alternative
 * names, signs the request, and stores the key, the request and the fields it was given. readFile
 * and deleteFile reach files such as CSR_FILE and CSR_FIELDS_FILE under the data directory, and
 * verifyCertAuthority checks that a certificate is linked to its issuer.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.google.gson.Gson;
import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.certificate.StoreManager;
import com.hp.tpd.share.certificate.StoreManagerException;
import com.hp.tpd.share.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Certificate signing requests (generation, pending request files under the data directory) and
 * the splitting of uploaded PEM certificates.
 */
public class CSRUtils {
    /**
     * Shared instance, created on the first getInstance call and returned on every later one.
     */
    private static CSRUtils instance = null;
    private static Logger logger = Logger.getLogger(CSRUtils.class);



    public static final String CA_CERTIFICATE_ALIAS = "caroot";
    /**
     * Upper bound on the certificate blocks splitCertificates accepts: one server certificate plus
     * at most one CA certificate.
     */
    public static final int MAX_CERTIFICATE_VALUE = 2;
    public static final String SIGNED_CERTIFICATE_START = "-----BEGIN CERTIFICATE-----";
    public static final String SIGNED_CERTIFICATE_END = "-----END CERTIFICATE-----";
    /**
     * Keys of the map returned by splitCertificates.
     */
    public static final String SERVER_CERTIFICATE = "server_certificate";
    public static final String CA_CERTIFICATE = "ca_certificate";

    /**
     * Paths relative to the data directory; generateCSR writes them, and readFile and deleteFile
     * take them as arguments.
     */
    public static final String CSR_TEMP_KEYSTORE = "etc/csr/temp_keystore";
    public static final String CSR_FILE = "etc/csr/server.csr";
    public static final String CSR_FIELDS_FILE = "etc/csr/lastCSRFields.json";
    /**
     * Key size used when generateCSR receives a blank keySize.
     */
    private static final int DEFAULT_KEY_SIZE = 2048;

    public static CSRUtils getInstance() {
        if (instance == null) {
            instance = new CSRUtils();
        }

        return instance;
    }

    /**
     * Util to get CA signed certificates based on BEGIN and END.
     * @param certificates
     * @param startPattern
     * @param endPattern
     * @return
     */
    public String[] getCertificates(String certificates, String startPattern, String endPattern) {
        // Flag s lets the dot cross line breaks and flag m makes ^ and $ match at line boundaries,
        // so a block must begin at a line start and end at a line end. The lazy .*? makes each
        // match stop at the nearest end marker, so two concatenated PEM blocks give two tokens
        // rather than one. The markers are quoted, so their dashes are matched literally.
        Pattern p = Pattern.compile("(?sm)^" + Pattern.quote(startPattern) + ".*?" + Pattern.quote(endPattern) + "$");
        Matcher m = p.matcher(certificates);
        List<String> tokens = new ArrayList<String>();
        while (m.find()) {
            tokens.add(m.group());
        }
        // Text with no complete block gives an empty array.
        return tokens.toArray(new String[0]);
    }

    /**
     * Util to identify if the device certificate is CA signed.
     * @param certificate
     * @return
     * @throws Exception
     */
    public boolean isCASignedCertificate(String certificate) throws Exception {
        if (certificate == null) {
            throw new Exception("Invalid certificate details");
        }

        try {
            InputStream is = new StringBufferInputStream(certificate);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(is);
            X509Certificate tcert = (X509Certificate) cert;
            // getBasicConstraints returns -1 for a certificate that is not a CA and otherwise the
            // path length constraint, so a CA with a path length of 0 returns 0 and still counts
            // as a CA here.
            int pathLenConstraint = tcert.getBasicConstraints();
            System.out.println("Certificate pathLenConstraint :" + pathLenConstraint + " \n");
            if(pathLenConstraint == -1) {
                return false;
            } else {
                return  true;
            }
        } catch (CertificateException ex) {
            // Text that cannot be parsed as an X.509 certificate is rethrown as a plain Exception,
            // with the parse error as its cause.
            throw new Exception("Failed to identify the Server and CA certificate", ex);
        }
    }

    /**
     * Split device and CA certificate from pem file content.
     * @param codeCertificates
     * @return
     * @throws Exception
     */
    public HashMap<String, Object> splitCertificates(String codeCertificates) throws Exception {
        HashMap<String, Object> certificateMap = new HashMap<String, Object>();
        String serverCertificate = null;
        String caCertificate = null;

        String[] certificates =
            getCertificates(codeCertificates, SIGNED_CERTIFICATE_START, SIGNED_CERTIFICATE_END);

        // Both zero blocks and more than two blocks are rejected, so later code can rely on having
        // one or two.
        if (certificates != null && (certificates.length > MAX_CERTIFICATE_VALUE || certificates.length == 0)) {
            logger.error(
                "Invalid certificate data. More that two certificates are not allowed: Number of certificate: "
                    + certificates.length);
            throw new Exception(
                "Invalid certificate data. More that two certificates are not allowed: Number of certificate: "
                    + certificates.length);
        }

        if (certificates != null) {
            // With two blocks, exactly one must be a CA, in either order. For [server, CA] the
            // first check is false and the second true, so the CA comes from index 1 and the
            // server certificate from index 0.
            if (certificates.length == MAX_CERTIFICATE_VALUE) {
                boolean firstCertificateIsCA = isCASignedCertificate(certificates[0]);
                boolean secondCertificateIsCA = isCASignedCertificate(certificates[1]);

                if (firstCertificateIsCA && secondCertificateIsCA) {
                    logger.error("Invalid certificate data. Both certificates are CA certificates.");
                    throw new Exception("Invalid certificate data. Both certificates are CA certificates.");
                }

                if (!firstCertificateIsCA && !secondCertificateIsCA) { // both are not CAs
                    logger.error("Invalid certificate data. Both certificates are server certificates.");
                    throw new Exception("Invalid certificate data. Both certificates are server certificates.");
                }

                // set serverCertificate and caCertificate variable
                if (firstCertificateIsCA) {
                    caCertificate = certificates[0];
                    serverCertificate = certificates[1];
                } else {
                    caCertificate = certificates[1];
                    serverCertificate = certificates[0];
                }
            } else {
                // A single block must be a server certificate, so the map then holds only the
                // SERVER_CERTIFICATE key.
                boolean certificateIsCA = isCASignedCertificate(certificates[0]);

                if (certificateIsCA) {
                    logger.error("Invalid certificate data. Certificate is CA certificate.");
                    throw new Exception("Invalid certificate data. Certificate is CA certificate.");
                }

                serverCertificate = certificates[0];
            }

            // On success the server certificate is always set; the CA entry exists only when two
            // blocks were given.
            if (serverCertificate != null) {
                certificateMap.put(SERVER_CERTIFICATE, serverCertificate);
            }
            if (caCertificate != null) {
                certificateMap.put(CA_CERTIFICATE, caCertificate);
            }
        }

        return certificateMap;
    }

    /**
     * Generates a certificate signing request for a new RSA key pair of the given size (2048 when
     * blank). Blank subject fields are left out; subjectAltName is a comma-separated list of
     * "DNS:name", "IP:address" or bare DNS names. The key is kept in the temporary keystore for the
     * import of the signed certificate, the request in server.csr and the fields in
     * lastCSRFields.json.
     * @return the request in PEM
     */
    public String generateCSR(String organization, String organizationUnit, String emailAddress,
        String location, String province, String countryCode, String commonName, String keySize,
        String subjectAltName)
        throws GeneralSecurityException, IOException, OperatorCreationException, StoreManagerException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A keySize of " 4096 " is trimmed to 4096; text that is not a number throws
        // NumberFormatException before any key is made.
        generator.initialize(StringUtils.isBlank(keySize) ? DEFAULT_KEY_SIZE : Integer.parseInt(keySize.trim()));
        KeyPair keyPair = generator.generateKeyPair();

        // RDNs are added in the order C, ST, L, O, OU, CN, email address, and that order is kept
        // in the subject; blank fields are skipped by addNamePart.
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        addNamePart(nameBuilder, BCStyle.C, countryCode);
        addNamePart(nameBuilder, BCStyle.ST, province);
        addNamePart(nameBuilder, BCStyle.L, location);
        addNamePart(nameBuilder, BCStyle.O, organization);
        addNamePart(nameBuilder, BCStyle.OU, organizationUnit);
        addNamePart(nameBuilder, BCStyle.CN, commonName);
        addNamePart(nameBuilder, BCStyle.EmailAddress, emailAddress);
        X500Name subject = nameBuilder.build();

        PKCS10CertificationRequestBuilder requestBuilder =
            new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        // Alternative names go into a non-critical subjectAlternativeName extension, carried in
        // the request's PKCS#9 extension-request attribute.
        if (StringUtils.isNotBlank(subjectAltName)) {
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.subjectAlternativeName, false, parseAlternativeNames(subjectAltName));
            requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        PKCS10CertificationRequest request =
            requestBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        StringWriter pem = new StringWriter();
        // try-with-resources closes the writer, which flushes the PEM into the StringWriter before
        // toString is read.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(request);
        }

        // Files are written only after the request is built: first the key into the temporary
        // keystore, then server.csr, then the fields. A failure partway leaves the files written
        // before it in place.
        StoreManager.storePrivateKey(CSR_TEMP_KEYSTORE, keyPair, subject);
        FileUtils.writeStringToFile(ServerConfig.getDataFile(CSR_FILE), pem.toString(), StandardCharsets.UTF_8);
        // The LinkedHashMap keeps insertion order in the JSON, and the fields are stored exactly
        // as given, untrimmed, including the raw keySize.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put(CSRV1.ORGANIZATION, organization);
        fields.put(CSRV1.ORGANIZATION_UNIT, organizationUnit);
        fields.put(CSRV1.EMAIL_ADDRESS, emailAddress);
        fields.put(CSRV1.LOCATION, location);
        fields.put(CSRV1.PROVINCE, province);
        fields.put(CSRV1.COUNTRY_CODE, countryCode);
        fields.put(CSRV1.COMMON_NAME, commonName);
        fields.put(CSRV1.KEY_SIZE, keySize);
        fields.put(CSRV1.SUBJECT_ALT_NAME, subjectAltName);
        FileUtils.writeStringToFile(ServerConfig.getDataFile(CSR_FIELDS_FILE), new Gson().toJson(fields),
            StandardCharsets.UTF_8);
        return pem.toString();
    }

    /**
     * Content of a file under the data directory, or null when it does not exist.
     */
    public String readFile(String relativePath) throws IOException {
        File file = ServerConfig.getDataFile(relativePath);
        return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
    }

    /**
     * Deletes a file under the data directory, if it exists.
     */
    public void deleteFile(String relativePath) {
        File file = ServerConfig.getDataFile(relativePath);
        // A failed delete is only logged, so the caller goes on without knowing whether the file
        // is gone.
        if (file.exists() && !file.delete()) {
            logger.error("Cannot delete " + file);
        }
    }

    /**
     * Whether the certificate names the issuer and is signed with the issuer's key; with a null
     * issuer, whether the certificate is self-signed.
     */
    public boolean verifyCertAuthority(X509Certificate certificate, X509Certificate issuer) {
        // A null issuer makes the certificate its own authority, so this checks for a self-signed
        // certificate.
        X509Certificate authority = issuer != null ? issuer : certificate;
        // Names are compared first, and a mismatch returns false without checking the signature.
        if (!certificate.getIssuerX500Principal().equals(authority.getSubjectX500Principal())) {
            return false;
        }
        try {
            // verify throws on a bad signature or a key it cannot use; all of these are
            // GeneralSecurityException subclasses and become false.
            certificate.verify(authority.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Blank values are left out of the subject, and other values are trimmed.
     */
    private void addNamePart(X500NameBuilder nameBuilder, ASN1ObjectIdentifier part, String value) {
        if (StringUtils.isNotBlank(value)) {
            nameBuilder.addRDN(part, value.trim());
        }
    }

    /**
     * Splits on commas: "DNS:a.example, host2" gives two dNSName entries, a.example and host2,
     * while an "IP:" prefix in any case gives an iPAddress entry. Empty items are skipped.
     */
    private GeneralNames parseAlternativeNames(String subjectAltName) {
        List<GeneralName> names = new ArrayList<GeneralName>();
        for (String name : subjectAltName.split(",")) {
            String value = name.trim();
            if (StringUtils.startsWithIgnoreCase(value, "IP:")) {
                names.add(new GeneralName(GeneralName.iPAddress, value.substring(3).trim()));
            } else if (!value.isEmpty()) {
                names.add(new GeneralName(GeneralName.dNSName, StringUtils.removeStartIgnoreCase(value, "DNS:").trim()));
            }
        }
        return new GeneralNames(names.toArray(new GeneralName[0]));
    }


}
