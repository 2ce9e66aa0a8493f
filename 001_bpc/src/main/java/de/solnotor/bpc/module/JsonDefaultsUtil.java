package de.solnotor.bpc.module;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * <p>
 * Loads a JSON formatted file from a modules resources folder.
 * Used at several places inside BPC Modules or Instances to load
 * it´s default configuration settings.
 * </p><p>
 * The loaded resources files may contain Json strings supported
 * by the Jackson ObjectMapper.
 * </p><p>
 * The loaded JSON string is converted to a map, which then is used to
 * create a default configuration object.
 * </p><p>
 *     Other functions here are used to map JSON Files to objects, hashmaps and so on.
 * </p>
 * 
 */
public class JsonDefaultsUtil {
  
  private final static Logger LOGGER = LogManager.getLogger(JsonDefaultsUtil.class);

  /**
   * Creates a custom ObjectMapper with thread local buffer recycling disabled.
   * 
   * @return customized ObjectMapper
   */
  private static ObjectMapper createCustomizedObjectMapper() {
    ObjectMapper om = new ObjectMapper();
    
    // Keeps Jackson from holding parse buffers in thread-local storage, so no buffer stays
    // attached to a thread after parsing.
    om.getFactory().disable(JsonFactory.Feature.USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING);
    
    return om;
  }
  
  /**
   * Tries to parse a JSON file and returns loaded content as list or map from Jackson.
   *
   * @param bundle OSGi bundle to look for module resources
   * @param fileName - the path to the json file resource, e.g. "someFolderInResources/subfolder/someFile.json"
   * @return the parsed JSON structure
   */
  public static Object loadJsonFileAsListOrMap(Bundle bundle, String fileName) {
    LOGGER.debug("loadJsonFileAsListOrMap bundle:{} - fileName: {}", bundle, fileName);
    // On any failure, including a missing resource, a bare Object is returned that is neither a
    // list nor a map, so callers must check the type.
    Object result = new Object();
    InputStream inputStream = null;
    try {
      URL bundleResourcesURL = bundle.getResource(fileName);
      // getResource returns null for a missing file. The resulting NullPointerException is caught
      // and logged like a parse error.
      inputStream = bundleResourcesURL.openStream();
      ObjectMapper mapper = createCustomizedObjectMapper();
      result = mapper.readValue(inputStream, Object.class);
    } catch(Exception ex) {
      LOGGER.error("Error parsing JSON from resources file: {} in bundle {}", fileName, bundle.getSymbolicName(), ex);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch(IOException e) {}
      }
    }
    return result;
  }

  /**
   * Tries to parse a JSON file and returns loaded content as list from Jackson.
   *
   * @param bundle OSGi bundle to look for module resources
   * @param fileName - the path to the json file resource, e.g. "someFolderInResources/subfolder/someFile.json"
   * @return the parsed JSON structure
   */
  public static List<Object> loadJsonFileAsList(Bundle bundle, String fileName) {
    LOGGER.debug("loadJsonFileAsList bundle:{} - fileName: {}", bundle, fileName);
    List<Object> result = null;
    try {
      // A null from loadJsonFileAs becomes an empty list. That happens, for example, for a file
      // that fails to parse or contains only the JSON literal null. If an exception escapes to the
      // catch below, null is returned instead.
      Object parsingResult = loadJsonFileAs(bundle.getResource(fileName), List.class);
      if (parsingResult == null) {
        result = new ArrayList<>();
      } else {
        result = (List) parsingResult;
      }
    } catch(Exception ex) {
      LOGGER.error("Error parsing JSON from resources file: {} in bundle {}", fileName, bundle.getSymbolicName(), ex);
    }

    return result;
  }
  
  /**
   * Loads a JSON file from a modules resources folder and returns loaded content as map from Jackson.
   * 
   * @param bundle OSGi bundle to look for module resources
   * @param fileName - the path to the json file resource, e.g. "someFolderInResources/subfolder/someFile.json"
   * @return the parsed JSON structure
   */
  public static Map<String, Object> loadJsonFileAsMap(Bundle bundle, String fileName) {
    LOGGER.debug("loadJsonFileAsMap bundle:{} - fileName: {}", bundle, fileName);
    Map<String, Object> result = null;
    try {
      // Same contract as loadJsonFileAsList: a null parse result gives an empty map, while an
      // escaped exception gives null.
      Object parsingResult = loadJsonFileAs(bundle.getResource(fileName), Map.class);
      if (parsingResult == null) {
        result = new HashMap<>();
      } else {
        result = (Map) parsingResult;
      }
    } catch(Exception ex) {
      LOGGER.error("Error parsing JSON from resources file: {} in bundle {}", fileName, bundle.getSymbolicName(), ex);
    }
    
    return result;
  }
  
  /**
   * Loads a JSON file from the java resources folder and returns loaded content as map from Jackson.
   * 
   * @param fileName - the path to the json file resource, e.g. "someFolderInResources/subfolder/someFile.json"
   * @return the parsed JSON structure
   */
  public static Map<String, Object> loadJsonFileAsMap(String fileName) {
    LOGGER.debug("loadJsonFileAsMap fileName: {}", fileName);
    Map<String, Object> result = null;
    try {
      // Looked up through this class's class loader rather than a bundle, so only resources
      // visible to that loader are found.
      Object parsingResult = loadJsonFileAs(JsonDefaultsUtil.class.getClassLoader().getResource(fileName), Map.class);
      if (parsingResult == null) {
        result = new HashMap<>();
      } else {
        result = (Map) parsingResult;
      }
    } catch(Exception ex) {
      LOGGER.error("Error parsing JSON from resources file: {}", fileName, ex);
    }
    
    return result;
  }
  
  /**
   * Loads and maps a JSON file from a modules resources folder and returns loaded content as specified
   * with mappingClass parameter.
   * 
   * @param bundleResourcesURL - the URL to the json file resource, e.g. "someFolderInResources/subfolder/someFile.json"
   * @return the parsed JSON structure
   */
  private static Object loadJsonFileAs(URL bundleResourcesURL, Class mappingClass) {
    LOGGER.debug("loadJsonFileAs ResourcesURL={}, mappingClass={}",bundleResourcesURL,mappingClass);
    // Stays null when reading or parsing fails. Jackson also returns null for a file whose whole
    // content is the JSON literal null.
    Object result = null;
    InputStream inputStream = null;
    try {
      inputStream = bundleResourcesURL.openStream();
      ObjectMapper mapper = createCustomizedObjectMapper();
      result = mapper.readValue(inputStream, mappingClass);
    } catch(Exception ex) {
      LOGGER.error("Error parsing JSON from resources file: {}", bundleResourcesURL, ex);
    } finally {
      if(inputStream != null) {
        try {
          inputStream.close();
        } catch(IOException e) {}
      }
    }
    
    return result;
  }
  
  /**
   * Takes a JSON formatted string and converts it to a map object.
   * 
   * @param jsonString - the JSON String to parse
   * @return the map, or an non-null empty map on errors
   */
  public static Map<String, Object> parseJsonStringAsMap(String jsonString) {
    LOGGER.debug("parseJsonStringAsMap");
    // Starts as an empty map, so a caught parse error returns it. The input "null", however,
    // parses to a null result.
    Map<String, Object> result = new HashMap<>();
    if(jsonString == null) {
      jsonString = "";
    }
    try {
      ObjectMapper mapper = createCustomizedObjectMapper();
      result = mapper.readValue(jsonString, Map.class);
    } catch(IOException e) {
      LOGGER.error("Error parsing json: {}", jsonString);
    }
    return result;
  }

  /**
   * Takes a JSON formatted string and converts it to a list or map object.
   *
   * @param jsonString - the JSON String to parse
   * @return the parsed JSON structure, or null on errors or for a null or empty string
   */
  public static Object parseJsonStringAsListOrMap(String jsonString) {
    LOGGER.debug("parseJsonStringAsListOrMap");
    // Null and empty strings skip parsing and return null, unlike parseJsonStringAsMap.
    if(!StringUtil.isNullOrEmpty(jsonString)) {
      try {
        ObjectMapper mapper = createCustomizedObjectMapper();
        return mapper.readValue(jsonString, Object.class);
      } catch(IOException e) {
        LOGGER.error("Error parsing json: {}", jsonString);
        return null;
      }
    }
    return null;
  }
  
  /**
   * Loads a JSON file from a modules resources folder and returns it´s content as string.
   * 
   * @param bundle OSGi bundle to look for module resources
   * @param fileName - the path to the json file resource, e.g. "someFolderInResources/subfolder/someFile.json"
   * @return the file content of the given json file resource as string. Empty string for an empty file, null on error.
   */
  public static String loadJsonFileAsString(Bundle bundle, String fileName) {
    LOGGER.debug("loadJsonFileAsString bundle:{} - fileName: {}", bundle, fileName);
    InputStream inputStream = null;
    String result = null;
    
    try {
      URL bundleResourcesURL = bundle.getResource(fileName);
      // For a missing resource, getResource returns null. The exception is caught and null is
      // returned.
      inputStream = bundleResourcesURL.openStream();
      // The delimiter "\\A" matches only the start of input, so next() returns the whole stream as
      // one token. An empty file has no token and gives "".
      Scanner s = new Scanner(inputStream).useDelimiter("\\A");
      result = s.hasNext() ? s.next() : "";
    } catch(Exception ex) {
      LOGGER.error("Error loading JSONString from resources file: {}", fileName, ex);
    } finally {
      if(inputStream != null) {
        try {
          inputStream.close();
        } catch(IOException e) {}
      }
    }
    
    return result;
  }
}
