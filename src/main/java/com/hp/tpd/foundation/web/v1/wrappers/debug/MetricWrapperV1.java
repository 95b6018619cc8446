/*
 * Holds one metric's timing statistics for the debug web API: name, label, count, total time,
 * average, high and low. An instance is filled either from seven separate values or by copying a
 * MetricsRecord, and the getters and setters then expose each value through MetricV1. compareTo,
 * equals and hashCode all use the same seven fields in the same order, so for instances of this
 * class a comparison of 0 matches equality. Every field has a setter, so changing one after the
 * object is placed in a hash-based collection changes its hash code.
 */
package com.hp.tpd.foundation.web.v1.wrappers.debug;

import com.hp.tpd.foundation.web.v1.model.debug.MetricV1;
import com.hp.tpd.share.MetricsRecord;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A representation of a metrics record.
 */
public class MetricWrapperV1 extends BaseGetWrapper<MetricWrapperV1> implements MetricV1 {

	private String name;
	private String label;
	private Long count;
	private Long totalTime;
	/**
	 * Stored exactly as supplied; it is never recomputed from totalTime and count.
	 */
	private Long average;
	private Long high;
	private Long low;

	/**
	 * @param name The name of the metric
	 * @param label The identifying label of the metric.
	 * @param count The number of times the metric was measured
	 * @param totalTime The total time over all measurements
	 * @param average The average time of all measurements
	 * @param high The longest time
	 * @param low The shortest time
	 */
	public MetricWrapperV1(final String name, final String label, final Long count, final Long totalTime,
			final Long average, final Long high, final Long low) {
		this.name = name;
		this.label = label;
		this.count = count;
		this.totalTime = totalTime;
		this.average = average;
		this.high = high;
		this.low = low;
	}

	/**
	 * @param record The internal metric representation
	 */
	public MetricWrapperV1(final MetricsRecord record) {
		// Copies each value once, so later changes to the record are not seen here; a null record
		// throws NullPointerException on this first call.
		this.name = record.getName();
		this.label = record.getLabel();
		this.count = record.getCount();
		this.totalTime = record.getTotalTime();
		// The record's getAvg value becomes the average field.
		this.average = record.getAvg();
		this.high = record.getHigh();
		this.low = record.getLow();
	}


	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}

    @Override
    public String getLabel() {
        return label;
    }
    @Override
    public void setLabel(String label) {
        this.label = label;
    }
	@Override
	public Long getCount() {
		return count;
	}
	@Override
	public void setCount(Long count) {
		this.count = count;
	}
	@Override
	public Long getTotalTime() {
		return totalTime;
	}
	@Override
	public void setTotalTime(Long totalTime) {
		this.totalTime = totalTime;
	}
	@Override
	public Long getAverage() {
		return average;
	}
	@Override
	public void setAverage(Long average) {
		this.average = average;
	}
	@Override
	public Long getHigh() {
		return high;
	}
	@Override
	public void setHigh(Long high) {
		this.high = high;
	}
	@Override
	public Long getLow() {
		return low;
	}
	@Override
	public void setLow(Long low) {
		this.low = low;
	}
	@Override
	public int compareTo( final MetricWrapperV1 other ) {
		// Same instance short-cuts to 0; otherwise fields are compared in the order below and the
		// first difference decides, with null ordered before non-null. Example: name "a" against
		// "b" gives a negative result whatever the counts are.
		if (this == other)
			return 0;
		return new CompareToBuilder().append(this.name, other.name)
				.append(this.label, other.label)
				.append(this.count, other.count)
				.append(this.totalTime, other.totalTime)
				.append(this.average, other.average)
				.append(this.high, other.high)
				.append(this.low, other.low)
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
		// Exact class match, so a subclass instance is never equal to this class even with
		// identical fields.
		if ( obj.getClass() != getClass() ) {
			return false;
		}
		MetricWrapperV1 rhs = (MetricWrapperV1) obj;
		return new EqualsBuilder().append(this.name, rhs.name)
					.append(this.label, rhs.label)
					.append(this.count, rhs.count)
					.append(this.totalTime, rhs.totalTime)
					.append(this.average, rhs.average)
					.append(this.high, rhs.high)
					.append(this.low, rhs.low)
					.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal objects get equal hash codes.
		return new HashCodeBuilder().append(this.name)
                .append(this.label)
                .append(this.count)
                .append(this.totalTime)
                .append(this.average)
                .append(this.high)
                .append(this.low)
                .toHashCode();
	}
}
