/*
 * Holds one API connection's settings as bound by Jackson from a JSON-like map, and turns them
 * into request values: the base URL with a trailing slash, target paths, Basic and Accept header
 * values, and numeric intervals with defaults. Fields typed Object accept either a number or a
 * text value, and the getters normalize them on each call, so nothing is parsed at binding time.
 * equals and hashCode compare the raw bound values, so a timeout of 60 and one of "60" differ
 * there, although getTimeoutInMinutes returns 60 for both.
 */
package de.solnotor.bpc.module.webtsm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.util.StringUtil;

import java.util.Base64;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keys without a matching field are dropped during binding instead of making it fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiConfig {

    private static final Logger LOGGER = LogManager.getLogger(ApiConfig.class);
    private static final String HAKOM_API_BASEPATH = "api";
    private static final String HAKOM_APPLICATION_API_BASEPATH = "api/repositories/";
    /**
     * Each default is used when its setting is absent, not a number, or not above zero.
     */
    private static final int DEFAULT_TIMEOUT_MINUTES = 60;
    private static final int DEFAULT_CACHE_REFRESH_INTERVAL_IN_MINUTES = 60;
    private static final int DEFAULT_FULL_CACHE_REFRESH_INTERVAL_IN_HOURS = 24;

    /**
     * An absent key leaves the primitive at false, so a config is enabled unless the key says
     * otherwise.
     */
    @JsonProperty("isDisabled")
    private boolean disabled;
    @JsonProperty("application")
    private String application;
    @JsonProperty("url")
    private String url;
    @JsonProperty("username")
    private String username;
    @JsonProperty("password")
    private String password;
    @JsonProperty("authorization")
    private String authorization;
    /**
     * Typed Object so that both 30 and "30" bind; parsePositiveInt decides the final value.
     */
    @JsonProperty("cache_refresh")
    private Object cacheRefreshIntervalInMinutesObject;
    @JsonProperty("cache_refresh_full")
    private Object fullCacheRefreshIntervalInHoursObject;
    @JsonProperty("timeout")
    private Object timeoutInMinutesObject;
    @JsonProperty("compatApiVersion")
    private String compatApiVersion;
    /**
     * Read by isUseLongLastingClient, which accepts a boolean or its text form.
     */
    @JsonProperty("useCustomClient")
    private Object useCustomClientObject;

    /**
     * Only these four are checked; authorization, the intervals and compatApiVersion may stay
     * null, and an empty string still counts as set.
     */
    public boolean areAllMandatoryFieldsSet() {
        return 
                application != null && 
                url != null && 
                username != null && 
                password != null;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getApplication() {
        return application;
    }

    public String buildHakomApiTargetPath(final String apiPath) {
        return StringUtil.glue(HAKOM_API_BASEPATH, apiPath, '/');
    }

    public String buildHakomApplicationApiTargetPath(final String apiPath) {
        // The application name follows the repository base path, so every path built here is
        // scoped to that application's repository.
        return StringUtil.glue(HAKOM_APPLICATION_API_BASEPATH + application, apiPath, '/');
    }

    public String getUrl() {
        // A null url stays null; otherwise a slash is added only when missing, so "base" and
        // "base/" both yield "base/" and relative paths can be appended.
        return url != null && !url.endsWith("/") 
            ? url + "/" 
            : url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String basicAuthHeaderValue() {
        // Encodes "username:password" with the standard Base64 alphabet, converting the text with
        // the platform default charset.
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
    }

    public String getAuthorization() {
        return authorization;
    }

    /**
     * Converts a raw setting to a positive int or falls back to defaultValue. A Number is
     * truncated by intValue, so 2.7 gives 2, and 0.5 gives 0 and then the default. A String is
     * trimmed and parsed, so " 15 " gives 15. Any other type, null included, leaves result at 0
     * and yields the default.
     */
    private int parsePositiveInt(Object value, int defaultValue, String configDescription) {
        int result = 0;
        if (value instanceof Number number) {
            result = number.intValue();
        } else if (value instanceof String str) {
            try {
                result = Integer.parseInt(str.trim());
            } catch (Exception e) {
                LOGGER.warn("Invalid {} format: {}. Using default of {}.", configDescription, value, defaultValue);
                return defaultValue;
            }
        }

        return result > 0 ? result : defaultValue;
    }

    public int getCacheRefreshIntervalInMinutes() {
        return parsePositiveInt(cacheRefreshIntervalInMinutesObject, DEFAULT_CACHE_REFRESH_INTERVAL_IN_MINUTES, "cache refresh interval");
    }

    public int getFullCacheRefreshIntervalInHours() {
        return parsePositiveInt(fullCacheRefreshIntervalInHoursObject, DEFAULT_FULL_CACHE_REFRESH_INTERVAL_IN_HOURS, "full cache refresh interval");
    }

    public int getTimeoutInMinutes() {
        return parsePositiveInt(timeoutInMinutesObject, DEFAULT_TIMEOUT_MINUTES, "timeout");
    }

    public String acceptHeaderValue() {
        // For compatApiVersion "2" the result is "application/json;api-version=2"; null or empty
        // omits the parameter.
        if (compatApiVersion == null || compatApiVersion.isEmpty()) {
            return "application/json";
        }
        return  "application/json;api-version=" + compatApiVersion;
    }

    public boolean isUseLongLastingClient() {
        // Boolean.parseBoolean matches "true" ignoring case, so "TRUE" gives true; numbers, null
        // and any other text give false.
        if (useCustomClientObject instanceof Boolean useCustomClientAsBoolean) {
            return useCustomClientAsBoolean;
        }
        if (useCustomClientObject instanceof String useCustomClientAsString) {
            return Boolean.parseBoolean(useCustomClientAsString);
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ApiConfig apiConfig) {
            return  this.disabled == apiConfig.disabled &&
                    Objects.equals(this.application, apiConfig.application) &&
                    Objects.equals(this.url, apiConfig.url) &&
                    Objects.equals(this.username, apiConfig.username) &&
                    Objects.equals(this.password, apiConfig.password) &&
                    Objects.equals(this.authorization, apiConfig.authorization) &&
                    Objects.equals(this.cacheRefreshIntervalInMinutesObject, apiConfig.cacheRefreshIntervalInMinutesObject) &&
                    Objects.equals(this.fullCacheRefreshIntervalInHoursObject, apiConfig.fullCacheRefreshIntervalInHoursObject) &&
                    Objects.equals(this.timeoutInMinutesObject, apiConfig.timeoutInMinutesObject) &&
                    Objects.equals(this.compatApiVersion, apiConfig.compatApiVersion) &&
                    Objects.equals(this.useCustomClientObject, apiConfig.useCustomClientObject);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal configs hash alike.
        return Objects.hash(disabled, application, url, username, password, authorization, cacheRefreshIntervalInMinutesObject, fullCacheRefreshIntervalInHoursObject, timeoutInMinutesObject, compatApiVersion, useCustomClientObject);
    }

    @Override
    public String toString() {
        // Password and authorization print as **** when set and as null otherwise, so their values
        // never appear in this string.
        return "ApiConfig{" +
                "disabled=" + disabled +
                ", application='" + application + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password != null ? "****" : null) + '\'' +
                ", authorization='" + (authorization != null ? "****" : null) + '\'' +
                ", cacheRefreshIntervalInMinutesObject=" + cacheRefreshIntervalInMinutesObject +
                ", fullCacheRefreshIntervalInHoursObject=" + fullCacheRefreshIntervalInHoursObject +
                ", timeoutInMinutesObject=" + timeoutInMinutesObject +
                ", compatApiVersion='" + compatApiVersion + '\'' +
                ", useCustomClientObject=" + useCustomClientObject +
                '}';
    }
}
