/*
 * Represents one instance of the vam module; it adds no behaviour of its own and passes the owning
 * module, its configuration and its instance id to AbstractModuleInstance.
 */
package de.solnotor.bpc.module.vam;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class DMModuleInstance extends AbstractModuleInstance {

    private static final Logger LOG = Logger.getLogger(DMModuleInstance.class.getName());

    public DMModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }

}
