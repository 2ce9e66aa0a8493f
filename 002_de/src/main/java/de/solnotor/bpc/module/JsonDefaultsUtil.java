/*
 * Loads JSON resources from an OSGi bundle or the class loader and parses them with Jackson into
 * plain maps, lists or strings, and also parses JSON strings directly. The bundle list and map
 * loaders resolve the resource URL and pass it to the private loadJsonFileAs, which opens, parses
 * and closes the stream and returns null on any failure. Those callers then turn that null into an
 * empty collection. Every method is static and creates its own ObjectMapper, and errors are logged
 * rather than thrown, so callers must cope with empty, null or bare-Object results.
 */
package de.solnotor.bpc.module;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

public class JsonDefaultsUtil {

    private static final Logger LOG = Logger.getLogger(JsonDefaultsUtil.class.getName());

    /**
     * Parses a bundle resource into whatever Jackson produces for Object.class: a Map for a JSON
     * object, a List for an array, or a scalar. If the resource is missing (getResource gives
     * null, so openStream throws) or the JSON is invalid, the error is logged and the bare new
     * Object() created below is returned, not null.
     */
    public static Object loadJsonFileAsListOrMap(Bundle bundle, String fileName) {
        LOG.finest("loadJsonFileAsListOrMap bundle:" + bundle + " - fileName: " + fileName);
        
        long startTime = System.currentTimeMillis();
        Object result = new Object();
        InputStream inputStream = null;
        try{
            URL bundleResourcesURL = bundle.getResource(fileName);
            inputStream = bundleResourcesURL.openStream();
            ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue(inputStream, Object.class);
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE,  "Error parsing JSON from resources file: "+fileName + " in bundle "+bundle.getSymbolicName(), ex);
            return result;
        }
        finally {
            if(inputStream != null){
                try { inputStream.close(); } catch (IOException ioe) {}
            }

            LOG.info(fileName + " loading and parse time: " + (System.currentTimeMillis() - startTime) + "ms");
        }

        return result;

    }
    
    /**
     * Returns the parsed JSON array, or an empty ArrayList when loadJsonFileAs yields null, which
     * covers a missing resource, unreadable content and a file holding JSON null; only an
     * exception thrown here, outside that helper, leaves the result null.
     */
    public static List<Object> loadJsonFileAsList(Bundle bundle, String fileName) {
        LOG.finest("loadJsonFileAsList bundle:" + bundle + " - fileName: " + fileName);
        
        List<Object> result = null;
        try{
            Object parsingResult = loadJsonFileAs(bundle.getResource(fileName), List.class);
            if(parsingResult == null){
                result = new ArrayList<>();
            }
            else{
                result = (List)parsingResult;
            }
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE,  "Error parsing JSON from resources file: "+fileName + " in bundle "+bundle.getSymbolicName(), ex);
        }

        return result;
    }
    
    /**
     * Same flow as loadJsonFileAsList but for a JSON object: a missing or unparsable resource
     * gives an empty HashMap, from which ModuleConfigurationBuilder then adds no settings.
     */
    public static Map<String, Object> loadJsonFileAsMap(Bundle bundle, String fileName) {
        LOG.finest("loadJsonFileAsMap bundle:" + bundle + " - fileName: " + fileName);
        
        Map<String, Object> result = null;
        try{
            Object parsingResult = loadJsonFileAs(bundle.getResource(fileName), Map.class);
            if(parsingResult == null){
                result = new HashMap<String, Object>();
            }
            else{
                result = (Map<String, Object>)parsingResult;
            }
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE,  "Error parsing JSON from resources file: "+fileName + " in bundle "+bundle.getSymbolicName(), ex);
        }

        return result;
    }


    /**
     * Looks the file up through this class's own class loader instead of a bundle, so the name is
     * a class-path resource path.
     */
    public static Map<String, Object> loadJsonFileAsMap(String fileName) {
        LOG.finest("loadJsonFileAsMap fileName: " + fileName);
        
        Map<String, Object> result = null;
        try{
            Object parsingResult = loadJsonFileAs(JsonDefaultsUtil.class.getClassLoader().getResource(fileName), Map.class);
            if(parsingResult == null){
                result = new HashMap<String, Object>();
            }
            else{
                result = (Map<String, Object>)parsingResult;
            }
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE,  "Error parsing JSON from resources file: "+fileName, ex);
        }

        return result;
    }

    
    /**
     * Opens the URL, lets Jackson bind it to mappingClass and returns null on any exception,
     * including the NullPointerException from a null URL.
     */
    private static Object loadJsonFileAs(URL bundleResourcesURL, Class mappingClass){
        LOG.finest("loadJsonFileAs ResourcesURL=" + bundleResourcesURL + ", mappingClass=" + mappingClass);
                
        long startTime = System.currentTimeMillis();
        Object result = null;
        InputStream inputStream = null;
        try{
            inputStream = bundleResourcesURL.openStream();
            ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue(inputStream, mappingClass);
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE,  "Error parsing JSON from resources file: "+bundleResourcesURL, ex);
            return result;
        }
        finally {
            if(inputStream != null){
                try { inputStream.close(); } catch (IOException ioe) {}
            }

            LOG.info(bundleResourcesURL + " loading and parse time: " + (System.currentTimeMillis() - startTime) + "ms");
        }
        
        return result;
    }
    
    
    
    /**
     * Converts the given jsonString to a Map.
     * @param jsonString the string in json format
     * @return the map representation
     */
    public static Map<String, Object> parseJsonStringAsMap(String jsonString){
        LOG.finest("parseJsonStringAsMap");
        Map<String, Object> result = new HashMap<>();
        
        // Null is turned into an empty string so that readValue receives a String; if parsing
        // throws an IOException, the result remains the empty HashMap created above.
        if(jsonString==null) {
            jsonString = "";
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue(jsonString, Map.class);

        } catch (IOException ex) {
            LOG.severe("Error parsing json: "+jsonString);
        }
        
        return result;
    }

    /**
     * Converts the given jsonString to a map or a list.
     * @param jsonString the string in json format
     * @return the map or list representation or null
     */
    public static Object parseJsonStringAsListOrMap(String jsonString){
        LOG.finest("parseJsonStringAsListOrMap");
                
        // When StringUtil.isNullOrEmpty reports true, parsing is skipped; that case and a parse
        // failure both return null, unlike parseJsonStringAsMap.
        if(!StringUtil.isNullOrEmpty(jsonString)){
            try {
                ObjectMapper mapper = new ObjectMapper();

                return mapper.readValue(jsonString, Object.class);
            } catch (IOException ex) {
                LOG.severe("Error parsing json: "+jsonString);
            }
        }
        
        return null;
    }
    
    /**
     * Loads the content of the given json file as String.
     * @param bundle the bundle that contains the file
     * @param fileName the filename of the json file
     * @return the content of the file as String
     */
    public static String loadJsonFileAsString(Bundle bundle, String fileName){
        LOG.finest("loadJsonFileAsString bundle:" + bundle + " - fileName: " + fileName);
        long startTime = System.currentTimeMillis();
        
        InputStream inputStream = null;
        String result = null;
        try{
            URL bundleResourcesURL = bundle.getResource(fileName);
            inputStream = bundleResourcesURL.openStream();
            // The \\A delimiter matches only the start of input, so the single next() token is the
            // whole stream, and an empty stream has no token and yields an empty string; the
            // Scanner decodes with the platform default charset.
            Scanner s = new Scanner(inputStream).useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
        }
        catch(Exception ex){
            LOG.log(Level.SEVERE,  "Error loading JSONString from resources file: "+fileName, ex);
            return result;
        }
        finally {
            if(inputStream != null){
                try { inputStream.close(); } catch (IOException ioe) {}
            }

            LOG.info(fileName + " loading and parse time: " + (System.currentTimeMillis() - startTime) + "ms");
        }

        return result;
    }


}
