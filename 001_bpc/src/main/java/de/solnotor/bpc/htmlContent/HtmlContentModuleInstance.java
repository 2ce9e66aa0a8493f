/*
 * Represents one instance of the HTML content module and adds nothing to the base instance except
 * an info log when it is destroyed.
 */
package de.solnotor.bpc.htmlContent;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HtmlContentModuleInstance extends AbstractModuleInstance {

    private static final Logger LOGGER = LogManager.getLogger(HtmlContentModuleInstance.class);

    public HtmlContentModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        // The actual teardown stays in the base class; this override only logs before delegating.
        super.destroy();
    }

}
