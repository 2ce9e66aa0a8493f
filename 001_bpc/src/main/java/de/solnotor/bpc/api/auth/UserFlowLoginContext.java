package de.solnotor.bpc.api.auth;

import java.net.URI;

import javax.servlet.http.Cookie;

/**
 * Contains all necessary information for a web based login.
 *
 */
public record UserFlowLoginContext(URI redirectUri, Cookie authStateCookie) {
}
