/*
 * Signals that no API config exists for the apiId a WebTSM instance refers to, unlike the invalid
 * case where a config exists but is incomplete.
 */
package de.solnotor.bpc.module.webtsm.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.webtsm.WebtsmErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class ApiConfigNotFoundException extends SystemException {

    public ApiConfigNotFoundException(String moduleInstanceId, String apiId) {
        // Uses the missing-config error code; the moduleInstanceId and apiId map keys match the
        // placeholders in the message.
        super(WebtsmErrorCode.WEBTSM_API_CONFIG_MISSING, "The API config for the apiId '${apiId}' used by the WebTSM instance '${moduleInstanceId}' is not found.",
                MapUtil.mapOf(
                        "moduleId", "webtsm",
                        "moduleInstanceId", moduleInstanceId,
                        "apiId", apiId));
    }
}
