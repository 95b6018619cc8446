/*
 * Checks the certificate logic from start to end with certificates the test makes itself using
 * BouncyCastle. The issue and sign helpers make RSA key pairs and certificates, either self-signed
 * or signed by a test authority. pem and certificateSet turn these into the JSON the logic reads.
 * The tests cover: a CSR that is signed and imported as the web server certificate; decoding and
 * refused imports followed by a reset; client and array certificates kept by alias in separate
 * stores; and a mutual certificate that only the local admin may read. Some steps check files
 * under the shared data directory.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CSRWrapperV1;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Web server, client, array and mutual certificates and CSRs through the certificate logic. */
class DeviceCertificateLogicV1Test extends FoundationTestSupport {

    /**
     * A new instance for each test; the stores it uses live under the shared data directory, so
     * earlier tests in the same class can affect them.
     */
    private final DeviceCertificateLogicV1 certificateLogic = new DeviceCertificateLogicV1();

    /**
     * Pairs a private key with its certificate. For a self-signed issuer the certificate is null,
     * and sign takes that to mean the issuer name is the subject.
     */
    private record Issued(PrivateKey key, X509Certificate certificate) {
    }

    /** A new key pair and its certificate for the subject, signed by the issuer (self-signed when null). */
    private static Issued issue(String subject, Issued issuer, boolean authority) throws Exception {
        // Each call makes a new 2048-bit RSA pair, so no two issued certificates share a key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // With no issuer, the new pair's own private key signs, which makes the certificate
        // self-signed.
        Issued signer = issuer != null ? issuer : new Issued(keys.getPrivate(), null);
        return new Issued(keys.getPrivate(), sign(new X500Name(subject), keys.getPublic(), signer, authority));
    }

    private static X509Certificate sign(X500Name subject, PublicKey key, Issued issuer, boolean authority)
            throws Exception {
        // A null issuer certificate means self-signed, so the issuer name is the subject.
        // Otherwise it is the issuer certificate's subject, re-encoded as an X500Name.
        X500Name issuerName = issuer.certificate() == null ? subject
                : X500Name.getInstance(issuer.certificate().getSubjectX500Principal().getEncoded());
        // The certificate is valid from one minute before now (60,000 ms) until one day after
        // (86,400,000 ms). Because the start is in the past, a check made straight away does not
        // find it not yet valid.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(System.nanoTime()), new Date(now - 60_000), new Date(now + 86_400_000), subject,
                key);
        // Authority certificates get a critical basicConstraints extension marking them as a CA.
        // Other certificates have no such extension.
        if (authority) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        // Signed with SHA256withRSA using the issuer's private key.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.key())));
    }

    /**
     * Writes a certificate, key or other object as PEM text. Closing the writer in
     * try-with-resources flushes it before the string is read.
     */
    private static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    /**
     * The type parameter only fits the result to whatever parameter type the called logic method
     * expects.
     */
    private static <T> JsonActionParameters<T> json(JSONObject json) {
        return new JsonActionParameters<>(json.toString());
    }

    /**
     * Builds the alias and PEM certificateData pair used for imports. A null alias is left out of
     * the JSON, because JSONObject.put drops a key whose value is null.
     */
    private static JSONObject certificateSet(String alias, X509Certificate certificate) throws Exception {
        return new JSONObject().put("alias", alias).put("certificateData", pem(certificate));
    }

    @Test
    void requestSignedByAnAuthorityBecomesTheWebServerCertificate() throws Exception {
        String admin = loginAdmin();
        // At the start the web server certificate is self-signed for localhost, and no CSR exists
        // yet.
        CertificateV1 original = certificateLogic.getWebServerCertificate(BASE_URI, admin);
        assertEquals(original.getSubjectDN(), original.getIssuerDN());
        assertTrue(original.getSubjectDN().contains("CN=localhost"), original.getSubjectDN());
        assertNull(certificateLogic.getCSRDetails().getCSRData());

        CSRWrapperV1 fields = new CSRWrapperV1();
        fields.setOrganization("Example Corp");
        fields.setOrganizationUnit("Storage");
        fields.setEmailAddress("admin@example.com");
        fields.setLocation("Palo Alto");
        fields.setProvince("California");
        fields.setCountryCode("US");
        fields.setCommonName("console.example.com");
        fields.setKeySize("2048");
        fields.setSubjectAltName("DNS:console.example.com");
        // The CSR is created from the field values set above, and its PEM text is parsed back to
        // check its contents.
        String csr = certificateLogic.generateCSR(fields).getCSRData();
        PKCS10CertificationRequest request = (PKCS10CertificationRequest) new PEMParser(new StringReader(csr))
                .readObject();
        // A valid signature against the request's own public key shows the CSR was signed with the
        // matching private key.
        assertTrue(request.isSignatureValid(
                new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
        // The subject must hold every field, in C, ST, L, O, OU, CN, E order.
        assertEquals(new X500Name("C=US,ST=California,L=Palo Alto,O=Example Corp,OU=Storage,"
                + "CN=console.example.com,E=admin@example.com"), request.getSubject());
        // The subject alternative name asked for as DNS:console.example.com comes back as a
        // dNSName entry.
        assertEquals(new GeneralName(GeneralName.dNSName, "console.example.com"), GeneralNames
                .fromExtensions(request.getRequestedExtensions(), Extension.subjectAlternativeName).getNames()[0]);
        PublicKey requestKey = new JcaPKCS10CertificationRequest(request).getPublicKey();
        // The key size asked for in the fields, 2048, is the bit length of the generated modulus.
        assertEquals(2048, ((RSAPublicKey) requestKey).getModulus().bitLength());

        CSRV1 details = certificateLogic.getCSRDetails();
        assertEquals(List.of("Example Corp", "Storage", "admin@example.com", "Palo Alto", "California", "US",
                "console.example.com", "2048", "DNS:console.example.com"), List.of(details.getOrganization(),
                details.getOrganizationUnit(), details.getEmailAddress(), details.getLocation(), details.getProvince(),
                details.getCountryCode(), details.getCommonName(), details.getKeySize(), details.getSubjectAltName()));
        assertEquals(csr, details.getCSRData());
        // The outstanding flag is true while a CSR is waiting for its signed certificate.
        assertTrue(details.getOutStandingCertFlag());
        assertFalse(details.getCountryList().get("US").getCountryName().isBlank());

        Issued authority = issue("CN=Test CA,O=Example Corp", null, true);
        // Signs the CSR's own subject and public key as an authority would, so the result matches
        // the key the logic kept.
        X509Certificate signed = sign(request.getSubject(), requestKey, authority, false);
        // No privateKey is sent here, yet the import succeeds, because the key comes from the
        // outstanding CSR. The same import with no key and no pending CSR fails later with
        // invalidPrivateKey. The alias root is accepted for the authority chain.
        CertificateV1 imported = certificateLogic.importWebServerCertificate(BASE_URI, admin,
                json(new JSONObject().put("certificateData", pem(signed)).put("authorityChain",
                        new JSONArray().put(certificateSet("root", authority.certificate())))));
        CertificateV1 current = certificateLogic.getWebServerCertificate(BASE_URI, admin);
        // The serial number is compared in hexadecimal, and the issuer DN is compared with the
        // authority's subject.
        assertEquals(List.of(imported.getSha1Fingerprint(), signed.getSerialNumber().toString(16),
                authority.certificate().getSubjectX500Principal().getName()),
                List.of(current.getSha1Fingerprint(), current.getSerialNumber(), current.getIssuerDN()));
        // A successful import removes the CSR file and the temporary keystore, and the next check
        // shows the outstanding flag is cleared while the CSR fields stay.
        assertFalse(new File(dataDirectory, "etc/csr/server.csr").exists());
        assertFalse(new File(dataDirectory, "etc/csr/temp_keystore").exists());
        details = certificateLogic.getCSRDetails();
        assertFalse(details.getOutStandingCertFlag());
        assertEquals("console.example.com", details.getCommonName());
    }

    @Test
    void decodeMismatchedKeyAndResetOfTheWebServerCertificate() throws Exception {
        String admin = loginAdmin();
        Issued authority = issue("CN=Decode CA", null, true);
        Issued server = issue("O=Example Corp,CN=decoded.example.com", authority, false);
        // Decoding a PEM chain of authority then server gives a list of name and value
        // preferences, collected here into a map keyed by name.
        Map<String, String> decoded = certificateLogic.decodeWebServerCertificate(BASE_URI, admin,
                json(new JSONObject().put("certificateData", pem(authority.certificate()) + pem(server.certificate()))))
                .stream().collect(Collectors.toMap(PreferenceWrapperV1::getName, PreferenceWrapperV1::getValue));
        // Uses the default locale, so the expected dates match only if the logic formats its dates
        // the same way.
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
        // Issuer and subject are given as bare CN values, and the serial number is in decimal here
        // rather than the hexadecimal used in getSerialNumber above.
        assertEquals(List.of("Decode CA", "decoded.example.com", format.format(server.certificate().getNotBefore()),
                format.format(server.certificate().getNotAfter()), server.certificate().getSerialNumber().toString(),
                "CA_SIGNED"), List.of(decoded.get("application-certIssuer"), decoded.get("application-certSubjectDN"),
                decoded.get("application-certFromDate"), decoded.get("application-certToDate"),
                decoded.get("application-certSerialNumber"), decoded.get("application-certType")));
        Issued selfSigned = issue("CN=self.example.com", null, false);
        // A self-signed certificate with no CA flag decodes with the type SELF_SIGNED.
        assertTrue(certificateLogic.decodeWebServerCertificate(BASE_URI, admin,
                json(certificateSet(null, selfSigned.certificate()))).stream()
                .anyMatch(p -> "SELF_SIGNED".equals(p.getValue())));
        // The authority's certificate sent on its own is refused with certificateDecodeError.
        assertFails(403, "Certificate.certificateDecodeError", () -> certificateLogic.decodeWebServerCertificate(
                BASE_URI, admin, json(certificateSet(null, authority.certificate()))));

        // The fingerprint is recorded so the check further down can show that none of the refused
        // imports replaced the certificate.
        String before = certificateLogic.getWebServerCertificate(BASE_URI, admin).getSha1Fingerprint();
        // The key belongs to a different pair than the certificate, which gives
        // publicPrivateMismatch.
        JSONObject mismatch = certificateSet(null, server.certificate()).put("privateKey", pem(selfSigned.key()));
        assertFails(403, "Certificate.publicPrivateMismatch",
                () -> certificateLogic.importWebServerCertificate(BASE_URI, admin, json(mismatch)));
        assertFails(403, "Certificate.invalidPrivateKey", () -> certificateLogic.importWebServerCertificate(
                BASE_URI, admin, json(certificateSet(null, server.certificate()).put("privateKey", "not a key"))));
        // With no key given and no CSR outstanding, there is no key to use, so the import fails
        // with invalidPrivateKey.
        assertFails(403, "Certificate.invalidPrivateKey", () -> certificateLogic.importWebServerCertificate(
                BASE_URI, admin, json(certificateSet(null, server.certificate()))));
        String serverKey = pem(server.key());
        // An authority entry that cannot be read as a certificate fails with certificateStore.
        JSONObject unreadableAuthority = new JSONObject().put("alias", "root").put("certificateData", "not a cert");
        assertFails(403, "Certificate.certificateStore", () -> certificateLogic.importWebServerCertificate(BASE_URI,
                admin, json(certificateSet(null, server.certificate()).put("privateKey", serverKey)
                        .put("authorityChain", new JSONArray().put(unreadableAuthority)))));
        // The aliases intermediate and intermediate1 both cause invalidCertificate for an
        // authority entry, while root was accepted in the first test.
        for (String alias : List.of("intermediate", "intermediate1")) {
            assertFails(403, "Certificate.invalidCertificate", () -> certificateLogic.importWebServerCertificate(
                    BASE_URI, admin, json(certificateSet(null, server.certificate()).put("privateKey", serverKey)
                            .put("authorityChain", new JSONArray().put(certificateSet(alias, authority.certificate()))))));
        }
        assertEquals(before, certificateLogic.getWebServerCertificate(BASE_URI, admin).getSha1Fingerprint());

        // The reset replaces the certificate with a new self-signed one, so its fingerprint
        // changes.
        certificateLogic.resetServerCertificate(BASE_URI, admin);
        CertificateV1 reset = certificateLogic.getWebServerCertificate(BASE_URI, admin);
        assertNotEquals(before, reset.getSha1Fingerprint());
        assertEquals(reset.getSubjectDN(), reset.getIssuerDN());
    }

    @Test
    void clientAndArrayCertificatesAreKeptByAliasInSeparateStores() throws Exception {
        String admin = loginAdmin();
        List<Issued> issued = List.of(issue("CN=first.example.com", null, false),
                issue("CN=second.example.com", null, false));
        // The same steps run once against the client store and once against the array store.
        // Aliases carry the store prefix, so each listing shows only its own store's two entries.
        for (String store : List.of("client-", "array-")) {
            boolean array = store.equals("array-");
            for (int i = 0; i < 2; i++) {
                JsonActionParameters<CertificateSetV1> params =
                        json(certificateSet(store + i, issued.get(i).certificate()));
                // The alias given on import is echoed back in the imported certificate's details.
                assertEquals(store + i, (array ? certificateLogic.importArrayCertificate(BASE_URI, admin, params)
                        : certificateLogic.importClientCertificate(BASE_URI, admin, params)).getAlias());
            }
            List<CertificateV1> listed = array ? certificateLogic.getArrayCertificates(BASE_URI, admin)
                    : certificateLogic.getClientCertificates(BASE_URI, admin);
            // Listings come back in alias order, 0 then 1.
            assertEquals(List.of(store + 0, store + 1), listed.stream().map(CertificateV1::getAlias).toList());
            CertificateV1 got = array ? certificateLogic.getArrayCertificate(BASE_URI, admin, store + 1)
                    : certificateLogic.getClientCertificate(BASE_URI, admin, store + 1);
            assertEquals("CN=second.example.com", got.getSubjectDN());
            if (array) {
                certificateLogic.deleteArrayCertificate(BASE_URI, admin, store + 0);
                assertEquals(1, certificateLogic.getArrayCertificates(BASE_URI, admin).size());
                // A deleted alias then fails with 403 and clientNotFound in both stores, including
                // the array store.
                assertFails(403, "Certificate.clientNotFound",
                        () -> certificateLogic.getArrayCertificate(BASE_URI, admin, "array-0"));
            } else {
                certificateLogic.deleteClientCertificate(BASE_URI, admin, store + 0);
                assertEquals(1, certificateLogic.getClientCertificates(BASE_URI, admin).size());
                assertFails(403, "Certificate.clientNotFound",
                        () -> certificateLogic.getClientCertificate(BASE_URI, admin, "client-0"));
            }
        }
        // Data that cannot be read as a certificate gives 400 from a client import, while the web
        // server import gives 403 for the same kind of error.
        assertFails(400, "Certificate.certificateStore", () -> certificateLogic.importClientCertificate(BASE_URI,
                admin, json(new JSONObject().put("alias", "broken").put("certificateData", "bm90IGEgY2VydA=="))));
    }

    @Test
    void mutualCertificateIsImportedWithItsKeyByTheLocalAdminOnly() throws Exception {
        String admin = loginAdmin();
        Issued authority = issue("CN=Mutual CA", null, true);
        Issued mutual = issue("CN=mutual.example.com", authority, false);
        // The mutual certificate is imported together with its own private key, and it is signed
        // by its own test authority.
        certificateLogic.importTpdMutualCertificate(BASE_URI, admin,
                json(certificateSet(null, mutual.certificate()).put("privateKey", pem(mutual.key()))));
        CertificateV1 got = certificateLogic.getTpdMutualCertificate(BASE_URI, admin);
        assertEquals(List.of("CN=mutual.example.com", "CN=Mutual CA"), List.of(got.getSubjectDN(), got.getIssuerDN()));

        // The bob account is in the arrays' account list, not in the lockbox, so an array is
        // connected before that login.
        connect("127.0.0.2");
        String bob = login("bob", "Bob-pw1!", false);
        // A user who is not the local admin is refused with 403 and Foundation.0020.
        assertFails(403, "Foundation.0020", () -> certificateLogic.getTpdMutualCertificate(BASE_URI, bob));
    }
}
