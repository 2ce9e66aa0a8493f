package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;

/**
 * Null handling differs per getter. asString() gives "" and asList()/asMap() give empty
 * collections, while the default-taking forms return the given default. asInt and asLong also fall
 * back when the value is not a number, and the one-argument asBoolean has no fallback. Worked
 * values: for a null value, asString() is "" and asString("x") is "x". For the value "abc",
 * asInt(5) is 5. Pick the overload that has the fallback you want.
 */
public interface SettingValue {

    /**
     * Retrieves the value of the {@code SettingValue} as a boolean.
     *
     * @return The boolean value of the {@code SettingValue}.
     */
    boolean asBoolean();

    /**
     * Retrieves the value of the {@code SettingValue} as a boolean.
     * If the value is not present, considers the provided default value.
     *
     * @param defaultValue The default value to use if the {@code SettingValue} is not present.
     * @return The boolean value of the {@code SettingValue}, or the default value if the value is not present.
     */
    boolean asBoolean(boolean defaultValue);

    /**
     * Converts the value of the {@code SettingValue} to an integer.
     * If the value is not a valid number, returns the given default value.
     *
     * @param defaultValue The default value to use if the conversion fails.
     * @return The integer value of the {@code SettingValue}, or the default value if the conversion is not possible.
     */
    int asInt(int defaultValue);

    /**
     * Converts the value of the {@code SettingValue} to a long.
     * If the value is not a valid number, returns the given default value.
     *
     * @param defaultValue The default value to use if the conversion fails.
     * @return The long value of the {@code SettingValue}, or the default value if the conversion is not possible.
     */
    long asLong(long defaultValue);

    /**
     * Returns the value of the {@code SettingValue} as a {@code String}.
     * If the value is a {@code null}, an empty {@code String} is returned.
     * Otherwise, the value is converted using its {@code toString()} method.
     *
     * @return The {@code String} representation of the {@code SettingValue} value, or an empty {@code String} if the value is a {@code null}.
     */
    String asString();

    /**
     * Returns the value of the {@code SettingValue} as a {@code String}, or the default value if the value is a {@code null}.
     *
     * @param defaultValue The default value to use if the value is a {@code null}.
     * @return The {@code String} representation of the {@code SettingValue} value, or the default value if the value is a {@code null}.
     */
    String asString(String defaultValue);

    /**
     * Returns the value of the {@code SettingValue} as a trimmed {@code String}, or the given default value if the value is a {@code null}.
     *
     * @param defaultValue The default value to use if the value is a {@code null}.
     * @return The trimmed {@code String} representation of the {@code SettingValue} value, or the default value if the value is a {@code null}.
     */
    String asTrimmedString(String defaultValue);

    /**
     * Returns the value of the {@code SettingValue} as a {@code List}, or an empty list if the value is a {@code null}.
     *
     * @return The {@code List} representation of the {@code SettingValue} value, or an empty list if the value is a {@code null}.
     */
    List asList();

    /**
     * Returns the value of the {@code SettingValue} as a {@code List}, or the default value if the value is a {@code null}.
     *
     * @param defaultValue The default value to use if the value is a {@code null}.
     * @return The {@code List} representation of the {@code SettingValue} value, or the default value if the value is a {@code null}.
     */
    List asList(List defaultValue);

    /**
     * Returns the value of the {@code SettingValue} as a {@code Map}, or an empty map if the value is a {@code null}.
     *
     * @return The {@code Map} representation of the {@code SettingValue} value, or an empty map if the value is a {@code null}.
     */
    Map asMap();

    /**
     * Returns the value of the {@code SettingValue} as a {@code Map}, or the default value if the value is a {@code null}.
     *
     * @param defaultValue The default value to use if the value is a {@code null}.
     * @return The {@code Map} representation of the {@code SettingValue} value, or the default value if the value is a {@code null}.
     */
    Map asMap(Map defaultValue);

    /**
     * Returns the value of the {@code SettingValue} as an enumeration constant of the given enum type, or the default value if the value is a {@code null}.
     *
     * @param enumType The class of the enum type to convert the value to.
     * @param defaultValue The default value to use if the value is a {@code null}.
     * @param <T> The enum type to convert the value to.
     * @return The enumeration constant of the given enum type, or the default value if the value is a {@code null}.
     */
    <T extends Enum<T>> T asEnum(Class<T> enumType, T defaultValue);
}
