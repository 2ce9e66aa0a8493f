/*
 * Converts between Java objects, JSON text, JSON files, JSON streams and generic List or Map
 * structures, using Jackson ObjectMapper instances borrowed from ObjectMapperPool. Each conversion
 * takes a mapper, makes one Jackson call, and restores the mapper in a finally block, so the
 * mapper goes back to the pool even when Jackson throws. Null or empty input returns null before
 * any mapper is taken, except the stream reader, which returns an empty map. A separate static
 * method escapes text for a JSON string literal and uses no mapper.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class JsonUtil
{

    private static final Logger LOG = Logger.getLogger(JsonUtil.class.getName());


    /**
     * Each call builds a new instance; the class keeps no per-instance state, so any instance
     * behaves the same.
     */
    public static JsonUtil getInstance()
    {
        return new JsonUtil();
    }


    public String convertPojoToJsonString(Object pojo) throws JsonProcessingException
    {
        LOG.fine("convertPojoToJsonString pojo:" + pojo);
        if (pojo == null)
        {
            // A null pojo gives Java null, not the JSON text "null", and no mapper is borrowed.
            return null;
        }

        // The mapper is held only for this call; restoring it in finally covers both the normal
        // return and a JsonProcessingException.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            return mapper.writeValueAsString(pojo);
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }


    /**
     * Wraps the throwing overload: a serialization failure is logged at SEVERE and errorCaseResult
     * is returned. A null pojo still yields null, not errorCaseResult, because that path never
     * throws.
     */
    public String convertPojoToJsonString(Object pojo, String errorCaseResult)
    {
        String result = null;
        try
        {
            result = convertPojoToJsonString(pojo);
        } catch (JsonProcessingException ex)
        {
            LOG.log(Level.SEVERE, "Could not convert the pojo to a JSON string.", ex);
            result = errorCaseResult;
        }
        return result;
    }


    public <T> T convertJavaContainerToPojo(Object javaContainer, Class<T> toClazz) throws IllegalArgumentException
    {
        LOG.fine("convertJavaContainerToPojo");
        if (javaContainer == null)
        {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            // convertValue maps an in-memory structure such as a Map straight into toClazz without
            // going through JSON text; a mismatch surfaces as IllegalArgumentException.
            return mapper.convertValue(javaContainer, toClazz);
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }


    public <T> T convertJsonStringToPojo(String jsonString, Class<T> toClazz) throws IOException
    {
        LOG.fine("convertJsonStringToPojo");
        // Empty text returns null here rather than being handed to the parser.
        if (StringUtil.isNullOrEmpty(jsonString))
        {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            return mapper.readValue(jsonString, toClazz);
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }


    public <T> T convertJsonFileToPojo(File jsonFile, Class<T> toClazz) throws IOException
    {
        LOG.fine("convertJsonFileToPojo jsonFile=" + jsonFile + ", toClazz=" + toClazz);
        if (jsonFile == null)
        {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            return mapper.readValue(jsonFile, toClazz);
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }

    }


    public List jsonStringAsList(String jsonString) throws IOException
    {
        LOG.fine("jsonStringAsList");
        if (StringUtil.isNullOrEmpty(jsonString))
        {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            // Binding to the raw List.class leaves element types to Jackson, so nested JSON
            // objects come back as maps and nested arrays as lists.
            return mapper.readValue(jsonString, List.class);
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }

    }


    public Map<String, Object> jsonStringAsMap(String jsonString) throws IOException
    {
        LOG.fine("jsonStringAsMap");
        if (StringUtil.isNullOrEmpty(jsonString))
        {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            // The raw Map result is assigned unchecked to Map<String, Object>; a top-level JSON
            // array cannot bind to a Map and fails with an IOException subtype.
            return mapper.readValue(jsonString, Map.class);
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }

    }

    @NotNull
    public Map<String, Object> jsonInputStreamAsMap(InputStream jsonInputStream) throws IOException
    {
        // Created first so that a null stream returns an empty, mutable map, keeping the @NotNull
        // promise.
        Map<String, Object> result = new HashMap<>();
        if (jsonInputStream == null)
        {
            return result;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            result = mapper.readValue(jsonInputStream, Map.class);
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
        return result;

    }


    /**
     * Escapes a string for use inside a JSON string literal. Quote, backslash, slash, tab, form
     * feed, newline, carriage return and backspace each become a two-character escape; all other
     * characters, including other control characters, are copied unchanged. Example: a"b/c becomes
     * a\"b\/c.
     */
    public static String crunchifyJSONEscapeUtil(String crunchifyJSON)
    {

        StringBuilder crunchifyNewJSON = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(crunchifyJSON);
        char myChar = iterator.current();
        // The iterator reports DONE once it passes the last character; for an empty input,
        // current() is already DONE, so the result is an empty string.
        while (myChar != StringCharacterIterator.DONE)
        {
            if (myChar == '\"')
            {
                crunchifyNewJSON.append("\\\"");
            } else if (myChar == '\t')
            {
                crunchifyNewJSON.append("\\t");
            } else if (myChar == '\f')
            {
                crunchifyNewJSON.append("\\f");
            } else if (myChar == '\n')
            {
                crunchifyNewJSON.append("\\n");
            } else if (myChar == '\r')
            {
                crunchifyNewJSON.append("\\r");
            } else if (myChar == '\\')
            {
                crunchifyNewJSON.append("\\\\");
            } else if (myChar == '/')
            {
                crunchifyNewJSON.append("\\/");
            } else if (myChar == '\b')
            {
                crunchifyNewJSON.append("\\b");
            } else
            {
                crunchifyNewJSON.append(myChar);
            }
            myChar = iterator.next();
        }
        return crunchifyNewJSON.toString();
    }

}
