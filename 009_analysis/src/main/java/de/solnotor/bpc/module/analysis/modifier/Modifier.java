/*
 * Contract for one modifier step that applies modifier code to data, with variables.
 */
package de.solnotor.bpc.module.analysis.modifier;

import java.util.List;
import java.util.Map;

public interface Modifier {

    Object modify(String data, String modifier, Map<String, List<String>> variables) throws Exception;
}
