package com.hp.tpd.foundation.web.v1.model.certificates;

import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.web.model.base.BaseGet;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Contains information corresponding to an existing certificate.
 */
public interface CertificateV1 extends BaseGet {
    // Unique name of the certificate
    @JsonProperty("alias")
    String getAlias();

    /**
     * JSON names are literal strings here, not constants; a getter and its setter must keep the
     * same name.
     */
    @JsonProperty("alias")
    void setAlias(String alias);

    /**
     * Distinguished names as strings; their format is left to the implementation.
     */
    @JsonProperty("subjectDN")
    String getSubjectDN();

    @JsonProperty("subjectDN")
    void setSubjectDN(String subjectDN);

    @JsonProperty("issuerDN")
    String getIssuerDN();

    @JsonProperty("issuerDN")
    void setIssuerDN(String issuerDN);

    /**
     * Validity bounds as LocalizedCalendar values.
     */
    @JsonProperty("validFrom")
    LocalizedCalendar getValidFrom();

    @JsonProperty("validFrom")
    void setValidFrom(LocalizedCalendar validFrom);

    @JsonProperty("validTo")
    LocalizedCalendar getValidTo();

    @JsonProperty("validTo")
    void setValidTo(LocalizedCalendar validTo);

    /**
     * Exposed in JSON as "signatureAlgorithm" while the accessors use sigAlgName.
     */
    @JsonProperty("signatureAlgorithm")
    String getSigAlgName();

    @JsonProperty("signatureAlgorithm")
    void setSigAlgName(String sigAlgName);

    // SHA-1 fingerprint
    @JsonProperty("sha1Fingerprint")
    String getSha1Fingerprint();

    /**
     * Stored as a string; encoding is left to the implementation.
     */
    @JsonProperty("sha1Fingerprint")
    void setSha1Fingerprint(String sha1Fingerprint);

    // Serial number
    @JsonProperty("serialNumber")
    String getSerialNumber();

    /**
     * A string, so serial numbers too long for a numeric type stay intact.
     */
    @JsonProperty("serialNumber")
    void setSerialNumber(String serialNumber);

    // Certificate version
    @JsonProperty("version")
    int getVersion();

    /**
     * The only numeric field here; it serializes as a JSON number.
     */
    @JsonProperty("version")
    void setVersion(int version);

    // Certificate type
    @JsonProperty("type")
    String getType();

    /**
     * A free-form string; no allowed values are fixed here.
     */
    @JsonProperty("type")
    void setType(String type);

    /**
     * @return alt names, where each entry is {id, value}, where id=2 for DNS, id=7 for IP, id=1 for
     *         Email, otherwise id=0 and value is other.
     */
    @JsonProperty("altNames")
    // Key = id; Value = value
    Map<Integer, String> getAltNames();

    /**
     * @param altNames - alt names, where each entry is {id, value}. See {@link #getAltNames()}.
     */
    @JsonProperty("altNames")
    void setAltNames(Map<Integer, String> altNames);

    // Identifies the purpose of the certificate can be one or more of:
    // "DigitalSignature", "NonRepudiation", "KeyEncipherment", "DataEncipherment", "KeyAgreement",
    // "KeyCertSign", "CRLSign"
    @JsonProperty("keyUsage")
    List<String> getKeyUsage();

    /**
     * Values come from the usage names listed above; a certificate may carry several.
     */
    @JsonProperty("keyUsage")
    void setKeyUsage(List<String> keyUsage);

    // Identifies the extended purpose of the certificate
    @JsonProperty("extendedKeyUsage")
    List<String> getExtendedKeyUsage();

    /**
     * No allowed values are fixed here.
     */
    @JsonProperty("extendedKeyUsage")
    void setExtendedKeyUsage(List<String> extendedKeyUsage);
}
