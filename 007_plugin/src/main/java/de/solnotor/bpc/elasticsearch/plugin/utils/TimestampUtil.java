package de.solnotor.bpc.elasticsearch.plugin.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class TimestampUtil {
    private static final Logger LOG = Loggers.getLogger(TimestampUtil.class, "es-bpc-plugin");
    
    /**
     * Gets the current local date time of the system as epoch timestamp with milliseconds precision, interpreted as UTC.
     * @return The current epoch timestamp in milliseconds.
     */
    public static long getNowInUtcEpochMilli() {
        LOG.debug("getNowInUtcEpochMilli");
        
        return LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli();
    }
    
    /**
     * Converts the epoch timestamp with milliseconds precision to a date time in UTC.
     * @param utcMilliTimestamp The UTC epoch timestamp with milliseconds precision.
     * @return The date time in UTC.
     */
    public static LocalDateTime asLocalDateTime(long utcMilliTimestamp) {
        LOG.debug("asLocalDateTime utcMilliTimestamp=" + utcMilliTimestamp);
        // The result carries no zone and is the UTC wall-clock reading. For example, 0 gives
        // 1970-01-01T00:00 and 86400000 gives 1970-01-02T00:00. Applied to getNowInUtcEpochMilli's
        // result, it returns the system's local wall-clock time again.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(utcMilliTimestamp), ZoneOffset.UTC);
    }
}
