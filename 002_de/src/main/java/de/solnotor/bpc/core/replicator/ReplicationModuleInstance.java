/*
 * Represents one replication job instance: getReplicationJob builds a new ReplicationJob from the
 * bundle context, this instance's module id and its configuration, so each call reflects the
 * configuration current at that moment.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class ReplicationModuleInstance extends AbstractModuleInstance {

    private final static Logger LOG = Logger.getLogger(ReplicationModuleInstance.class.getName());

    public ReplicationModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        super.destroy();
    }

    public ReplicationJob getReplicationJob() {
        return new ReplicationJob(getModuleBundle().getBundleContext(), getModuleId(), getConfiguration());
    }

}
