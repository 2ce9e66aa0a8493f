/*
 * Holds one search filter condition, made of a property, an operator, either a single value or a
 * list of values, a source and an invert flag, read from JSON. The static parsers hand the text to
 * Jackson. Because of the class annotation, Jackson builds each object through the nested
 * FilterDeserializer. That deserializer fills in defaults and passes the fields through
 * EsDataFilterBuilder, whose build method calls the constructor.
 */
package de.solnotor.bpc.core.es.querybuilder;

import com.fasterxml.jackson.core.JsonParser;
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

/**
 * The annotation routes every ObjectMapper read of this type through FilterDeserializer, including
 * each element of the list read by fromJsonArray.
 */
@JsonDeserialize(using = EsDataFilter.FilterDeserializer.class)
public class EsDataFilter {

    private static final Logger LOG = Logger.getLogger(EsDataFilter.class.getName());

    private final String property;

    private final String value;
    /**
     * A non-null values marks a multi-value filter, because hasMultiValues checks only this field;
     * the deserializer then leaves value null.
     */
    private final String[] values;

    private final String operator;
    private final String source;

    private final boolean invert;

    public static EsDataFilter fromJsonObject(String jsonString) throws IOException {
        ObjectMapper om = new ObjectMapper();
        return om.readValue(jsonString, EsDataFilter.class);
    }

    public static List<EsDataFilter> fromJsonArray(String jsonArrayString) throws IOException {
        ObjectMapper om = new ObjectMapper();
        return om.readValue(jsonArrayString, new TypeReference<List<EsDataFilter>>() {
        });
    }

    public EsDataFilter(String property, String value, String[] values, String operator, String source, boolean invert) {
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
     * With multiple values, the result is true if any entry is a true-like word, so ["no","Yes"]
     * gives true and an empty array gives false.
     */
    public boolean getValueAsBoolean() {
        if (hasMultiValues()) {
            for (String value : getValues()) {
                if (isBooleanTrue(value)) {
                    return true;
                }
            }
            return false;
        } else {
            return isBooleanTrue(getValue());
        }
    }

    /**
     * The match ignores case because the input is lowercased first, so "ON" gives true while "2"
     * and null give false.
     */
    private boolean isBooleanTrue(String filterValue) {
        return (filterValue != null) &&
                Arrays.asList("true", "1", "ja", "yes", "on").contains(filterValue.toLowerCase());
    }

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

    @Override
    public String toString() {
        return getProperty() + " : " + getOperator() + " " + getValue() + " " + Arrays.toString(getValues());
    }

    public static class FilterDeserializer extends JsonDeserializer<EsDataFilter> {
        @Override
        public EsDataFilter deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

            // Reading the whole object as a tree lets keys be checked by name in any order.
            JsonNode node = jp.getCodec().readTree(jp);

            EsDataFilterBuilder dataFilterBuilder = new EsDataFilterBuilder();
            // Use given operator. Fallback = as exact matching
            if (node.has("operator")) {
                dataFilterBuilder.withOperator(node.get("operator").asText());
            } else {
                // An absent operator becomes "=", which is treated as exact matching.
                dataFilterBuilder.withOperator("=");
            }
            if (node.has("source")) {
                dataFilterBuilder.withSource(node.get("source").asText());
            } else {
                dataFilterBuilder.withSource("analyzed");
            }
            // The property and value keys must be present, since JsonNode.get returns null for a
            // missing key and the next call is made on that result.
            dataFilterBuilder.withProperty(node.get("property").asText());
            // An array fills values with each element's text and leaves value null, so [1,"a"]
            // gives ["1","a"]; any other node becomes value through asText, so 5 gives "5".
            if (node.get("value").isArray()) {
                Iterator<JsonNode> valueIterator = node.get("value").elements();
                ArrayList<String> values = new ArrayList<>();
                while (valueIterator.hasNext()) {
                    String value = valueIterator.next().asText();
                    values.add(value);
                }
                dataFilterBuilder.withValues(values.toArray(new String[values.size()]));
            } else {
                String value = node.get("value").asText();
                dataFilterBuilder.withValue(value);
            }

            // An absent invert key gives false.
            if (node.has("invert"))
                dataFilterBuilder.withInvert(node.get("invert").asBoolean());
            else
                dataFilterBuilder.withInvert(false);

            return dataFilterBuilder.build();
        }
    }

}
