/*
 * Presents a flat list of settings as a global configuration grouped by module. getModules
 * collects the distinct non-empty module ids in the list and looks each one up in the
 * ModuleManager. It then wraps the module and its own settings in a SettingsBasedModuleConfigImpl.
 * getMetadata reports the model version and the source index. Nothing is cached, so the grouping
 * is rebuilt on every call.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.core.es.BpcIndexInfo;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of {@link GlobalConfig} that can be initialized with a setting list.
 *
 */
public class SettingsBasedConfigImpl implements GlobalConfig {

	private static final Logger LOG = Logger.getLogger(SettingsBasedConfigImpl.class.getName());
	
	private final ModuleManager moduleManager;
	
	private final BpcIndexInfo fromIndex;
	
	private final int modelVersion;
	
	/**
	 * The list is held by reference, so changes the caller makes to it show up in the next
	 * getModules call.
	 */
	private final List<Setting> allSettings;

	public SettingsBasedConfigImpl( ModuleManager moduleManager, BpcIndexInfo fromIndex, int modelVersion, List<Setting> allSettings ) {
		this.moduleManager = moduleManager;
		this.fromIndex = fromIndex;
		this.modelVersion = modelVersion;
		this.allSettings = allSettings;
	}
	
	private static Set<String> getModuleIDsFromSettings( List<Setting> allSettings ){
		// The HashSet drops duplicate ids, so each module appears once, but getModules returns
		// them in hash iteration order, not in the order of the settings.
		Set<String> result = new HashSet<>();
		if( allSettings != null ){
			for( Setting setting: allSettings ){
				String moduleId = setting.getModuleId();
				if( !StringUtil.isNullOrEmpty(moduleId) ){
					result.add( moduleId );
				}
			}
		}
		return result;
	}
	
	private static List<Setting> getSettingsOfModule( String moduleId, List<Setting> allSettings ){
		List<Setting> result = new ArrayList<>();
		if( !StringUtil.isNullOrEmpty(moduleId) ){
			// Only reached with ids taken from allSettings, so the list is non-null here.
			for( Setting setting: allSettings ){
				if( moduleId.equals(setting.getModuleId()) ){
					result.add( setting );
				}
			}
		}
		return result;
	}
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Map<String,Object> getMetadata(){
		Map<String,Object> result = new HashMap<>();
		result.put( "modelVersion" , this.modelVersion );
		// fromIndex is stored as it is, even when it is null.
		result.put( "fromIndex" , this.fromIndex );
		return result;
	}
	
	@Override
	public List<ModuleConfig> getModules(){
		List<ModuleConfig> result = new ArrayList<>();
		Set<String> moduleIDs = getModuleIDsFromSettings(this.allSettings);
		for( String moduleID : moduleIDs ){
			de.solnotor.bpc.api.Module module = this.moduleManager.getModule(moduleID);
			// A module id with no loaded module is logged, but it still gets a config entry with a
			// null module.
			if( module == null ){
				LOG.warning("Found settings for a module that is not available: "+moduleID);
			}
			List<Setting> moduleSettings = getSettingsOfModule( moduleID, this.allSettings );
			result.add( new SettingsBasedModuleConfigImpl( moduleID, module, moduleSettings ) );
		}
		return result;
	}

}
