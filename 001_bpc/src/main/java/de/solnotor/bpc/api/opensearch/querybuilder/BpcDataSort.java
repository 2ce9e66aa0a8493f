/*
 * Holds one sort instruction, a property and a direction, and builds lists of them either from a
 * JSON array through Jackson or from a compact comma-separated text form. The compact parser
 * returns an empty list for null or empty input.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BpcDataSort {
    private String property;
    private String direction;

    public static List<BpcDataSort> fromJsonArray(String jsonSort) throws IOException {
        // The mapper is borrowed from a shared pool and given back in finally, so a parse failure
        // still returns it before the IOException propagates.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(jsonSort, new TypeReference<List<BpcDataSort>>(){});
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static List<BpcDataSort> fromCompactFormat(String sortInstructions) {
        List<BpcDataSort> result = new ArrayList<>();
        if (!StringUtil.isNullOrEmpty(sortInstructions)) {
            List<String> sortInstructionsList = StringUtil.explode(sortInstructions, ",");
            for (String sortInstruction : sortInstructionsList) {
                String fieldName;
                String fieldSortOrder;
                // lastIndexOf makes only the final pipe the separator, so "a|b|desc" gives
                // property "a|b" with DESC; without a pipe the whole piece is the property and the
                // order is ASC.
                int separatorIdx = sortInstruction.lastIndexOf("|");
                if (separatorIdx == -1) {
                    fieldName = sortInstruction;
                    fieldSortOrder = "ASC";
                } else {
                    fieldName = sortInstruction.substring(0, separatorIdx);
                    fieldSortOrder = sortInstruction.substring(separatorIdx + 1);
                }

                String sortOrder;
                // Any order other than DESC, in any letter case, falls back to ASC, including an
                // empty one: "name|Desc,age" gives name DESC and age ASC.
                if (fieldSortOrder.equalsIgnoreCase("DESC")) {
                    sortOrder = "DESC";
                } else {
                    sortOrder = "ASC";
                }
                result.add(new BpcDataSort(fieldName, sortOrder));
            }
        }
        return result;
    }

    /*
     * Nur für Jackson, direkt wird diese Klasse nicht verwendet !!!
     */
    private BpcDataSort() {

    }

    public BpcDataSort(String property, String direction) {
        this.property = property;
        this.direction = direction;
    }

    public String getProperty() {
        return property;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return this.property + " : " + this.direction;
    }
}
