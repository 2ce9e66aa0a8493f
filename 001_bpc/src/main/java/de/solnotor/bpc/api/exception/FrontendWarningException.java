/*
 * Warning exception that always uses the FRONTEND_WARNING code. Its static helper turns a list of
 * warnings into a response body: it sets each warning's language from the request headers,
 * converts it with asMap and collects the maps.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

@SuppressWarnings("unused")
public class FrontendWarningException extends SystemException {

    public FrontendWarningException(String message, Map<String, Object> props) {
        super(BpcErrorCode.FRONTEND_WARNING, message, props);
    }

    public static Map<String, Object> asWarningsResponseMap(List<FrontendWarningException> frontendWarnings, HttpHeaders hh) {
        List<Map<String, Object>> frontendWarningsList = new ArrayList<>();
        for (FrontendWarningException frontendWarning : frontendWarnings) {
            // setLanguage changes the passed warning objects themselves, so callers still see the
            // new language after this returns.
            frontendWarning.setLanguage(ErrorResponseService.getBpcLanguage(hh));
            frontendWarningsList.add(frontendWarning.asMap());
        }
        // An empty input list still yields a map whose "warnings" entry is an empty list.
        Map<String, Object> result = new HashMap<>();
        result.put("warnings", frontendWarningsList);
        return result;
    }

}
