/*
 * Carries a performance-metrics status for the debug API as a mutable pair: a uuid string and a
 * test class name. compareTo sorts statuses by test class name and then by uuid, so a sorted list
 * groups statuses by test class. equals and hashCode use the same two fields, which keeps them
 * consistent with that ordering for instances of this class.
 */
package com.hp.tpd.foundation.web.v1.wrappers.debug;

import com.hp.tpd.foundation.web.v1.model.debug.PerfMetricsStatusV1;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A representation of a performance metrics status.
 */
public class PerfMetricStatusWrapper extends BaseGetWrapper<PerfMetricStatusWrapper> implements PerfMetricsStatusV1 {

    private String uuid;
    private String testclassname;

    
    
    /**
     * @param uuidstr The uuid of the status
     * @param tcname The name of the test class
     */
    public PerfMetricStatusWrapper( String uuidstr, String tcname) {
        // Both values are stored as given; null is accepted for either.
        this.uuid = uuidstr;
        this.testclassname = tcname;
    }

    
    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuidstr) {
        this.uuid = uuidstr;
    }

    @Override
    public String getTestClassName() {
        return this.testclassname;
    }
    @Override
    public void setTestClassName(String tcname) {
        this.testclassname = tcname;
    }
    
    
    
    @Override
    public int compareTo( final PerfMetricStatusWrapper other ) {
        if (this == other)
            return 0;
        // The test class name decides first, and the uuid breaks ties. Example: ("B", "1") sorts
        // after ("A", "9").
        return new CompareToBuilder()
                .append(this.testclassname, other.testclassname)
                .append(this.uuid, other.uuid)
                .toComparison();
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == null ) {
            return false;
        }
        if ( obj == this ) {
            return true;
        }
        // Requires the exact same class, so subclass instances never compare equal.
        if ( obj.getClass() != getClass() ) {
            return false;
        }
        PerfMetricStatusWrapper rhs = (PerfMetricStatusWrapper) obj;
        return new EqualsBuilder()
                    .append(this.testclassname, rhs.testclassname)
                    .append(this.uuid, rhs.uuid)
                    .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal statuses share a hash code.
        return new HashCodeBuilder()
                .append(this.testclassname)
                .append(this.uuid)
                .toHashCode();
    }

    
}
