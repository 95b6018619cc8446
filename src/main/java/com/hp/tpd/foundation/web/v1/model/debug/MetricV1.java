package com.hp.tpd.foundation.web.v1.model.debug;

import com.hp.tpd.share.web.model.base.BaseGet;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Profiling metric for a particular key.
 */
public interface MetricV1 extends BaseGet {

	/**
	 * Logical name of the metric.
	 */
	@JsonProperty("name")
	public String getName();

	/**
	 * Logical name of the metric.
	 */
	@JsonProperty("name")
	public void setName(String name);

	/**
	 * User/Unique label.
	 */
	@JsonProperty("label")
	public String getLabel();

	/**
	 * User/Unique label.
	 */
	@JsonProperty("label")
	public void setLabel(String label);

	/**
	 * Number of times collected.
	 */
	@JsonProperty("count")
	public Long getCount();

	/**
	 * Number of times collected.
	 */
	@JsonProperty("count")
	public void setCount(Long count);

	/**
	 * Total number of milliseconds.
	 */
	@JsonProperty("totalTime")
	public Long getTotalTime();

	/**
	 * Total number of milliseconds.
	 */
	@JsonProperty("totalTime")
	public void setTotalTime(Long totalTime);

	/**
	 * Calculated average duration.
	 */
	@JsonProperty("average")
	public Long getAverage();

	/**
	 * Calculated average duration.
	 */
	@JsonProperty("average")
	public void setAverage(Long average);

	/**
	 * The largest recorded value.
	 */
	@JsonProperty("high")
	public Long getHigh();

	/**
	 * The largest recorded value.
	 */
	@JsonProperty("high")
	public void setHigh(Long high);

	/**
	 * The smallest recorded value.
	 */
	@JsonProperty("low")
	public Long getLow();

	/**
	 * The smallest recorded value.
	 */
	@JsonProperty("low")
	public void setLow(Long low);

}
