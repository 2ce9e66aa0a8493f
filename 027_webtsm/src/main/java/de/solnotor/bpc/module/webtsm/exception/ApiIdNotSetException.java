/*
 * Signals that a WebTSM instance has no value for its mandatory api_id setting.
 */
package de.solnotor.bpc.module.webtsm.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.webtsm.WebtsmErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class ApiIdNotSetException extends SystemException {

    public ApiIdNotSetException(String moduleInstanceId) {
        // Only moduleInstanceId goes into the map and message, since there is no apiId to name.
        super(WebtsmErrorCode.WEBTSM_INSTANCE_SETTING_API_ID_MISSING, "The mandatory 'api_id' setting of the WebTSM instance '${moduleInstanceId}' is not set.",
                MapUtil.mapOf(
                        "moduleId", "webtsm",
                        "moduleInstanceId", moduleInstanceId));
    }
}
