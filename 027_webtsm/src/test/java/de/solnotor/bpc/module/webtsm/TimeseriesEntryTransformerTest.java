/*
 * Runs the transformer on one series map built inline, with JSON lookup lists for type, interval
 * and attribute names. It then checks the fields the transformer adds to that same map.
 */
package de.solnotor.bpc.module.webtsm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TimeseriesEntryTransformerTest {

    @Test
    void attributeValuesBecomePeriodsInTimeOrderAndTheNamesOfTypeAndIntervalAreAdded() {
        TimeseriesEntryTransformer transformer = new TimeseriesEntryTransformer("[{\"ID\":1,\"Name\":\"Measured\"}]",
                "[{\"ID\":2,\"Name\":\"Minute\"}]", "[{\"ID\":7,\"Name\":\"Region\"}]", true);
        // A mutable HashMap, because transform adds its keys in place. The attribute's values are
        // keyed by start time and given in no time order.
        Map<String, Object> entry = new HashMap<>(Map.of("ID", 5, "Name", " Pump A ", "Type", 1, "Interval", Map.of("Value", 2, "Multiplier", 15),
                "Attributes", List.of(Map.of("AttributeID", 7, "Values", Map.of("2024-02-01T00:00:00Z", " South ", "2024-01-01T00:00:00Z", "North")))));

        transformer.transform(entry);

        assertEquals("pump a", entry.get("NameLowerCase"));
        assertEquals("Measured", entry.get("TypeNames"));
        // Interval value 2 looks up "Minute", and multiplier 15 is put in front, giving "15
        // Minute".
        assertEquals("15 Minute", entry.get("IntervalX"));
        assertEquals(List.of("Region"), entry.get("AttributesListNames"));
        List<?> periods = (List<?>) ((Map<?, ?>) ((List<?>) entry.get("AttributesX")).get(0)).get("Values");
        Date february = Date.from(Instant.parse("2024-02-01T00:00:00Z"));
        // Sorted by time, the January period holds "north" and ends at the February start. The
        // February period holds " South " lower-cased and trimmed, and as the last period it has a
        // null end.
        assertEquals(Arrays.asList("north", february, "south", null), List.of(periods.get(0), periods.get(1)).stream()
                .flatMap(period -> Arrays.asList(((Map<?, ?>) period).get("valueX"), ((Map<?, ?>) period).get("end")).stream()).toList());
    }
}
