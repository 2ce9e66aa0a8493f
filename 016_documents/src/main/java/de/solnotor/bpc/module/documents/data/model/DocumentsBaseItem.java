/*
 * Base holder for document items: creator, created and modified values, instance id, a raw source
 * map, an attached user session and a loaded flag.
 */
package de.solnotor.bpc.module.documents.data.model;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.Map;

public class DocumentsBaseItem {
	protected String creator, created, modified, instanceId;
	protected Map<String, Object> sourceAsMap = null;
	protected UserSession session = null;

	public UserSession getSession() {
		return session;
	}

	public void setSession(UserSession session) {
		this.session = session;
	}

	protected boolean loaded = false;
}
