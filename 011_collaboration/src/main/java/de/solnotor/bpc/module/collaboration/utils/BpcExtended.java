package de.solnotor.bpc.module.collaboration.utils;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.collaboration.CollaborationModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BpcExtended {

	private static final Logger LOG = Logger.getLogger(BpcExtended.class.getName());

	private BpcExtended() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Gets a map with all users module instances and the modules technical id with their translated title to it.
	 */
	public static Map<String, Object> getInstancesMap(UserSession session) {

		Map<Module, List<ModuleInstance>> modulesAndModuleInstancesForUserSession = CollaborationModule.getInstance().getModuleManager().getModulesAndModuleInstancesForUserSession(null, session);
		Map<String, Object> instances = new HashMap<>();

		// GET RESPECTED MODULES
		List respectedModules = CollaborationModule.getInstance().getAsList("respectedModules");
		boolean doRespectModules = (respectedModules != null);

		for (Map.Entry<Module, List<ModuleInstance>> entry : modulesAndModuleInstancesForUserSession.entrySet()) {

			Module module = entry.getKey();

			// VALIDATE MODULE WITH CHECK ON RESPECTED MODULES CASE
			boolean canAdd = true;
			if (module != null) {

				String baseModuleId = module.getModuleId();

				// VALIDATE IF MODULE IN RESPECTED MODULES
				if (doRespectModules) canAdd = respectedModules.contains(baseModuleId);

				// MAP BASE MODULE (CATEGORY FIRST!)
				if (canAdd){

					instances.put(baseModuleId, module.getModuleName());

					List<ModuleInstance> value = entry.getValue();

					for (ModuleInstance m : value) {
						if (m != null) {
							instances.put(m.getModuleId(), m.getModuleName());
						}
					}
				} else {
					LOG.log(Level.INFO, "MODULE AND INSTANCES IGNORED FOR: "+ baseModuleId);
				}
			}
		}


		return instances;
	}

}
