/*
 * Offers index names from OpenSearch as tab-completion candidates in the Karaf shell. Karaf
 * injects the bundle context and then calls init, which builds a tracker for the OpenSearch
 * service. Each completion request asks the tracked service for the current index infos and lets a
 * strings completer match the typed text against their names; destroy passes this instance to
 * BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.List;
import java.util.Map;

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
public class OpenSearchIndexNameCompleter implements Completer {
    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    @Init
    public void init() {
        // Karaf runs @Init methods after injecting @Reference fields, so bundleContext is set
        // here, and the tracker must exist before complete is called.
        openSearchServiceTracker = new BpcServicesTracker(bundleContext, OpenSearchService.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        // Any exception from getting the service or fetching the index infos is swallowed and
        // answered with -1, so a failure offers no suggestions instead of raising an error in the
        // shell.
        try {
            Map<String, IndexInfo> indexInfos = openSearchServiceTracker.getService().getIndexInfos();
            StringsCompleter delegate = new StringsCompleter(indexInfos.keySet());

            return delegate.complete(session, commandLine, candidates);

        } catch (Exception ex) {
            return -1;
        }
    }
}
