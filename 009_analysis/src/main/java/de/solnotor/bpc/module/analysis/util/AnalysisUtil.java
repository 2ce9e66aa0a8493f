/*
 * Turns request variables into typed values, each coerced by the "type" declared for a variable of
 * the same name in the data set's "variables" list, and keeps only the variables that list
 * declares.
 */
package de.solnotor.bpc.module.analysis.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisUtil {

    /**
     * Takes the first string of each context entry and returns a map of name to Integer, Double,
     * Boolean or String.
     */
    public static Map getVarsForModifier(Map dataSetConfig, Map<String, List<String>> contextVars) {

        List<Map> defaultVars = (List) dataSetConfig.get("variables");
        Map modifierVars = new HashMap();

        if (defaultVars != null) {

            for (Map.Entry<String, List<String>> var : contextVars.entrySet()) {
                String varName = var.getKey();
                // Only the first value counts, and an empty list throws IndexOutOfBoundsException.
                String varValueString = var.getValue().get(0);
                Map defaultVar = defaultVars.stream().filter(item -> item.get("name").equals(varName)).findAny().orElse(null);
                if (defaultVar != null) {
                    String varType = (String) defaultVar.get("type");
                    if (varType.equals("number")) {
                        // Integer text gives an Integer, a decimal such as "2.5" a Double.
                        Number varValue;
                        try {
                            varValue = Integer.valueOf(varValueString);
                        } catch (NumberFormatException e) {
                            // Text that is neither number form, such as "abc", lets
                            // NumberFormatException reach the caller.
                            varValue = Double.valueOf(varValueString);
                        }
                        modifierVars.put(varName, varValue);
                    } else if (varType.equals("boolean")) {
                        // Only "true", in any letter case, gives true, so "yes" or "1" becomes
                        // false.
                        boolean varValue = Boolean.valueOf(varValueString);
                        modifierVars.put(varName, varValue);
                    } else {
                        // Any other declared type keeps the raw text unchanged.
                        modifierVars.put(varName, varValueString);
                    }
                }
            }
        }

        // Without a "variables" list the result is an empty map.
        return modifierVars;
    }
}
