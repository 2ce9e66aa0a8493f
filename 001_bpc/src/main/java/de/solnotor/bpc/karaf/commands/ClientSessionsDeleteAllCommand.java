/*
 * Karaf command bpc:sessions-delete-all, which removes the client sessions through
 * ClientSessionManager. It gets the IdentityProvider from the CoreModule, looked up through
 * ModuleManager, and passes it with the flag true to removeAllSessions. Both trackers are opened
 * in init and stopped together in destroy.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.BpcServicesTracker;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(
        scope = "bpc",
        name = "sessions-delete-all",
        description = "Delete all client sessions."
)
@Service
public class ClientSessionsDeleteAllCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;

    @Init
    public void init() {
        this.clientSessionManagerTracker = new BpcServicesTracker<>(this.bundleContext, ClientSessionManager.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        // With zero sessions it only prints to stderr and skips the module lookup; the count and
        // the removal are separate service calls.
        if (this.clientSessionManagerTracker.getService().getSessionCount() == 0) {
            System.err.println("There are no client sessions.");
        } else {
            // Looked up on each execute rather than cached, so the provider of the CoreModule
            // registered at that moment is used.
            IdentityProvider identityProvider = this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class).getIdentityProvider();
            this.clientSessionManagerTracker.getService().removeAllSessions(true, identityProvider);
        }
        return null;
    }
}
