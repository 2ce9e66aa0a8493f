package de.solnotor.bpc.api.auth.idp;

/**
 * Marker interface for user session requests.
 * For example used in case a certificate should be used as authentication but a normal
 * account should be logged in.
 * Implementing classes may contain any custom information needed to build or return a
 * {@link de.solnotor.bpc.api.auth.UserSession}.
 */
public interface UserSessionRequest {
}
