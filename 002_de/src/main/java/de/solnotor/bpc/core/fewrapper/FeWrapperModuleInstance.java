/*
 * Instance type for frontend-only wrapper modules. It adds no behaviour of its own: the
 * constructor passes its arguments to AbstractModuleInstance, and destroy logs at info level
 * before the superclass destroy runs.
 */
package de.solnotor.bpc.core.fewrapper;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class FeWrapperModuleInstance extends AbstractModuleInstance {

    private static final Logger LOG = Logger.getLogger(FeWrapperModuleInstance.class.getName());

    public FeWrapperModuleInstance(final InstantiableModule pm, final ModuleConfiguration mc, final String instanceId, final String instanceType) {
        super(pm, mc, instanceId, instanceType);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        super.destroy();
    }
}
