/* Replacement for the missing shared server module (com.hp.tpd.share): holds the JSON body of a REST action and converts it with Jackson 1. */
package com.hp.tpd.share.converters;

import com.hp.tpd.share.BaseException;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;

/**
 * The JSON body of a REST action, converted on demand into the model class the logic needs.
 *
 * @param <T> the model interface the body describes
 */
public class JsonActionParameters<T> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String json;

    /**
     * Parameters made of the request's JSON text.
     */
    public JsonActionParameters(String json) {
        this.json = json;
    }

    /**
     * The body as an instance of the given class; a missing or malformed body is a 400.
     */
    public <C extends T> C convert(Class<C> type) throws BaseException {
        if (json == null || json.trim().isEmpty()) {
            throw new BaseException("The request has no JSON body", 400)
                .setExtendedErrorMessage("Errors.InvalidJson", type.getSimpleName());
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new BaseException("Invalid JSON for " + type.getSimpleName() + ": " + e.getMessage(), 400, e)
                .setExtendedErrorMessage("Errors.InvalidJson", type.getSimpleName());
        }
    }
}
