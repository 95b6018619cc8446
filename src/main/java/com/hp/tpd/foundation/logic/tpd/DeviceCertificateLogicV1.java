/*
 * Exposes admin certificate operations over four stores (the web server keystore, the TPD mutual
 * keystore, and the client and array trust stores), plus CSR generation and lookup. Each public
 * store operation first calls SessionCommunicator.validateAdminSession and then creates a fresh
 * StoreManager subclass. Certificates are turned into CertificateWrapperV1 through the static
 * getCertificateWrapper, and a StoreManagerException is rethrown as BaseException with an extended
 * error key. Server-style imports share _importServerCertificate. It takes the private key from
 * the request or the CSR temp keystore, checks it against the certificate's RSA public key, builds
 * the chain, replaces the store entry and then deletes the CSR files. generateCSR and
 * getCSRDetails hand file work to CSRUtils and check no session; the only shared state is the
 * logger and the static key-usage name table.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.google.gson.Gson;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.CertificateLogic;
import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.foundation.web.v1.model.certificates.ServerCertificateSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CSRWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateSetWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.ServerCertificateSetWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.certificate.ArrayTrustStoreManager;
import com.hp.tpd.share.certificate.ClientTrustStoreManager;
import com.hp.tpd.share.certificate.StoreManager;
import com.hp.tpd.share.certificate.StoreManagerException;
import com.hp.tpd.share.certificate.TPDKeyStoreManager;
import com.hp.tpd.share.certificate.WebServerKeyStoreManager;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.logger.Logger;
import com.tpd.inform.util.TPDStringUtil;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import sun.security.rsa.RSAPrivateCrtKeyImpl;

/**
 * Certificates service handler class
 *
 */
public class DeviceCertificateLogicV1 implements CertificateLogic {
	private static Logger logger = Logger
			.getLogger(DeviceCertificateLogicV1.class);
	/**
	 * Maps each position of the boolean array from X509Certificate.getKeyUsage to a key-usage
	 * name, filled once in the static block below; getCertificateWrapper looks up every set
	 * position here, and a position above 8 would yield null.
	 */
	private static Map<Integer, String> KEY_USAGE_TEXT = new HashMap<Integer, String>();

	static {
		KEY_USAGE_TEXT.put(0, "digitalSignature");
		KEY_USAGE_TEXT.put(1, "nonRepudiation");
		KEY_USAGE_TEXT.put(2, "keyEncipherment");
		KEY_USAGE_TEXT.put(3, "dataEnchiperment");
		KEY_USAGE_TEXT.put(4, "keyAgreement");
		KEY_USAGE_TEXT.put(5, "keyCertSign");
		KEY_USAGE_TEXT.put(6, "cRLSign");
		KEY_USAGE_TEXT.put(7, "enchiperOnly");
		KEY_USAGE_TEXT.put(8, "decipherOnly");
	}

	/**
	 * Public key or certificate provided by the server to establish a secure
	 * communication channel at peer level.
	 *
	 */
	@Override
	public CertificateV1 getWebServerCertificate(URI baseUri, String sessionToken)
			throws BaseException {

		// Runs before any keystore manager is created, so whatever this call throws surfaces
		// before the store is touched.
		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		// A new manager per call; _getCertificate reads the entry under the manager's own alias
		// and reports only the leaf certificate.
		return _getCertificate(new WebServerKeyStoreManager());
	}

	/**
	 * Import signed certificate and replace the server certificate.
	 *
	 */
	@Override
	public CertificateV1 importWebServerCertificate(URI baseUri,
			String sessionToken, JsonActionParameters<ServerCertificateSetV1> params)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		WebServerKeyStoreManager mgr = new WebServerKeyStoreManager();

		// Shares the import path with importTpdMutualCertificate; only the store manager passed in
		// differs.
		return _importServerCertificate(params, mgr);
	}

	/**
	 * Returns the decoded certificate attribute value pair.
	 *
	 */
	@Override
	public List<PreferenceWrapperV1> decodeWebServerCertificate(URI baseUri,
			String sessionToken, JsonActionParameters<ServerCertificateSetV1> params)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		WebServerKeyStoreManager mgr = new WebServerKeyStoreManager();

		return _decodeWebServerCertificate(params, mgr);
	}
	
	/**
	 * Resets the server certificate
	 *
	 */
	@Override
	public void resetServerCertificate(URI baseUri, String sessionToken)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);
		try {
			WebServerKeyStoreManager mgr = new WebServerKeyStoreManager();
			// Replaces the web server entry with a newly generated self-signed certificate; any
			// StoreManagerException becomes a BaseException keyed Certificate.serverReset.
			mgr.generateSelfSignedCertificate();
		} catch (StoreManagerException ex){
			throw new BaseException("Failed to reset server certificate", 542, ex).setExtendedErrorMessage("Certificate.serverReset");
		}
		
	}

	/**
	 * Public key or certificate provided by the server to establish a secure
	 * communication channel with peers
	 */

	@Override
	public CertificateV1 getTpdMutualCertificate(URI baseUri,
			String sessionToken) throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		return _getCertificate(new TPDKeyStoreManager());
	}

	/**
	 * Import signed certificate and replace the server certificate.
	 *
	 */
	@Override
	public CertificateV1 importTpdMutualCertificate(URI baseUri,
			String sessionToken, JsonActionParameters<ServerCertificateSetV1> params)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		return _importServerCertificate(params, new TPDKeyStoreManager());
	}

	/**
	 * List of client certificates installed on the device.
	 *
	 */
	@Override
	public List<CertificateV1> getClientCertificates(URI baseUri, String sessionToken)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		try {
			ClientTrustStoreManager mgr = new ClientTrustStoreManager();
			// The result follows the order of getAliases, and an empty store yields an empty list
			// rather than null.
			List<String> aliases = mgr.getAliases();
			List<CertificateV1> certs = new ArrayList<CertificateV1>();
			for (String alias : aliases) {
				X509Certificate[] chain = mgr.getCertificateChain(alias);
				// Only the first (leaf) entry of each alias's chain is reported.
				certs.add(getCertificateWrapper(alias, chain[0]));
			}
			return certs;
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to get client certificates", 542, ex).setExtendedErrorMessage("Certificate.clientGetAll");
		}

	}

	/**
	 * Get the client certificate with the specified alias.
	 *
	 * @param alias
	 * @return
	 */
	@Override
	public CertificateV1 getClientCertificate(URI baseUri, String sessionToken, String alias)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		try {
			ClientTrustStoreManager mgr = new ClientTrustStoreManager();
			X509Certificate[] chain = mgr.getCertificateChain(alias);
			// A missing alias is caught whether the manager reports it as null, an empty array or
			// a null leaf; all three give the not-found BaseException with the alias as detail.
			if (chain == null || chain.length == 0 || chain[0] == null)
				throw new BaseException("Client certificate " + alias + " not found", 403).setExtendedErrorMessage("Certificate.clientNotFound", alias);

			return getCertificateWrapper(alias, chain[0]);
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to get client certificate", 542, ex).setExtendedErrorMessage("Certificate.clientGet", alias);
		}

	}

	/**
	 * import client certificate to the certificate store
	 *
	 * @param params
	 * @return
	 * @throws BaseException
	 */
	@Override
	public CertificateV1 importClientCertificate(URI baseUri, String sessionToken,
			JsonActionParameters<CertificateSetV1> params) throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		// Converted outside the try so the alias is still available to the catch block's error
		// message.
		CertificateSetV1 certificateSet = params
				.convert(CertificateSetWrapperV1.class);
		try {
			ClientTrustStoreManager mgr = new ClientTrustStoreManager();
			Certificate certificate = mgr.parseCertificate(certificateSet
					.getCertificateData());
			mgr.importClientCertificate(certificateSet.getAlias(), certificate);
			// The chain is read back from the store after import, so the response describes the
			// stored entry rather than the parsed input.
			X509Certificate[] chain = mgr
					.getCertificateChain(certificateSet.getAlias());
			return getCertificateWrapper(certificateSet.getAlias(), chain[0]);
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to store certificate", 400, ex).setExtendedErrorMessage("Certificate.certificateStore", certificateSet.getAlias(),  ex.getMessage());
		}
	}

	/**
	 * delete a client certificate from the certificate store
	 *
	 * @param alias
	 * @throws BaseException
	 */

	@Override
	public void deleteClientCertificate(URI baseUri, String sessionToken, String alias)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		try {
			ClientTrustStoreManager mgr = new ClientTrustStoreManager();
			mgr.deleteCertificate(alias);
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to delete certificate", 542, ex)
					.setExtendedErrorMessage("Certificate.delete", alias );
		}
	}

	/**
	 * Get list of array certificates installed on the device.
	 *
	 */
	@Override
	public List<CertificateV1> getArrayCertificates(URI baseUri, String sessionToken)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		try {
			// Same flow as getClientCertificates, run against the array trust store.
			ArrayTrustStoreManager mgr = new ArrayTrustStoreManager();
			List<String> aliases = mgr.getAliases();
			List<CertificateV1> certs = new ArrayList<CertificateV1>();
			for (String alias : aliases) {
				X509Certificate[] chain = mgr.getCertificateChain(alias);
				certs.add(getCertificateWrapper(alias, chain[0]));
			}
			return certs;
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to get client certificates", 542, ex).setExtendedErrorMessage("Certificate.clientGetAll");
		}

	}

	/**
	 * Get the array certificate with the specified alias.
	 *
	 * @param alias
	 * @return
	 */
	@Override
	public CertificateV1 getArrayCertificate(URI baseUri, String sessionToken,
			String alias) throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		try {
			ArrayTrustStoreManager mgr = new ArrayTrustStoreManager();
			X509Certificate[] chain = mgr.getCertificateChain(alias);
			if (chain == null || chain.length == 0 || chain[0] == null)
				throw new BaseException("Array certificate " + alias + " not found", 403).setExtendedErrorMessage("Certificate.clientNotFound", alias);

			return getCertificateWrapper(alias, chain[0]);
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to get client certificate", 542, ex).setExtendedErrorMessage("Certificate.clientGet", alias);
		}

	}

	/**
	 * import array certificate into the certificate store
	 *
	 * @param params
	 * @return
	 * @throws BaseException
	 */
	@Override
	public CertificateV1 importArrayCertificate(URI baseUri, String sessionToken,
			JsonActionParameters<CertificateSetV1> params) throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		CertificateSetV1 certificateSet = params
				.convert(CertificateSetWrapperV1.class);
		try {
			ArrayTrustStoreManager mgr = new ArrayTrustStoreManager();
			Certificate certificate = mgr.parseCertificate(certificateSet
					.getCertificateData());
			// Array certificates go through the manager's importClientCertificate as well; only
			// the store differs.
			mgr.importClientCertificate(certificateSet.getAlias(), certificate);
			X509Certificate[] chain = mgr
					.getCertificateChain(certificateSet.getAlias());
			return getCertificateWrapper(certificateSet.getAlias(), chain[0]);
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to store certificate", 400, ex).setExtendedErrorMessage("Certificate.certificateStore", certificateSet.getAlias(),  ex.getMessage());
		}
	}

	/**
	 * delete the array certificate from the certificate store
	 *
	 * @param alias
	 * @throws BaseException
	 */

	@Override
	public void deleteArrayCertificate(URI baseUri, String sessionToken, String alias)
			throws BaseException {

		SessionCommunicator.validateAdminSession(baseUri, sessionToken);

		try {
			ArrayTrustStoreManager mgr = new ArrayTrustStoreManager();
			mgr.deleteCertificate(alias);
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to delete certificate", 542, ex).setExtendedErrorMessage("Certificate.delete", alias );
		}
	}

	/**
	 * Helper method for converting the x509 Certificate to Certificate
	 * representation.
	 *
	 * @param alias
	 * @param cert
	 * @return
	 * @throws BaseException
	 */
	public static CertificateWrapperV1 getCertificateWrapper(String alias, X509Certificate cert)
			throws BaseException {

		try {
			// getName() renders the distinguished name in RFC 2253 form, for example
			// CN=device,O=Example.
			String subjectDN = cert.getSubjectX500Principal().getName();
			String issuerDN = cert.getIssuerX500Principal().getName();
			LocalizedCalendar validFrom = new LocalizedCalendar(
					cert.getNotBefore());
			LocalizedCalendar validTo = new LocalizedCalendar(cert.getNotAfter());
			String sigAlgName = cert.getSigAlgName();
			byte[] certInfo = cert.getEncoded();
			// The SHA-1 digest covers the full DER encoding of the certificate, and
			// TPDStringUtil.getCSVHexString formats it as the fingerprint.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] digest = md.digest(certInfo);
			String sha1Fingerprint = TPDStringUtil.getCSVHexString(digest);
			// Lowercase hex without leading zeros; for example, serial 255 becomes ff.
			String serialNumber = cert.getSerialNumber().toString(16);
			int version = cert.getVersion();
			String type = cert.getType();
			// Null when the certificate has no subject alternative name extension; altNames then
			// stays null instead of becoming an empty map.
			Collection<List<?>> subjectAlts = cert
					.getSubjectAlternativeNames();
			Map<Integer, String> altNames = null;
			if (subjectAlts != null) {
				altNames = new HashMap<Integer, String>();
				for (List<?> altName : subjectAlts) {
					// Each entry is a two-item list: the general-name type as an Integer (for
					// example 2 for a DNS name, 7 for an IP address) and its value.
					int oid = (Integer) altName.get(0);
					String value = null;
					// String values are kept as they are; types whose value comes back as a DER
					// byte array fall into the catch and are shown in hex.
					try {
						value = (String) altName.get(1);
					} catch (ClassCastException ex) {
						value = TPDStringUtil
								.getCSVHexString((byte[]) altName.get(1));
					}
					// Keyed by type, so a certificate with two DNS names keeps only the later one
					// in the map.
					altNames.put(oid, value);
				}
			}

			List<String> keyUsage = null;
			// Null when there is no key usage extension, and keyUsage then stays null; for
			// example, an array true,false,true gives digitalSignature and keyEncipherment.
			boolean[] usage = cert.getKeyUsage();
			if (usage != null) {
				keyUsage = new ArrayList<String>();
				for (int i = 0; i < usage.length; ++i) {
					if (usage[i]) {
						keyUsage.add(KEY_USAGE_TEXT.get(i));
					}
				}
			}

			// Null when the extension is absent; passed through unchanged.
			List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
			return new CertificateWrapperV1(alias, subjectDN, issuerDN, validFrom,
					validTo, sigAlgName, sha1Fingerprint, serialNumber, version,
					type, altNames, keyUsage, extendedKeyUsage);
		} catch (CertificateParsingException | CertificateEncodingException
				| NoSuchAlgorithmException e) {
			// Parsing, encoding and digest failures are wrapped without a status code or an
			// extended message.
			throw new BaseException(e);
		}

	}

	/**
	 * Helper for returning the certificate wrapper from the local truststore
	 * manager.
	 */
	private CertificateV1 _getCertificate(StoreManager mgr)
			throws BaseException {
		try {
			// Each store manager supplies its own entry alias, so this one helper serves both the
			// web server and TPD stores.
			X509Certificate[] chain = mgr
					.getCertificateChain(mgr.getEntryAlias());
			return getCertificateWrapper(mgr.getEntryAlias(), chain[0]);
		} catch (StoreManagerException ex) {
			throw new BaseException("Failed to get server certificate", 542, ex).setExtendedErrorMessage("Certificate.serverGet");
		}
	}

	/**
	 * Import a server certificate into the given store manager.
	 * 
	 * @param params
	 * @param mgr
	 *            keystore manager to use for certs
	 * @return
	 * @throws BaseException
	 */
	private CertificateV1 _importServerCertificate(
			JsonActionParameters<ServerCertificateSetV1> params, StoreManager mgr)
			throws BaseException {

		// The target alias comes from the manager, not the request, so an import always replaces
		// the manager's own entry.
		String alias = mgr.getEntryAlias();

		ServerCertificateSetV1 certificateSet = params
				.convert(ServerCertificateSetWrapperV1.class);
		
		PrivateKey privateKey = null;
		// Blank or whitespace-only key data counts as absent and falls through to the CSR temp
		// keystore.
		if (certificateSet.getPrivateKeyData() != null
				&& !certificateSet.getPrivateKeyData().trim().isEmpty()) {
			// private key has been provided
			try {
				privateKey = mgr.parsePrivateKey(certificateSet
						.getPrivateKeyData());
			} catch (StoreManagerException ex) {
				logger.error("Invalid private key data", ex);
				throw new BaseException("Invalid private key data", 403, ex).setExtendedErrorMessage("Certificate.invalidPrivateKey", alias);
			}
		} else {
			// private key has not been provided, so use saved private key from
			// temp key store for the new CSR
			try {
				// This branch depends on a key being present at CSRUtils.CSR_TEMP_KEYSTORE, which
				// is deleted further down after a successful import; a read failure is reported
				// with the same invalid-private-key key as bad input.
				privateKey = mgr.getPrivateKey(CSRUtils.CSR_TEMP_KEYSTORE);
			} catch (StoreManagerException e) {
				logger.error("Failed to read private key from temp keystore", e);
				throw new BaseException("Failed to read private key from keystore", 403, e).setExtendedErrorMessage("Certificate.invalidPrivateKey", alias);
			}
		}

		Certificate certificate = null;
		try {
			certificate = mgr
					.parseCertificate(certificateSet.getCertificateData());
		} catch (StoreManagerException ex) {
			logger.error("Invalid certificate data", ex);
			throw new BaseException("Invalid certificate data", 403, ex).setExtendedErrorMessage("Certificate.invalidCertificate", alias);
		}

		// The private key must belong to the certificate's public key.
		RSAPrivateCrtKeyImpl rsaPrivateKey = (RSAPrivateCrtKeyImpl) privateKey;
		// A matching pair shares both the public exponent and the modulus, so equality on each is
		// the test; the casts here assume RSA keys on both sides.
		BigInteger privateKeyPublicExponent = rsaPrivateKey.getPublicExponent();
		BigInteger privateKeyModulus = rsaPrivateKey.getModulus();

		RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
		BigInteger publicExponent = publicKey.getPublicExponent();
		BigInteger publicModulus = publicKey.getModulus();

		// An exponent mismatch and a modulus mismatch end in the same publicPrivateMismatch error
		// in the two else branches.
		if (privateKeyPublicExponent.equals(publicExponent)) {
			if (privateKeyModulus.equals(publicModulus)) {

				try {

					// A missing authority chain is treated as empty, giving a one-element chain
					// holding only the server certificate.
					List<CertificateSetV1> authChain = certificateSet
							.getAuthorityChain() != null ? certificateSet
							.getAuthorityChain() : new ArrayList<CertificateSetV1>();
					// one slot per authority certificate plus one for the
					// server certificate
					int certCtr = authChain.size() + 1;
					Certificate[] certArr = new Certificate[certCtr];
					int rootCAIndex = 0;
					// certificate[n] should be the server certificate
					for (CertificateSetV1 certEntry : authChain) {
						// Only the exact alias "root" goes to slot 0, which ends up last in the
						// chain after the reversal below.
						if (certEntry.getAlias().equals("root")) {
							Certificate cert = mgr.parseCertificate(certEntry
									.getCertificateData());
							certArr[rootCAIndex] = cert;
						} else {

							// Other aliases keep only their digits, so int2 becomes 2; an alias
							// with no digits becomes -1 and fails the range check.
							int index = NumberUtils.toInt(certEntry.getAlias()
									.replaceAll("[^0-9]", ""), -1);
							// the last slot is kept for the server certificate
							if (index < 0 || index >= certArr.length - 1) {
								throw new BaseException("Invalid authority alias", 403).setExtendedErrorMessage("Certificate.invalidCertificate", certEntry.getAlias());
							}
							Certificate cert = mgr.parseCertificate(certEntry
									.getCertificateData());

							// A later entry that maps to the same slot replaces the earlier one.
							certArr[index] = cert;
						}

					}
					// add the server certificate in the cert chain
					certArr[certArr.length - 1] = certificate;
					// reverse the order of certificates in the chain
					List<Certificate> certList = new ArrayList<Certificate>(
							Arrays.asList(certArr));
					// Example: entries root and int1 plus the server certificate fill slots root,
					// int1, server; reversing gives server, int1, root, with the leaf first and
					// the root last.
					Collections.reverse(certList);
					Certificate[] certChain = certList
							.toArray(new Certificate[certList.size()]);

					// Certificate alias needs to be deleted, once the new chain is read.
					// importServerCert does not delete the certificate alias.
					try {
						// Deletion happens only after every authority certificate has parsed, so a
						// bad chain entry fails before the existing entry is touched.
						mgr.deleteCertificate(alias);
					} catch (StoreManagerException ex) {
						logger.error("Failed to delete certificate for alias: "
								+ alias, ex);
						throw new BaseException("Failed to delete certificate", 403, ex).setExtendedErrorMessage("Certificate.delete", alias );
					}

					// The private key and the reversed chain go in under the manager's alias,
					// taking the place of the deleted entry.
					mgr.importServerCertificatePair(alias, privateKey, certChain);

					// The chain is read back before the CSR files are deleted; those deletions run
					// only after the import and the read-back succeed, so any earlier failure
					// leaves CSR_FILE and the temp keystore in place.
					X509Certificate[] chain = mgr
							.getCertificateChain(alias);
					// delete existing server.csr and temp_keystore
					CSRUtils.getInstance().deleteFile(CSRUtils.CSR_FILE);
					CSRUtils.getInstance().deleteFile(CSRUtils.CSR_TEMP_KEYSTORE);
					return getCertificateWrapper(alias, chain[0]);
				} catch (StoreManagerException ex) {
					logger.error("Failed to store certificate for alias: "
							+ alias, ex);
					throw new BaseException("Failed to store certificate", 403, ex).setExtendedErrorMessage("Certificate.certificateStore", alias,  ex.getMessage());
				}

			} else {

				logger.error("Failed to delete certificate. private/public exponent/modulas does not match.");

				throw new BaseException("Failed to delete certificate", 403).setExtendedErrorMessage("Certificate.publicPrivateMismatch", alias );

			}
		} else {

			logger.error("Failed to delete certificate. private/public exponent/modulas does not match.");

			throw new BaseException("Failed to delete certificate", 403).setExtendedErrorMessage("Certificate.publicPrivateMismatch", alias );

		}

	}

	/**
	 * Method to generate a Certificate Signing Request
	 * 
	 * @param wrapper
	 * @return wrapper object
	 * @throws BaseException
	 */

	@Override
	public CSRV1 generateCSR(CSRV1 wrapper) throws BaseException {
		
		// Every CSR field is copied from the request; validation and key generation are left to
		// CSRUtils.generateCSR, and no admin session is checked here.
		final String org = wrapper.getOrganization();
		final String orgUnit = wrapper.getOrganizationUnit();
		final String emailAddress = wrapper.getEmailAddress();
		final String location = wrapper.getLocation();
		final String province = wrapper.getProvince();
		final String countryCode = wrapper.getCountryCode();
		final String commonName = wrapper.getCommonName();
		final String keySize = wrapper.getKeySize();
		final String subjectAltName = wrapper.getSubjectAltName();

		try {
			// The same request object is returned with its CSR data filled in; any exception from
			// CSRUtils is wrapped, with its message passed to Certificate.generateError.
			wrapper.setCSRData(CSRUtils.getInstance().generateCSR(org, orgUnit, emailAddress,
					location, province, countryCode, commonName, keySize,
					subjectAltName));
		} catch (Exception e) {
			logger.error("Failed to generate certificate.", e);
			throw new BaseException("Failed to generate certificate", 403, e).setExtendedErrorMessage("Certificate.generateError", e.getMessage());
		}
		return wrapper;
	}
	
	/**
	 * Method to get the last CSR input fields and the pending CSR data
	 *
	 * @return wrapper object
	 * @throws BaseException
	 */
	
	@Override
	public CSRV1 getCSRDetails() throws BaseException {
		// Returned empty when no saved CSR fields exist, so callers get an object rather than
		// null.
		CSRWrapperV1 wrapper = new CSRWrapperV1(); 
		JSONObject csrFieldsJson = new JSONObject();
		String csrFieldsJsonStr;
		try {
			csrFieldsJsonStr = CSRUtils.getInstance().readFile(CSRUtils.CSR_FIELDS_FILE);
			if(csrFieldsJsonStr == null) {
				return wrapper;
			}
			// The file text is parsed as a JSON object first, which rejects text that is not a
			// JSON object; Gson then maps it onto CSRWrapperV1.
			csrFieldsJson = new JSONObject(csrFieldsJsonStr);
			wrapper = new Gson().fromJson(csrFieldsJson.toString(), CSRWrapperV1.class);
			
			// an existing CSR means its signed certificate has not been imported yet
	        String csrData = CSRUtils.getInstance().readFile(CSRUtils.CSR_FILE);
	        if (csrData != null) {
				wrapper.setOutStandingCertFlag(true);
	        }
	        // When no CSR file exists, the outstanding flag keeps its default and the CSR data is
	        // set to null.
	        wrapper.setCSRData(csrData);
			
		} catch (Exception e) {
			logger.error("Failed to get last CSR inputs.", e);
			throw new BaseException("Failed to get last CSR inputs", 403, e).setExtendedErrorMessage("Certificate.getCSRError", e.getMessage());
		}
		return wrapper;
	}
	
	/**
	 * Parse CN=xyz123 field from the value
	 * @param value
	 * @return
	 */
	private String parseCNValue(String value) {

		// Blank input yields null, which the decoder treats as a missing CN.
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		// Example: "CN=device01, O=Example" splits into two parts; the first starts with CN, and
		// the text after its = gives device01.
		String[] valueArr = value.split(",");

		for (int i = 0; i < valueArr.length; i++) {
			if (valueArr[i].trim().startsWith("CN")) {
				String cnValue = valueArr[i].trim();
				String[] cnValueArr = cnValue.split("=");
				return cnValueArr[1].trim();
			}
		}

		return null;
	}
	
	/**
	 * Decodes the server certificate into a list of name/value preferences.
	 *
	 * @param params
	 * @param mgr
	 * @return
	 * @throws BaseException
	 */
	private List<PreferenceWrapperV1> _decodeWebServerCertificate(
			JsonActionParameters<ServerCertificateSetV1> params, StoreManager mgr)
			throws BaseException {
		
		List<PreferenceWrapperV1> completeResult = null;
		try {
			completeResult = new ArrayList<PreferenceWrapperV1>();
			ServerCertificateSetV1 certificateSet = params.convert(ServerCertificateSetWrapperV1.class);
			String certificateData = certificateSet.getCertificateData();
			if (certificateData == null || certificateData.trim().isEmpty()) {
				logger.error("Invalid certificate data: " + certificateData);
				// This BaseException is thrown inside the try, so the catch below rewraps it as a
				// decode error keyed Certificate.certificateDecodeError.
				throw new BaseException("Invalid certificate data. Certificate data is either empty or null", 403).setExtendedErrorMessage("Certificate.invalidCertificate", mgr.getEntryAlias());
			}
			String serverCertificate = null;
			// CSRUtils splits the submitted text, and only the part stored under
			// SERVER_CERTIFICATE is decoded here.
			HashMap<String, Object> certificatesMap = CSRUtils.getInstance().splitCertificates(certificateData);
			if (certificatesMap.get(CSRUtils.SERVER_CERTIFICATE) != null) {
				serverCertificate = (String) certificatesMap.get(CSRUtils.SERVER_CERTIFICATE);
			}
			X509Certificate certObj = (X509Certificate) mgr.parseCertificate(serverCertificate);
	        String NEW_FORMAT = "MMM d, yyyy";

			// Both fields hold only the CN value, or null when no CN part is found.
			String issuer = parseCNValue(certObj.getIssuerDN().toString());
			String subjectDN = parseCNValue(certObj.getSubjectDN().toString());
			
			// Reported as SELF_SIGNED only when both CN values were found and verifyCertAuthority
			// returns true with a null second argument; otherwise it stays CA_SIGNED.
			String certType = "CA_SIGNED";
			boolean isSelfSigned = CSRUtils.getInstance().verifyCertAuthority(certObj, null); 
			if(issuer != null && subjectDN != null && isSelfSigned ) {
				certType = "SELF_SIGNED";
			}

			String algorithm = certObj.getSigAlgName();
	        byte[] signature = certObj.getSignature();
	        String signatureOID = certObj.getSigAlgOID();
	        BigInteger serialNumber = certObj.getSerialNumber();
			int version= certObj.getVersion();
			String type= certObj.getType();
			Date validFromDate = certObj.getNotBefore();
			// Dates come out as abbreviated month, day and four-digit year in the JVM's default
			// locale.
			SimpleDateFormat sdf = new SimpleDateFormat(NEW_FORMAT);
			String validFromStr = sdf.format(validFromDate);
			// Preferences are added in a fixed order, starting with the two dates, and callers
			// receive them in that order.
			setPreference(completeResult, "application-certFromDate", validFromStr);
			Date validToDate = certObj.getNotAfter();
			String validToStr = sdf.format(validToDate);
			sdf.applyPattern(NEW_FORMAT);
			setPreference(completeResult, "application-certToDate", validToStr);

			setPreference(completeResult, "application-certIssuer", issuer);
			setPreference(completeResult, "application-certSubjectDN", subjectDN);
			setPreference(completeResult, "application-certAlgorithm", algorithm);
			setPreference(completeResult, "application-certSignatureOID", signatureOID);
			setPreference(completeResult, "application-certVersion", String.valueOf(version));
			setPreference(completeResult, "application-certSignature", new String(signature));

			// The serial number is given in decimal here, unlike the hex form used in
			// getCertificateWrapper.
			setPreference(completeResult, "application-certSerialNumber", String.valueOf(serialNumber));

			setPreference(completeResult, "application-certType", certType);

		} catch (Exception e) {
			logger.error("Failed to decode certificate", e);
			throw new BaseException("Error while decoding certificate. ", 403, e).setExtendedErrorMessage("Certificate.certificateDecodeError", e.getMessage());
		}
		return completeResult;
	}
	
	/**
	 * Adds a name/value preference to the result list.
	 *
	 * @param completeResult
	 * @param name
	 * @param value
	 */
	private void setPreference(List<PreferenceWrapperV1> completeResult,
			String name, String value) {
		// Each call creates and appends a new entry, so repeated names are not merged.
		final PreferenceWrapperV1 wrapper = new PreferenceWrapperV1();
		wrapper.setValue(value);
		wrapper.setName(name);
		completeResult.add(wrapper);
	}

	
}
