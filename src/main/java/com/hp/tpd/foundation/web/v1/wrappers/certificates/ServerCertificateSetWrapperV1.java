/*
 * Extends the certificate set with private key text and a chain of authority certificate sets.
 * Jackson reads each chain element through CertificateSetDeserializer, which yields a concrete
 * wrapper for the CertificateSetV1 interface type.
 */
package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;
import com.hp.tpd.foundation.web.v1.model.certificates.ServerCertificateSetV1;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class ServerCertificateSetWrapperV1 extends CertificateSetWrapperV1 implements ServerCertificateSetV1 {
	private String privateKeyData;
	
	/**
	 * contentUsing applies the deserializer to each list element, not to the list itself.
	 */
	@JsonDeserialize(contentUsing=CertificateSetDeserializer.class)
	private List<CertificateSetV1> authorityChain;

	@Override
	public String getPrivateKeyData() {
		return privateKeyData;
	}

	@Override
	public void setPrivateKeyData(String privateKeyData) {
		this.privateKeyData = privateKeyData;
	}

	@Override
	public List<CertificateSetV1> getAuthorityChain() {
		return authorityChain;
	}

	@Override
	public void setAuthorityChain(List<CertificateSetV1> authorityChain) {
		this.authorityChain = authorityChain;
	}
}
