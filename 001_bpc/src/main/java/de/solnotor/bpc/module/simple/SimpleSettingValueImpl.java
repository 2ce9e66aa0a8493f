/*
 * Exposes a single setting's value through typed accessors. Each accessor hands the wrapped
 * setting and a default to SettingValueUtil, which does the conversion. The setting itself is
 * held, not a copied value, and it is consulted again on every call.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

import java.util.List;
import java.util.Map;

/**
 * Jackson ignores properties of this type when serializing an object that holds one.
 */
@JsonIgnoreType
public class SimpleSettingValueImpl implements SettingValue {
    private final Setting setting;

    //####################
    //# Constructors
    public SimpleSettingValueImpl(Setting setting) {
        this.setting = setting;
    }


    //#########################
    //# SettingValue methods
    @Override
    public boolean asBoolean() {
        // The no-argument boolean form uses false as its default.
        return SettingValueUtil.getValueAsBoolean(this.setting, false);
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        return SettingValueUtil.getValueAsBoolean(this.setting, defaultValue);
    }

    @Override
    public int asInt(int defaultValue) {
        return SettingValueUtil.getValueAsInt(this.setting, defaultValue);
    }

    @Override
    public long asLong(long defaultValue) {
        return SettingValueUtil.getValueAsLong(this.setting, defaultValue);
    }

    @Override
    public String asString() {
        // Without an argument, the default is null.
        return SettingValueUtil.getValueAsString(this.setting, null);
    }

    @Override
    public String asString(String defaultValue) {
        return SettingValueUtil.getValueAsString(this.setting, defaultValue);
    }

    @Override
    public String asTrimmedString(String defaultValue) {
        // Trimming happens after defaulting, so a default string is trimmed too; for example "  x
        // " becomes "x". A null result stays null instead of failing.
        String value = SettingValueUtil.getValueAsString(this.setting, defaultValue);
        return value == null ? null : value.trim();
    }

    @Override
    public List asList() {
        // The no-argument list and map forms pass null as the default.
        return SettingValueUtil.getValueAsList(this.setting, null);
    }

    @Override
    public List asList(List defaultValue) {
        return SettingValueUtil.getValueAsList(this.setting, defaultValue);
    }

    @Override
    public Map asMap() {
        return SettingValueUtil.getValueAsMap(this.setting, null);
    }

    @Override
    public Map asMap(Map defaultValue) {
        return SettingValueUtil.getValueAsMap(this.setting, defaultValue);
    }

    @Override
    public <T extends Enum<T>> T asEnum(Class<T> clazz, T defaultValue) {
        // The caller's enum class is passed along so the value can be matched against that type's
        // constants.
        return SettingValueUtil.getValueAsEnum(this.setting, clazz, defaultValue);
    }
}
