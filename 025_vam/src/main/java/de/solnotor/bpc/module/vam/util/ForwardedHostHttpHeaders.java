/*
 * Header lookups by name compare against HttpHeaders.HOST with equalsIgnoreCase, so "host", "Host"
 * and "HOST" all get the replacement. The typed accessors such as media type, language, cookies,
 * date and length go straight to the wrapped headers, so only name-based lookups see the new host.
 */
package de.solnotor.bpc.module.vam.util;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * The headers of the current request with the {@code Host} header replaced by the given host; all
 * other headers are those of the wrapped request.
 */
public class ForwardedHostHttpHeaders implements HttpHeaders {

	private final HttpHeaders headers;
	private final String host;

	public ForwardedHostHttpHeaders(final HttpHeaders headers, final String host) {
		this.headers = headers;
		this.host = host;
	}

	@Override
	public List<String> getRequestHeader(final String name) {
		// The replacement is answered as an unmodifiable one-element list.
		return HOST.equalsIgnoreCase(name) ? List.of(host) : headers.getRequestHeader(name);
	}

	@Override
	public String getHeaderString(final String name) {
		return HOST.equalsIgnoreCase(name) ? host : headers.getHeaderString(name);
	}

	@Override
	public MultivaluedMap<String, String> getRequestHeaders() {
		// Builds a new map instead of changing the wrapped one. Every key equal to Host in any
		// case, such as "host" and "Host", is left out, and exactly one "Host" entry with the
		// replacement value is then added.
		final MultivaluedMap<String, String> requestHeaders = new MultivaluedHashMap<>();
		for (Map.Entry<String, List<String>> header : headers.getRequestHeaders().entrySet()) {
			if (!HOST.equalsIgnoreCase(header.getKey())) {
				requestHeaders.put(header.getKey(), header.getValue());
			}
		}
		requestHeaders.putSingle(HOST, host);
		return requestHeaders;
	}

	@Override
	public List<MediaType> getAcceptableMediaTypes() {
		return headers.getAcceptableMediaTypes();
	}

	@Override
	public List<Locale> getAcceptableLanguages() {
		return headers.getAcceptableLanguages();
	}

	@Override
	public MediaType getMediaType() {
		return headers.getMediaType();
	}

	@Override
	public Locale getLanguage() {
		return headers.getLanguage();
	}

	@Override
	public Map<String, Cookie> getCookies() {
		return headers.getCookies();
	}

	@Override
	public Date getDate() {
		return headers.getDate();
	}

	@Override
	public int getLength() {
		return headers.getLength();
	}
}
