/*
 * Lists all Elasticsearch indices with their health, state, aliases and document counts. The
 * static table builder is also used by the deployment index listing, so both commands format their
 * output the same way.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.IndexInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Command(scope = "es", name = "list", description = "List Elasticsearch indices.")
@Service
public class ElasticsearchListIndicesCommand implements Action {

	@Reference
	private ElasticsearchService elasticsearchService;

	@Override
	public Object execute() throws Exception {

		// list of indices
		Map<String, IndexInfo> indexInfos = elasticsearchService.getIndexInfos();

		ShellTable table = createShellTable(indexInfos);

		table.print(System.out);

		return null;
	}

	/**
	 * A null map yields a table with headers only; otherwise there is one row per index, sorted by
	 * name, because the map's own iteration order is not relied on.
	 */
	public static ShellTable createShellTable(Map<String, IndexInfo> indexInfos) {
		ShellTable table = new ShellTable();
		table.column("Health");
		table.column("State");
		table.column("Index");
		table.column("Alias");
		table.column("Docs Count");
		table.column("Docs Count (Lucene)");
		table.column("Docs Deleted (Lucene)");

		if (indexInfos != null) {
			List<String> indexNames = new ArrayList<>(indexInfos.keySet());
			Collections.sort(indexNames);
			for (String indexName : indexNames) {
				IndexInfo indexInfo = indexInfos.get(indexName);
				// A count of -1 means "not available" here and is printed as an empty cell; 0
				// still prints as 0.
				long docsCount = indexInfo.getDocsCount();
				long docsCountLucene = indexInfo.getDocsCountLucene();
				long docsDeletedLucene = indexInfo.getDocsDeletedLucene();

				table.addRow().addContent(indexInfo.getHealth(), indexInfo.getState(),
						indexName, indexInfo.getAliases(),
						docsCount == -1 ? "" : docsCount,
						docsCountLucene == -1 ? "" : docsCountLucene,
						docsDeletedLucene == -1 ? "" : docsDeletedLucene);
			}
		}

		return table;
	}
}
