/*
 * Holds settings in a private ArrayList that keeps insertion order and allows duplicates, while
 * add drops nulls. The query methods scan the whole list and build fresh sets or fresh
 * SettingsImpl instances, so later changes to this collection do not reach those results. The
 * Setting objects themselves are shared, not copied. Password masking, unmasking and clearing
 * delegate to MaskSensitiveData, which works on this list. Equality and hash code compare the
 * lists in order.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.core.resource.response.MaskSensitiveData;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Basic implementation of the {@link Settings} interface with internal temporary storage for all data items.
 */
public class SettingsImpl implements Settings
{
    /**
     * Never null. Every constructor builds its own ArrayList, so this instance owns the list.
     */
    private final List<Setting> settings;

    public SettingsImpl() {
        this.settings = new ArrayList<>();
    }

    /**
     * Copies the elements, so later changes to the caller's collection do not affect this one. A
     * null collection gives an empty list.
     */
    public SettingsImpl(Collection<? extends Setting> settingsCollection) {
        this.settings = settingsCollection == null ? new ArrayList<>() : new ArrayList<>(settingsCollection);
    }

    public SettingsImpl(Settings settings) { this.settings = settings == null ? new ArrayList<>() : new ArrayList<>(settings.asList()); }

    @Override
    public boolean isEmpty() {
        return this.settings.isEmpty();
    }

    @Override
    public int size() {
        return this.settings.size();
    }

    @Override
    public Settings add(Setting setting) {
        if(setting != null)
            this.settings.add(setting);
        return this;
    }

    @Override
    public Set<String> getNames() {
        Set<String> result = new HashSet<>();
        for(Setting setting : this.settings) {
            String name = setting.getName();
            if(!StringUtil.isNullOrEmpty(name))
                result.add(name);
        }
        return result;
    }

    @Override
    public Set<String> getIDs() {
        Set<String> result = new HashSet<>();
        for(Setting setting : this.settings) {
            String id = setting.getId();
            if(!StringUtil.isNullOrEmpty(id))
                result.add(id);
        }
        return result;
    }

    @Override
    public Set<String> getModuleIDs() {
        Set<String> result = new HashSet<>();
        for(Setting setting : this.settings) {
            String moduleId = setting.getModuleId();
            if(!StringUtil.isNullOrEmpty(moduleId))
                result.add(moduleId);
        }
        return result;
    }

    @Override
    public Set<String> getInstanceIDs() {
        Set<String> result = new HashSet<>();
        for(Setting setting : this.settings) {
            String instanceId = setting.getInstanceId();
            if(!StringUtil.isNullOrEmpty(instanceId))
                result.add(instanceId);
        }
        return result;
    }

    @Override
    public Set<String> getInstanceTypes() {
        Set<String> result = new HashSet<>();
        for(Setting setting : this.settings) {
            String instanceType = setting.getInstanceType();
            if(!StringUtil.isNullOrEmpty(instanceType))
                result.add(instanceType);
        }
        if(result.isEmpty())
            result.add("none");
        return result;
    }

    @Override
    public Settings getSettingsOfModuleId(String moduleId) {
        Settings settingsOfModule = new SettingsImpl();
        if(!StringUtil.isNullOrEmpty(moduleId)) {
            for(Setting setting : this.settings) {
                if(moduleId.equals(setting.getModuleId()))
                    settingsOfModule.add(setting);
            }
        }
        return settingsOfModule;
    }

    @Override
    public Settings getSettingsOfInstanceId(String instanceId) {
        Settings settingsOfInstance = new SettingsImpl();
        if(!StringUtil.isNullOrEmpty(instanceId)) {
            for(Setting setting : this.settings) {
                if(instanceId.equals(setting.getInstanceId()))
                    settingsOfInstance.add(setting);
            }
        }
        return settingsOfInstance;
    }

    @Override
    public Settings getSettingsByNames(Set<String> names) {
        Settings settingsByNames = new SettingsImpl();
        if(names != null && !names.isEmpty()) {
            for(Setting setting : this.settings) {
                if(names.contains(setting.getName()))
                    settingsByNames.add(setting);
            }
        }
        return settingsByNames;
    }

    @Override
    public List<Setting> maskPasswords() {
        return new MaskSensitiveData().maskSensitiveSettings(this.settings);
    }

    @Override
    public void unmaskPasswords(Settings existingSettings) {
        new MaskSensitiveData().unmaskSensitiveSettings(existingSettings.asList(), this.settings);
    }

    @Override
    public void clearMaskedPasswords() {
        new MaskSensitiveData().clearMaskedSensitiveData(this.settings);
    }

    @Override
    public List<Setting> asList() {
        return new ArrayList<>(this.settings);
    }

    @Override
    public Map<String, Setting> asMap() {
        Map<String, Setting> result = new HashMap<>();
        for(Setting setting : this.settings) {
            result.put(setting.getName(), setting);
        }
        return result;
    }

    @NotNull
    @Override
    public Iterator<Setting> iterator() {
        return this.settings.iterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingsImpl settings1 = (SettingsImpl) o;
        return Objects.equals(settings, settings1.settings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(settings);
    }

    @Override
    public String toString() {
        return "SettingsImpl{" +
                "settings=" + settings +
                '}';
    }
}
