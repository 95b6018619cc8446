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
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * The truststore of approved array certificates, a PKCS12 file
 * &lt;data&gt;/&lt;app dir&gt;/&lt;store dir&gt;/&lt;name&gt;.p12 holding each certificate under
 * its fingerprint.
 */
public class TPDTrustManager {

    /** Name of the truststore a connect checks. */
    public static final String DEFAULT_TRUSTSTORE_NAME = "HP-3PAR-MC-TrustStore";
    /** Folder of the truststore a connect checks. */
    public static final String DEFAULT_STORE_DIR = "security";

    /** Integrity password of the truststore, which holds only public certificates. */
    private static final char[] PASSWORD = "trusted-arrays".toCharArray();
    private static final Object LOCK = new Object();

    private final String trustStoreName;
    private final String storeDir;
    private final TPDValidateCertificateIfc validator;

    /**
     * Opens the named truststore in the folder; the validator decides on untrusted certificates.
     */
    public TPDTrustManager(String trustStoreName, String storeDir, TPDValidateCertificateIfc validator) {
        this.trustStoreName = trustStoreName;
        this.storeDir = storeDir;
        this.validator = validator;
    }

    /**
     * Adds an approved certificate under its fingerprint.
     */
    public void saveCertificate(X509Certificate cert, TPDCertificate tpdCert) throws TPDException {
        synchronized (LOCK) {
            KeyStore store = load();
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
            KeyStore store = load();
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
     * Accepts a self-signed array chain when its certificate is in the truststore or the validator
     * approves it (it is then stored). Otherwise fails with the CERT_AUTH_FAILED text followed by
     * " CERT=" and the fingerprint.
     */
    public void checkServerTrusted(TPDCertificate[] chain) throws TPDException {
        TPDCertificate leaf = chain[0];
        Certificate stored;
        synchronized (LOCK) {
            try {
                stored = load().getCertificate(leaf.getFingerprint());
            } catch (GeneralSecurityException e) {
                throw new TPDException("Failed to read the truststore: " + e.getMessage(), e);
            }
        }
        if (leaf.getX509cert().equals(stored)) {
            return;
        }
        if (validator != null && validator.validateSelfSigned(leaf)) {
            saveCertificate(leaf.getX509cert(), leaf);
            return;
        }
        throw new TPDException(TPDI18N.getLocalizedString("Error.CERT_AUTH_FAILED") + " CERT=" + leaf.getFingerprint());
    }

    private File getFile() {
        return new File(new File(TPDDirUtil.getAppDirectory(), storeDir), trustStoreName + ".p12");
    }

    private KeyStore load() throws TPDException {
        File file = getFile();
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
