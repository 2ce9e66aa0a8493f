/*
 * Parses JSON text, given either as a String or as Elasticsearch bytes, into a map of the
 * top-level object. Null input returns null. Each call creates its own parser and closes it in a
 * finally block, so the parser is released even when parsing throws.
 */
package de.solnotor.bpc.elasticsearch.plugin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;

public class JsonUtil {
    private static final Logger LOG = Loggers.getLogger(JsonUtil.class, "es-bpc-plugin");
    
    public static Map<String, Object> asMap(String jsonString) throws IOException {
        LOG.debug("asMap jsonString=...");
        
        if (jsonString != null) {
            XContentParser parser = null;
            try {
                parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, jsonString);
                // Any IOException from the parser reaches the caller only after the finally block
                // has closed the parser.
                return parser.map();
            }
            finally {
                if (parser != null) {
                    parser.close();
                }
            }
        }
        return null;
    }

    public static Map<String, Object> asMap(BytesReference bytesReference) throws IOException {
        LOG.debug("asMap bytesReference=...");
        
        if (bytesReference != null) {
            XContentParser parser = null;
            // The input stream is closed by try-with-resources before the finally block closes the
            // parser.
            try (InputStream bytesReferenceInputStream = bytesReference.streamInput()) {
                parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, bytesReferenceInputStream);
                return parser.map();
            }
            finally {
                if (parser != null) {
                    parser.close();
                }
            }
        }
        return null;
    }
}
