package com.hp.tpd.foundation.web.v1.model.debug;

import com.hp.tpd.share.web.model.base.BaseGet;

import org.codehaus.jackson.annotate.JsonProperty;

/***
* Asynchronously ExecutorService PerfMetrics and returns a status the metric
* collection process
*
*/
public interface PerfMetricsStatusV1 extends BaseGet {

	/**
	 * Asynchronous task UUID
	 *
	 */
	@JsonProperty("uuid")
	public String getUuid();

	/**
	 * Asynchronous task UUID
	 *
	 */
	@JsonProperty("uuid")
	public void setUuid(String uuid);

	/**
	 * The test class name
	 *
	 */
	@JsonProperty("testclassname")
	public String getTestClassName();

	/**
	 * The test class name
	 *
	 */
	@JsonProperty("testclassname")
	public void setTestClassName(String testClassName);
}
