/*
 * Holds what the session-removal handler needs to ask the remote server to drop a user's process
 * instances at logout: the process URLs, base URL, user name, optional access token, module
 * instance id and user session. These are plain mutable fields with getters and setters.
 */
package de.solnotor.bpc.module.inubitwebapp.resources.utils;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.HashSet;

public class InubitInstanceDetails {

	/**
	 * Starts empty; the handler sends a request only when this set is non-empty, and the setter
	 * replaces the set rather than copying it.
	 */
	HashSet<String> inubitProcessUrls = new HashSet<>();
	String bpcUser;
	String inubitBaseUrl;
	String accessToken;
	String instanceId;
	UserSession session;

	public HashSet<String> getInubitProcessUrls() {
		return inubitProcessUrls;
	}

	public void setInubitProcessUrls(HashSet<String> inubitProcessUrls) {
		this.inubitProcessUrls = inubitProcessUrls;
	}

	public String getBpcUser() {
		return bpcUser;
	}

	public void setBpcUser(String bpcUser) {
		this.bpcUser = bpcUser;
	}

	public String getInubitBaseUrl() {
		return inubitBaseUrl;
	}

	public void setInubitBaseUrl(String inubitBaseUrl) {
		this.inubitBaseUrl = inubitBaseUrl;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public UserSession getSession() {
		return session;
	}

	public void setSession(UserSession session) {
		this.session = session;
	}
}
