package com.hp.tpd.foundation.web.util;

import com.hp.tpd.share.BaseException;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Makes REST calls back into this server on behalf of a session: JSON bodies, the session token
 * as the Authorization header and the session's locale as Accept-Language.
 */
public final class InbandRestRequestUtil {

    private InbandRestRequestUtil() {
    }

    /**
     * POSTs the body to the URL; fails unless the answer is a 2xx.
     */
    public static Response post(String url, String sessionToken, Map<String, String> headers, String locale,
            JSONObject body) throws BaseException {
        return send("POST", url, sessionToken, headers, locale, body);
    }

    /**
     * PUTs the body to the URL; fails unless the answer is a 2xx.
     */
    public static Response put(String url, String sessionToken, Map<String, String> headers, String locale,
            JSONObject body) throws BaseException {
        return send("PUT", url, sessionToken, headers, locale, body);
    }

    /**
     * The Location header of the answer, the URL of the resource a POST created.
     */
    public static String getLocation(Response response) throws BaseException {
        URI location = response.getLocation();
        if (location == null) {
            throw new BaseException("The response carries no Location header", 502)
                    .setExtendedErrorMessage("Foundation.InbandNoLocation", new String[0]);
        }
        return location.toString();
    }

    private static Response send(String method, String url, String sessionToken, Map<String, String> headers,
            String locale, JSONObject body) throws BaseException {
        // A new client per call. It is closed in finally whether the call succeeds, fails with a
        // status or throws.
        Client client = ClientBuilder.newClient();
        try {
            Invocation.Builder request = client.target(url).request(MediaType.APPLICATION_JSON_TYPE);
            if (sessionToken != null) {
                // The token is sent as the raw header value, with no scheme word in front.
                request.header(HttpHeaders.AUTHORIZATION, sessionToken);
            }
            if (locale != null) {
                request.header(HttpHeaders.ACCEPT_LANGUAGE, locale);
            }
            if (headers != null) {
                // header adds a value rather than replacing one, so a name already set above is
                // sent twice.
                headers.forEach(request::header);
            }
            Response response = request.method(method, Entity.json(body.toString()));
            // Reads the body into memory before the client is closed in finally.
            response.bufferEntity();
            int status = response.getStatus();
            // Any status outside 200-299 becomes a BaseException with that same status; for
            // example, a 404 answer becomes a 404 error.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new BaseException(method + " " + url + " failed with status " + status, status)
                        .setExtendedErrorMessage("Foundation.InbandRequestFailed", method, url, String.valueOf(status));
            }
            return response;
        } catch (ProcessingException | IllegalArgumentException e) {
            throw new BaseException(method + " " + url + " failed: " + e.getMessage(), 503, e)
                    .setExtendedErrorMessage("Foundation.InbandRequestFailed", method, url, e.getMessage());
        } finally {
            client.close();
        }
    }
}
