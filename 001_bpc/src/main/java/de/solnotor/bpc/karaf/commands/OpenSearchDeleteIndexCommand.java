/*
 * Implements os:delete, which deletes one OpenSearch index named on the command line. init creates
 * an ExtOpenSearchService tracker from the injected bundle context. execute gets the service from
 * it and calls deleteIndex, and destroy passes this instance to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.service.ExtOpenSearchService;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

/**
 * Deletes an OpenSearch index.
 *
 */
@Command(scope = "os", name = "delete", description = "Delete an OpenSearch index. Before it stops related replications jobs and restarts them afterwards.")
@Service
public class OpenSearchDeleteIndexCommand implements Action {

  @Reference
  private BundleContext bundleContext;

  /**
   * The index name is a required single argument, and the shell offers completion for it through
   * OpenSearchIndexNameCompleter.
   */
  @Argument(index = 0, name = "name", description = "Name of the index to delete", required = true, multiValued = false)
  @Completion(OpenSearchIndexNameCompleter.class)
  private String indexName;

  private BpcServicesTracker<ExtOpenSearchService> extOpenSearchServiceTracker;

  @Init
  public void init() {
    extOpenSearchServiceTracker = new BpcServicesTracker<>(bundleContext, ExtOpenSearchService.class);
  }

  @Destroy
  public void destroy() {
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public Object execute() throws Exception {
    ExtOpenSearchService extOpenSearchService = extOpenSearchServiceTracker.getService();
    // The fixed string "[KARAFSHELL]" goes along with the index name. Any exception from
    // deleteIndex propagates out of execute to the shell.
    extOpenSearchService.deleteIndex(indexName, "[KARAFSHELL]");
    return null;
  }
}
