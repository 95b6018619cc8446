/*
 * Read-only JSON view of a discovered device: management addresses, serial, model and version.
 */
package com.hp.tpd.foundation.web.v1.model.discovery;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public interface DiscoveredInfoV1 {
	
	@JsonProperty("mgmtAddresses")
	List<String> getMgmtAddress();
	
	@JsonProperty("serial")
	String getSerial();
	
	@JsonProperty("model")
	String getModel();
	
	@JsonProperty("version")
	String getVersion();
	
}
