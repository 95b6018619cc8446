/*
 * Debug operations: report and clear the request metrics kept by Metrics, run a performance-test
 * session by setting a test class name and a fresh UUID on Metrics, toggle REST transaction
 * logging, and rebuild REST history from log files. Simple history reads whitespace-separated
 * lines from rest_history.log* files. Detailed history parses a zip whose entries each hold one
 * raw HTTP request followed by its response, consumed in strict order through getNextLine,
 * readHeaders and readEntity. The metrics, history and logging-toggle methods validate an admin
 * session first; the perf-test methods ignore their URI and token arguments.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.DebugLogic;
import com.hp.tpd.foundation.web.v1.model.debug.MetricV1;
import com.hp.tpd.foundation.web.v1.model.debug.PerfMetricsStatusV1;
import com.hp.tpd.foundation.web.v1.model.debug.RestHistoryV1;
import com.hp.tpd.foundation.web.v1.wrappers.debug.MetricWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.debug.PerfMetricStatusWrapper;
import com.hp.tpd.foundation.web.v1.wrappers.debug.RestHistoryWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.Metrics;
import com.hp.tpd.share.MetricsRecord;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.TransactionFilter;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessage;
import com.hp.tpd.share.chrp.errors.ResponseMessages;
import com.hp.tpd.share.perftools.metacollector.PerfMetaCollector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

public class DeviceDebugLogicV1 implements DebugLogic {

    @Override
    public List<MetricV1> getMetrics(final URI reqBaseURI, final String sessionToken) throws BaseException {
        SessionCommunicator.validateAdminSession(reqBaseURI, sessionToken);
        List<MetricsRecord> records = Metrics.getStats();
        List<MetricV1> metrics = new ArrayList<>();
        // Wraps each record in the order Metrics.getStats returns them.
        records.stream().forEach((r) -> metrics.add(new MetricWrapperV1(r)));
        return metrics;
    }

    @Override
    public void clearMetrics(final URI reqBaseURI, final String sessionToken) throws BaseException {
        SessionCommunicator.validateAdminSession(reqBaseURI, sessionToken);
        Metrics.clearStats();
    }

    @Override
    public void startPerfMetricsTest(URI baseUri, String sessionToken, String testClassName) throws BaseException {
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();
        // Stats are cleared before the new class name and UUID are set, so records gathered
        // afterwards belong to this run. The same UUID string is also handed to the meta
        // collector.
        Metrics.clearStats();
        Metrics.setCurrentTestClassName(testClassName);
        Metrics.setCurrentUUID(uuidString);
        PerfMetaCollector meta = new PerfMetaCollector();
        meta.collectPerfMetaData(uuidString);

    }

    @Override
    public void setPerfMetricsCurrentTestClass(URI baseUri, String sessionToken, String testClassName)
        throws BaseException {
        // Changes only the class name; stats and the current UUID are kept.
        Metrics.setCurrentTestClassName(testClassName);

    }

    @Override
    public void endPerfMetricsTest(URI baseUri, String sessionToken) throws BaseException {
        // Only the stats are cleared; the UUID and class name stay set, so getPerfMetricsStatus
        // still reports them afterwards.
        Metrics.clearStats();
    }

    @Override
    public List<PerfMetricsStatusV1> getPerfMetricsStatus(URI baseUri, String sessionToken) throws BaseException {
        List<PerfMetricsStatusV1> status = new ArrayList<>();
        // The status list always holds exactly one item built from the current UUID and class
        // name.
        PerfMetricsStatusV1 item = new PerfMetricStatusWrapper(Metrics.getUuid(), Metrics.getTestClassName());
        status.add(item);
        return status;
    }

    @Override
    public List<RestHistoryV1> getRestHistory(final URI baseUri, final String sessionToken, final Boolean detailed)
        throws BaseException {
        SessionCommunicator.validateAdminSession(baseUri, sessionToken);

        // Boolean.TRUE.equals treats a null flag as false, so an absent parameter selects the
        // simple history.
        if (Boolean.TRUE.equals(detailed)) {
            return getDetailedLogging();

        } else {
            return getSimpleLogging();

        }
    }

    private List<RestHistoryV1> getSimpleLogging() {
        List<RestHistoryV1> history = new ArrayList<>();

        File logs = new File(ServerConfig.getDataDirectory(), "logs");
        if (logs.isDirectory()) {

            // A prefix match also picks up files whose names extend rest_history.log. listFiles
            // gives no defined order, which is why the merged list is sorted below.
            File[] files = logs.listFiles(file -> file.getName().startsWith("rest_history.log"));

            for (File file : files) {
                try (LineIterator it = FileUtils.lineIterator(file)) {
                    while (it.hasNext()) {
                        String line = it.nextLine();
                        // Each line must hold at least six whitespace-separated tokens in the
                        // order timestamp, key, duration, method, status and URI. A shorter line
                        // throws NoSuchElementException, which abandons the rest of that file
                        // while keeping the lines already added.
                        StringTokenizer st = new StringTokenizer(line);
                        history.add(new RestHistoryWrapperV1().setTimestamp(st.nextToken()).setKey(st.nextToken())
                            .setDuration(st.nextToken()).setMethod(st.nextToken()).setHttpStatus(st.nextToken())
                            .setUri(st.nextToken()));
                    }
                } catch (Exception ex) {
                    // A bad file is reported as a response message rather than thrown, so the
                    // other files are still read and returned.
                    ResponseMessages.INSTANCE.addMessage(new ExtendedErrorMessage("Couldn't read history file",
                        "Debug.CouldNotReadFile", new Object[] {file, ex.getMessage()}));
                }
            }

            // Timestamps are compared as strings, so the order is chronological only when they
            // share one fixed-width sortable format.
            Collections.sort(history, (RestHistoryV1 e1, RestHistoryV1 e2) -> e1.getTimestamp()
                .compareTo(e2.getTimestamp()));
        }

        return history;
    }

    private List<RestHistoryV1> getDetailedLogging() throws BaseException {
        List<RestHistoryV1> history = new ArrayList<>();

        File zipfile = new File(ServerConfig.getDataDirectory(), "logs/rest_history.zip");

        if (zipfile.exists()) {

            try (ZipInputStream zin =
                new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)), StandardCharsets.UTF_8);) {
                for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
                    // The first 28 characters of the entry name become the timestamp; a shorter
                    // name throws and, through the catch below, fails the whole request.
                    String timestamp = entry.getName().substring(0, 28);
                    // For a request line "GET /api/v1/x HTTP/1.1\n", removing the protocol gives
                    // "GET /api/v1/x\n". The method is then "GET", and trim strips the newline to
                    // leave the URI "/api/v1/x".
                    String line = getNextLine(zin).replace(" HTTP/1.1", "");
                    int index = line.indexOf(" ");
                    String method = line.substring(0, index);
                    String uri = line.substring(index + 1).trim();

                    Map<String, String> requestHeaders = readHeaders(zin);
                    // Skip the line separating the headers from the body
                    getNextLine(zin);
                    // The request body, blank lines included, runs up to the status line of the response
                    StringBuilder requestBody = new StringBuilder();
                    // Each body line keeps its own line ending. The loop relies on the entry
                    // containing a response status line: reaching the end of the entry first
                    // yields null and a NullPointerException.
                    while (!(line = getNextLine(zin)).startsWith("HTTP/1.1 ")) {
                        requestBody.append(line);
                    }
                    line = line.replace("HTTP/1.1 ", "");

                    // For "HTTP/1.1 200 OK\r\n", the prefix removal leaves "200 OK\r\n" and the
                    // status becomes "200".
                    String[] fields = line.split(" ");
                    String status = fields[0];

                    // Response headers follow the status line directly and end at the first blank
                    // line.
                    Map<String, String> responseHeaders = readHeaders(zin);

                    // Everything left in the current zip entry is the response body, because reads
                    // stop at the entry's end.
                    String responseBody = readEntity(zin);

                    history.add(new RestHistoryWrapperV1().setTimestamp(timestamp).setMethod(method).setUri(uri)
                        .setHttpStatus(status).setRequestHeaders(requestHeaders).setRequestBody(requestBody.toString())
                        .setResponseHeaders(responseHeaders).setResponseBody(responseBody)
                        .setDuration(responseHeaders.get("Call-Duration")));
                }

            } catch (Exception e) {
                // Any failure in any entry discards all entries parsed so far.
                throw new BaseException(e);
            }
        }
        return history;
    }

    /**
     * Reads one byte at a time so the zip stream stays positioned exactly after the line. The
     * returned line includes its '\n'. Because the loop stops on any value that is not positive, a
     * zero byte also ends the line and is dropped, just as the end of the current entry (-1) does.
     * Bytes are decoded together, so multi-byte UTF-8 characters stay intact.
     */
    private String getNextLine(ZipInputStream zin) throws IOException {

        ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
        int b;
        while ((b = zin.read()) > 0) {

            lineBytes.write(b);
            if (b == '\n') {
                return lineBytes.toString(StandardCharsets.UTF_8);
            }
        }
        String line = lineBytes.toString(StandardCharsets.UTF_8);
        // Null signals that the entry is exhausted; a final line without a newline is still
        // returned.
        return line.isEmpty() ? null : line;
    }

    private Map<String, String> readHeaders(ZipInputStream zin) throws IOException {
        Map<String, String> headers = new HashMap<>();

        String line;
        // Stops at the first blank line, consuming it, or at the end of the entry.
        while ((line = getNextLine(zin)) != null && !line.trim().isEmpty()) {
            // The line is split at every ": ", so "X: a: b" stores only "a". A line without ": "
            // throws an index exception. A repeated header name keeps its last value, and the name
            // itself is not trimmed.
            String[] fields = line.split(": ");
            headers.put(fields[0], fields[1].trim());
        }

        return headers;
    }

    private String readEntity(ZipInputStream zin) throws IOException {
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = getNextLine(zin)) != null) {
            // Line endings are kept, so the body text is reproduced as read up to the entry's end.
            sb.append(line);
        }

        return sb.toString();

    }

    @Override
    public void enableEnhancedRestHistory(URI reqBaseURI, String sessionToken, Map<String, Object> parameters)
        throws BaseException {
        SessionCommunicator.validateAdminSession(reqBaseURI, sessionToken);

        // A missing key and a wrong value are reported as two different 400 errors. A null
        // parameters map throws before this check and is not converted.
        if (parameters.containsKey("enabled")) {
            try {
                // Casting a non-Boolean value throws ClassCastException, and unboxing a null value
                // throws NullPointerException; both become the "wrong type" error.
                boolean enabled = (Boolean)parameters.get("enabled");
                TransactionFilter.setLoggingEnabled(enabled);
            } catch (ClassCastException | NullPointerException ex) {
                throw new BaseException("Enabled flag must be true or false", 400)
                    .setExtendedErrorMessage("Debug.EnabledWrongType", new String[0]);
            }
        } else {
            throw new BaseException("Enabled field missing.  Must be boolean", 400)
            .setExtendedErrorMessage("Debug.EnabledFieldMissing", new String[0]);
        }


    }
}
