package de.solnotor.bpc.stub.logcollector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.ops4j.pax.logging.spi.PaxAppender;
import org.ops4j.pax.logging.spi.PaxLoggingEvent;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Stand-in for the log collector that feeds the core's OpenSearchDecanterAppender (the collector can't be had
 * here). A pax-logging appender service that receives every Karaf log event and posts it as an EventAdmin event
 * on decanter/collect/log/&lt;level&gt; with the properties the appender reads or removes: "timestamp" (the JSON
 * marshaller writes it as "@timestamp"), "MDC", "message", "renderedMessage", "level", "loggerName",
 * "threadName" and "loc_class".
 */
public class LogCollector implements BundleActivator, PaxAppender {

    private BundleContext context;

    @Override
    public void start(BundleContext context) {
        this.context = context;
        context.registerService(PaxAppender.class, this, new Hashtable<>(Map.of("org.ops4j.pax.logging.appender.name", "BpcLogCollector")));
    }

    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public void doAppend(PaxLoggingEvent event) {
        ServiceReference<EventAdmin> reference = context.getServiceReference(EventAdmin.class);
        EventAdmin eventAdmin = reference == null ? null : context.getService(reference);
        if (eventAdmin == null) return;
        String level = event.getLevel().toLevel().name();
        Map<String, Object> properties = new HashMap<>();
        properties.put("timestamp", event.getTimeStamp());
        properties.put("level", level);
        properties.put("loggerName", String.valueOf(event.getLoggerName()));
        properties.put("threadName", String.valueOf(event.getThreadName()));
        properties.put("message", String.valueOf(event.getMessage()));
        properties.put("renderedMessage", String.valueOf(event.getRenderedMessage()));
        properties.put("MDC", event.getProperties() == null ? new HashMap<>() : new HashMap<>(event.getProperties()));
        if (event.locationInformationExists()) properties.put("loc_class", String.valueOf(event.getLocationInformation().getClassName()));
        eventAdmin.postEvent(new Event("decanter/collect/log/" + level, properties));
        context.ungetService(reference);
    }
}
