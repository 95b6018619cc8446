/*
 * Declares the debug tools module: reading and clearing collected metrics, running a
 * performance-metrics test through start, current-test-class and end calls, reporting that test's
 * status, and reading or enabling REST history.
 */
package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.debug.MetricV1;
import com.hp.tpd.foundation.web.v1.model.debug.PerfMetricsStatusV1;
import com.hp.tpd.foundation.web.v1.model.debug.RestHistoryV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logic.module.LogicModule;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Debug utilities logic
 */
public interface DebugLogic extends LogicModule {
    /**
     * Like every other method here, this takes the caller's base URI and session ID.
     */
    List<MetricV1> getMetrics(final URI baseURI, final String sessionId)
            throws BaseException;

    void clearMetrics(final URI baseURI, final String sessionId) throws BaseException;

    void startPerfMetricsTest(URI baseURI, String sessionId, String testName) throws BaseException;

    void setPerfMetricsCurrentTestClass(URI baseURI, String sessionId, String testClassName)
            throws BaseException;

    void endPerfMetricsTest(URI baseURI, String sessionId) throws BaseException;

    List<PerfMetricsStatusV1> getPerfMetricsStatus(URI baseURI, String sessionId)
            throws BaseException;

    /**
     * The enhanced flag is a boxed Boolean, so callers may pass null as well as true or false.
     */
    List<RestHistoryV1> getRestHistory(URI baseURI, String sessionId, Boolean enhanced)
            throws BaseException;

    /**
     * Settings arrive as an untyped name-to-value map, and this interface does not name the keys.
     */
    void enableEnhancedRestHistory(URI baseURI, String sessionId, Map<String, Object> parameters)
            throws BaseException;
}
