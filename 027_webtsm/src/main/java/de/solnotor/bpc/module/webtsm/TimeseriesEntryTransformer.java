/*
 * Enriches a time series entry map in place with readable names and derived fields, using three
 * ID-to-name lookup tables parsed once from JSON arrays at construction. transform runs three
 * steps in order. Attributes become per-attribute value histories with start and end dates, the
 * Type number is resolved to a name, and the Interval object is replaced by its value, multiplier
 * and display text. The lookup tables are only read after construction.
 */
package de.solnotor.bpc.module.webtsm;

import de.solnotor.bpc.util.StringUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeseriesEntryTransformer {

    /**
     * Orders value maps by their "start" Date, earliest first; every map built in
     * transformAttributes gets a non-null start, which this comparator needs.
     */
    private static final Comparator<Map> START_DATE_COMPARATOR = new Comparator<Map>() {
        @SuppressWarnings("unchecked")
        @Override
        public int compare(Map o1, Map o2) {
            Date start1Date = (Date) o1.get("start");
            Date start2Date = (Date) o2.get("start");
            if (start1Date.before(start2Date)) return -1;
            if (start1Date.after(start2Date)) return 1;
            return 0;
        }
    };

    /**
     * Keys are the Number objects org.json returned for "ID", so a lookup matches only when the
     * entry's number has the same boxed type; an Integer 5 does not equal a Long 5.
     */
    private final Map<Number, String> timeSeriesTypes;
    private final Map<Number, String> timeSeriesIntervals;
    private final Map<Number, String> timeSeriesAttributes;
    private final boolean lowercaseAndTrimAttributeValues;

    public TimeseriesEntryTransformer(final String fetchedTimeSeriesTypes, final String fetchedTimeSeriesIntervalsJson, final String fetchedTimeSeriesAttributesJson, final boolean lowercaseAndTrimAttributeValues) {
        timeSeriesTypes = convertJsonArray(fetchedTimeSeriesTypes);
        timeSeriesIntervals = convertJsonArray(fetchedTimeSeriesIntervalsJson);
        timeSeriesAttributes = convertJsonArray(fetchedTimeSeriesAttributesJson);
        this.lowercaseAndTrimAttributeValues = lowercaseAndTrimAttributeValues;
    }

    /**
     * Reads an array of objects such as [{"ID":1,"Name":"A"}] into the mapping 1 -> "A". Objects
     * lacking either key are skipped, a repeated ID keeps the last name, and null input gives an
     * empty unmodifiable map.
     */
    private static Map<Number, String> convertJsonArray(final String jsonObjectsArray) {
        if (jsonObjectsArray == null) {
            return Collections.emptyMap();
        }
        JSONArray jsonArray = new JSONArray(jsonObjectsArray);
        Map<Number, String> result = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.has("ID") && jsonObject.has("Name")) {
                // A non-numeric ID or a non-text Name throws ClassCastException out of the
                // constructor.
                Number id = (Number) jsonObject.get("ID");
                String name = (String) jsonObject.get("Name");
                result.put(id, name);
            }
        }
        return result;
    }

    /**
     * The entry must be mutable because every step writes into it; a null entry is ignored.
     */
    public void transform(final Map<String, Object> timeseriesEntry) {
        if (timeseriesEntry == null) {
            return;
        }
        transformAttributes(timeseriesEntry);
        transformTypes(timeseriesEntry);
        transformInterval(timeseriesEntry);
    }

    @SuppressWarnings("unchecked")
    private void transformAttributes(final Map<String, Object> timeseriesEntry) {
        String caseSensitiveName = (String)timeseriesEntry.get("Name");
        if (caseSensitiveName != null){
            // Set before the attribute checks, so it is present even when attribute parsing fails.
            timeseriesEntry.put("NameLowerCase", caseSensitiveName.trim().toLowerCase());
        }
        Object attributesObject = timeseriesEntry.get("Attributes");
        // Covers both a missing key and a value that is not a list.
        if (!(attributesObject instanceof List)) {
            timeseriesEntry.put("AttributesList", null);
            timeseriesEntry.put("AttributesXMessage", "No Attributes");
            return;
        }
        Object timeseriesEntryId = timeseriesEntry.get("ID");
        try {
            List<Map> attributesList = (List<Map>) attributesObject;
            int numberOfAttributes = attributesList.size();
            List<Number> attributeIDsList = new ArrayList<>(numberOfAttributes);
            List<String> attributeNamesList = new ArrayList<>(numberOfAttributes);
            List<Map> attributesX = new ArrayList<>(numberOfAttributes);
            // attributesX gets one map per attribute, left empty when Values is not a map, so it
            // stays index-aligned with AttributesList; AttributesListNames holds only the ids
            // found in the lookup table and can be shorter.
            for (Map attributesListEntry : attributesList) {
                Map<String, Object> attributeMap = new HashMap<>();
                Number attributeId = (Number) attributesListEntry.get("AttributeID");
                attributeIDsList.add(attributeId);

                String attributeName = timeSeriesAttributes.get(attributeId);
                if (attributeName != null) {
                    attributeNamesList.add(attributeName);
                }

                Object attributeValuesObject = attributesListEntry.get("Values");
                if (attributeValuesObject instanceof Map<?, ?> attributesValuesMap) {

                    int numberOfAttributeValues = attributesValuesMap.size();
                    List<String> valuesList = new ArrayList<>(numberOfAttributeValues);
                    List<Map> attributeValuesArray = new ArrayList<>(numberOfAttributeValues);

                    for (Map.Entry<?, ?> entry : attributesValuesMap.entrySet()) {
                        // Keys must be ISO-8601 instants for Instant.parse. A non-text key or
                        // value, or an unparsable key, throws into the catch below and discards
                        // all attribute output for this entry.
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        // Null or empty values become the text "null"; the original value stays
                        // under "value" while the adjusted one goes to "valueX".
                        String transformedValue = StringUtil.isNullOrEmpty(value) ? "null" : value;
                        if (lowercaseAndTrimAttributeValues) {
                            // Lowercasing happens before trimming, and only on the derived valueX.
                            transformedValue = transformedValue.toLowerCase().trim();
                        }
                        Date utcStartDate = Date.from(Instant.parse(key));

                        Map<Object, Object> listMap = new HashMap<>();
                        listMap.put("key", key);
                        listMap.put("value", value);
                        listMap.put("valueX", transformedValue);
                        listMap.put("start", utcStartDate);
                        listMap.put("ID", timeseriesEntryId);
                        listMap.put("end", null);

                        // valuesList keeps the map's iteration order and is not sorted, unlike
                        // attributeValuesArray.
                        valuesList.add(transformedValue);
                        attributeValuesArray.add(listMap);
                    }

                    // Sorting must come before the end-date loop, which links each map to the next
                    // one in this order; for starts B, A, C the result is A ending at B, B ending
                    // at C, and C with a null end.
                    attributeValuesArray.sort(START_DATE_COMPARATOR);

                    // each value ends where the next one starts; the last one stays open
                    if (attributeValuesArray.size() > 1) {
                        for (int i = 0; i <= attributeValuesArray.size() - 2; i++) {
                            Map current = attributeValuesArray.get(i);
                            Map next = attributeValuesArray.get(i + 1);
                            current.put("end", next.get("start"));
                        }
                    }

                    // AttributeID is stored as text here, while AttributesList keeps the original
                    // Number; a null id becomes "null".
                    attributeMap.put("AttributeID", String.valueOf(attributeId));
                    attributeMap.put("Values", attributeValuesArray);
                    attributeMap.put("ValuesList", valuesList);
                    attributeMap.put("ValuesCount", valuesList.size());
                    attributeMap.put("ID", timeseriesEntryId);
                }
                attributesX.add(attributeMap);
            }
            // These four keys are written only after every attribute has succeeded, so a failure
            // leaves none of them.
            timeseriesEntry.put("AttributesX", attributesX);
            timeseriesEntry.put("AttributesList", attributeIDsList);
            timeseriesEntry.put("AttributesCount", attributeIDsList.size());
            timeseriesEntry.put("AttributesListNames", attributeNamesList);
        } catch (Exception e) {
            timeseriesEntry.put("AttributesList", null);
            timeseriesEntry.put("AttributesParseEx", e.getMessage());
        }
    }

    private void transformTypes(final Map<String, Object> timeseriesEntry) {
        // Example: Type 3 with table entry 3 -> "X" gives TypeNames "X". An unknown number gives
        // "TypeNames not found", and a non-number makes the cast fail and stores the exception
        // message.
        Object typeIdObject = timeseriesEntry.get("Type");
        if (typeIdObject == null) {
            timeseriesEntry.put("TypeNames", "No Key Type in Cache");
            return;
        }
        try {
            Number typeId = (Number) typeIdObject;
            String typeNames = timeSeriesTypes.get(typeId);
            timeseriesEntry.put("TypeNames", typeNames != null ? typeNames : "TypeNames not found");
        } catch (Exception e) {
            timeseriesEntry.put("TypeNames", e.getMessage());
        }
    }

    private void transformInterval(final Map<String, Object> timeseriesEntry) {
        Object intervalObject = timeseriesEntry.get("Interval");
        if (intervalObject == null) {
            timeseriesEntry.put("IntervalX", "key Interval not found");
            return;
        }
        // The cast is outside a try block, so a non-map Interval throws ClassCastException out of
        // transform.
        Map<String, Number> interval = (Map<String, Number>) intervalObject;
        Number intervalValue = interval.get("Value");
        Number intervalMultiplier = interval.get("Multiplier");
        // If either part is missing, the entry keeps Interval and gets no IntervalX.
        if (intervalValue == null || intervalMultiplier == null) {
            return;
        }
        String intervalText = timeSeriesIntervals.get(intervalValue);
        if (intervalText == null) intervalText = "IntervalText not found";
        timeseriesEntry.put("IntervalValue", intervalValue);
        timeseriesEntry.put("IntervalMultiplier", intervalMultiplier);
        timeseriesEntry.put("IntervalText", intervalText);

        // Multiplier 1 gives just the text. Multiplier 15 with text T gives "15 T", using the
        // Number's own toString, so a Double 15.0 gives "15.0 T".
        if (intervalMultiplier.intValue() == 1) {
            timeseriesEntry.put("IntervalX", intervalText);
        } else {
            timeseriesEntry.put("IntervalX", intervalMultiplier + " " + intervalText);
        }
        // Removed last, so running transform again on the same entry takes the missing-Interval
        // branch and overwrites IntervalX with the not-found text.
        timeseriesEntry.remove("Interval");
    }
}
