/*
 * One configured instance of the HTML content module. It keeps the base class behaviour and only
 * writes an info log entry when destroyed, before the base teardown runs.
 */
package de.solnotor.bpc.htmlContent;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class HtmlContentModuleInstance extends AbstractModuleInstance {
    private static final Logger LOG = Logger.getLogger(HtmlContentModuleInstance.class.getName());

    public HtmlContentModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        super.destroy();
    }
}
