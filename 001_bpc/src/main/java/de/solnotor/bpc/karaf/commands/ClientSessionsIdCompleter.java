/*
 * Tab completer for sessions-delete that offers the non-hijackable ID of every current client
 * session. It maps each ClientSession from getAllSessions to that ID and collects the IDs into a
 * Set, so a duplicate appears once. Matching against the typed text is left to StringsCompleter.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.BpcServicesTracker;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;
import org.osgi.framework.BundleContext;

@Service
public class ClientSessionsIdCompleter implements Completer {

    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    @Init
    public void init() {
        this.clientSessionManagerTracker = new BpcServicesTracker<>(this.bundleContext, ClientSessionManager.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        try {
            final Set<String> sessionIDs = this.clientSessionManagerTracker.getService().getAllSessions().stream()
                    .map(ClientSession::getNonHijackableSessionId)
                    .collect(Collectors.toSet());
            final StringsCompleter delegate = new StringsCompleter(sessionIDs);
            return delegate.complete(session, commandLine, candidates);
        } catch (Exception ex) {
            return -1;
        }
    }

}
