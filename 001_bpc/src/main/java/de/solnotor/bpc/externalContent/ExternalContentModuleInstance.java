package de.solnotor.bpc.externalContent;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds all of the implementation of the ExternalContentModuleInstance.
 */
public class ExternalContentModuleInstance extends AbstractModuleInstance {
    
    private static final Logger LOGGER = LogManager.getLogger(ExternalContentModuleInstance.class);


    /**
     * Creates an instance of an ExternalContentModuleInstance.
     *
     * @param pm         The ExternalContentModule representing the type of this instance.
     * @param mc         The ModuleConfiguration used for this instance.
     * @param instanceId The id of this instance.
     */
    public ExternalContentModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        // All state lives in the parent. This class only adds logging on destroy.
        super(pm, mc, instanceId);
    }


    /**
     * Destroys this instance.
     */
    @Override
    public void destroy() {
        // Logged before super.destroy(), so the message appears even if the parent's cleanup
        // throws.
        LOGGER.info("destroy");

        super.destroy();
    }

}
