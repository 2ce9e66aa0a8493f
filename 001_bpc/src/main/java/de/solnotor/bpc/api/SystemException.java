package de.solnotor.bpc.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the BPC's own exceptions: an error code, a message whose ${key} placeholders are
 * filled from the properties, an optional message prefix key, and the language the message is
 * meant for. It becomes the JSON error body {"error": {...}} of a REST response.
 */
public class SystemException extends RuntimeException {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final ErrorCode errorCode;

    private final String messagePrefixKey;

    private final Map<String, Object> properties = new HashMap<>();

    private String language;

    public SystemException(ErrorCode errorCode, String message) {
        this(errorCode, null, message, null, null);
    }

    public SystemException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        this(errorCode, null, message, properties, null);
    }

    public SystemException(ErrorCode errorCode, Throwable cause) {
        this(errorCode, null, cause == null ? null : cause.getMessage(), null, cause);
    }

    public SystemException(ErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, null, message, null, cause);
    }

    public SystemException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        this(errorCode, null, message, properties, cause);
    }

    public SystemException(ErrorCode errorCode, String messagePrefixKey, String message) {
        this(errorCode, messagePrefixKey, message, null, null);
    }

    public SystemException(ErrorCode errorCode, String messagePrefixKey, String message, Map<String, Object> properties) {
        this(errorCode, messagePrefixKey, message, properties, null);
    }

    public SystemException(ErrorCode errorCode, String messagePrefixKey, String message, Throwable cause) {
        this(errorCode, messagePrefixKey, message, null, cause);
    }

    public SystemException(ErrorCode errorCode, String messagePrefixKey, String message, Map<String, Object> properties, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.messagePrefixKey = messagePrefixKey;
        if (properties != null) this.properties.putAll(properties);
    }

    /**
     * A SystemException stays as it is; any other exception becomes one of the given code with
     * the exception's message.
     */
    public static SystemException wrap(Exception ex, ErrorCode errorCode) {
        if (ex instanceof SystemException) return (SystemException) ex;
        return new SystemException(errorCode, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName(), ex);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isErrorCode(ErrorCode errorCode) {
        return this.errorCode == errorCode;
    }

    public String getMessagePrefixKey() {
        return messagePrefixKey;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public void set(String key, Object value) {
        properties.put(key, value);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The message with each ${key} replaced by the property of that key (unknown keys stay).
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message == null || properties.isEmpty()) return message;
        Matcher matcher = PLACEHOLDER.matcher(message);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement = properties.containsKey(key) ? String.valueOf(properties.get(key)) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * code, name, message, messageKey (the unfilled message), messagePrefixKey, language and
     * properties of this exception.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", errorCode != null ? errorCode.getNumber() : 0);
        map.put("name", errorCode != null ? errorCode.name() : null);
        map.put("message", getMessage());
        map.put("messageKey", super.getMessage());
        if (messagePrefixKey != null) map.put("messagePrefixKey", messagePrefixKey);
        if (language != null) map.put("language", language);
        map.put("properties", new HashMap<>(properties));
        return map;
    }

    /**
     * The body of an error response: {"error": asMap()}.
     */
    public Map<String, Object> asErrorResponseMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", asMap());
        return map;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [" + (errorCode != null ? errorCode.name() : null) + "]: " + getMessage();
    }
}
