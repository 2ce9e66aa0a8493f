/*
 * Static helpers that read a Setting's value as a boolean, int, long, String, List, Map or enum,
 * falling back to a default. Each helper returns the default for a null setting or a null value.
 * The scalar helpers first try a direct cast, and when the cast throws they parse the value if it
 * is a String.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.util.EnumUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;

class SettingValueUtil {

  public static boolean getValueAsBoolean(Setting setting, boolean defaultValue) {
    Object value = setting == null ? null : setting.getValue();
    if (value != null) {
      try {
        // The cast unboxes only a Boolean; any other type throws ClassCastException. For a String,
        // Boolean.parseBoolean never throws, so any text other than "true" in any case, such as
        // "yes", gives false instead of the default.
        return (boolean) value;
      } catch (Exception e) {
        if (value instanceof String) {
          try {
            return Boolean.parseBoolean((String) value);
          } catch (Exception e1) {
            return defaultValue;
          }
        } else {
          return defaultValue;
        }
      }
    } else {
      return defaultValue;
    }
  }

  public static int getValueAsInt(Setting setting, int defaultValue) {
    Object value = setting == null ? null : setting.getValue();
    if (value != null) {
      try {
        // Only an Integer passes the cast; a Long such as 5L is not a String and returns the
        // default. "42" parses to 42, while "4.2" throws NumberFormatException and returns the
        // default.
        return (int) value;
      } catch (Exception e) {
        if (value instanceof String) {
          try {
            return Integer.parseInt((String)value);
          } catch (Exception e1) {
            return defaultValue;
          }
        } else {
          return defaultValue;
        }
      }
    } else {
      return defaultValue;
    }
  }

  public static long getValueAsLong(Setting setting, long defaultValue) {
    Object value = setting == null ? null : setting.getValue();
    if (value != null) {
      try {
        // An Integer is widened explicitly because casting a boxed Integer straight to long throws
        // ClassCastException.
        if (value instanceof Integer) {
          return ((int) value);
        } else {
          return (long) value;
        }
      } catch (Exception e) {
        if (value instanceof String) {
          try {
            return Long.parseLong((String) value);
          } catch (Exception e1) {
            return defaultValue;
          }
        } else {
          return defaultValue;
        }
      }
    } else {
      return defaultValue;
    }
  }

  public static String getValueAsString(Setting setting, String defaultValue) {
    Object value = setting == null ? null : setting.getValue();
    if (value != null) {
      try {
        // Non-String values fall through to String.valueOf, e.g. Integer 7 gives "7".
        return (String) value;
      } catch (Exception e) {
        try {
          return String.valueOf(value);
        } catch (Exception e1) {
          return defaultValue;
        }
      }
    } else {
      return defaultValue;
    }
  }

  public static List getValueAsList(Setting setting, List defaultValue) {
    Object value = setting == null ? null : setting.getValue();
    // The list or map is returned as is, not copied, so changes through it affect the setting's
    // value.
    if (value != null && value instanceof List) {
      return (List) value;
    } else {
      return defaultValue;
    }
  }

  public static Map getValueAsMap(Setting setting, Map defaultValue) {
    Object value = setting == null ? null : setting.getValue();
    if (value != null && value instanceof Map) {
      return (Map) value;
    } else {
      return defaultValue;
    }
  }

  public static <T extends Enum<T>> T getValueAsEnum(Setting setting, Class<T> clazz, T defaultValue) {

    // The clazz check runs before the null-setting check, so a null clazz throws even when the
    // setting is null.
    Objects.requireNonNull(clazz, "clazz must not be null");

    if (setting == null) {
      return defaultValue;
    }

    Object valueOfSetting = setting.getValue();
    // Only String values are mapped through EnumUtil; a value that is already an enum constant
    // gives the default.
    if (valueOfSetting instanceof String valueAsString) {
      return EnumUtil.getValueAsEnum(valueAsString, clazz, defaultValue);
    }

    return defaultValue;
  }
}
