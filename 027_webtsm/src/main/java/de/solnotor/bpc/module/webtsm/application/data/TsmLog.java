/*
 * Collects key-value data for one timed operation. `of` seeds startTime, apiId and event, and
 * callers add more with setValue. `log` stamps endTime, stores the map through the module's
 * OpenSearch access and posts the same map as a cacheEvent.
 */
package de.solnotor.bpc.module.webtsm.application.data;

import de.solnotor.bpc.module.webtsm.WebtsmModule;
import de.solnotor.bpc.module.webtsm.application.events.WebTsmEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TsmLog {
    private static final Logger LOGGER = LogManager.getLogger(TsmLog.class);

    public static final String CACHE_LOG_INDEX_NAME = "webtsm-cache-log";
    /**
     * getLogValues and the posted event get this same map object, not a snapshot.
     */
    private final Map<String, Object> logValues = new HashMap<>();

    private TsmLog() {
    }

    public static TsmLog of(String apiId, String event) {
        return new TsmLog()
            .setValue("startTime", System.currentTimeMillis())
            .setValue("apiId", apiId)
            .setValue("event", event);
    }

    public Map<String, Object> getLogValues() {
        return logValues;
    }

    public TsmLog setValue(String s, Object o) {
        logValues.put(s, o);
        return this;
    }

    public void log() {
        // The save and the event are guarded separately, so a failed save still lets the event go
        // out.
        try {
            setValue("endTime", System.currentTimeMillis());
            WebtsmModule.getInstance().getOpensearch().saveTsmLog(logValues);
        } catch (Exception e) {
            LOGGER.error("Error writing log data", e);
        }

        try {
            WebTsmEvent e = new WebTsmEvent();
            e.setTopic("cacheEvent");
            e.addEventData("cacheEventData", logValues);
            e.send();
        } catch (Exception e) {
            LOGGER.error("Error sending log event", e);
        }
    }

}
