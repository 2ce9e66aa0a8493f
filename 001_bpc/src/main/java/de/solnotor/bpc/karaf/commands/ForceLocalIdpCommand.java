/*
 * Turns the forced use of the local identity provider on or off, or reports its state, from the
 * Karaf shell. execute takes the core bundle configuration from its tracker and dispatches on the
 * action argument to one of three helpers. Enabling and disabling write the flag, print a
 * confirmation and record a system audit entry, while status only reads the flag.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.BpcServicesTracker;

import java.io.IOException;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(
        scope = "bpc",
        name = "force-local-idp",
        description = "Enable/disable the forced use of the local identity provider."
)
@Service
public class ForceLocalIdpCommand implements Action {

    private static final String ACTION_DISABLE = "off";
    private static final String ACTION_ENABLE = "on";
    private static final String ACTION_GET_STATUS = "status";

    @Reference
    private BundleContext bundleContext;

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

        // Matching is exact and case-sensitive, so e.g. ON or Status falls through to the usage
        // message without changing anything.
        switch (action) {
            case ACTION_ENABLE: {
                doEnableForceLocalIdp(coreBundleConfiguration);
                break;
            }
            case ACTION_DISABLE: {
                doDisableForceLocalIdp(coreBundleConfiguration);
                break;
            }
            case ACTION_GET_STATUS: {
                doGetForceLocalIdpStatus(coreBundleConfiguration);
                break;
            }
            default: {
                System.out.println("Argument \"action\" just takes the values: on/off/status");
                break;
            }
        }

        return null;
    }

    private void doEnableForceLocalIdp(CoreBundleConfiguration coreBundleConfiguration) throws IOException {
        // The flag is set first: if this throws IOException, neither the confirmation nor the
        // audit entry is produced, and the exception reaches the shell.
        coreBundleConfiguration.setForceLocalIdentityProviderEnabled(true);
        System.out.println("Force local identity provider enabled.");
        SystemAuditLog.info("ForceLocalIdpEnabled", "Requested from Karaf console");
    }

    private void doDisableForceLocalIdp(CoreBundleConfiguration coreBundleConfiguration) throws IOException {
        // Same order as enabling, with the flag set to false and a separate audit event name.
        coreBundleConfiguration.setForceLocalIdentityProviderEnabled(false);
        System.out.println("Force local identity provider disabled.");
        SystemAuditLog.info("ForceLocalIdpDisabled", "Requested from Karaf console");
    }

    private void doGetForceLocalIdpStatus(CoreBundleConfiguration coreBundleConfiguration) {
        // Only reads the current flag; nothing is written or audited.
        if (coreBundleConfiguration.isForceLocalIdentityProviderEnabled()) {
            System.out.println("Force local identity provider is enabled.");
        } else {
            System.out.println("Force local identity provider is disabled.");
        }
    }
}
