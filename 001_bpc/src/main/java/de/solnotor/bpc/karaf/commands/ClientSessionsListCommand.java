/*
 * Implements the bpc:sessions-list shell command, printing every client session from the
 * ClientSessionManager as a table. Each row holds the session's non-hijackable ID and, when a user
 * session is attached, the login, first name, last name and expiry time.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.ClientSession;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Command(scope = "bpc", name = "sessions-list", description = "List all client sessions.")
@Service
public class ClientSessionsListCommand implements Action {

  @Reference
  private ClientSessionManager clientSessionManager;

  @Override
  public Object execute() throws Exception {

    List<ClientSession> allClientSessions = clientSessionManager.getAllSessions();

    // A null or empty result prints a message instead of an empty table.
    if (allClientSessions == null || allClientSessions.isEmpty())
      System.out.println("No client sessions!");
    else {

      // A fresh SimpleDateFormat is built on each execution, which matters because the class is
      // not thread-safe. It formats in the JVM default time zone down to milliseconds.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

      ShellTable table = new ShellTable();

      table.column("Session ID");
      table.column("User");
      table.column("Firstname");
      table.column("Lastname");
      table.column("Expires");

      for (ClientSession clientSession : allClientSessions) {

    	  UserSession userSession = clientSession.getUserSession();

    	  // Sessions without a user session show "---" in all four user columns rather than
    	  // failing on the null.
    	  table.addRow().addContent(
    			  clientSession.getNonHijackableSessionId(),
    			  userSession == null ? "---" : userSession.getLoginName(),
    			  userSession == null ? "---" : userSession.getFirstName(),
    			  userSession == null ? "---" : userSession.getLastName(),
    			  userSession == null ? "---" : dateFormat.format(userSession.getExpirationDate()));
      }

      table.print(System.out);
    }

    return null;
  }
}
