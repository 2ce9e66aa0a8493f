/*
 * Collects Setting objects keyed by name and wraps them in a SimpleModuleConfig. Settings come
 * from direct key/value calls, from grouped JSON files in a bundle, or as copies of existing
 * settings, and each is created with the builder's module id, instance id and instance type.
 * Because the map is keyed by name, a later add with the same name replaces the earlier one, so
 * call order decides which value wins.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

/**
 * Utility to supply a ready-to-use ModuleConfiguration instance.
 * 
 */
public class ModuleConfigurationBuilder {
	
	private static final Logger LOG = Logger.getLogger(ModuleConfigurationBuilder.class.getName());

	private final String moduleId;
	private final String instanceId;
	private final String instanceType;
	private final Map<String, Setting> settingMap;
	
	public ModuleConfigurationBuilder(String moduleId){
		this(moduleId, null);
	}
	
	/**
	 * The shorter constructors pass null for the missing instance id and instance type, and those
	 * nulls go into each created setting.
	 */
	public ModuleConfigurationBuilder(String moduleId, String instanceId){
		this(moduleId, instanceId, null);
	}
	
	public ModuleConfigurationBuilder(String moduleId, String instanceId, String instanceType){
		this.moduleId = moduleId;
		this.instanceId = instanceId;
		this.instanceType = instanceType;
		this.settingMap = new HashMap<>();
	}
	
	
	public ModuleConfigurationBuilder addSetting(String key, Object value, String type){
		this.settingMap.put(key , new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType));
		return this;
	}

	public ModuleConfigurationBuilder addSetting(String key, Object value, String type, CustomFields customFields){
		this.settingMap.put(key , new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType, customFields));
		return this;
	}

	
	/**
	 * 
	 * @param bundle the bundle that contains the file
	 * @param fileName the filename of the json file that contains the groupedSettings
	 * @return the builder
	 * 
	 * @deprecated use addSortableGroupedSettingsFromFile instead
	 */
	@Deprecated (since="3.1.2", forRemoval=true)
	public ModuleConfigurationBuilder addGroupedSettingsFromFile(Bundle bundle, String fileName){
		LOG.info("addGroupedSettingsFromFile bundle="+bundle+", fileName="+fileName);

		Map<String, Object> groupedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle,fileName);
		
		// Expects the shape {group: {settingName: {type, value, ...}}}, and each setting map is
		// tagged with its group under _group before it is turned into a Setting.
		for(String group : groupedSettings.keySet()){
			Map<String, Object> settingsOfGroup = (Map<String, Object>)groupedSettings.get(group);
			for(String key : settingsOfGroup.keySet()){
				Map<String, Object> map = (Map<String, Object>)settingsOfGroup.get(key);
				map.put("_group", group);
				this.settingMap.put(key, createSetting(key, map, bundle));
			}
		}
		return this;
	}

	
	public ModuleConfigurationBuilder addSortableGroupedSettingsFromFile(Bundle bundle, String fileName){
		LOG.info("addSortableGroupedSettingsFromFile bundle="+bundle+", fileName="+fileName);

		Map<String, Object> groupedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle,fileName);

		for(String group : groupedSettings.keySet()){
			Map<String, Object> entriesOfGroup = (Map<String, Object>)groupedSettings.get(group);
			
            // Expects {group: {sortPriority: n, settings: [{name, type, value, ...}]}}; the
            // priority falls back to -1, and only positive values are copied as
            // _groupSortPriority, so sortPriority 3 tags every setting of that group while 0 or a
            // missing priority leaves the field out.
            long groupSortPriority = MapUtil.getValueAsLong(entriesOfGroup, "sortPriority", -1L);
			List<Map<String, Object>> settingsOfGroup = MapUtil.getValueAsList(entriesOfGroup, "settings", null);

			for(Map<String, Object> map : settingsOfGroup){
				map.put("_group", group);
				
				if(groupSortPriority > 0){
					map.put("_groupSortPriority", groupSortPriority);
				}
				
				// The key comes from the entry's name field, so entries with the same name, even
				// in different groups, collapse into one.
				String key = (String)map.get("name");
				this.settingMap.put(key, createSetting(key, map, bundle));
			}
		}
		return this;
	}
	

	private Setting createSetting(String key, Map<String, Object> map, Bundle bundle){
		
		String type = (String)map.get("type");
		Object value = map.get("value");
		
		// Calling equalsIgnoreCase on the literal accepts json in any case and is false for a
		// missing type. A string ending in .json after trimming, such as defaults/rules.json, is
		// loaded from the bundle; any other string, such as [1,2], is parsed inline, and values of
		// other types pass through unchanged.
		if("json".equalsIgnoreCase(type) &&  value instanceof String){
			// jsons can be a string or a path to a file
			if(((String)value).trim().endsWith(".json")){
				// string is a path to a file
				value = JsonDefaultsUtil.loadJsonFileAsListOrMap(bundle, (String)value);
			}
			else{
				// string is json in a string
				value = JsonDefaultsUtil.parseJsonStringAsListOrMap((String)value);				
			}
		}
		
		// The custom fields are built from the whole setting map, including the _group tags that
		// callers add.
		CustomFields customFields = new CustomFields(map);
		// if the customFields don't contain the "_writeableByRoles" field,
		// then put the DefaultWriteableByRoles into the customFields
		if(!customFields.existsField("_writeableByRoles")){
			customFields.setObjectValue("_writeableByRoles", RestrictedSetting.DefaultWriteableByRoles);
		}
		if(!customFields.existsField("_readableByRoles")){
			customFields.setObjectValue("_readableByRoles", RestrictedSetting.DefaultReadableByRoles);
		}

		return  new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType, customFields);
	}


    
	public ModuleConfigurationBuilder addSettings(Collection<Setting> settings){
		if(settings != null) {
			// copy the given settings to decouple them from the settings in this config
			for(Setting setting : settings) {
				// Each copy gets this builder's module id, instance id and type rather than those
				// of the source setting, with new CustomFields built from the source's fields.
				this.settingMap.put(setting.getName() , new SimpleSettingImpl(setting.getValue(), setting.getName(), setting.getType(), moduleId, instanceId, instanceType, new CustomFields(setting.getCustomFields())));
			}
		}
		return this;
	}
	
	/**
	 * Build and get the ModuleConfiguration.
	 * @return the ModuleConfiguration instance
	 */
	public ModuleConfiguration getModuleConfiguration(){
		// Each call wraps the current setting map in a new SimpleModuleConfig.
		return new SimpleModuleConfig(this.settingMap);
	}
	
}
