/*
 * Signals a failed connection test: every constructor passes CoreErrorCode.CONNECTION_TEST_FAILED
 * to SystemException, so only the details text, extra properties and cause vary.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

/**
 * The connection test failed.
 */
public class ConnectionTestException extends SystemException {

	public ConnectionTestException(final String details) {
		super(CoreErrorCode.CONNECTION_TEST_FAILED, details);
	}

	public ConnectionTestException(final String details, final Map<String, Object> props) {
		super(CoreErrorCode.CONNECTION_TEST_FAILED, details, props);
	}

	/**
	 * With only a cause, no details text is passed on, and the error code stays fixed.
	 */
	public ConnectionTestException(final Throwable t) {
		super(CoreErrorCode.CONNECTION_TEST_FAILED, t);
	}

	public ConnectionTestException(final String details, Throwable t) {
		super(CoreErrorCode.CONNECTION_TEST_FAILED, details, t);
	}

	public ConnectionTestException(final String details, final Map<String, Object> props, final Throwable t) {
		super(CoreErrorCode.CONNECTION_TEST_FAILED, details, props, t);
	}

}
