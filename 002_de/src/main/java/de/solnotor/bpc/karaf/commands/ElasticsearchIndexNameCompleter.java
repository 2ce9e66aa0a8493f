/*
 * Offers the names of all existing Elasticsearch indices as shell completions, reading them fresh
 * from the Elasticsearch service each time completion is requested.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;

import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

@Service
public class ElasticsearchIndexNameCompleter implements Completer 
{
	@Reference
	private ElasticsearchService elasticsearchService;
	
	@Override
	public int complete(Session session, final CommandLine commandLine, final List<String> candidates) 
	{
		try
		{
			// list of index names
			final Map<String, IndexInfo> indexInfos = elasticsearchService.getIndexInfos();
			
			// auto complete
			StringsCompleter delegate = new StringsCompleter(indexInfos.keySet());
			return delegate.complete(session, commandLine, candidates);
		}
		catch (ElasticsearchRelatedException ex) 
		{
			// Only ElasticsearchRelatedException is absorbed here, returning -1 with no
			// candidates; any other runtime exception still propagates.
			return -1;
		}
	}
}
