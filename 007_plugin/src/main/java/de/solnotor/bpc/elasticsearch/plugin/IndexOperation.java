/*
 * Holds one document operation (index, create or delete) on an index, together with that index's
 * aliases, the document version and the raw source bytes. asJsonString serializes it as one JSON
 * object, embedding source as raw JSON rather than as a quoted string.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.common.xcontent.json.JsonXContent;

public class IndexOperation {

    private static final Logger LOG = Loggers.getLogger(IndexOperation.class, "es-bpc-plugin");

    public enum Operation {
        INDEX,
        CREATE,
        DELETE
    }

    private final String index;
    private final Set<String> aliasesOfIndex;
    private final String id;
    private final Operation operation;
    private final long version;
    private final long timestampInUtcMillis;
    private final BytesReference source;

    public IndexOperation(String index, Set<String> aliasesOfIndex, String id, Operation operation, long version, BytesReference source){
        this.index = index;
        this.aliasesOfIndex = aliasesOfIndex;
        this.id = id;
        this.operation = operation;
        this.version = version;
        // The timestamp records when this object was built, not a time taken from the operation
        // itself.
        this.timestampInUtcMillis = TimestampUtil.getNowInUtcEpochMilli();
        this.source = source;
    }

    public String getIndex() {
        return index;
    }

    public Set<String> getAliasesOfIndex() {
        return aliasesOfIndex;
    }

    public String getId() {
        return id;
    }

    public Operation getOperation() {
        return operation;
    }

    public long getTimestampInUtcMillis() {
        return timestampInUtcMillis;
    }

    public long getVersion() {
        return version;
    }

    public BytesReference getSource() {
        return source;
    }

    public String asJsonString(){
        try {
            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            builder.startObject()
                    .field("index", index)
                    .field("aliasesOfIndex", aliasesOfIndex)
                    .field("id", id)
                    .field("timestampInUtcMillis", timestampInUtcMillis)
                    .field("version", version)
                    .field("operation", operation.toString());
            // If source is null, the "source" field is left out of the JSON entirely instead of
            // being written as null.
            if(source != null) {
                try(InputStream sourceStreamInput = source.streamInput()) {
                    // rawField copies the bytes into the object unchanged, so source must already
                    // hold valid JSON. The try-with-resources block closes the stream even when
                    // writing fails.
                    builder.rawField("source", sourceStreamInput, XContentType.JSON);
                }
            }
            builder.endObject();
            return Strings.toString(builder);
        }catch(IOException e){
            LOG.error("Failed to create JSON", e);
            // On an IOException the error is logged and null is returned, so callers must handle a
            // null string.
            return null;
        }
    }

}
