/*
 * Holds the CSR text and the subject fields used to request it: organization, unit, email,
 * location, province, country code, common name, key size and alternative name. It also carries
 * two flags. The country list and default country are fetched from TimeZoneUtils on each call and
 * are not stored. Equality and hashing both use the same ten string fields, and compareTo orders
 * by the resulting hash, so the three methods agree on which objects count as the same.
 */
package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;
import com.hp.tpd.timezone.util.CountryWrapperV1;
import com.hp.tpd.timezone.util.TimeZoneUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.builder.EqualsBuilder;

public class CSRWrapperV1 extends BaseGetWrapper<CSRWrapperV1> implements CSRV1 {

    private String csrData = null;
    private String organization = null;
    private String organizationUnit = null;
    private String emailAddress = null;
    private String location = null;
    private String province = null;
    private String countryCode = null;
    private String commonName = null;
    private String keySize = null;
    private String subjectAltName = null;
	/**
	 * The two flags are left out of equals and hashCode, so changing them never changes equality
	 * or hash.
	 */
	private boolean isCertificateOutstanding = false;
	private boolean overrideStatus = false;
    
    private static Logger logger = Logger.getLogger(CSRWrapperV1.class);

    @Override
    public String getCSRData() {
        return csrData;
    }

    @Override
    public void setCSRData(String csrData) {
        this.csrData = csrData;
    }

    @Override
    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    @Override
    public String getKeySize() {
        return keySize;
    }

    public void setKeySize(String keySize) {
        this.keySize = keySize;
    }

    @Override
    public String getSubjectAltName() {
        return subjectAltName;
    }

    public void setSubjectAltName(String subjectAltName) {
        this.subjectAltName = subjectAltName;
    }

    /**
     * Builds the map on every call, so callers pay that cost each time; a BaseException from
     * TimeZoneUtils is passed straight up.
     */
    @Override
    public Map<String, CountryWrapperV1> getCountryList() throws BaseException {
        return TimeZoneUtils.populateCountryMap();
    }

    @Override
    public String getDefaultCountry() throws BaseException {
        return TimeZoneUtils.getCurrentCountryCode();
    }

	/**
	 * Orders by hash value; for example, hashes of -5 and 3 give -1. Integer.compare avoids the
	 * overflow that subtracting two large ints could cause. Equal objects have equal hashes, so
	 * they compare as 0.
	 */
	@Override
	public int compareTo(CSRWrapperV1 other) {
		return Integer.compare(this.hashCode(), other.hashCode());
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so a wrapper with every field unset still hashes
		// without error; keep this field list in step with equals.
		return Objects.hash(this.csrData, this.organization, this.organizationUnit, this.emailAddress, this.location, this.province, 
				this.countryCode, this.commonName, this.keySize, this.subjectAltName);
	}

	@Override
	public boolean equals(Object o) {
		
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass is never equal to an instance of this
		// class.
		if (o.getClass() != this.getClass()) {
			return false;
		}

		CSRWrapperV1 that = (CSRWrapperV1)o;

		// Compares the same ten fields as hashCode, each pair null-safe; two nulls count as equal.
		return new EqualsBuilder()
						.append(this.csrData, that.csrData)
						.append(this.organization, that.organization)
						.append(this.organizationUnit, that.organizationUnit)
						.append(this.emailAddress, that.emailAddress)
						.append(this.location, that.location)
						.append(this.province, that.province)
						.append(this.countryCode, that.countryCode)
						.append(this.commonName, that.commonName)
						.append(this.keySize, that.keySize)
						.append(this.subjectAltName, that.subjectAltName)
						.isEquals();
	}

	@Override
	public void setOutStandingCertFlag(boolean toSet) {
		this.isCertificateOutstanding = toSet;
	}

	@Override
	public boolean getOutStandingCertFlag() {
		return this.isCertificateOutstanding;
	}

	@Override
	public boolean getOverrideStatus() {
		return overrideStatus;
	}

	public void setOverrideStatus(boolean overrideStatus) {
		this.overrideStatus = overrideStatus;
	}
}
