/*
 * Tells the module framework which module class this bundle provides, namely DocumentationModule.
 */
package de.solnotor.bpc.module.documentation;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

public class DocumentationActivator extends ModuleActivator {

	@Override
	public Class<? extends Module> getBpcModuleClass() {
		return DocumentationModule.class;
	}
}
