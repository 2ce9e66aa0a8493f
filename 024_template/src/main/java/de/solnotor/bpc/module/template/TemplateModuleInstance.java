/*
 * Per-instance object of the template module that keeps the inherited behaviour and only adds a
 * debug log on destroy.
 */
package de.solnotor.bpc.module.template;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemplateModuleInstance extends AbstractModuleInstance {

    private static final Logger LOGGER = LogManager.getLogger(TemplateModuleInstance.class);

    public TemplateModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }


    @Override
    public void destroy() {
        // The log comes first, so the call is recorded even if the inherited teardown fails.
        LOGGER.debug("destroy");
        super.destroy();
    }
}
