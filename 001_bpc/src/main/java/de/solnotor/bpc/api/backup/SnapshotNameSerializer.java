/*
 * Writes a SnapshotName as one JSON string from asString, so clients see the prefix-name-timestamp
 * text rather than an object of its parts.
 */
package de.solnotor.bpc.api.backup;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SnapshotNameSerializer extends JsonSerializer<SnapshotName> {

    @Override
    public void serialize(SnapshotName snapshotName, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeString(snapshotName.asString());
    }
}
