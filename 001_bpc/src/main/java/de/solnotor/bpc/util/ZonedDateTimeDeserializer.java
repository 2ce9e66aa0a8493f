package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;

/**
 * Reads the ISO-8601 text written by ZonedDateTimeSerializer (a zone id suffix such as
 * "[Europe/Berlin]" is accepted too). Empty text gives null.
 */
public class ZonedDateTimeDeserializer extends JsonDeserializer<ZonedDateTime> {

    @Override
    public ZonedDateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        String text = jsonParser.getValueAsString();
        if (StringUtil.isNullOrEmpty(text)) {
            return null;
        }
        return ZonedDateTime.parse(text);
    }
}
