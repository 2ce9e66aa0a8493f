/*
 * Immutable outcome of an action, holding a success flag, a message and optional data; the private
 * constructor means instances come only from the static factories. success(msg) and failure(msg)
 * leave data null, and every factory passes null as reference id, so getReferenceId returns null
 * for each instance built here.
 */
package de.solnotor.bpc.api.action;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ActionResult {

	private final boolean success;
	private final String msg;
	private final Map<String, Object> data;
	private final String referenceId;

	private ActionResult(boolean success, String msg, Map<String, Object> data, String referenceId ) {
		this.success = success;
		this.msg = msg;
		this.data = data;
		this.referenceId = referenceId;
	}

	public static ActionResult success(String msg, Map<String, Object> data) {
		return new ActionResult(true, msg, data, null );
	}

	public static ActionResult success(String msg) {
		return new ActionResult(true, msg, null, null );
	}

	public static ActionResult failure(String msg) {
		return new ActionResult(false, msg, null, null );
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public Map<String, Object> getData() {
		return data;
	}

	@Nullable
	public String getReferenceId() {
		return referenceId;
	}
}
