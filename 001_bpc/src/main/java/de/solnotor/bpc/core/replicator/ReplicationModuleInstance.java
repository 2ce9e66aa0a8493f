/*
 * Module instance for replication that lazily builds and caches LookupJoins from the "join"
 * setting. A configuration change to that setting drops the cache, so the next getLookupJoins call
 * parses the new value. getReplicationJob builds a fresh job from the module id and the current
 * configuration on every call.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.beans.PropertyChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Module instance for the {@link ReplicationModule}.
 */
public class ReplicationModuleInstance extends AbstractModuleInstance {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationModuleInstance.class);

    public static final String SETTING_LOOKUP_JOINS = "join";

    private LookupJoins lookupJoins;

    public ReplicationModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);

        this.lookupJoins = null;
    }

    @Override
    public void destroy() {
		LOGGER.info("destroy");
        super.destroy();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        // The property name is matched case-insensitively, and only events sourced from a
        // ModuleConfiguration count; every other change is left to the superclass.
        if (evt.getSource() instanceof ModuleConfiguration && SETTING_LOOKUP_JOINS.equalsIgnoreCase(evt.getPropertyName())) {
            LOGGER.info(getModuleId() + ": '" + SETTING_LOOKUP_JOINS + "' setting changed: resetting the lookup joins");
            this.lookupJoins = null;
        }
    }

    public LookupJoins getLookupJoins() {
        LOGGER.debug("getLookupJoins");
        // The instance is built on first use and after each reset, from the setting as it stands
        // at that moment.
        if (this.lookupJoins == null) {
            this.lookupJoins = new LookupJoins(getConfiguration().getSetting(SETTING_LOOKUP_JOINS));
        }
        return this.lookupJoins;
    }

    @NotNull
    public ReplicationJob getReplicationJob() {
        LOGGER.debug("getReplicationJob");
        // A new job is created on each call, so callers never share one, and it reflects the
        // configuration at call time.
        return new ReplicationJob(getModuleId(), getConfiguration());
    }

}
