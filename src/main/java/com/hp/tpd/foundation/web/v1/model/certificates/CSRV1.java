package com.hp.tpd.foundation.web.v1.model.certificates;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.web.model.base.BaseGet;
import com.hp.tpd.timezone.util.CountryWrapperV1;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Contains all the information needed to construct a Certificate Signing Request or view an
 * already existing CSR.
 */
public interface CSRV1 extends BaseGet {
    /**
     * JSON field names shared by the JsonProperty annotations below; renaming one changes the wire
     * format.
     */
    final String CSR_DATA = "csrData";

    final String ORGANIZATION = "organization";

    final String ORGANIZATION_UNIT = "organizationUnit";

    final String EMAIL_ADDRESS = "emailAddress";

    final String LOCATION = "location";

    final String PROVINCE = "province";

    final String COUNTRY_CODE = "countryCode";

    final String COMMON_NAME = "commonName";

    final String KEY_SIZE = "keySize";

    final String COUNTRIES = "countries";

    final String DEFAULT_COUNTRY = "defaultCountry";

    /**
     * The JSON name keeps the "is" prefix while the accessor below is getOutStandingCertFlag.
     */
    final String OUTSTANDING_CERT_FLAG = "isCertificateOutstanding";

    final String OVERRIDE_STATUS = "overrideStatus";

    final String SUBJECT_ALT_NAME = "subjectAltName";

    /**
     * Gets the CSR Data as a base64 encoded String (base64 encoding of the raw binary csr).
     * Precreated Certificate Request if available.
     *
     * @return A base64 encoded string.
     */
    @JsonProperty(CSR_DATA)
    String getCSRData();

    /**
     * Sets the CSR Data as a base64 encoded String (base64 encoding of the raw binary csr). Sets
     * the precreated Certificate Request if available.
     *
     * @param csrData - this must be a base64 encoded string
     */
    @JsonProperty(CSR_DATA)
    void setCSRData(String csrData);

    /**
     * Gets the Organization (typically Company Legal Name) associated with this Certificate Signing
     * Request.
     *
     * @return The Organization
     */
    @JsonProperty(ORGANIZATION)
    String getOrganization();

    /**
     * Gets the Organization Unit (Department within Company) associated with this Certificate
     * Signing Request.
     *
     * @return The Organization Unit
     */
    @JsonProperty(ORGANIZATION_UNIT)
    String getOrganizationUnit();

    /**
     * Gets the Email Address associated with this Certificate Signing Request
     *
     * @return The Email Address.
     */
    @JsonProperty(EMAIL_ADDRESS)
    String getEmailAddress();

    /**
     * Gets the Location (City) associated with this Certificate Signing Request
     *
     * @return The Location.
     */
    @JsonProperty(LOCATION)
    String getLocation();

    /**
     * Gets the Province (e.g. State/Province) associated with this Certificate Signing Request.
     *
     * @return The Province
     */
    @JsonProperty(PROVINCE)
    String getProvince();

    /**
     * Gets the Country Code (such as 'US') associated with this Certificate Signing Request.
     *
     * @return The Country Code.
     */
    @JsonProperty(COUNTRY_CODE)
    String getCountryCode();

    /**
     * Gets the Common Name, i.e. the DNS name of the server / storage system, for the Certificate
     * Signing Request.
     *
     * @return The Common Name
     */
    @JsonProperty(COMMON_NAME)
    String getCommonName();

    /**
     * Gets the keySize of the Certificate Signing Request.
     *
     * @return The keySize
     */
    @JsonProperty(KEY_SIZE)
    String getKeySize();

    /**
     * Gets the SubjectAltNames associated with this Certificate Signing Request.
     *
     * @return The SubjectAltName
     */
    @JsonProperty(SUBJECT_ALT_NAME)
    String getSubjectAltName();

    /**
     * @return a map of countries with key as the countryCode.
     */
    @JsonProperty(COUNTRIES)
    Map<String, CountryWrapperV1> getCountryList() throws BaseException;

    /**
     * Gets the current Country Code (such as 'US') associated with this Appliance.
     *
     * @return The Country Code.
     */
    @JsonProperty(DEFAULT_COUNTRY)
    String getDefaultCountry() throws BaseException;

    // Returns true if an outstanding CSR already exists on the current server, false otherwise.
    @JsonProperty(OUTSTANDING_CERT_FLAG)
    boolean getOutStandingCertFlag();

    /**
     * Only the outstanding flag and CSR data have setters; all other subject fields are read-only
     * here.
     */
    @JsonProperty(OUTSTANDING_CERT_FLAG)
    void setOutStandingCertFlag(boolean isOutstandingCert);

    /**
     * Read-only JSON property; the interface gives no setter for it.
     */
    @JsonProperty(OVERRIDE_STATUS)
    boolean getOverrideStatus();
}
