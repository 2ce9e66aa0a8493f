/*
 * Prints a table of all OpenSearch indices with their health, state, aliases, shard and replica
 * counts, document counts and store sizes. init creates a tracker for the OpenSearch service from
 * the injected bundle context. execute fetches the index infos through that tracker, hands them to
 * createShellTable and prints the result to standard output. createShellTable and bytesToHuman are
 * static, so a table can be built from any index info map without a running command.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;

@Command(scope = "os", name = "list", description = "List OpenSearch indices.")
@Service
public class OpenSearchListIndicesCommand implements Action {
    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    @Init
    public void init() {
        openSearchServiceTracker = new BpcServicesTracker(bundleContext, OpenSearchService.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        // The map is keyed by index name; its iteration order does not matter, because
        // createShellTable sorts the names.
        Map<String, IndexInfo> indexInfos = openSearchServiceTracker.getService().getIndexInfos();
        ShellTable table = createShellTable(indexInfos);
        table.print(System.out);

        return null;
    }

    /**
     * Creates a dedicated table based on the index infos fetched previously from OpenSearch.
     * 
     * @param indexInfos of the indices in a map, where keys are the name of the indices and the values the responses from the OpenSearch server.
     * @return the created table object.
     */
    public static ShellTable createShellTable(Map<String, IndexInfo> indexInfos) {
        ShellTable table = new ShellTable();

        // Cells are filled by position in addContent below, so this column order must match the
        // order of the arguments there.
        table.column("Health");
        table.column("State");
        table.column("Index");
        table.column("Alias");
        table.column("Shards");
        table.column("Replicas");
        table.column("Docs Count");
        table.column("Docs Count (Lucene)");
        table.column("Docs Deleted (Lucene)");
        table.column("Store Size");
        table.column("Primary Store Size");

        // A null map yields a table with headers only.
        if (indexInfos != null) {
            List<String> indexNames = new ArrayList<>(indexInfos.keySet());
            // Natural String ordering makes the output stable whatever the map's order, e.g. keys
            // 'logs-b' and 'logs-a' print as 'logs-a' then 'logs-b'.
            Collections.sort(indexNames);
            
            for (String indexName : indexNames) {
                IndexInfo indexInfo = indexInfos.get(indexName);
                
                // The numeric getters use -1 for an unknown value, which becomes an empty cell
                // instead of a literal -1; sizes are passed to bytesToHuman only when known.
                int numberOfShards = indexInfo.getNumberOfShards();
                int numberOfReplicas = indexInfo.getNumberOfReplicas();
                long docsCount = indexInfo.getDocsCount();
                long docsCountLucene = indexInfo.getDocsCountLucene();
                long docsDeletedLucene = indexInfo.getDocsDeletedLucene();
                long storeSize = indexInfo.getStoreSizeInBytes();
                long primaryStoreSize = indexInfo.getPrimaryStoreSizeInBytes();

                table.addRow().addContent(
                    indexInfo.getHealth(), indexInfo.getState(),
                    indexName,
                    indexInfo.getAliases(),
                    numberOfShards == -1 ? "" : numberOfShards,
                    numberOfReplicas == -1 ? "" : numberOfReplicas,
                    docsCount == -1 ? "" : docsCount,
                    docsCountLucene == -1 ? "" : docsCountLucene,
                    docsDeletedLucene == -1 ? "" : docsDeletedLucene, 
                    storeSize == -1 ? "" : bytesToHuman(storeSize),
                    primaryStoreSize == -1 ? "" : bytesToHuman(primaryStoreSize));
            }
        }
        
        return table;
    }

    /**
     * Presents the given bytes in a kind of human readable format as size.
     * 
     * @param bytes to format
     * @return formatted string with some units of bytes
     */
    public static String bytesToHuman(long bytes) {
        // Sizes use binary multiples of 1024, and any value below 1024, including 0, is printed as
        // plain bytes.
        long base = 1024;
        String[] units = new String[] { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

        if (bytes < base) {
            return bytes + " " + units[0];
        }

        // The floor of the base-1024 logarithm picks the largest unit not above the value: 1536
        // gives log(1536)/log(1024) ≈ 1.06, so exponent 1 and unit KB. Long.MAX_VALUE gives about
        // 6.3, so exponent 6 (EB) is the highest reachable and the seven units cover every
        // positive long.
        int exponent = (int) Math.floor(Math.log(bytes) / Math.log(base));

        // '#.##' keeps at most two decimals and drops trailing zeros: 1536 / 1024 = 1.5 prints
        // '1.5 KB', 1024 prints '1 KB'. The decimal separator follows the default locale.
        String convertedBytes = new DecimalFormat("#.##").format(bytes / Math.pow(base, exponent));

        return convertedBytes + " " + units[exponent];
    }
}
