package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

public class FrontendWarningException extends SystemException {

  /**
   * A warning that is returned to the frontend with the http code of
   * {@link CoreErrorCode#FRONTEND_WARNING} (202). It includes the given message and the error code.
   *
   * @param props can be used to format the message which is shown to the user
   */
  public FrontendWarningException(final String message, final Map<String, Object> props) {
    super(CoreErrorCode.FRONTEND_WARNING, message, props);
  }

  /**
   * Sets each warning's language from the request headers before converting it to a map, which
   * changes the passed exceptions themselves. An empty list yields a map whose "warnings" entry is
   * an empty list.
   */
  public static Map<String, Object> asWarningsResponseMap(List<FrontendWarningException> frontendWarnings, HttpHeaders hh) {
    List<Map<String, Object>> frontendWarningsList = new ArrayList<>();
    for (FrontendWarningException frontendWarning : frontendWarnings) {
      frontendWarning.setLanguage(ErrorResponseServiceImpl.getBpcLanguage(hh));
      frontendWarningsList.add(frontendWarning.asMap());
    }

    Map<String, Object> result = new HashMap<>();
    result.put("warnings", frontendWarningsList);
    return result;
  }
}
