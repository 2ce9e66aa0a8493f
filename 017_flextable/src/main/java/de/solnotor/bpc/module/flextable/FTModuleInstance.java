/*
 * Represents one configured instance of the flextable module. It exposes the instance's settings
 * by type and resolves the data source named by its backendConnection setting through the module's
 * shared database manager service.
 */
package de.solnotor.bpc.module.flextable;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.module.flextable.application.FTException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class FTModuleInstance extends AbstractModuleInstance {

    private static final Logger LOG = Logger.getLogger(FTModuleInstance.class.getName());

    public FTModuleInstance(InstantiableModule pm,
                            ModuleConfiguration mc,
                            String instanceId) {
        super(pm, mc, instanceId);
    }

    public String getAsString(String settingName) {
        return getConfiguration().getSettingValue(settingName).asString();
    }

    public boolean getAsBoolean(String settingName) {
        return getConfiguration().getSettingValue(settingName).asBoolean();
    }

    public int getAsInteger(String settingName) {
        return getConfiguration().getSettingValue(settingName).asInt(-1);
    }

    /**
     * Needs FTModule.getInstance to return a module that has been constructed and not destroyed,
     * and whose bundle has been set so the database tracker exists.
     */
    public DataSource getDataSourceByDataSourceName() throws FTException, ServiceNotFoundException, DataSourceNotFoundException {
        String backendConnection = getAsString("backendConnection");
        // Null is checked before isEmpty so that a missing setting raises FTException instead of a
        // NullPointerException. The two cases carry different messages.
        if (backendConnection == null) {
            throw new FTException("backendConnection not set.");
        }
        if (backendConnection.isEmpty()) {
            throw new FTException("backendConnection empty.");
        }
        // The supplier builds the message only when FINE logging is enabled.
        LOG.log(Level.FINE, () -> "backendConnection for " + getModuleId() + " : " + backendConnection);
        final FTModule ftModule = FTModule.getInstance();

        return ftModule.getDatabaseManagerService().getDataSource(backendConnection);
    }
}
