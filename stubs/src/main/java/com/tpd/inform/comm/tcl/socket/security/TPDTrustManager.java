/* Stand-in for the missing array client library (com.tpd.inform): the truststore of approved array certificates. */
package com.tpd.inform.comm.tcl.socket.security;

import com.tpd.inform.data.comm.TPDCertificate;
import com.tpd.inform.data.comm.TPDValidateCertificateIfc;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.util.TPDDirUtil;
import com.tpd.inform.util.TPDI18N;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The truststore of approved array certificates, a PKCS12 file
 * &lt;data&gt;/&lt;app dir&gt;/&lt;store dir&gt;/&lt;name&gt;.p12 holding each certificate under
 * its fingerprint.
 */
public class TPDTrustManager {

    /** Folder of the truststores a connect checks. */
    public static final String DEFAULT_STORE_DIR = "security";

    /** Integrity password of the truststore, which holds only public certificates. */
    private static final char[] PASSWORD = "trusted-arrays".toCharArray();
    private static final Object LOCK = new Object();

    private final String trustStoreName;
    private final String storeDir;

    /**
     * Opens the named truststore in the folder. The validator is not used here: a connect asks the
     * one registered with TPDApi.
     */
    public TPDTrustManager(String trustStoreName, String storeDir, TPDValidateCertificateIfc validator) {
        this.trustStoreName = trustStoreName;
        this.storeDir = storeDir;
    }

    /**
     * Adds an approved certificate under its fingerprint.
     */
    public void saveCertificate(X509Certificate cert, TPDCertificate tpdCert) throws TPDException {
        synchronized (LOCK) {
            KeyStore store = load(getFile());
            try {
                store.setCertificateEntry(tpdCert.getFingerprint(), cert);
            } catch (GeneralSecurityException e) {
                throw new TPDException("Failed to add the certificate: " + e.getMessage(), e);
            }
            save(store);
        }
    }

    /**
     * Removes the certificate with the fingerprint; fails when it is not in the truststore.
     */
    public void removeCertificate(String fingerprint) throws TPDException {
        synchronized (LOCK) {
            KeyStore store = load(getFile());
            try {
                if (fingerprint == null || !store.containsAlias(fingerprint)) {
                    throw new TPDException("No certificate with fingerprint " + fingerprint + " in the truststore");
                }
                store.deleteEntry(fingerprint);
            } catch (GeneralSecurityException e) {
                throw new TPDException("Failed to remove the certificate: " + e.getMessage(), e);
            }
            save(store);
        }
    }

    /**
     * Accepts a self-signed array chain when its certificate is in any truststore of the folder, or
     * when the validator approves it for this connection. Otherwise fails with the CERT_AUTH_FAILED
     * text followed by " CERT=" and the fingerprint.
     */
    public static void checkServerTrusted(String storeDir, TPDValidateCertificateIfc validator,
            TPDCertificate[] chain) throws TPDException {
        TPDCertificate leaf = chain[0];
        File[] files = new File(TPDDirUtil.getAppDirectory(), storeDir)
                .listFiles((dir, name) -> name.endsWith(".p12"));
        synchronized (LOCK) {
            for (File file : files == null ? new File[0] : files) {
                try {
                    if (leaf.getX509cert().equals(load(file).getCertificate(leaf.getFingerprint()))) {
                        return;
                    }
                } catch (GeneralSecurityException e) {
                    throw new TPDException("Failed to read the truststore " + file + ": " + e.getMessage(), e);
                }
            }
        }
        if (validator != null && validator.validateSelfSigned(leaf)) {
            return;
        }
        throw new TPDException(TPDI18N.getLocalizedString("Error.CERT_AUTH_FAILED") + " CERT=" + leaf.getFingerprint());
    }

    private File getFile() {
        return new File(new File(TPDDirUtil.getAppDirectory(), storeDir), trustStoreName + ".p12");
    }

    private static KeyStore load(File file) throws TPDException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, PASSWORD);
                }
            } else {
                store.load(null, PASSWORD);
            }
            return store;
        } catch (IOException | GeneralSecurityException e) {
            throw new TPDException("Failed to open the truststore " + file + ": " + e.getMessage(), e);
        }
    }

    private void save(KeyStore store) throws TPDException {
        File file = getFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        } catch (IOException | GeneralSecurityException e) {
            throw new TPDException("Failed to write the truststore " + file + ": " + e.getMessage(), e);
        }
    }
}
