package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.Setting;

import java.util.List;
import java.util.Map;

/**
 * Typed readers for Setting values. A null setting or null value always yields defaultValue.
 */
public class SettingUtil
{

    /**
     * Return the Setting's value as {@code boolean}.
     *
     * @param setting which holds the value as {@code boolean} of type {@code Object}.
     * @param defaultValue if not value exists or it couldn't casted to {@code boolean}, then return the {@code defaultValue}.
     *
     * @return the value as {@code boolean}, or the given {@code defaultValue} if not possible.
     */
    public static boolean getValueAsBoolean(Setting setting, boolean defaultValue)
    {
        // Boolean.parseBoolean never throws. "TRUE" gives true, and any other string gives false
        // rather than defaultValue.
        Object value = setting == null ? null : setting.getValue();
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return (Boolean)value;
        } catch (Exception ex)
        {

            if (value instanceof String)
            {
                // noinspection CatchMayIgnoreException
                try
                {
                    return Boolean.parseBoolean((String)value);
                } catch (Exception ex2)
                {
                }
            }

            return defaultValue;
        }
    }

    /**
     * Return the Setting's value as {@code int}.
     *
     * @param setting which holds the value as {@code int} of type {@code Object}.
     * @param defaultValue if not value exists or it couldn't casted to {@code int}, then return the {@code defaultValue}.
     *
     * @return the value as {@code int}, or the given {@code defaultValue} if not possible.
     */
    public static int getValueAsInt(Setting setting, int defaultValue)
    {
        // Accepts Integer or a String that parseInt accepts. Example: "12" gives 12, while Long
        // 12L gives defaultValue.
        Object value = setting == null ? null : setting.getValue();
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return (Integer)value;
        } catch (Exception ex)
        {

            if (value instanceof String)
            {
                // noinspection CatchMayIgnoreException
                try
                {

                    return Integer.parseInt((String)value);
                } catch (Exception ex2)
                {
                }
            }

            return defaultValue;
        }
    }

    /**
     * Return the Setting's value as {@code long}.
     *
     * @param setting which holds the value as {@code long} of type {@code Object}.
     * @param defaultValue if not value exists or it couldn't casted to {@code long}, then return the {@code defaultValue}.
     *
     * @return the value as {@code long}, or the given {@code defaultValue} if not possible.
     */
    public static long getValueAsLong(Setting setting, long defaultValue)
    {
        Object value = setting == null ? null : setting.getValue();
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            // Integer is handled before the Long cast, which would throw for it. Example: Integer
            // 3 and "3" both give 3L.
            if (value instanceof Integer)
            {
                return ((Integer)value).longValue();
            }

            return (Long)value;
        } catch (Exception ex)
        {

            if (value instanceof String)
            {
                // noinspection CatchMayIgnoreException
                try
                {

                    return Long.parseLong((String)value);
                } catch (Exception ex2)
                {
                }
            }

            return defaultValue;
        }
    }

    /**
     * Return the Setting's value as {@code String}.
     *
     * @param setting which holds the value as {@code String} of type {@code Object}.
     * @param defaultValue if not value exists or it couldn't casted to {@code String}, then return the {@code defaultValue}.
     *
     * @return the value as {@code String}, or the given {@code defaultValue} if not possible.
     */
    public static String getValueAsString(Setting setting, String defaultValue)
    {
        // Values that are not Strings go through String.valueOf, e.g. Boolean true gives "true".
        Object value = setting == null ? null : setting.getValue();
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return (String)value;
        } catch (Exception ex)
        {
            // ignore
        }
        try
        {
            return String.valueOf(value);
        } catch (Exception ex)
        {

            return defaultValue;
        }
    }

    public static List getValueAsList(Setting setting, List defaultValue)
    {
        // Returns the stored list itself, without copying it.
        Object value = setting == null ? null : setting.getValue();
        if (value == null || !(value instanceof List))
        {
            return defaultValue;
        }
        return (List)value;
    }

    public static Map getValueAsMap(Setting setting, Map defaultValue)
    {
        // Returns the stored map itself, without copying it.
        Object value = setting == null ? null : setting.getValue();
        if (value == null || !(value instanceof Map))
        {
            return defaultValue;
        }
        return (Map)value;
    }

}
