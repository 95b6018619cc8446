/*
 * Carries the response text of a shared-directory test together with an overall state for the
 * preferences API. The state starts as NORMAL. equals and hashCode use both fields, and compareTo
 * orders instances by their hash codes.
 */
package com.hp.tpd.foundation.web.v1.wrappers.preferences;

import com.hp.tpd.foundation.web.v1.model.preferences.SharedDirectoryV1;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;
import com.hp.tpd.share.web.wrappers.base.OverallState;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class SharedDirectoryWrapper extends BaseGetWrapper<SharedDirectoryWrapper> implements SharedDirectoryV1 {
	String testDirectoryResponse;
	/**
	 * Defaults to NORMAL, so a wrapper whose state is never set still reports a state.
	 */
	protected OverallState state = OverallState.NORMAL;
	
	@Override
	public int hashCode() {
		// Combines both fields; a null response is allowed.
		return Objects.hash(testDirectoryResponse, state);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		SharedDirectoryWrapper rhs = (SharedDirectoryWrapper) obj;
		return new EqualsBuilder()
				.append(testDirectoryResponse, rhs.testDirectoryResponse)
				.append(state, rhs.state)
				.isEquals();
	}
	
	@Override
	public int compareTo(SharedDirectoryWrapper obj) {
		// Orders by hash code, so equal objects always compare as 0. Integer.compare avoids the
		// overflow that subtracting two hashes could cause. A null argument throws
		// NullPointerException.
		return Integer.compare(this.hashCode(), obj.hashCode());
	}

	@Override
	public String getTestDirectoryResponse() {
		
		return testDirectoryResponse;
	}
	
	public void setTestDirectoryResponse(String resp) {
		this.testDirectoryResponse = resp;
	}

	@Override
	public void setState(OverallState state) {
		this.state = state;
	}
  
	@Override
	public OverallState getState() {
		return this.state;
	}
}
