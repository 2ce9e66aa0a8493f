package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;

/**
 * Reads the values of a module configuration's settings by setting name, with a default for
 * missing settings.
 */
public interface SettingsValuesAccessor {

    boolean asBoolean(String settingName, boolean defaultValue);

    int asInt(String settingName, int defaultValue);

    long asLong(String settingName, long defaultValue);

    String asString(String settingName);

    String asString(String settingName, String defaultValue);

    List asList(String settingName, List defaultValue);

    Map asMap(String settingName, Map defaultValue);
}
