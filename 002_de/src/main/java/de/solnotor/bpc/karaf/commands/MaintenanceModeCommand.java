/*
 * Karaf shell command that turns the platform maintenance mode on or off, or reports it, based on
 * one positional argument. execute passes the argument to one of three helpers. Each helper reads
 * or writes the flag through the injected CoreBundleConfiguration and prints a line to the
 * console. The two helpers that change the flag also record an entry in the system audit log.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.core.CoreBundleConfiguration;

import java.io.IOException;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "bpc", name = "maintenance-mode", description = "Enable/disable the maintenance mode.")
@Service

public class MaintenanceModeCommand implements Action {

    private static final String ACTION_DISABLE = "off";
    private static final String ACTION_ENABLE = "on";
    private static final String ACTION_GET_STATUS = "status";

    /**
     * Only the enable path uses this; it stays null unless -m is given, and off and status ignore
     * it.
     */
    @Option(name = "-m", aliases = "--message", description = "Maintenance mode message, default message: Maintenance mode active")
    String message = null;

    @Argument(index = 0, name = "action", description = "on/off/status to enable, disable and get status", required = true, multiValued = false)
    String action;

    @Reference
    private CoreBundleConfiguration coreBundleConfiguration;

    @Override
    public Object execute() throws Exception {
        switch(action){
            case ACTION_ENABLE:
                doEnableMaintenanceMode();
                break;
            case ACTION_DISABLE:
                doDisableMaintenanceMode();
                break;
            case ACTION_GET_STATUS:
                doGetMaintenanceModeStatus();
                break;
            // Any other value, such as ON, only prints the usage line, because matching is
            // case-sensitive; no state changes.
            default:
                System.out.println("Argument \"action\" just takes the values: " + ACTION_ENABLE + "/" + ACTION_DISABLE + "/" + ACTION_GET_STATUS);
                break;
        }
        return null;
    }

    private void doEnableMaintenanceMode() throws IOException {
        coreBundleConfiguration.setMaintenanceModeEnabled(true, message);

        if(message != null){
            System.out.println("Maintenance mode enabled with message: " + message);
        } else {
            System.out.println("Maintenance mode enabled.");
        }

        // Reached only if the configuration update did not throw, so an IOException leaves no
        // audit entry and no console line.
        SystemAuditLog.info("MaintenanceModeEnabled", "Requested from Karaf Console");
    }

    private void doDisableMaintenanceMode() throws IOException {
        coreBundleConfiguration.setMaintenanceModeEnabled(false);

        System.out.println("Maintenance mode disabled.");

        SystemAuditLog.info("MaintenanceModeDisabled", "Requested from Karaf Console");
    }

    private void doGetMaintenanceModeStatus(){
        if(coreBundleConfiguration.isMaintenanceModeEnabled()){
            System.out.println("Maintenance mode is enabled.");
        } else {
            System.out.println("Maintenance mode is disabled.");
        }
    }
}
