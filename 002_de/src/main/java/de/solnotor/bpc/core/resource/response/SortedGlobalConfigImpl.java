package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.ObjectMapperPool;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides an auto sorted (e.g. when exporting it to JSON using
 * asSortedJsonString) JSON-exportable (using a Jackson ObjectMapper)
 * representation of module configuration settings.
 */
public class SortedGlobalConfigImpl extends SimpleGlobalConfigImpl {

	/**
	 * May be null, in which case no module and no module version is exported.
	 */
	protected UserSession userSession;

	public SortedGlobalConfigImpl( ModuleManager moduleManager, UserSession userSession ) {
		super( moduleManager );
		this.userSession = userSession;
	}

	@JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
	public Map<String, Object> getMetadata() throws ServiceNotFoundException {
		Map<String, Object> result = new HashMap<String, Object>();

		// Differs on every call, so two exports of an unchanged config are never identical.
		result.put( "exportDate", BpcStatusAdminImpl.formattedDate( LocalDateTime.now() ) );
		// -1 marks an export made without a module manager.
		result.put( "modelVersion", moduleManager != null ? moduleManager.getModelVersionOfBpcConfigurationIndex() : -1 );
		result.put( "loadedModules", getLoadedModules( moduleManager ) );

		return result;
	}

	/**
	 * Returns the versions of the loaded modules the user may load, keyed by
	 * module id.
	 */
	private Map<String, Object> getLoadedModules( ModuleManager moduleManager ) {
		Map<String, Object> loadedModules = new HashMap<String, Object>();
		if ( moduleManager != null ) {
			for (de.solnotor.bpc.api.Module module : moduleManager.getLoadedModules().values()) {
				// only export module ids which the user may load and enable
				if ( userSession != null && userSession.hasLoadModuleRight( module ) ) {
					loadedModules.put( module.getModuleId(), module.getModuleBundle().getVersion().toString() );
				}
			}
		}
		return loadedModules;
	}

	@Override
	public List<ModuleConfig> getModules() {
		List<ModuleConfig> result = new ArrayList<ModuleConfig>();

		for (de.solnotor.bpc.api.Module module : moduleManager.getLoadedModules().values()) {
			// only export configurations of modules which the user may load and enable
			if ( userSession != null && userSession.hasLoadModuleRight( module ) ) {
				// user has access to this module -> add it's config
				result.add( new SortedModuleConfigImpl( module, userSession ) );
			}
		}

		// Sorted by module id so the module order is stable across exports; the loaded-modules map
		// gives no fixed order.
		result.sort( new Comparator<ModuleConfig>() {

			@Override
			public int compare( ModuleConfig o1, ModuleConfig o2 ) {
				return o1.getModuleId().compareTo( o2.getModuleId() );
			}

		} );

		return result;
	}

	/**
	 * Returns all relevant fields as a pretty printed (sorted by key) JSON object.
	 */
	@JsonIgnore
	public String asSortedJsonString() throws JsonProcessingException {
		ObjectMapper mapper = (ObjectMapper) ObjectMapperPool.getInstance().take();
		try {
			// convert to a map first so the entries can be sorted by key
			Map globalConfigMap = mapper.convertValue( this, new TypeReference<Map<String, Object>>() {
			} );

			// set sorting and indenting features
			ObjectWriter writer = mapper.writer( SerializationFeature.INDENT_OUTPUT );
			// ORDER_MAP_ENTRIES_BY_KEYS only orders Map entries and not bean properties, which is
			// why the object was first converted to a map. Nested beans become maps in that
			// conversion too, so keys are sorted at every level.
			writer = writer.with( SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS );

			return writer.writeValueAsString( globalConfigMap );
		} finally {
			// The pool is only handed back an instance it actually gave out.
			if ( mapper != null ) {
				ObjectMapperPool.getInstance().restore( mapper );
			}
		}
	}

}
