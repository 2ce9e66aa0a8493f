/*
 * Declares how client sessions are tracked and reached. Sessions are keyed by a string id, which
 * can be read from JAX-RS headers or a servlet request, and each id can be linked to a UserSession
 * and to Jetty websocket sessions. The same ids address websocket messages sent to one session, by
 * user role, or as broadcasts, and the Elasticsearch query builder set for a session.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.auth.APIKeyException;
import de.solnotor.bpc.core.auth.ClientSession;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.eclipse.jetty.websocket.api.Session;
import org.elasticsearch.index.query.QueryBuilder;

public interface ClientSessionManager {

	boolean existsSession(String sessionId);

	String getSessionId(HttpHeaders headers);

	String getSessionId(HttpServletRequest request);

	/**
	 * Maps an id in its non-hijackable form back to the plain session id that the other methods
	 * expect.
	 */
	String getSessionIdFromNonHijackableSessionId(String nonHijackableSessionId);

	UserSession getUserSession(HttpHeaders headers) throws APIKeyException;


	void addSession(String sessionId, Session session);

	void addSession(String sessionId, UserSession userSession);

	void removeAllSessions(boolean logOut);

	void removeSession(String sessionId, boolean logout);

	void removeSession(String sessionId, Session session);

	int getSessionCount();

	List<ClientSession> getAllSessions();

	Map<String, Object> getSessionsInfo();

	void transferWebsocketConnections(UserSession oldUserSession, UserSession newUserSession);

	int getOpenWebsocketConnectionsCount();

	void sendByWebsocket(String sessionId, String msg);

	void sendToUserRolesByWebsocket(String[] userRoles, String msg);

	/**
	 * The async overloads take a message type and structured data instead of a ready-made string;
	 * one sends a single map, the other a list of maps.
	 */
	void sendToUserRolesByWebsocketAsync(String[] userRoles, String messageType, Map<String, Object> data);

	void sendToUserRolesByWebsocketAsync(String[] userRoles, String messageType, List<Map<String, Object>> data);

	/**
	 * @param message to send
	 * @see #broadcastMessage(String, WebsocketRecipients)
	 */
	void broadcastMessage(String message);

	/**
	 * @param message      to send
	 * @param recipients   defines who should receive the message
	 * @see #broadcastMessage(String)
	 */
	void broadcastMessage(String message, WebsocketRecipients recipients);


	void addBlacklistEventFilter(EventFilter eventFilter);

	boolean setElasticSearchQueryBuilder(final String sessionId, final String indexName, final String typeName, ElasticsearchService elasticsearchService, String serviceNameOfWebSocketHandler, QueryBuilder queryBuilder);
}
