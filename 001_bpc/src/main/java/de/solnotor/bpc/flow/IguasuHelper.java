/*
 * Builds log reference data from the four IGUASU request headers of an incoming request. It
 * returns null when there are no headers or the system id is missing or empty.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.util.StringUtil;

import javax.ws.rs.core.HttpHeaders;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IguasuHelper {

    private static final Logger LOGGER = LogManager.getLogger(IguasuHelper.class);


    public static ExternalReferenceData extractIguasuSpecificHeaderValues(HttpHeaders httpHeaders) {
        LOGGER.debug("extractIguasuSpecificHeaderValues httpHeaders={}", httpHeaders);

        if(httpHeaders == null) return null;

        String iguasuSystemId = httpHeaders.getHeaderString("IGUASU-System-ID");
        String iguasuInstanceId = httpHeaders.getHeaderString("IGUASU-Instance-ID");
        String iguasuProcessorId = httpHeaders.getHeaderString("IGUASU-Processor-ID");
        String iguasuServiceId = httpHeaders.getHeaderString("IGUASU-Service-ID");

        // Only the system id is required; with system "A" and no instance header, the instance
        // entry is still added with a null value.
        if(StringUtil.isNullOrEmpty(iguasuSystemId)) return null;

        // Each add returns the same data object, which allows the chained calls, and the entries
        // are keyed "system", "instance", "processor" and "service".
        return (new ExternalReferenceData("iguasu"))
                .add("system", iguasuSystemId)
                .add("instance", iguasuInstanceId)
                .add("processor", iguasuProcessorId)
                .add("service", iguasuServiceId);
    }


}
