package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.share.certificate.WebServerKeyStoreManager;
import com.hp.tpd.share.logger.Logger;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSRUtils2 {
    private static CSRUtils2 instance = null;
    private static Logger logger = Logger.getLogger(CSRUtils2.class);



    public static final String CA_CERTIFICATE_ALIAS = "caroot";
    public static final int MAX_CERTIFICATE_VALUE = 2;
    public static final String SIGNED_CERTIFICATE_START = "-----BEGIN CERTIFICATE-----";
    public static final String SIGNED_CERTIFICATE_END = "-----END CERTIFICATE-----";
    public static final String SERVER_CERTIFICATE = "server_certificate";
    public static final String CA_CERTIFICATE = "ca_certificate";

    public static final String CSR_TEMP_KEYSTORE = "etc/csr/temp_keystore";

    public static CSRUtils2 getInstance() throws Exception {
        if (instance == null) {
            instance = new CSRUtils2();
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
        Pattern p = Pattern.compile("(?sm)^" + Pattern.quote(startPattern) + ".*?" + Pattern.quote(endPattern) + "$");
        Matcher m = p.matcher(certificates);
        List<String> tokens = new ArrayList<String>();
        while (m.find()) {
            tokens.add(m.group());
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * Util to identify if the device certificate is CA signed.
     * @param certificate
     * @return
     * @throws Exception
     */
    public boolean isCASignedCertificate(String certificate) throws Exception {
        String certType = null;

        if (certificate == null) {
            throw new Exception("Invalid certificate details");
        }

        try {
            InputStream is = new StringBufferInputStream(certificate);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(is);
            X509Certificate tcert = null;
            tcert = (X509Certificate) cert;
            int pathLenConstraint = tcert.getBasicConstraints();
            System.out.println("Certificate pathLenConstraint :" + pathLenConstraint + " \n");
            if(pathLenConstraint == -1) {
                return false;
            } else {
                return  true;
            }
        } catch (CertificateException ex) {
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

        if (certificates != null && (certificates.length > MAX_CERTIFICATE_VALUE || certificates.length == 0)) {
            logger.error(
                "Invalid certificate data. More that two certificates are not allowed: Number of certificate: "
                    + certificates.length);
            throw new Exception(
                "Invalid certificate data. More that two certificates are not allowed: Number of certificate: "
                    + certificates.length);
        }

        if (certificates != null) {
            if (certificates.length == MAX_CERTIFICATE_VALUE) {
                WebServerKeyStoreManager wsksm = new WebServerKeyStoreManager();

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
                boolean certificateIsCA = isCASignedCertificate(certificates[0]);

                if (certificateIsCA) {
                    logger.error("Invalid certificate data. Certificate is CA certificate.");
                    throw new Exception("Invalid certificate data. Certificate is CA certificate.");
                }

                serverCertificate = certificates[0];
            }

            if (serverCertificate != null) {
                certificateMap.put(SERVER_CERTIFICATE, serverCertificate);
            }
            if (caCertificate != null) {
                certificateMap.put(CA_CERTIFICATE, caCertificate);
            }
        }

        return certificateMap;
    }


}
