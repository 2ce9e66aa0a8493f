/*
 * Implements bpc:sessions-delete. It takes the non-hijackable ID shown by bpc:sessions-list, maps
 * it to the manager's session ID, and removes that session.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.ClientSessionManager;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "bpc", name = "sessions-delete", description = "Delete a client session.")
@Service
public class ClientSessionsDeleteCommand implements Action {

	@Reference
	private ClientSessionManager clientSessionManager;

	@Argument(index = 0, name = "id", description = "ID of the client session to delete", required = true, multiValued = false)
	@Completion(ClientSessionsIdCompleter.class)
	private String nonHijackableSessionId;

	@Override
	public Object execute() throws Exception {

		// The argument is not the internal ID itself: the manager translates it, and a null result
		// means no session matches.
		String clientSessionId = clientSessionManager.getSessionIdFromNonHijackableSessionId(nonHijackableSessionId);

		// An ID that cannot be translated and an ID whose session no longer exists both end in the
		// same message on standard error.
		if (clientSessionId == null || !clientSessionManager.existsSession(clientSessionId))
			System.err.println("Client session does not exist.");

		else
			clientSessionManager.removeSession(clientSessionId, true);

		return null;
	}
}
