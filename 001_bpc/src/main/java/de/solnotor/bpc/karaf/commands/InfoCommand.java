/*
 * Implements the bpc:info shell command, which prints the BPC name and server UUID, the OpenSearch
 * connection state, the OpenSearch plugin and websocket states, and any plugin errors. Karaf
 * injects the bundle context, and init builds one service tracker from it for each of the three
 * services. execute reads each service once and prints labelled sections through printTitle and
 * printValue. destroy hands this instance to BpcServicesTracker.stopAll. init must run before
 * execute, because the trackers are created there.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.ListUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.ansi.SimpleAnsi;
import org.opensearch.client.RestHighLevelClient;
import org.osgi.framework.BundleContext;

/**
 * Reads information of the BPC.
 *
 */
@Command(scope = "bpc", name = "info", description = "List some information of the BPC.")
@Service
public class InfoCommand implements Action {

  /**
   * SimpleDateFormat keeps internal state while it formats, and this one instance is shared by
   * every command instance, so formattedDate locks on it. The pattern puts a literal space between
   * the date and the time and always gives 23 characters.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

  @Reference
  private BundleContext bundleContext;

  private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

  private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;

  private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

  @Init
  public void init() {
    openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
    coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
  }

  @Destroy
  public void destroy() {
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public Object execute() throws Exception {
    // Width of the label column. printValue pads each label to it, so every value starts at column
    // 30: 2 spaces of indent, 25 for the label and 3 spaces of gap.
    int maxNameLen = 25;
    CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
    OpenSearchService oss = openSearchServiceTracker.getService();
    OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
    printTitle("BPC");
    printValue("Name", maxNameLen, coreBundleConfiguration.getBpcName());
    printValue("UUID", maxNameLen, coreBundleConfiguration.getServerUUID());
    printTitle("OpenSearch");
    RestHighLevelClient osClient = oss.getClient();
    // With no client, the version and node lines are skipped and only a hint about the connection
    // settings is printed.
    if (osClient == null) {
      printValue("Status", maxNameLen, "No OpenSearch client. Verify the OpenSearch connection settings.");
    } else {
      printValue("Version", maxNameLen, oss.getOpenSearchVersion());
      printValue("Status", maxNameLen, "Connected to " + osClient.getLowLevelClient().getNodes());
    }
    printTitle("OpenSearch Plugin");
    // String.valueOf prints "null" for a missing state instead of failing.
    printValue("Plugin status", maxNameLen, String.valueOf(openSearchBpcPluginManager.getPluginState()));
    printValue("Websocket status", maxNameLen, String.valueOf(openSearchBpcPluginManager.getWebsocketState()));
    List<OpenSearchBpcPluginError> openSearchPluginErrors = openSearchBpcPluginManager.getErrors();
    // The error section, title included, is printed only when the manager reports at least one
    // error.
    if (!openSearchPluginErrors.isEmpty()) {
      printTitle("OpenSearch Plugin Errors");
      // Errors are listed in the reverse of the order that getErrors returns them.
      for (OpenSearchBpcPluginError error : ListUtil.reversed(openSearchPluginErrors)) {
        // The timestamp is the label: 23 characters, so it gets 2 padding spaces. The exception's
        // localized message is appended after ": " only when an exception is attached.
        printValue(formattedDate(error.getDateTime().toDate()), maxNameLen, error.getMessage() + (error.getException() == null ? "" : ": " + error.getException().getLocalizedMessage()));
      }
    }
    return null;
  }

  private static void printTitle(String title) {
    System.out.println(title);
  }

  void printValue(String name, int pad, String value) {
    // Padding is computed from the plain name length, so the bold and normal ANSI codes, which
    // take no screen width, do not disturb the alignment.
    System.out.println("  " + SimpleAnsi.INTENSITY_BOLD + name + SimpleAnsi.INTENSITY_NORMAL + spaces(pad - name.length()) + "   " + value);
  }

  /**
   * Returns a string of nb spaces.
   * 
   * @param nb
   *          number of spaces
   * @return the spaces
   */
  String spaces(int nb) {
    // A label longer than the pad would give a negative count, which String.repeat rejects with an
    // exception. The clamp turns that into no extra spaces.
    return " ".repeat(Math.max(0, nb));
  }

  private static String formattedDate(Date date) {
    try {
      // A null date or one at epoch zero is shown as "---", the same as a formatting failure.
      if (date == null || date.getTime() == 0) {
        return "---";
      }
      synchronized (dateFormat) {
        return dateFormat.format(date);
      }
    } catch (Exception ex) {
      // noncritical
    }
    // This is reached only when formatting threw, and it gives the same placeholder.
    return "---";
  }
}
