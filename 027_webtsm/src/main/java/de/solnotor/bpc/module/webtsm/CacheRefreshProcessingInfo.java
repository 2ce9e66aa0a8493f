/*
 * Collects the outcome of one cache refresh in a mutable result whose chained setters return the
 * same instance. Its JSON annotations fix the output keys: success, msg, cacheRefreshMode,
 * tsmStatusCode, tsmRequestUrl, tsmResponseBody, deleted, modified. Outside code gets instances
 * through the two factories, since the constructor is private. Every field but success is left out
 * of the output while null, and asMap gives the same shape as a map.
 */
package de.solnotor.bpc.module.webtsm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Unknown keys are skipped when this type is read from JSON, so extra input properties do not make
 * parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CacheRefreshProcessingInfo  {

    private boolean success = false;
    private String message = null;
    private String cacheRefreshMode;
    private Integer webTsmStatusCode;
    private String webTsmRequestUrl;
    private String webTsmResponseBody;
    private Boolean incrementalCacheRefreshWithDeletedTimeseries;
    private Boolean incrementalCacheRefreshWithNewOrUpdatedTimeseries;

    private CacheRefreshProcessingInfo() {
        // no op
    }

    /**
     * Leaves success false and the mode unset, so the result serializes as just success false plus
     * the given msg.
     */
    public static CacheRefreshProcessingInfo forErrorMessage(String message) {
        var cacheRefreshProcessingInfo = new CacheRefreshProcessingInfo();
        cacheRefreshProcessingInfo.setMessage(message);
        return cacheRefreshProcessingInfo;
    }

    /**
     * Starts with success false and no message; callers then record the outcome through the
     * chained setters.
     */
    public static CacheRefreshProcessingInfo forCacheRefreshMode(CacheRefreshMode cacheRefreshMode) {
        var cacheRefreshProcessingInfo = new CacheRefreshProcessingInfo();
        cacheRefreshProcessingInfo.setCacheRefreshMode(cacheRefreshMode);
        return cacheRefreshProcessingInfo;
    }

    @JsonIgnore
    public Map<String, Object> asMap() {
        // A fresh ObjectMapper honours this class's annotations, so
        // forErrorMessage("timeout").asMap() yields success=false and msg=timeout with no other
        // keys.
        final ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(this, new TypeReference<Map<String, Object>>(){});
    }

    @JsonProperty("success")
    public boolean isSuccess() {
        return this.success;
    }

    public CacheRefreshProcessingInfo setSuccess(boolean success) {
        this.success = success;
        // Overwrites any earlier message, so custom text must be set after this call:
        // setSuccess(false).setMessage("x") keeps x, while the reverse order leaves "not ok".
        this.message = success ? "ok" : "not ok";
        return this;
    }

    @JsonProperty("msg")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getMessage() {
        return this.message;
    }

    public CacheRefreshProcessingInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    @JsonProperty("cacheRefreshMode")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getCacheRefreshMode() {
        return this.cacheRefreshMode;
    }

    public CacheRefreshProcessingInfo setCacheRefreshMode(CacheRefreshMode cacheRefreshMode) {
        // Stored lowercased, so FullPaginated becomes "fullpaginated"; a null mode throws
        // NullPointerException from name().
        this.cacheRefreshMode = cacheRefreshMode.name().toLowerCase();
        return this;
    }

    @JsonProperty("tsmStatusCode")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getWebTsmStatusCode() {
        return this.webTsmStatusCode;
    }

    public CacheRefreshProcessingInfo setWebTsmStatusCode(int webTsmStatusCode) {
        this.webTsmStatusCode = webTsmStatusCode;
        return this;
    }

    @JsonProperty("tsmRequestUrl")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getWebTsmRequestUrl() {
        return this.webTsmRequestUrl;
    }

    public CacheRefreshProcessingInfo setWebTsmRequestUrl(String webTsmRequestUrl) {
        this.webTsmRequestUrl = webTsmRequestUrl;
        return this;
    }

    @JsonProperty("tsmResponseBody")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getWebTsmResponseBody() {
        return this.webTsmResponseBody;
    }

    public CacheRefreshProcessingInfo setWebTsmResponseBody(String webTsmResponseBody) {
        this.webTsmResponseBody = webTsmResponseBody;
        return this;
    }

    public CacheRefreshProcessingInfo setWebTsmResponseBody(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            // The cast selects the String overload, since a bare null would match all three
            // overloads and not compile.
            return this.setWebTsmResponseBody((String) null);
        }
        // Reads the rest of the stream into memory and decodes it as UTF-8; the stream is left
        // open for the caller.
        return this.setWebTsmResponseBody(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
    }

    public CacheRefreshProcessingInfo setWebTsmResponseBody(Map<String, Object> error) throws JsonProcessingException {
        // If serialization fails, JsonProcessingException propagates and the stored body stays
        // unchanged.
        return this.setWebTsmResponseBody(JsonUtil.convertPojoToJsonString(error));
    }

    @JsonProperty("deleted")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean getIncrementalCacheRefreshWithDeletedTimeseries() {
        // Boxed so it stays null, and is left out as "deleted", until the setter runs; "modified"
        // behaves the same way.
        return this.incrementalCacheRefreshWithDeletedTimeseries;
    }

    public CacheRefreshProcessingInfo setIncrementalCacheRefreshWithDeletedTimeseries(
            boolean incrementalCacheRefreshWithDeletedTimeseries) {
        this.incrementalCacheRefreshWithDeletedTimeseries = incrementalCacheRefreshWithDeletedTimeseries;
        return this;
    }

    @JsonProperty("modified")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean getIncrementalCacheRefreshWithNewOrUpdatedTimeseries() {
        return this.incrementalCacheRefreshWithNewOrUpdatedTimeseries;
    }

    public CacheRefreshProcessingInfo setIncrementalCacheRefreshWithNewOrUpdatedTimeseries(
            boolean incrementalCacheRefreshWithNewOrUpdatedTimeseries) {
        this.incrementalCacheRefreshWithNewOrUpdatedTimeseries = incrementalCacheRefreshWithNewOrUpdatedTimeseries;
        return this;
    }
}
