/*
 * Custom Jackson deserializer that turns one JSON object into a new CertificateSetWrapperV1. Only
 * alias and certificateData are copied, and any other fields in the object are ignored.
 */
package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Deserializes the authorityChain field inside of ServerCertificateSetWrapperV1.java
 *
 */
public class CertificateSetDeserializer extends JsonDeserializer<CertificateSetV1> {

    @Override
    public CertificateSetV1 deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
        throws IOException,
        JsonProcessingException {
        ObjectCodec oc = jsonParser.getCodec();
        // Reads the whole object as a tree first, so fields can be looked up by name whatever
        // their order in the input.
        JsonNode node = oc.readTree(jsonParser);
        CertificateSetV1 cert = new CertificateSetWrapperV1();
        // An absent alias becomes null rather than an error.
        cert.setAlias(node.get("alias") != null ? node.get("alias").getTextValue() : null);
        cert.setCertificateData(node.get("certificateData").getTextValue());
        return cert;
    }
}
