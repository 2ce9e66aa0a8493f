/*
 * Holds one session's web app entries in a mutable map, which callers read and change directly
 * through the getter.
 */
package de.solnotor.bpc.module.inubitwebapp.resources.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class WebAppData {
  private static final Logger LOG = Logger.getLogger(WebAppData.class.getName());
  private final Map<String, Object> webappData = new HashMap<>();

  public Map<String, Object> getWebappData() {
    return webappData;
  }
}
