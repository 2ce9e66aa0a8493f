/*
 * Supplies tab completion for index-name arguments by offering the names of the indices that the
 * Elasticsearch service currently reports. The candidate list is rebuilt on every completion
 * request, and the tracker is set up in init and released in destroy.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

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
public class ElasticsearchIndexNameCompleter implements Completer {

    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

    @Init
    public void init() {
        elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        try {
            Map<String, IndexInfo> indexInfos = elasticsearchServiceTracker.getService().getIndexInfos();
            StringsCompleter delegate = new StringsCompleter(indexInfos.keySet());
            // The StringsCompleter is built fresh on each call, so newly created or deleted
            // indices show up at once.
            return delegate.complete(session, commandLine, candidates);
        } catch (Exception ex) {
            // Any exception, e.g. when the index infos cannot be fetched, yields -1 and no
            // candidates instead of an error in the shell.
            return -1;
        }
    }
}
