package com.hp.tpd.foundation.web.v1.model.preferences;

import com.hp.tpd.share.web.model.base.BaseGet;
import com.hp.tpd.share.web.wrappers.base.OverallState;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Validates Email preference
 * 
 *
 */
public interface TestEmailV1
	extends BaseGet {

	/**
	 * Email response
	 *
	 */
	@JsonProperty("testEmailResponse")
	public String getTestEmailRespone();

	/**
	 * Sets state of the test Email task
	 *
	 */
	@JsonProperty("state")
	public void setState(OverallState state);

	/**
	 * Gets state of the test Email task
	 *
	 */
	@JsonProperty("state")
	public OverallState getState();
}
