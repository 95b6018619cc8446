/*
 * JSON bean with a response string, exposed as sharedDirectoryResponse by
 * getTestDirectoryResponse, and a readable, writable OverallState under state.
 */
package com.hp.tpd.foundation.web.v1.model.preferences;

import com.hp.tpd.share.web.model.base.BaseGet;
import com.hp.tpd.share.web.wrappers.base.OverallState;

import org.codehaus.jackson.annotate.JsonProperty;

public interface SharedDirectoryV1 extends BaseGet{

	@JsonProperty("sharedDirectoryResponse")
	public String getTestDirectoryResponse();

	@JsonProperty("state")
	public void setState(OverallState state);

	@JsonProperty("state")
	public OverallState getState();

}
