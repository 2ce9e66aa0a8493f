/*
 * Builds a payload from the "header" entry of a given map plus the artefact id, type and URL. It
 * looks up a webhook by key in the module's "webhooks" setting and calls it by GET or POST. It
 * then indexes the payload, the response code and the response body into the
 * "collaboration-webhooks" Elasticsearch index. All of this runs inside the constructor, so
 * creating a Hooks performs the HTTP call and the indexing, and their exceptions propagate from
 * new. If the key, URL or method is missing, nothing is sent or stored.
 */
package de.solnotor.bpc.module.collaboration.application.types.internal;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.CollabHttpClient;
import de.solnotor.bpc.module.collaboration.application.Elasticsearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.index.IndexRequest;

public class Hooks {
	
	private static final Logger LOG = Logger.getLogger(Hooks.class.getName());
	
	private Map<String, Object> payload;
	
	public Hooks (Map<String, Object> map, String itemId, String artefactType, String artefactUrl, String webhook) throws IOException, InterruptedException, SystemException {
		Map<String, Object> payload = createHookPayload(map);
		payload.put("artefactId",itemId);
		payload.put("artefactType",artefactType);
		payload.put("artefactUrl",artefactUrl);
		// Must be assigned before prepareWebhook, which passes this field on; otherwise exec would
		// receive null.
		this.payload = payload;
		prepareWebhook(webhook);
	}
	
	private Map<String, Object> getHookConfigById(String id) {
			
			// The setting value is cast to HashMap, so any other Map type fails here with
			// ClassCastException.
			Map<String, Object> hooks = (HashMap)CollaborationModule.getInstance().getConfiguration().getSetting("webhooks").getValue();
			
			if (hooks != null) {
				// With a null default this behaves like get; an unknown key yields null, which
				// prepareWebhook treats as no hook.
				return (Map)hooks.getOrDefault(id, null);
			}
			
			return null;
	}
	
	public void prepareWebhook(String webhookKey) throws IOException, InterruptedException, SystemException {
		LOG.info("prepareWebHook");
		Map<String, Object> webhook = getHookConfigById(webhookKey);
		
		if (webhook != null) {
			String webhookUrl = (String) webhook.get("url");
			String method = (String) webhook.get("method");
		
			// A hook lacking method or url is skipped silently; username and password may be null
			// and are passed on unchanged.
			if (method != null && webhookUrl != null) {
				exec(payload, webhookUrl, (String) webhook.get("username"), (String) webhook.get("password"), webhookKey, method);
			}
		}	
	}
	
	private void exec(Map<String, Object> payload, String webhookUrl, String username, String password, String webhookKey, String method) throws IOException, InterruptedException, SystemException {
		
		Map<String, Object> stringObjectMap;
						
		// Matching ignores case, so "Get" or "POST" work, while e.g. "put" throws before anything
		// is stored.
		if (method.toLowerCase().equals("get")) {
			stringObjectMap = CollabHttpClient.doGetRequest(webhookUrl, username, password, webhookKey);	
					
		} else if (method.toLowerCase().equals("post")) {
			// Only POST sends a body, which is the payload as JSON. GET sends no payload.
			stringObjectMap = CollabHttpClient.doPostRequest(webhookUrl, JsonUtil.getInstance().convertPojoToJsonString(payload), username, password, webhookKey);
									
		} else {
			throw new SystemException(CoreErrorCode.UNEXPECTED, "METHOD NOT SUPPORTED");
		}
		// Reached only after a request returns normally; if the client throws, nothing is indexed.
		storeWebhook((String) payload.get("artefactId"), stringObjectMap, payload, webhookKey);		
	}
		
	private void storeWebhook(String itemId, Map<String, Object> map, Map<String, Object> requestBody, String webhookKey) throws IOException {		
		Map<String, Object> doc = new HashMap<>();

		// Missing "code" or "body" keys in the client's result are stored as null. "request"
		// records the payload even for GET, where it was not sent.
		doc.put("code", map.get("code"));
		doc.put("webhookId", webhookKey);
		doc.put("artefactId", itemId);
		doc.put("request", requestBody);
		doc.put("response", map.getOrDefault("body",null));

		final Elasticsearch es = CollaborationModule.getInstance().getElasticsearch();

		final IndexRequest request = es.getIndexRequest("collaboration-webhooks", doc);
		// The result of the index call is not inspected.
		es.getIndexResponse(request);
	}
	
	
	public Map<String, Object> createHookPayload(Map<String, Object> map) {
		Map <String, Object> m = new HashMap<>();
		
		// A map without "header" gives {"header": "no header set"}; other entries are not copied,
		// and a null map throws NullPointerException.
		m.put("header", map.getOrDefault("header", "no header set"));
	
		return m;			
	}
	
}
