/*
 * Supplies tab completion for bpc:sessions-delete by offering the non-hijackable ID of every
 * current client session. This is the same form that the delete command expects and that the list
 * command prints.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.core.auth.ClientSession;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

@Service
public class ClientSessionsIdCompleter implements Completer {

	@Reference
	private ClientSessionManager clientSessionManager;

	@Override
	public int complete(Session session, final CommandLine commandLine, final List<String> candidates) {
		try {
			// The IDs are collected into a set, so equal IDs appear once. Any failure here,
			// including a null session list, is caught below.
			Set<String> sessionIDs = clientSessionManager.getAllSessions().stream().map(ClientSession::getNonHijackableSessionId).collect(Collectors.toSet());

			final StringsCompleter delegate = new StringsCompleter(sessionIDs);
			return delegate.complete(session, commandLine, candidates);
		}
		catch (Exception ex) {
			// Returning -1 keeps lookup errors from reaching the console.
			return -1;
		}
	}
}
