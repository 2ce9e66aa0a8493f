/*
 * Forwards GET requests from a documentation module instance to the backend's
 * "/ibis/rest/process/" REST path. The backend is reached through a backend connection module
 * instance named by this instance's "proxyId" setting. createWebClient builds each request with
 * the connection's base URL and trust setting, the caller's session cookie, an optional bearer
 * token and the login name. callIsProcess returns a successful body as PNG bytes, while callIs
 * returns it as text. Both methods pass backend statuses above 299 back with the backend's text
 * body.
 */
package de.solnotor.bpc.module.documentation;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;

public class DocumentationModuleInstance extends AbstractModuleInstance {

	private static final Logger LOG = Logger.getLogger(DocumentationModuleInstance.class.getName());
	/**
	 * Cookie name under which the caller's BPC session id is forwarded to the backend.
	 */
	private static final String BPC_SESSION_KEY = "BPC_K";

	public DocumentationModuleInstance(InstantiableModule module, ModuleConfiguration configuration,
			String instanceId) {
		super(module, configuration, instanceId);
	}

	public String getAsString(String settingName) {
		return this.getConfiguration().getSettingValue(settingName).asString();
	}

	private WebClient createWebClient(String url, UserSession session)
			throws DocumentationException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException {
		// The URL is built as the base URL without its trailing slash, plus "/ibis/rest/process/",
		// plus url. For example, base "x/" and url "p" give "x/ibis/rest/process/p". Since url is
		// appended unencoded, illegal characters raise URISyntaxException.
		WebClient webClient = WebClient.create(new URI(getInubitUrl(session) + "/ibis/rest/process/" + url));
		String proxyId = getAsString("proxyId");
		// The backend connection is looked up a second time here, after getInubitUrl, to read its
		// trust flag. Both lookups apply the same permission check.
		ModuleInstance backendConnectionInstance = getBackendConnectionInstance(session, proxyId);
		Boolean allowUntrustedConnections = (Boolean) backendConnectionInstance.getConfiguration()
				.getSetting("allowUntrustedConnections").getValue();
		BpcTrustStore.getInstance().setTo(webClient, allowUntrustedConnections);
		// Every request carries the query parameter userType=processUser. Encoding the plain ASCII
		// name leaves it unchanged.
		webClient.query(URLEncoder.encode("userType", StandardCharsets.UTF_8), new Object[] { "processUser" });
		webClient.cookie(new Cookie(BPC_SESSION_KEY, session.getSessionId()));
		Object tokenObj = session.getSensitiveCustomData().get("oidc.accessToken");
		// The X-AUTH-TOKEN header is sent only when the session holds an access token, prefixed
		// with the lower-case scheme "bearer ".
		String accessToken = tokenObj != null ? "bearer " + tokenObj : "";
		if (!accessToken.isEmpty())
			webClient.header("X-AUTH-TOKEN", new Object[] { accessToken });
		webClient.header("user", new Object[] { session.getLoginName() });
		webClient.accept(new String[] { "*" });
		return webClient;
	}

	public Response callIsProcess(String url, Map<String, Object> params, UserSession session)
			throws DocumentationException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException {
		WebClient webClient = createWebClient(url, session);
		// Parameters with null values are skipped, and the rest become query parameters.
		params.entrySet().stream().filter(entry -> entry.getValue() != null)
				.forEach(entry -> webClient.query(entry.getKey(), new Object[] { entry.getValue() }));
		try {
			Response response = webClient.get();
			int status = response.getStatus();
			// Any status above 299, including redirects, is logged and returned with the backend's
			// status and text body. Only statuses up to 299 are read as the image.
			if (status > 299) {
				LOG.log(Level.SEVERE, () -> "Unexpected - IS response status: " + status);

				String responseEntity = response.readEntity(String.class);
				return Response.status(status).entity(responseEntity).build();
			}

			// The successful body is passed through as raw bytes and labeled image/png, whatever
			// content type the backend sent.
			byte[] workflowDiagramInBytes = response.readEntity(byte[].class);
			return Response.ok(workflowDiagramInBytes, "image/png").build();

		} finally {
			// Closes the client after the body has been read, whether the call succeeded, returned
			// an error status or threw.
			webClient.close();
		}
	}

	public Response callIs(String url, Map<String, Object> params, UserSession session)
			throws DocumentationException, URISyntaxException, NoSuchAlgorithmException, KeyStoreException {
		WebClient webClient = createWebClient(url, session);
		params.forEach((key, value) -> {
			if (value != null) {
				webClient.query(key, new Object[] { value });
			}
		});

		try {
			Response response = webClient.get();
			int status = response.getStatus();
			// Unlike callIsProcess, this reads the body as text before checking the status, so
			// both branches return the same string.
			String responseEntity = response.readEntity(String.class);
			if (status > 299) {
				LOG.log(Level.SEVERE, () -> "Unexpected - IS response status: " + status);
				return Response.status(status).entity(responseEntity).build();
			}
			// Any success status becomes 200 with the body text, even if the backend sent another
			// 2xx code.
			return Response.ok().entity(responseEntity).build();

		} finally {
			webClient.close();
		}
	}

	private String getInubitUrl(UserSession session) throws DocumentationException {
		String proxyId = getAsString("proxyId");
		// Null and empty proxyId values are rejected with different messages before any module
		// lookup.
		if (proxyId == null)
			throw new DocumentationException("proxyId null");
		if (proxyId.isEmpty()) {
			throw new DocumentationException("proxyId empty");
		}
		ModuleInstance backendConnectionInstance = getBackendConnectionInstance(session, proxyId);
		String url = backendConnectionInstance.getConfiguration().getSetting("connectionBaseUrl").getSettingValue()
				.asString();
		// Only one trailing slash is removed: "a/b/" becomes "a/b", while "a/b//" becomes "a/b/".
		// A null or empty url is returned unchanged.
		if (!StringUtil.isNullOrEmpty(url) && url.endsWith("/"))
			return url.substring(0, url.lastIndexOf('/'));
		return url;
	}

	private ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId)
			throws DocumentationException {
		// Fetches the module registered as "backendconnection" through the documentation
		// singleton. The named instance must exist and the session must have the right to use it,
		// or a DocumentationException is thrown.
		InstantiableModule module = (InstantiableModule) DocumentationModule.getInstance().getModuleManager()
				.getModule("backendconnection");
		ModuleInstance beConnInstance = module.getModuleInstance(instanceId);
		if (beConnInstance == null)
			throw new DocumentationException("backendConnectionInstance not found");
		if (session.hasUseModuleInstanceRight(beConnInstance))
			return beConnInstance;
		throw new DocumentationException("backendConnectionInstance permission denied");
	}

}
