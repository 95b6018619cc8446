/*
 * Exercises DeviceDebugLogicV1 against the static state in Metrics and TransactionFilter, and
 * against files that each test writes under the data directory. Each test first logs in the local
 * admin through FoundationTestSupport helpers. It then drives metrics, perf-test tagging, REST
 * history parsing or the enhanced-history switch, and checks both the results and the 403 and 401
 * codes returned to other callers. The history tests write the log and zip files themselves before
 * calling getRestHistory, so the test fully fixes what is parsed.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.web.v1.model.debug.MetricV1;
import com.hp.tpd.foundation.web.v1.model.debug.PerfMetricsStatusV1;
import com.hp.tpd.foundation.web.v1.model.debug.RestHistoryV1;
import com.hp.tpd.share.Metrics;
import com.hp.tpd.share.TransactionFilter;
import com.hp.tpd.share.dates.LocalizedCalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Metrics, perf tests, REST history and its enhanced switch through the debug logic. */
class DeviceDebugLogicV1Test extends FoundationTestSupport {

    /**
     * One instance serves every caller in a test: the session token passed to each method decides
     * what is allowed, not the instance.
     */
    private final DeviceDebugLogicV1 debugLogic = new DeviceDebugLogicV1();

    /**
     * Builds the expected timestamp from an ISO-8601 instant. For example,
     * "2024-05-01T10:15:30.120Z" must equal what getRestHistory parses from the log form
     * "2024-05-01T10_15_30.120+0000".
     */
    private static LocalizedCalendar at(String instant) {
        return new LocalizedCalendar(Date.from(Instant.parse(instant)));
    }

    @Test
    void metricsAreShownAndClearedForTheLocalAdminOnly() throws Exception {
        String admin = loginAdmin();
        // Metrics is static, so it is cleared first to make the single recorded entry the only one
        // expected.
        Metrics.clearStats();
        Metrics.record("GET /sessions", "sessions", 10);
        assertEquals(List.of("GET /sessions"),
                debugLogic.getMetrics(BASE_URI, admin).stream().map(MetricV1::getName).toList());

        // Connecting an array lets bob, an array user, log in. His token is valid but not the
        // local admin's, so he gets 403 rather than 401.
        connect("127.0.0.2");
        String bob = login("bob", "Bob-pw1!", false);
        assertFails(403, "Foundation.0020", () -> debugLogic.getMetrics(BASE_URI, bob));
        assertFails(403, "Foundation.0020", () -> debugLogic.clearMetrics(BASE_URI, bob));
        // An unknown token is refused with 401 Foundation.0004, not with the 403 a valid non-admin
        // token gets.
        assertFails(401, "Foundation.0004", () -> debugLogic.getMetrics(BASE_URI, "no-such-session"));
        // bob's refused clear left the recorded metric in place.
        assertEquals(1, debugLogic.getMetrics(BASE_URI, admin).size());
        debugLogic.clearMetrics(BASE_URI, admin);
        assertTrue(debugLogic.getMetrics(BASE_URI, admin).isEmpty());
    }

    @Test
    void perfTestTagsItsRunFromStartToEnd() throws Exception {
        String admin = loginAdmin();
        Metrics.record("before", "start", 5);
        debugLogic.startPerfMetricsTest(BASE_URI, admin, "LoginPerfTest");
        // Starting a perf test leaves the stats empty, even though "before" was recorded just
        // above.
        assertTrue(Metrics.getStats().isEmpty());
        PerfMetricsStatusV1 status = debugLogic.getPerfMetricsStatus(BASE_URI, admin).get(0);
        assertEquals("LoginPerfTest", status.getTestClassName());
        assertNotNull(status.getUuid());
        // The status uuid names the perf meta properties file under logs.
        assertTrue(new File(dataDirectory, "logs/perf_meta_" + status.getUuid() + ".properties").isFile());

        // The test class can be changed while the run is going, and the status reports the new
        // name.
        debugLogic.setPerfMetricsCurrentTestClass(BASE_URI, admin, "LogoutPerfTest");
        assertEquals("LogoutPerfTest", debugLogic.getPerfMetricsStatus(BASE_URI, admin).get(0).getTestClassName());
        Metrics.record("during", "run", 5);
        debugLogic.endPerfMetricsTest(BASE_URI, admin);
        // Ending the run also leaves the stats empty, including the "during" entry.
        assertTrue(Metrics.getStats().isEmpty());
    }

    @Test
    void simpleHistoryReadsEveryLogFileInTimeOrder() throws Exception {
        String admin = loginAdmin();
        File logs = new File(dataDirectory, "logs");
        logs.mkdirs();
        // Each line holds timestamp, key, duration, method, status and URI. The newest entry sits
        // in rest_history.log and the older two in rest_history.log.1, yet the result is ordered
        // by timestamp, not by file. "broken line" yields no entry, and other.log is not read.
        Files.writeString(new File(logs, "rest_history.log").toPath(),
                "2024-05-01T10_15_32.000+0000 k3 7 DELETE 204 /api/v1/lists/3\n");
        Files.writeString(new File(logs, "rest_history.log.1").toPath(),
                "2024-05-01T10_15_31.000+0000 k2 12 POST 201 /api/v1/lists\n"
                + "2024-05-01T10_15_30.120+0000 k1 5 GET 200 /api/v1/sessions\nbroken line\n");
        Files.writeString(new File(logs, "other.log").toPath(), "2024-05-01T10_15_29.000+0000 k0 1 GET 200 /x\n");

        // Passing null as the flag selects the simple, line-based history.
        List<RestHistoryV1> history = debugLogic.getRestHistory(BASE_URI, admin, null);
        assertEquals(List.of("/api/v1/sessions", "/api/v1/lists", "/api/v1/lists/3"),
                history.stream().map(RestHistoryV1::getUri).toList());
        RestHistoryV1 first = history.get(0);
        assertEquals(at("2024-05-01T10:15:30.120Z"), first.getTimestamp());
        // Tracing "k1 5 GET 200" gives key k1, duration 5 as a Long, method GET and status 200 as
        // an Integer.
        assertEquals(List.of("k1", 5L, "GET", 200), List.of(first.getKey(), first.getDuration(),
                first.getMethod(), first.getHttpStatus()));
    }

    @Test
    void detailedHistoryReadsTheRecordedExchangesForTheLocalAdminOnly() throws Exception {
        String admin = loginAdmin();
        File logs = new File(dataDirectory, "logs");
        logs.mkdirs();
        // Each zip entry is one exchange, named by timestamp and key. It holds the request line,
        // headers, a blank line and the body, then the response status line, headers, a blank line
        // and the body. Both bodies contain blank lines, and the trimmed checks show these stay
        // inside the body.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(logs, "rest_history.zip")))) {
            zip.putNextEntry(new ZipEntry("2024-05-01T10_15_30.120+0000_k1.txt"));
            zip.write(("POST /api/v1/lists HTTP/1.1\nContent-Type: application/json\nX-Session: abc\n\n\n"
                    + "{\"members\":\n\n[1]}\n\nHTTP/1.1 201 Created\nLocation: /api/v1/lists/1\nCall-Duration: 42\n\n"
                    + "{\"id\":1,\n\n\"name\":\"a\"}\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertFails(401, "Foundation.0004", () -> debugLogic.getRestHistory(BASE_URI, "no-such-session", true));
        List<RestHistoryV1> history = debugLogic.getRestHistory(BASE_URI, admin, true);
        assertEquals(1, history.size());
        RestHistoryV1 exchange = history.get(0);
        assertEquals(at("2024-05-01T10:15:30.120Z"), exchange.getTimestamp());
        // Method and URI come from the request line, status 201 from the response status line, and
        // duration 42 from the Call-Duration header.
        assertEquals(List.of("POST", "/api/v1/lists", 201, 42L), List.of(exchange.getMethod(), exchange.getUri(),
                exchange.getHttpStatus(), exchange.getDuration()));
        // Only the two header lines form the request header map; the request line is not part of
        // it.
        assertEquals(Map.of("Content-Type", "application/json", "X-Session", "abc"), exchange.getRequestHeaders());
        assertEquals("{\"members\":\n\n[1]}", exchange.getRequestBody().trim());
        assertEquals("/api/v1/lists/1", exchange.getResponseHeaders().get("Location"));
        assertEquals("{\"id\":1,\n\n\"name\":\"a\"}", exchange.getResponseBody().trim());
    }

    @Test
    void enhancedHistoryNeedsTheLocalAdminAndABooleanEnabledFlag() throws Exception {
        String admin = loginAdmin();
        // Only a Boolean value under "enabled" is accepted; true turns TransactionFilter logging
        // on.
        debugLogic.enableEnhancedRestHistory(BASE_URI, admin, Map.of("enabled", true));
        assertTrue(TransactionFilter.isLoggingEnabled());
        // A string "false" is refused as the wrong type and a misspelled key as a missing field.
        // Neither refusal, nor the 401 below, changes the flag.
        assertFails(400, "Debug.EnabledWrongType",
                () -> debugLogic.enableEnhancedRestHistory(BASE_URI, admin, Map.of("enabled", "false")));
        assertFails(400, "Debug.EnabledFieldMissing",
                () -> debugLogic.enableEnhancedRestHistory(BASE_URI, admin, Map.of("enable", false)));
        assertFails(401, "Foundation.0004",
                () -> debugLogic.enableEnhancedRestHistory(BASE_URI, "no-such-session", Map.of("enabled", false)));
        assertTrue(TransactionFilter.isLoggingEnabled());
        // A real Boolean false turns logging off.
        debugLogic.enableEnhancedRestHistory(BASE_URI, admin, Map.of("enabled", false));
        assertFalse(TransactionFilter.isLoggingEnabled());
    }
}
