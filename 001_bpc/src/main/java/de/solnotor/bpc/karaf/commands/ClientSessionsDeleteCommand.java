/*
 * Karaf command bpc:sessions-delete, which removes one client session given its non-hijackable ID,
 * the form that ClientSessionsIdCompleter offers. execute maps that ID to the internal session ID
 * through ClientSessionManager and checks that the session exists. It then removes the session,
 * passing the CoreModule's IdentityProvider. An unknown ID only prints a message to stderr.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.BpcServicesTracker;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(
        scope = "bpc",
        name = "sessions-delete",
        description = "Delete a client session."
)
@Service
public class ClientSessionsDeleteCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument(index = 0, name = "id", description = "ID of the client session to delete", required = true, multiValued = false)
    @Completion(ClientSessionsIdCompleter.class)
    private String nonHijackableSessionId;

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
        // The provider is fetched before the ID is checked, so a failing module lookup throws even
        // for an ID that does not exist.
        IdentityProvider identityProvider = this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class).getIdentityProvider();
        String clientSessionId = this.clientSessionManagerTracker.getService().getSessionIdFromNonHijackableSessionId(this.nonHijackableSessionId);
        // A failed mapping (null) and a mapped ID whose session no longer exists both lead to the
        // same message.
        if (clientSessionId == null || !this.clientSessionManagerTracker.getService().existsSession(clientSessionId)) {
            System.err.println("Client session does not exist.");
        } else {
            this.clientSessionManagerTracker.getService().removeSession(clientSessionId, true, identityProvider);
        }
        return null;
    }
}
