/*
 * Immutable-looking but fully settable value object describing one certificate: alias, subject and
 * issuer names, validity window, signature algorithm, fingerprint, serial, version, type,
 * alternative names and key usages. The constructor fills every field at once. compareTo, equals
 * and hashCode all walk the same thirteen fields in the same order, so an object that compares as
 * 0 to another is also equal to it and has the same hash.
 */
package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CertificateWrapperV1 extends BaseGetWrapper<CertificateWrapperV1> implements CertificateV1 {

	private String alias = null;
	private String subjectDN = null;
	private String issuerDN = null;
	private LocalizedCalendar validFrom = null;
	private LocalizedCalendar validTo = null;
	private String sigAlgName = null;
	private String sha1Fingerprint = null;
	private String serialNumber = null;
	/**
	 * Primitive int, so an unset version reads as 0 rather than null.
	 */
	private int version;
	private String type = null;
	/**
	 * Alternative names keyed by an Integer; the map, like both lists, is held by reference.
	 */
	private Map<Integer, String> altNames;
	private List<String> keyUsage;
	private List<String> extendedKeyUsage;

	/**
	 * Stores every argument as given; the map and lists are not copied here, so later changes made
	 * through the caller's references show up in this object.
	 */
	public CertificateWrapperV1(String alias, String subjectDN, String issuerDN,
								LocalizedCalendar validFrom, LocalizedCalendar validTo,
								String sigAlgName, String sha1Fingerprint, String serialNumber, int version, String type,
								Map<Integer, String> altNames, List<String> keyUsage,
								List<String> extendedKeyUsage) {
		this.alias = alias;
		this.subjectDN = subjectDN;
		this.issuerDN = issuerDN;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.sigAlgName = sigAlgName;
		this.sha1Fingerprint = sha1Fingerprint;
		this.serialNumber = serialNumber;
		this.version = version;
		this.type = type;
		this.altNames = altNames;
		this.keyUsage = keyUsage;
		this.extendedKeyUsage = extendedKeyUsage;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getSubjectDN() {
		return subjectDN;
	}

	@Override
	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	@Override
	public String getIssuerDN() {
		return issuerDN;
	}

	@Override
	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	@Override
	public LocalizedCalendar getValidFrom() {
		return validFrom;
	}

	@Override
	public void setValidFrom(LocalizedCalendar validFrom) {
		this.validFrom = validFrom;
	}

	@Override
	public LocalizedCalendar getValidTo() {
		return validTo;
	}

	@Override
	public void setValidTo(LocalizedCalendar validTo) {
		this.validTo = validTo;
	}

	@Override
	public String getSigAlgName() {
		return sigAlgName;
	}

	@Override
	public void setSigAlgName(String sigAlgName) {
		this.sigAlgName = sigAlgName;
	}

	@Override
	public String getSha1Fingerprint() {
		return sha1Fingerprint;
	}

	@Override
	public void setSha1Fingerprint(String signature) {
		this.sha1Fingerprint = signature;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Map<Integer, String> getAltNames() {
		return altNames;
	}

	@Override
	public void setAltNames(Map<Integer, String> altNames) {
		this.altNames = altNames;
	}

	@Override
	public List<String> getExtendedKeyUsage() {
		return extendedKeyUsage;
	}

	@Override
	public void setExtendedKeyUsage(List<String> extendedKeyUsage) {
		this.extendedKeyUsage = extendedKeyUsage;
	}

	@Override
	public List<String> getKeyUsage() {
		return this.keyUsage;
	}

	@Override
	public void setKeyUsage(List<String> keyUsage) {
		this.keyUsage = keyUsage;
	}
	
	/**
	 * Returns early for the same instance, so no fields are walked.
	 */
	@Override
	public int compareTo(CertificateWrapperV1 other) {
		// Check for the identity
		if (this == other) {
			return 0;
		}

		// CompareToBuilder compares field by field in this order and stops at the first
		// difference; a later field only matters when all earlier ones are equal. For example, two
		// certificates with the same alias but subject names "CN=a" and "CN=b" compare as negative
		// no matter how their issuers differ. A null field sorts before a non-null one.
		return new CompareToBuilder()
						.append(alias, other.alias)
						.append(subjectDN, other.subjectDN)
						.append(issuerDN, other.issuerDN)
						.append(validFrom, other.validFrom)
						.append(validTo, other.validTo)
						.append(sigAlgName, other.sigAlgName)
						.append(sha1Fingerprint, other.sha1Fingerprint)
						.append(serialNumber, other.serialNumber)
						.append(version, other.version)
						.append(type, other.type)
						.append(altNames, other.altNames)
						.append(keyUsage, other.keyUsage)
						.append(extendedKeyUsage, other.extendedKeyUsage)
						.toComparison();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Exact class match, so a subclass instance is never equal to this class.
		if (obj.getClass() != getClass()) {
			return false;
		}
		CertificateWrapperV1 rhs = (CertificateWrapperV1) obj;
		// Same thirteen fields as compareTo and hashCode; each pair is compared null-safe, and the
		// map and lists are compared by their own equals.
		return new EqualsBuilder()
						.append(this.alias, rhs.alias)
						.append(this.subjectDN, rhs.subjectDN)
						.append(this.issuerDN, rhs.issuerDN)
						.append(this.validFrom, rhs.validFrom)
						.append(this.validTo, rhs.validTo)
						.append(this.sigAlgName, rhs.sigAlgName)
						.append(this.sha1Fingerprint, rhs.sha1Fingerprint)
						.append(this.serialNumber, rhs.serialNumber)
						.append(this.version, rhs.version)
						.append(this.type, rhs.type)
						.append(this.altNames, rhs.altNames)
						.append(this.keyUsage, rhs.keyUsage)
						.append(this.extendedKeyUsage, rhs.extendedKeyUsage)
						.isEquals();
	}

    @Override
    public int hashCode() {
        // HashCodeBuilder folds each field into the hash in order, with nulls allowed; adding or
        // removing a field here must be matched in equals and compareTo.
        return new HashCodeBuilder()
                        .append(alias)
                        .append(subjectDN)
                        .append(issuerDN)
                        .append(validFrom)
                        .append(validTo)
                        .append(sigAlgName)
                        .append(sha1Fingerprint)
                        .append(serialNumber)
                        .append(version)
                        .append(type)
                        .append(altNames)
                        .append(keyUsage)
                        .append(extendedKeyUsage)
                        .toHashCode();
    }
}
