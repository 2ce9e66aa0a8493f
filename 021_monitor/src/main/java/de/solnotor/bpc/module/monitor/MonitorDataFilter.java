/*
 * Turns JSON filter definitions into immutable MonitorDataFilter objects and makes their parts
 * available to callers. The static parsers pass the text to a new ObjectMapper. Because of the
 * class annotation, that mapper reads every object through FilterDeserializer, which fills a
 * MonitorDataFilterBuilder, supplies defaults for absent keys and calls build to reach the
 * constructor. A filter holds either a single value or an array of values, and hasMultiValues
 * tells the two apart.
 */
package de.solnotor.bpc.module.monitor;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

@JsonDeserialize(using = MonitorDataFilter.FilterDeserializer.class)
public class MonitorDataFilter {

    private static final Logger LOG = Logger.getLogger(MonitorDataFilter.class.getName());

    private final String property;
    private final String value;
    private final String[] values;
    private final String operator;
    private final String source;
    private final boolean invert;

    public static MonitorDataFilter fromJsonObject(String jsonString) throws JsonProcessingException {
        ObjectMapper om = new ObjectMapper();
        return om.readValue(jsonString, MonitorDataFilter.class);
    }

    /**
     * Each array element goes through FilterDeserializer on its own, so the defaults apply per
     * element; an empty JSON array yields an empty list.
     */
    public static List<MonitorDataFilter> fromJsonArray(String jsonArrayString) throws JsonProcessingException  {
        ObjectMapper om = new ObjectMapper();
        return om.readValue(jsonArrayString, new TypeReference<List<MonitorDataFilter>>(){});
    }

    public MonitorDataFilter(String property, String value, String[] values, String operator, String source, boolean invert) {
        this.property = property;
        this.value = value;
        this.values = values;
        this.operator = operator;
        this.source = source;
        this.invert = invert;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    /**
     * True whenever the filter was read from a JSON array, even an empty one, in which case value
     * is null.
     */
    public boolean hasMultiValues() {
        return values != null;
    }

    public String[] getValues() {
        return values;
    }

    public String getOperator() {
        return operator;
    }

    public String getSource() {
        return source;
    }

    public boolean isInvert() {
        return invert;
    }

    /**
     * For property status, operator = and value open this gives "status : = open null", because
     * Arrays.toString renders a null array as null.
     */
    public String toString() {
        return getProperty() + " : " + getOperator() + " " + getValue() + " " + Arrays.toString(getValues());
    }

    public static class FilterDeserializer extends JsonDeserializer<MonitorDataFilter> {
        @Override
        public MonitorDataFilter deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            JsonNode node = jp.getCodec().readTree(jp);

            MonitorDataFilterBuilder monitorDataFilterBuilder = new MonitorDataFilterBuilder();

            // Absent keys fall back to operator "=", source "analyzed" and invert false.
            if(node.has("operator"))
                monitorDataFilterBuilder.withOperator(node.get("operator").asText());
            else
                monitorDataFilterBuilder.withOperator("=");

            if(node.has("source"))
                monitorDataFilterBuilder.withSource(node.get("source").asText());
            else
                monitorDataFilterBuilder.withSource("analyzed");

            // The property and value keys must be present: get returns null for a missing key, and
            // the call made on that null then throws.
            monitorDataFilterBuilder.withProperty(node.get("property").asText());

            // Array elements are read with asText, so ["a", 5] becomes {"a", "5"}. In that case
            // only values is set and value stays null, while a scalar sets only value.
            if(node.get("value").isArray()){
                Iterator valueIterator = node.get("value").elements();
                ArrayList<String> values = new ArrayList<>();
                while (valueIterator.hasNext()){
                    String value = ((JsonNode)valueIterator.next()).asText();
                    values.add(value);
                }
                monitorDataFilterBuilder.withValues(values.toArray(new String[values.size()]));
            } else {
                String value = node.get("value").asText();
                monitorDataFilterBuilder.withValue(value);
            }

            // asBoolean gives false for any input it cannot read as true.
            if(node.has("invert"))
                monitorDataFilterBuilder.withInvert(node.get("invert").asBoolean());
            else
                monitorDataFilterBuilder.withInvert(false);

            return monitorDataFilterBuilder.build();
        }
    }
}
