/*
 * Implements bpc:sessions-delete-all, removing every client session through the
 * ClientSessionManager, or reporting on standard error when there are none.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.ClientSessionManager;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "bpc", name = "sessions-delete-all", description = "Delete all client sessions.")
@Service
public class ClientSessionsDeleteAllCommand implements Action {

	@Reference
	private ClientSessionManager clientSessionManager;

	@Override
	public Object execute() throws Exception {

		// With a count of zero only the message is printed, and removeAllSessions is not called.
		if (clientSessionManager.getSessionCount() == 0)
			System.err.println("There are no client sessions.");
		else
			clientSessionManager.removeAllSessions(true);

		return null;
	}
}
