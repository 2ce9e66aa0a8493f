package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a ZonedDateTime as ISO-8601 text with offset, e.g. "2024-05-01T12:30:00+02:00" (no zone
 * id suffix), a form that OpenSearch date fields, ZonedDateTime.parse and
 * ZonedDateTimeDeserializer all read.
 */
public class ZonedDateTimeSerializer extends JsonSerializer<ZonedDateTime> {

    @Override
    public void serialize(ZonedDateTime value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeString(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }
}
