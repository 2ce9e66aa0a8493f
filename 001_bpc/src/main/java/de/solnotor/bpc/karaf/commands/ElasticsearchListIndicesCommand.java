/*
 * Prints a table of all Elasticsearch indices with health, state, aliases, document counts and
 * store sizes. execute fetches the index infos and hands them to createShellTable, which builds
 * one row per index in name order and formats byte counts with bytesToHuman. Both helpers are
 * public and static, so they can build or format output without a running command.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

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

@Command(
        scope = "es",
        name = "list",
        description = "List Elasticsearch indices."
)
@Service
public class ElasticsearchListIndicesCommand implements Action {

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
    public Object execute() throws Exception {
        Map<String, IndexInfo> indexInfos = elasticsearchServiceTracker.getService().getIndexInfos();
        ShellTable table = createShellTable(indexInfos);
        table.print(System.out);
        return null;
    }

    /**
     * A null map yields a table that has only the nine column headers and no rows.
     */
    public static ShellTable createShellTable(Map<String, IndexInfo> indexInfos) {
        ShellTable table = new ShellTable();
        // Create columns
        table.column("Health");
        table.column("State");
        table.column("Index");
        table.column("Alias");
        table.column("Docs Count");
        table.column("Docs Count (Lucene)");
        table.column("Docs Deleted (Lucene)");
        table.column("Store Size");
        table.column("Primary Store Size");

        if (indexInfos != null) {
            List<String> indexNames = new ArrayList<>(indexInfos.keySet());
            // Sorting uses natural String order, so names are ordered case-sensitively, e.g. Logs
            // comes before logs.
            Collections.sort(indexNames);
            for (String indexName : indexNames) {
                IndexInfo indexInfo = indexInfos.get(indexName);
                long docsCount = indexInfo.getDocsCount();
                long docsCountLucene = indexInfo.getDocsCountLucene();
                long docsDeletedLucene = indexInfo.getDocsDeletedLucene();
                long storeSize = indexInfo.getStoreSizeInBytes();
                long primaryStoreSize = indexInfo.getPrimaryStoreSizeInBytes();
                // A value of -1 marks a figure that is not available and shows as an empty cell;
                // otherwise the two sizes are converted by bytesToHuman.
                table.addRow().addContent(indexInfo.getHealth(), indexInfo.getState(), indexName, indexInfo.getAliases(),
                        docsCount == -1 ? "" : docsCount, docsCountLucene == -1 ? "" : docsCountLucene, docsDeletedLucene == -1 ? "" : docsDeletedLucene,
                        storeSize == -1 ? "" : bytesToHuman(storeSize), primaryStoreSize == -1 ? "" : bytesToHuman(primaryStoreSize));
            }
        }
        return table;
    }

    /**
     * Byte to human readable string.
     */
    public static String bytesToHuman(long bytes) {
        // Units are powers of 1024, so KB here means 1024 bytes. Values below 1024, negative ones
        // included, are printed unchanged with B.
        long base = 1024;
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        if (bytes < base) {
            return bytes + " " + units[0];
        }
        // The exponent picks the unit. For 5000000 bytes the log ratio is about 2.23, so the
        // exponent is 2, and 5000000 / 1048576 ≈ 4.768 prints as 4.77 MB; 1536 gives 1.5 KB.
        // Long.MAX_VALUE reaches exponent 6, which is the last unit.
        int exponent = (int) (Math.floor(Math.log(bytes) / Math.log(base)));
        String convertedBytes = new DecimalFormat("#.##").format(bytes / Math.pow(base, exponent));
        return convertedBytes + " " + units[exponent];
    }

}
