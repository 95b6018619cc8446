/*
 * Declares one recorded REST exchange as a JSON bean: the time it happened, a key, its duration,
 * the HTTP method and status, the URI, and the request and response bodies and headers. Setters
 * return RestHistoryV1, so implementations can support chained calls.
 */
package com.hp.tpd.foundation.web.v1.model.debug;

import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.web.model.base.BaseGet;

import java.text.ParseException;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An entry into the rest recording.
 */
public interface RestHistoryV1 extends BaseGet {

	@JsonProperty("timestamp")
	public LocalizedCalendar getTimestamp();

	@JsonProperty("timestamp")
	public RestHistoryV1 setTimestamp(LocalizedCalendar timestamp);

	/**
	 * Text form of the timestamp setter; it has no JSON name of its own and declares
	 * ParseException, so text that cannot be read reaches the caller.
	 */
	public RestHistoryV1 setTimestamp(String timestamp) throws ParseException;

	@JsonProperty("key")
	public String getKey();

	@JsonProperty("key")
	public RestHistoryV1 setKey(String key);

	@JsonProperty("duration")
	public long getDuration();

	@JsonProperty("duration")
	public RestHistoryV1 setDuration(long duration);

	/**
	 * Text form of the duration setter; it declares no checked exception, unlike the timestamp
	 * form.
	 */
	public RestHistoryV1 setDuration(String duration);

	@JsonProperty("method")
	public String getMethod();

	@JsonProperty("method")
	public RestHistoryV1 setMethod(String method);

	@JsonProperty("httpStatus")
	public int getHttpStatus();

	@JsonProperty("httpStatus")
	public RestHistoryV1 setHttpStatus(int httpStatus);

	/**
	 * Text form of the status setter; only the int form carries the httpStatus JSON name.
	 */
	public RestHistoryV1 setHttpStatus(String httpStatus);

	@JsonProperty("uri")
	public String getUri();

	@JsonProperty("uri")
	public RestHistoryV1 setUri(String uri);

	@JsonProperty("requestBody")
	public String getRequestBody();

	@JsonProperty("requestBody")
	public RestHistoryV1 setRequestBody(String requestBody);

	/**
	 * Headers are modelled as one string value per header name.
	 */
	@JsonProperty("requestHeaders")
	public Map<String, String> getRequestHeaders();

	@JsonProperty("requestHeaders")
	public RestHistoryV1 setRequestHeaders(Map<String, String> requestHeaders);

	@JsonProperty("responseBody")
	public String getResponseBody();

	@JsonProperty("responseBody")
	public RestHistoryV1 setResponseBody(String responseBody);

	@JsonProperty("responseHeaders")
	public Map<String, String> getResponseHeaders();

	@JsonProperty("responseHeaders")
	public RestHistoryV1 setResponseHeaders(Map<String, String> responseHeaders);

}
