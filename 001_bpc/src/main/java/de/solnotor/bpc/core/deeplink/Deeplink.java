/*
 * Builds frontend redirect URLs that open monitor instances. createMonitorRedirectUrl picks a path
 * based on the number of instance IDs. With none, it throws DeeplinkException. With several, it
 * builds a selection URL that carries the IDs, an optional title and prompt text. With exactly
 * one, it opens that monitor directly. Both URL paths append the same filter fragment: every query
 * parameter except title and promptText becomes an externalReference filter, is serialized to
 * JSON, then Base64-encoded.
 */
package de.solnotor.bpc.core.deeplink;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.core.deeplink.monitor.Filter;
import de.solnotor.bpc.core.deeplink.monitor.MonitorDeeplinkPart;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Deeplink {

	private static final Logger LOGGER = LogManager.getLogger(Deeplink.class);

	/**
	 * Prefix of every URL built here; it is concatenated as given, with no separator added.
	 */
	private final String bpcFrontendUrl;

	public Deeplink(String bpcFrontendUrl) {
		this.bpcFrontendUrl = bpcFrontendUrl;
	}

	public String getBpcFrontendUrl() {
		return bpcFrontendUrl;
	}

	public String createMonitorRedirectUrl(Set<String> monitorInstanceIDs, Map<String, String> queryParams) throws DeeplinkException, JsonProcessingException {
		LOGGER.debug("createMonitorRedirectUrl monitorInstanceIDs={}, queryParams={}", monitorInstanceIDs, queryParams);
		// A null set is handled the same way as an empty one.
		if (monitorInstanceIDs == null || monitorInstanceIDs.isEmpty()) {
			// when there is no existing monitor instance to derive the query params
			// then open the new-monitor-wizard
			return createMonitorRedirectUrlToOpenNewMonitorWizard();
		} else if (monitorInstanceIDs.size() > 1) {
			// when there are multiple existing monitor instances for looking up the query params
			// then open a select dialog to select a matching instance
			return createMonitorRedirectUrlToSelectMonitorInstance(monitorInstanceIDs, queryParams);
		} else {
			// when there is exactly one existing monitor instance
			// then open this instance
			String monitorInstanceID = monitorInstanceIDs.iterator().next();
			return createMonitorRedirectUrlToOpenMonitor(monitorInstanceID, queryParams);
		}
	}

	/**
	 * Always throws, so callers get DEEPLINK_CREATION_FAILED whenever no instance IDs are given.
	 */
	private String createMonitorRedirectUrlToOpenNewMonitorWizard() throws DeeplinkException {
		LOGGER.debug("createMonitorRedirectUrlToOpenNewMonitorWizard");
		throw new DeeplinkException(CoreErrorCode.DEEPLINK_CREATION_FAILED, "Creating a deeplink when no related monitor instance exists, is not implemented yet.");
	}

	private String createMonitorRedirectUrlToSelectMonitorInstance(Set<String> monitorInstanceIDs, Map<String, String> queryParams) throws JsonProcessingException {
		LOGGER.debug("createMonitorRedirectUrlToSelectMonitorInstance monitorInstanceIDs={}, queryParams={}", monitorInstanceIDs, queryParams);
		// IDs appear in the set's iteration order. Example: IDs {a, b} and params {title: "X Y",
		// orderId: "42"} give url?instanceIds=a,b&title=X+Y#/!-1/action/selectInstance//<Base64 of
		// a filter on externalReference.orderId>.
		String monitorIdsParam = "?instanceIds=" + String.join(",", monitorInstanceIDs);
		String title = queryParams != null ? queryParams.get("title") : null;
		// URLEncoder turns spaces into "+"; title and promptText are appended only when non-null
		// and non-empty.
		String titleParam = title != null && !title.isEmpty() ? ("&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)) : "";
		String promptText = queryParams != null ? queryParams.get("promptText") : null;
		String promptTextParam = promptText != null && !promptText.isEmpty() ? ("&promptText=" + URLEncoder.encode(promptText, StandardCharsets.UTF_8)) : "";

		// Build a filter query from the query params
		String encodedFilterParams = encodeFilterParams(queryParams);

		return bpcFrontendUrl + monitorIdsParam + titleParam + promptTextParam + "#/!-1/action/selectInstance" + encodedFilterParams;
	}

	private String createMonitorRedirectUrlToOpenMonitor(String monitorInstanceID, Map<String, String> queryParams) throws JsonProcessingException {
		LOGGER.debug("createMonitorRedirectUrlToOpenMonitor monitorInstanceID={}, queryParams={}", monitorInstanceID, queryParams);
		// title and promptText are not added as separate parameters on this path; they are only
		// left out of the filters.
		if (queryParams != null && !queryParams.isEmpty()) {
			String encodedFilterParams = encodeFilterParams(queryParams);

			return bpcFrontendUrl + "?#/module/monitor/" + monitorInstanceID + encodedFilterParams;
		} else {
			return bpcFrontendUrl + "?#/module/monitor/" + monitorInstanceID;
		}
	}

	/**
	 * Returns "" for null or empty params, otherwise "//" plus standard Base64 of the JSON built
	 * by MonitorDeeplinkPart from its UTF-8 bytes. A map holding only title and promptText still
	 * produces a part, just with no filters.
	 */
	private String encodeFilterParams(Map<String, String> queryParams) throws JsonProcessingException {
		String encodedFilterParams = "";

		if (queryParams != null && !queryParams.isEmpty()) {
			MonitorDeeplinkPart deeplinkPart = new MonitorDeeplinkPart();
			queryParams.forEach((externalReferenceFieldName, externalReferenceFieldValue) -> {
				// Each remaining key k with value v becomes the filter externalReference.k = v.
				if (!"promptText".equals(externalReferenceFieldName) && !"title".equals(externalReferenceFieldName)) {
					deeplinkPart.getStoreState().addFilter(new Filter("externalReference." + externalReferenceFieldName, "=", externalReferenceFieldValue, false));
				}
			});

			String deeplinkPartAsJsonString = deeplinkPart.asJsonString();
			String base64EncodedDeeplinkPart = Base64.getEncoder().encodeToString(deeplinkPartAsJsonString.getBytes(StandardCharsets.UTF_8));
			encodedFilterParams = "//" + base64EncodedDeeplinkPart;
		}

		return encodedFilterParams;
	}
}
