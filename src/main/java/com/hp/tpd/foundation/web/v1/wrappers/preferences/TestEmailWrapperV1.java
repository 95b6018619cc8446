package com.hp.tpd.foundation.web.v1.wrappers.preferences;

import com.hp.tpd.foundation.web.v1.model.preferences.TestEmailV1;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;
import com.hp.tpd.share.web.wrappers.base.OverallState;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Carries the response text of a test e-mail together with an overall state for the preferences
 * API. The state starts as NORMAL. equals and hashCode cover both fields, and compareTo orders
 * instances by those hash codes.
 */
public class TestEmailWrapperV1 extends BaseGetWrapper<TestEmailWrapperV1> implements TestEmailV1{

	String testEmailResponse;
	/**
	 * Starts as NORMAL until setState replaces it.
	 */
	protected OverallState state = OverallState.NORMAL;
	
	@Override
	public int hashCode() {
		// Uses the same two fields that equals compares.
		return Objects.hash(testEmailResponse, state);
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
		TestEmailWrapperV1 rhs = (TestEmailWrapperV1) obj;
		return new EqualsBuilder()
				.append(testEmailResponse, rhs.testEmailResponse)
				.append(state, rhs.state)
				.isEquals();
	}
	
	@Override
	public int compareTo(TestEmailWrapperV1 obj) {
		// Compares the hash codes with Integer.compare, which avoids subtraction overflow; equal
		// objects therefore give 0. A null argument throws NullPointerException.
		return Integer.compare(this.hashCode(), obj.hashCode());
	}

	@Override
	public String getTestEmailRespone() {
		
		return testEmailResponse;
	}
	
	public void setTestEmailRespone(String response) {
		
		this.testEmailResponse = response;
		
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
