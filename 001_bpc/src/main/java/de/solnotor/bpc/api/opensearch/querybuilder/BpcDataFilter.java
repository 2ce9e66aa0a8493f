/*
 * Holds one filter condition read from JSON: a property, either one value or a list of values, an
 * operator, a source and an invert flag. The static factories borrow an ObjectMapper from
 * ObjectMapperPool, parse, and hand the mapper back in a finally block, so it returns to the pool
 * even when parsing throws. Jackson sends every parse of this type to the nested
 * FilterDeserializer, which fills in defaults and assembles the object through
 * BpcDataFilterBuilder. Whether values is null decides if value or values carries the data, and
 * callers such as the query builder read it on that test.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a data filter (for aggregation value 'property', aggregation value 'value' and aggregation operator 'operator')
 *
 * Examples for json representation:
 * <pre>
 * {
 * 	"property": "prop1",
 * 	"value": "Text",
 * 	"operator": "=="
 * }
 * </pre>
 * or with multiple values (operator '=' is the default if omitted):
 * <pre>
 * {
 * 	"property": "prop1",
 * 	"value": [ 5, 10, 15],
 * 	"operator": "gt"
 * }
 * </pre>
 *
 */
@JsonDeserialize(using = BpcDataFilter.FilterDeserializer.class)
public class BpcDataFilter {
	private final String property;
	private final String value;
	/**
	 * A non-null array marks a multi-value filter; hasMultiValues, getValueAsBoolean and toString
	 * choose between value and values on this test alone.
	 */
	private final String[] values;
	private final String operator;
	private final String source;
	private final boolean invert;

	public static BpcDataFilter fromJsonObject(String jsonString) throws IOException {
		ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
		try {
			return objectMapper.readValue(jsonString, BpcDataFilter.class);
		} finally {
			if(objectMapper != null) {
				ObjectMapperPool.getInstance().restore(objectMapper);
			}
		}
	}
	public static List<BpcDataFilter> fromJsonArray(String jsonArrayString) throws IOException {
		ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
		try {
			return objectMapper.readValue(jsonArrayString, new TypeReference<List<BpcDataFilter>>(){});
		} finally {
			if(objectMapper != null) {
				ObjectMapperPool.getInstance().restore(objectMapper);
			}
		}
	}

	public BpcDataFilter(String property, String value, String[] values, String operator, String source,
						 boolean invert){
		this.property = property;
		this.value = value;
		this.values = values; //may be null here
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
	 * With several values the result is true if any one is truthy, e.g. ["no", "ON"] gives true
	 * because "on" matches after lower-casing; a single null value gives false.
	 */
	public boolean getValueAsBoolean() {
		if (hasMultiValues()) {
			for (String value : this.getValues()) {
				if (isBooleanTrue(value)) {
					return true;
				}
			}
			return false;
		}
		else {
			return isBooleanTrue(this.getValue());
		}
	}

	/**
	 * Only "true", "1", "ja", "yes" and "on" count as true, compared after lower-casing; null and
	 * any other text are false.
	 */
	private boolean isBooleanTrue(String filterValue) {
		return (filterValue != null &&
				Arrays.asList("true", "1", "ja", "yes", "on").contains(filterValue.toLowerCase()));
	}

	public boolean hasMultiValues(){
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
	public String toString(){
		// Example output for the multi-value JSON sample: "<prop1 gt [5, 10, 15]>".
		if(hasMultiValues()){
			return "<" + getProperty() + " " + getOperator() + " " + Arrays.toString(getValues()) + ">";
		}
		return "<" + getProperty() + " " + getOperator() + " " + getValue() + ">";
	}

	/**
	 * Class for deserializing a JSON object into a BpcDataFilter object.
	 *
	 */
	public static class FilterDeserializer extends JsonDeserializer<BpcDataFilter> {
		/**
		 * Operator defaults to "=", source to "analyzed" and invert to false; "property" and
		 * "value" are read without a has() check, so if either key is absent node.get returns null
		 * and the next call throws.
		 */
		@Override
		public BpcDataFilter deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
			JsonNode node = jp.getCodec().readTree(jp);

			BpcDataFilterBuilder dataFilterBuilder = new BpcDataFilterBuilder();

			if (node.has("operator")) {
				dataFilterBuilder.withOperator(node.get("operator").asText());
			}
			else {
				dataFilterBuilder.withOperator("=");
			}
			if (node.has("source")) {
				dataFilterBuilder.withSource(node.get("source").asText());
			}
			else {
				dataFilterBuilder.withSource("analyzed");
			}

			dataFilterBuilder.withProperty(node.get("property").asText());
			List<String> values;
			// Each array element is turned into text with asText, so [5, 10, 15] becomes "5",
			// "10", "15"; an empty JSON array is passed to withValues as a zero-length array.
			if (node.get("value").isArray()){
				Iterator<JsonNode> valueIterator = node.get("value").elements();
				values = new ArrayList<>();
				while(valueIterator.hasNext()){
					String value = valueIterator.next().asText();
					values.add(value);
				}
				dataFilterBuilder.withValues(values.toArray(new String[values.size()]));
			} else {
				// A scalar is read as text too, so a JSON number 5 becomes the string "5".
				String value = node.get("value").asText();
				dataFilterBuilder.withValue(value);
			}

			if (node.has("invert")) {
				dataFilterBuilder.withInvert(node.get("invert").asBoolean());
			}
			else {
				dataFilterBuilder.withInvert(false);
			}
			return dataFilterBuilder.build();
		}
	}
}
