/*
 * Signals that the API config a WebTSM instance refers to exists but lacks mandatory fields,
 * carrying an error code, a message template and its values.
 */
package de.solnotor.bpc.module.webtsm.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.webtsm.WebtsmErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class ApiConfigInvalidException extends SystemException {

    public ApiConfigInvalidException(String moduleInstanceId, String apiId) {
        // Each ${...} placeholder matches a key of the map passed with it; moduleId is fixed to
        // "webtsm" in all three exception types.
        super(WebtsmErrorCode.WEBTSM_API_CONFIG_INVALID, "There are some mandatory API config fields not set for the apiId '${apiId}' used by the WebTSM instance '${moduleInstanceId}'.",
                MapUtil.mapOf(
                        "moduleId", "webtsm",
                        "moduleInstanceId", moduleInstanceId,
                        "apiId", apiId));
    }
}
