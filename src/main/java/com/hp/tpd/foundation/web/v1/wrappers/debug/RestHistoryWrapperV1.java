/*
 * Records one request-response exchange for the debug API: timestamp, key, duration, HTTP method,
 * status, URI, and the request and response bodies and headers. Most setters return this so that
 * calls can be chained, and the duration, status and timestamp setters also accept strings and
 * parse them. compareTo, equals and hashCode cover all ten fields in the same order. The header
 * maps are kept by reference, so later changes to a caller's map show up here.
 */
package com.hp.tpd.foundation.web.v1.wrappers.debug;

import com.hp.tpd.foundation.web.v1.model.debug.RestHistoryV1;
import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A representation of a single request-response history.
 */
public class RestHistoryWrapperV1 extends BaseGetWrapper<RestHistoryWrapperV1> implements RestHistoryV1  {

	private LocalizedCalendar timestamp;
	private String key;
	private long duration;
	private String method;
	private int httpStatus;
	private String uri;
	private String requestBody;
	private Map<String,String> requestHeaders;
	private String responseBody;
	private Map<String, String> responseHeaders;

	@Override
    public LocalizedCalendar getTimestamp() {
        return timestamp;
    }
    @Override
    public RestHistoryV1 setTimestamp(LocalizedCalendar timestamp) {
        this.timestamp = timestamp;
        return this;
    }
	/**
	 * Parses the timestamp; underscores stand in for colons.
	 */
	@Override
	public RestHistoryV1 setTimestamp(String timestamp) throws ParseException {
		// A new formatter is built on each call, so no formatter state is shared between callers.
		// The ZZZ part parses a numeric zone offset such as +0000.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
		// Every underscore in the input becomes a colon before parsing, so HH_mm_ss.SSS is read as
		// HH:mm:ss.SSS. A null input throws NullPointerException. On a ParseException the stored
		// timestamp is left unchanged.
		this.timestamp = new LocalizedCalendar(df.parse(timestamp.replace("_",":")));
		return this;
	}
	@Override
    public String getKey() {
        return key;
    }
	@Override
    public RestHistoryV1 setKey(String key) {
        this.key = key;
        return this;
    }
	@Override
    public long getDuration() {
        return duration;
    }
	@Override
    public RestHistoryV1 setDuration(long duration) {
        this.duration = duration;
        return this;
    }
	@Override
    public RestHistoryV1 setDuration(String duration) {
		// A null or empty string leaves the current duration as it is, while non-numeric text
		// throws NumberFormatException.
		if (StringUtils.isNotEmpty(duration)) {
			this.duration = Long.parseLong(duration);
		}
		return this;
	}
	@Override
    public String getMethod() {
        return method;
    }
	@Override
    public RestHistoryV1 setMethod(String method) {
        this.method = method;
        return this;
    }
	@Override
	public int getHttpStatus() {
		return httpStatus;
	}
	@Override
	public RestHistoryV1 setHttpStatus(String httpStatus) {
		// There is no empty check here, so null, empty or non-numeric text all throw
		// NumberFormatException and the old status stays.
		this.httpStatus = Integer.parseInt(httpStatus);
		return this;
	}
	@Override
	public RestHistoryV1 setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
		return this;
	}
	@Override
    public String getUri() {
        return uri;
    }
	@Override
    public RestHistoryV1 setUri(String uri) {
        this.uri = uri;
        return this;
    }
	@Override
    public String getRequestBody() {
        return requestBody;
    }
	@Override
    public RestHistoryV1 setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }
	@Override
	public Map<String,String> getRequestHeaders() {
		// Returns the stored map itself, so changes made through it alter this record.
		return requestHeaders;
	}
	@Override
	public RestHistoryV1 setRequestHeaders(Map<String,String> requestHeaders) {
		// Keeps the caller's map by reference instead of copying it.
		this.requestHeaders = requestHeaders;
		return this;
	}
	@Override
    public String getResponseBody() {
        return responseBody;
    }
	@Override
    public RestHistoryV1 setResponseBody(String responseBody) {
        this.responseBody = responseBody;
        return this;
    }
	@Override
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
	@Override
	public RestHistoryV1 setResponseHeaders(Map<String, String> responseHeaders) {
		this.responseHeaders = responseHeaders;
		return this;
	}
    @Override
    public int compareTo( final RestHistoryWrapperV1 other ) {
        if (this == other)
            return 0;
        // Timestamp decides first, then the other fields in order. Maps are not Comparable, so
        // each header map is compared by its toString text. Example: {a=1} sorts before {b=1}
        // because "{a=1}" < "{b=1}".
        return new CompareToBuilder().append(this.timestamp, other.timestamp)
                            .append(this.key, other.key)
                            .append(this.duration, other.duration)
                            .append(this.method, other.method)
							.append(this.httpStatus, other.httpStatus)
                            .append(this.uri, other.uri)
                            .append(this.requestBody, other.requestBody)
							.append(this.requestHeaders, other.requestHeaders, Comparator.comparing(Object::toString))
                            .append(this.responseBody, other.responseBody)
							.append(this.responseHeaders, other.responseHeaders, Comparator.comparing(Object::toString))
                            .toComparison();
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == null ) {
            return false;
        }
        if ( obj == this ) {
            return true;
        }
        // Requires the exact same class, so subclass instances are never equal.
        if ( obj.getClass() != getClass() ) {
            return false;
        }
        RestHistoryWrapperV1 rhs = (RestHistoryWrapperV1) obj;
        // The header maps are compared with Map.equals, which checks entries rather than their
        // text.
        return new EqualsBuilder().append(this.timestamp, rhs.timestamp)
                            .append(this.key, rhs.key)
                            .append(this.duration, rhs.duration)
                            .append(this.method, rhs.method)
                            .append(this.httpStatus, rhs.httpStatus)
                            .append(this.uri, rhs.uri)
                            .append(this.requestBody, rhs.requestBody)
                            .append(this.requestHeaders, rhs.requestHeaders)
                            .append(this.responseBody, rhs.responseBody)
                            .append(this.responseHeaders, rhs.responseHeaders)
                            .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so equal records hash alike.
        return new HashCodeBuilder().append(this.timestamp)
                            .append(this.key)
                            .append(this.duration)
                            .append(this.method)
							.append(this.httpStatus)
                            .append(this.uri)
                            .append(this.requestBody)
                            .append(this.requestHeaders)
                            .append(this.responseBody)
							.append(this.responseHeaders)
                            .toHashCode();
    }
}
