/*
 * Switches maintenance mode on or off, or reports its state, from the Karaf shell, with an
 * optional message when switching on. execute dispatches on the action argument to three helpers
 * that use the core bundle configuration taken from the tracker. The delete-index command in this
 * package reads the same flag and skips its replication-job handling while the mode is on.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.BpcServicesTracker;

import java.io.IOException;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(
        scope = "bpc",
        name = "maintenance-mode",
        description = "Enable/disable the maintenance mode."
)
@Service
public class MaintenanceModeCommand implements Action {

    private static final String ACTION_DISABLE = "off";
    private static final String ACTION_ENABLE = "on";
    private static final String ACTION_GET_STATUS = "status";

    @Reference
    private BundleContext bundleContext;

    @Option(
            name = "-m",
            aliases = {"--message"},
            description = "Maintenance mode message, default message: Maintenance mode active"
    )
    String message = null;

    @Argument(
            index = 0,
            name = "action",
            description = "on/off/status to enable, disable and get status",
            required = true,
            multiValued = false
    )
    String action;

    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    @Init
    public void init() {
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {

        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

        // Values are matched exactly and case-sensitively; anything other than on, off or status
        // prints the usage line and changes nothing.
        switch (action) {
            case ACTION_ENABLE: {
                doEnableMaintenanceMode(coreBundleConfiguration);
                break;
            }
            case ACTION_DISABLE: {
                doDisableMaintenanceMode(coreBundleConfiguration);
                break;
            }
            case ACTION_GET_STATUS: {
                doGetMaintenanceModeStatus(coreBundleConfiguration);
                break;
            }
            default: {
                System.out.println("Argument \"action\" just takes the values: on/off/status");
                break;
            }
        }

        return null;
    }

    private void doEnableMaintenanceMode(CoreBundleConfiguration coreBundleConfiguration) throws IOException {
        // The message is passed as is, so null is handed to the configuration when no -m option
        // was given.
        coreBundleConfiguration.setMaintenanceModeEnabled(true, this.message);
        // The confirmation mentions the message only when one was given; the audit entry never
        // includes it.
        if (this.message != null) {
            System.out.println("Maintenance mode enabled with message: " + this.message);
        } else {
            System.out.println("Maintenance mode enabled.");
        }
        SystemAuditLog.info("MaintenanceModeEnabled", "Requested from Karaf Console");
    }

    private void doDisableMaintenanceMode(CoreBundleConfiguration coreBundleConfiguration) throws IOException {
        // Disabling calls the one-argument setter, so the message option has no effect here.
        coreBundleConfiguration.setMaintenanceModeEnabled(false);
        System.out.println("Maintenance mode disabled.");
        SystemAuditLog.info("MaintenanceModeDisabled", "Requested from Karaf Console");
    }

    private void doGetMaintenanceModeStatus(CoreBundleConfiguration coreBundleConfiguration) {
        // Only the on/off state is printed, not any message.
        if (coreBundleConfiguration.isMaintenanceModeEnabled()) {
            System.out.println("Maintenance mode is enabled.");
        } else {
            System.out.println("Maintenance mode is disabled.");
        }
    }
}
