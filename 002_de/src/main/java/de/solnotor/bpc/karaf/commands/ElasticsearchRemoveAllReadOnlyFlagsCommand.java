/*
 * Clears the read-only flags on every Elasticsearch index through the Elasticsearch service and
 * reports the result on the console.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "es", name = "remove-all-read-only-flags", description = "Removes the read-only flags from all indices.")
@Service
public class ElasticsearchRemoveAllReadOnlyFlagsCommand implements Action {

	@Reference
	private ElasticsearchService elasticsearchService;

	public Object execute() throws Exception {
		// The success message is printed only after the service call returns; on
		// ElasticsearchRelatedException a failure line goes to standard output, and any other
		// exception reaches the shell.
		try {
			elasticsearchService.removeAllReadOnlyFlags();
			System.out.println("Read-only flags removed from all indices.");
		} catch (ElasticsearchRelatedException ex) {
			System.out.println("Failed to remove the read-only flags from all indices.");
		}
		return null;
	}
}
