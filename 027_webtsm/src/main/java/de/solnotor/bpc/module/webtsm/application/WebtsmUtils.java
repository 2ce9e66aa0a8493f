/*
 * Static helpers for the webtsm module: they look up module instances and their settings, decide a
 * user's instance access and data filters, build query strings, and refresh the timeseries cache
 * of a configured API into Opensearch. Nearly every helper reads through
 * WebtsmModule.getInstance() and its configuration, so the module singleton must be set up before
 * they are called. getTimeseriesList is the main path. It reads the API entry via
 * getValueFromApiConfig and chooses a full or incremental refresh from the index creation date and
 * the stored LAST_REFRESH metadata. It then requests deleted and changed timeseries over HTTP,
 * hands the bodies to Opensearch, and writes a new LAST_REFRESH on success.
 */
package de.solnotor.bpc.module.webtsm.application;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.webtsm.Opensearch;
import de.solnotor.bpc.module.webtsm.WebtsmModule;
import de.solnotor.bpc.module.webtsm.WebtsmModuleInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

/**
 * Stateless holder of static helpers; the logger is its only field.
 */
public class WebtsmUtils {

  private static final Logger LOG = Logger.getLogger(WebtsmUtils.class.getName());

  /**
   * simple helper to get instance by id
   * @param id
   * @return WebtsmModuleInstance
   */
  public static WebtsmModuleInstance getModuleInstanceById(String id) {
    // The cast expects every instance registered under the id to be a WebtsmModuleInstance; an
    // unknown id gives null, and a null passes through the cast unchanged.
    return  (WebtsmModuleInstance) WebtsmModule.getInstance().getModuleInstance(id);
  }

  /**
   * SettingValue from instanceId and setting_name
   * @param instanceId
   * @param settingKey
   * @return SettingValue
   */
  public static SettingValue getSettingFromInstanceId(String instanceId, String settingKey) {
    // Stays null when no instance exists for the id, so callers get null for both an unknown
    // instance and an unset setting.
    SettingValue rtn = null;
    WebtsmModuleInstance mi = getModuleInstanceById(instanceId);
    if(mi != null) rtn =  mi.getSetting(settingKey);
    return rtn;
  }

  /**
   * Walks the restrictions_baseFilter setting, a map from filter name to a map of filter
   * properties, and keeps a filter only when Opensearch.isFilterForMe accepts it for the session;
   * without the setting the result is an empty map.
   */
  public static HashMap<String,Object> getFilterForUserByInstanceId(String instanceId, UserSession session) {
    // collect the base filters from the instance config that apply to the user
    HashMap<String,Object> filtersForUser = new HashMap<String,Object>();
    SettingValue restrictions_baseFilter = getSettingFromInstanceId(instanceId, "restrictions_baseFilter");
    if(restrictions_baseFilter != null) {
      Map dataFilterSetting = restrictions_baseFilter.asMap();
      if(dataFilterSetting != null) {
        for (Map.Entry<String,Map<String,Object>> filter : (Set<Map.Entry<String,Map<String,Object>>>) dataFilterSetting.entrySet()) {
          String filterName = filter.getKey();
          // Null, empty and "default" names are skipped, so a "default" entry never reaches the
          // user's filter map.
          if(filterName != null && !filterName.isEmpty() && !filterName.equals("default")) {
            Map<String,Object> filterMap = filter.getValue();
            if(filterMap != null && Opensearch.isFilterForMe(filterMap, session)) {
              filtersForUser.put(filterName, filterMap);
            }

          }
        }
      }
    }
    return filtersForUser;
  }

  /**
   * Reads the value through the instance configuration and converts it with asString.
   */
  public static String getInstanceSettingValueAsString(WebtsmModuleInstance instance, String SettingName) {
    return instance.getConfiguration().getSettingValue(SettingName).asString();
  }

  /**
   * Asks the module manager for the modules and instances the session may see, and keeps only
   * instances of modules listed in enabledModules. Each kept instance is keyed by its
   * getModuleId() value, and an equal key replaces the earlier entry. accessGrantedForInstance
   * checks an instance id against these keys.
   */
  public static HashMap<String,Object> getInstancesMap(UserSession session) {
    // module mit ihren ModuleInstances
    Map<de.solnotor.bpc.api.Module, List<ModuleInstance>> modulesAndModuleInstancesForUserSession =
        WebtsmModule.getInstance().getModuleManager().getModulesAndModuleInstancesForUserSession(null, session);
    // Only the "webtsm" module id passes the filter below; instances of any other module are
    // ignored.
    String[] enabledModules = {"webtsm"};
    HashMap<String,Object> instances = new HashMap<String,Object>();
    for (Map.Entry<de.solnotor.bpc.api.Module, List<ModuleInstance>> entry : modulesAndModuleInstancesForUserSession.entrySet()) {
      de.solnotor.bpc.api.Module module = entry.getKey();
      String moduleId = module.getModuleId();
      boolean contains = Arrays.asList(enabledModules).contains(moduleId);
      if(contains) {
        List<ModuleInstance> moduleInstances = entry.getValue();
        for (ModuleInstance moduleInstance : moduleInstances) {
          if(moduleInstance != null) {
            instances.put(moduleInstance.getModuleId(), moduleInstance);
          }
        }
      }
    }
    return instances;
  }

  /**
   * Resolves the instance that holds the viewer settings. A "tsm_manager" instance is redirected
   * to the instance named in its client_instance setting, while other types resolve to themselves.
   * An unknown id gives null.
   */
  public static WebtsmModuleInstance getViewerInstanceByInstanceId(String instanceId) {
    WebtsmModuleInstance mi = getModuleInstanceById(instanceId);
    if(mi != null) {
      String instanceType = mi.getInstanceType();
      if(instanceType.equals("tsm_manager")) {
        instanceId = getInstanceSettingValueAsString(mi, "client_instance");
      }
      // The lookup is repeated for every type; for a manager it can yield null when
      // client_instance names no existing instance.
      mi = getModuleInstanceById(instanceId);
      return mi;
    } else {
      return null;
    }
  }

  /**
   * A null id short-circuits before any module lookup.
   */
  public static boolean instanceExists(String instanceId) {
    return (instanceId != null && getModuleInstanceById(instanceId) != null);
  }

  /**
   * The check is off unless the module setting restrictions_checkInstanceAccess is true. While it
   * is off, every id is granted. While it is on, the id must be a key of getInstancesMap, e.g. id
   * "a" is granted only if the session's map contains key "a".
   */
  public static boolean accessGrantedForInstance(String instanceId, UserSession session) {
    boolean checkInstanceAccess = false;
    WebtsmModule module = WebtsmModule.getInstance();
    if(module != null) {
      Setting setting = module.getConfiguration().getSetting("restrictions_checkInstanceAccess");
      if(setting != null) {
        Boolean settingValue = (Boolean) setting.getValue();
        if (settingValue) checkInstanceAccess = true;
      }
    }
    // The instance map is built on every call, even when the check is off and the result is
    // ignored.
    HashMap<String,Object> instancesMap = getInstancesMap(session);
    return !checkInstanceAccess || instancesMap.containsKey(instanceId);
  }

  /**
   * Defaults to true when the module is missing or the attributes_lowercaseAndTrim setting is
   * absent; otherwise returns the setting's boolean value.
   */
  public static boolean lowercaseAndTrimAttributes() {
    WebtsmModule module = WebtsmModule.getInstance();
    if(module != null) {
      Setting setting = module.getConfiguration().getSetting("attributes_lowercaseAndTrim");
      return setting == null || (Boolean) setting.getValue();
    }
    return true;
  }

  /**
   * Builds repeated field parameters from the "cacheFields" list of a json-typed
   * module_cacheFields setting. For ["Name","Attributes"] the result is
   * "&field=Name&field=Attributes&includeAttributes=true". The leading "&" is stripped by
   * getTimeseriesList.
   */
  public static String getCacheFields() {
    Setting setting = WebtsmModule.getInstance().getConfiguration().getSetting("module_cacheFields");
    if(setting != null && setting.getType().equals("json")) {
      Object settingObject = setting.getValue();
      HashMap map = (HashMap) settingObject;
      ArrayList values = (ArrayList) map.get("cacheFields");
      Boolean attributeFieldDefined = false;
      // With an empty field list the joiner returns an empty string.
      StringJoiner params = new StringJoiner("&field=", "&field=", "").setEmptyValue("");
      for (Object field : values) {
        String stringField = (String) field;
        if (stringField.equals("Attributes")) attributeFieldDefined = true;
        params.add(stringField);
      }
      // Only a json typed setting yields a query; a missing setting or any other type returns "".
      return params + (attributeFieldDefined ? "&includeAttributes=true" : "");
    } else return "";
  }

  /**
   * Rebuilds the request's query string while dropping _bpc, simple and X-Csrf-Token. Values are
   * URL-encoded as UTF-8 but keys are copied as they are. Each value of a repeated key becomes its
   * own pair, e.g. a=1, b="x y", simple=1 gives "a=1&b=x+y". Order follows the key set's
   * iteration.
   */
  public static String getEncodedUrlQuery(UriInfo httpContext) {
    MultivaluedMap<String, String> queryParameters = httpContext.getQueryParameters();
    StringBuilder sb = new StringBuilder();
    for (String key : queryParameters.keySet()) {
      if(key != null && !key.equals("_bpc") && !key.equals("simple") && !key.equals("X-Csrf-Token")) {
        List<String> listOfValues = queryParameters.get(key);
        for (String value : listOfValues) {
          if (value != null) {
            sb.append(key)
                .append("=")
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8))
                .append("&");
          }
        }
      }
    }
    String q = sb.toString();
    // Drops the trailing "&" left after the last pair; an empty query stays "".
    if(!q.isEmpty()) q = q.substring(0,(q.length()-1));
    return q;
  }

  /**
   * Returns the viewer instance's api_id only when the API entry has all four of url, username,
   * password and application, the same check getTimeseriesList makes before refreshing; otherwise
   * null.
   */
  public static String getApiIdForInstanceId(String instanceId) {
    if(instanceId != null) {
      WebtsmModuleInstance mi = WebtsmUtils.getViewerInstanceByInstanceId(instanceId);
      if (mi != null) {
        String api_id = WebtsmUtils.getInstanceSettingValueAsString(mi, "api_id");
        if (api_id != null) {
          String baseUrl = WebtsmUtils.getValueFromApiConfig(api_id, "url");
          String userName = WebtsmUtils.getValueFromApiConfig(api_id, "username");
          String password = WebtsmUtils.getValueFromApiConfig(api_id, "password");
          String application = WebtsmUtils.getValueFromApiConfig(api_id, "application");
          if (baseUrl != null && userName != null && password != null && application != null) {
            return api_id;
          }
        }
      }
    }
    return null;
  }

  /**
   * exception to hashmap, usefull for http map responses, with stacktrace as String
   * @param e exception which occurred
   * @param custom optional internal message
   * @return Map(String, error information)
   */
  public static Map<String,Object> getHashMapFromException(Exception e, String custom) {
    HashMap<String,Object> result = new HashMap<>();
    // The message may be null.
    result.put("msg", e.getMessage());
    // The internalMessage key is present only when a custom text is given; "msg" is always set.
    if(custom != null) result.put("internalMessage", custom);
    return result;
  }

  /**
   * Check if Versioning is enabled by setting
   * @param mi WebtsmModuleInstance
   * @return true, if Versions are enabled with setting, false if no instance is given or the setting is unset or disabled
   */
  public static boolean versionsEnabled(WebtsmModuleInstance mi) {
    if(mi != null) {
      // A null setting value counts as disabled; otherwise the value is unboxed as a Boolean.
      Object versionValue = mi.getConfiguration().getSetting("extensions_versionEnabled").getValue();
      return (versionValue != null && (Boolean) versionValue);
    }
    return false;
  }

  /**
   * get Value from APIs setting
   * @return the value, or null if it is not set
   */
  public static String getValueFromApiConfig(String apiId, String key) {
    //get apis (setting call) to hashmap
      HashMap apiMap = (HashMap) WebtsmModule.getInstance().getConfiguration().getSetting("module_apis").getValue();
      // module_apis holds a map from API id to that API's key/value map; a missing id or key gives
      // null.
      if(apiMap != null) {
        // get specific setting from selected api
        HashMap apiConfig = (HashMap) apiMap.get(apiId);
        if(apiConfig != null && apiConfig.containsKey(key) ) {
          String returnValue = (String) apiConfig.get(key);
          // URL must end with /
          if(key != null && key.equalsIgnoreCase("url") && (returnValue != null && !returnValue.endsWith("/"))) {
            returnValue = returnValue + "/";
          }
          return returnValue;
        }
      }
    return null;
  }

  /**
   * Refreshes the Opensearch cache for one API and reports through the returned map. "msg" is
   * always set. "deleted", "modified", "success", "tsmStatusCode", "tsmRequestUrl" and
   * "tsmResponseBody" are added only when the refresh gets that far.
   */
  public static HashMap<String,Object> getTimeseriesList(String api_id, boolean fullRefresh) {
    LOG.fine("CACHE REFRESH Started - ApiID=" + api_id);
    HashMap<String,Object> map = new HashMap<>();
    map.put("msg", "cache refresh start: "+ api_id);

    // The same UTC pattern formats the since and changedSince query values and the timestamp
    // passed to processGetTimeseriesResponse.
    String datePatternFormat="yyyy-MM-dd'T'HH:mm:ss'Z'";

    // default request timeout in minutes
    int timeout = 60;
    try {
      // sanity check - we need an api id here
      if (api_id != null) {

        // custom timeout per api, only used if it is higher than the default of 60 minutes
        String timeoutStr = WebtsmUtils.getValueFromApiConfig(api_id, "timeout");
        if (timeoutStr != null) {
          try {
            int timeoutValue = Integer.parseInt(timeoutStr);
            // The per-API timeout can only raise the default, e.g. "30" keeps 60 minutes and "120"
            // gives 120. A non-numeric value is logged and ignored.
            if (timeoutValue > 60) timeout = timeoutValue;
          } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error", e);
          }
        }

        String baseUrl = WebtsmUtils.getValueFromApiConfig(api_id, "url");
        String username = WebtsmUtils.getValueFromApiConfig(api_id, "username");
        String password = WebtsmUtils.getValueFromApiConfig(api_id, "password");
        String application = WebtsmUtils.getValueFromApiConfig(api_id, "application");
        // validate config, url, credentials and application are required
        if (baseUrl != null && username != null && password != null && application != null) {
          LOG.fine("API CONFIG VALID: " + api_id);

          WebtsmModule tsmModule = WebtsmModule.getInstance();
          // we need multiple module objects from the webtsm
          Opensearch os = tsmModule.getOpensearch();

          String cacheFields = getCacheFields();

          Long timeseriesCacheUpdatedDate = null;
          // if full refresh is not requested, the index creation date is used. if it is older than the full refresh
          // cycle (default 24 hours), a full refresh is forced.
          if (!fullRefresh) {
            // The full refresh cycle comes from the API's cache_refresh_full entry, read as an
            // Integer number of hours, or stays at 24.
            int fullRefreshCycleHours = 24;
            Setting apisSetting = tsmModule.getConfiguration().getSetting("module_apis");
            if (apisSetting != null) {
              Map<String, Map<String, Object>> apis = (Map<String, Map<String, Object>>) apisSetting.getValue();
              if (apis != null) {
                Map<String, Object> apiValues = apis.get(api_id);
                if (apiValues != null) {
                  Object cache_refresh_full = apiValues.get("cache_refresh_full");
                  fullRefreshCycleHours = cache_refresh_full != null ? (Integer) cache_refresh_full : fullRefreshCycleHours;
                }
              }
            }
            // get meta of index from opensearch
            timeseriesCacheUpdatedDate = os.getIndexCreationDate(api_id);

            // in case there is no prio index creation date, fullRefresh will be forced
            timeseriesCacheUpdatedDate = timeseriesCacheUpdatedDate != null ? (Instant.now()
                .isAfter(Instant.ofEpochMilli(timeseriesCacheUpdatedDate).plus(fullRefreshCycleHours, ChronoUnit.HOURS)) ? null
                : timeseriesCacheUpdatedDate) : null;
            // Example: with a 24 hour cycle, an index created 30 hours ago is past its cycle, so
            // the date becomes null and a full refresh is forced. An index created 5 hours ago
            // keeps its date and the run stays incremental.
            fullRefresh = timeseriesCacheUpdatedDate == null;
            LOG.fine("FULL REFRESH AFTER CHECK:"+fullRefresh);
            LOG.fine("LAST FULL REFRESH:"+timeseriesCacheUpdatedDate);
          }

          boolean lastRefreshFound=false;
          String lastRefresh=null;
          // check from opensearch if a last refresh is saved and set lastRefreshFound data
          try {
            // A failure while reading LAST_REFRESH is only logged and is treated as no saved
            // refresh.
            String index= os.getIndexNameByApiId(api_id);
            if(index != null) {
              lastRefresh = (String) os.getOpenSearchService().getMetaDataValue(index, "LAST_REFRESH");
              if(lastRefresh != null && !lastRefresh.isEmpty()) {
                LOG.fine("LAST REFRESH: " + lastRefresh);
                lastRefreshFound=true;
              }
            }
          } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error", e);
          }

          // limit the results to changes since the last refresh, if one was found
          if (!fullRefresh && lastRefreshFound) {
            LOG.fine("LIMITING Results: " + lastRefresh);
            // LAST_REFRESH holds epoch milliseconds as text, written at the end of a successful
            // run. It replaces the index creation date as the since point; without it, the
            // creation date is used.
            timeseriesCacheUpdatedDate = Long.valueOf(lastRefresh);
          }

          // append baseUrl with service path;
          baseUrl = baseUrl + "api/repositories/" + application;
          // One builder with timeout, Accept and Basic Authorization headers serves both requests;
          // only the uri is replaced before each build.
          HttpClient client = tsmModule.getHttpClient();
          HttpRequest.Builder requestbuilder = HttpRequest.newBuilder()
              .timeout(Duration.ofMinutes(timeout))
              .header("Accept", HakomApi.acceptHeaderValue(api_id))
              .header("Authorization",
                  HakomApi.basicAuth(WebtsmUtils.getValueFromApiConfig(api_id, "username"),
                      WebtsmUtils.getValueFromApiConfig(api_id, "password")));

          // optional api key header
          String bpc_apikey = WebtsmUtils.getValueFromApiConfig(api_id, "apikey");
          // The x-apikey header is added only when the API entry defines apikey.
          if (bpc_apikey != null) requestbuilder.header("x-apikey", bpc_apikey);

          // get deleted timeseries, only needed if only changed values are queried
          if (!fullRefresh) {
            LOG.fine("DELETE REQ STARTED");
            // On an incremental run, deletions since the since point are fetched and applied
            // before the changed list. Exceptions from this send reach the outer catch and end the
            // run with an error message.
            HttpRequest request = requestbuilder.uri(URI.create(
                baseUrl + "/deletedtimeseries?since=" + DateTimeFormatter.ofPattern(datePatternFormat)
                    .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(timeseriesCacheUpdatedDate)))).build();

            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // remove deleted timeseries from opensearch
            map.put("deleted", (response != null && os.processDeletedTimeseriesResponse(api_id, response.body())));
          }

          // build base Url query
          String timeseriesUrl = baseUrl + "/timeseries?" + cacheFields.replaceFirst("^&", "");
          // Example: cacheFields "&field=Name" gives "…/timeseries?field=Name" for a full refresh.
          // An incremental run appends "&changedSince=<UTC time>". With no cache fields, the query
          // starts directly with changedSince.
          if (!fullRefresh) {
            LOG.fine("UPDATE REQ STARTED");
            // changedSince -> only timeseries updated since the given date
            timeseriesUrl = timeseriesUrl + (cacheFields.isEmpty() ? "" : "&") + "changedSince=" + DateTimeFormatter.ofPattern(datePatternFormat)
                .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(timeseriesCacheUpdatedDate));
            map.put("modified", true);
          }


          // request the timeseries list
          boolean success = false;
          String responseBody = null;
          HttpRequest request = requestbuilder.uri(URI.create(timeseriesUrl)).build();
          HttpResponse<InputStream> response = null;
          try {
            // A failed send is not rethrown. The response body becomes the JSON of
            // getHashMapFromException, and the missing response is reported below as status 500.
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
          } catch(Exception e) {
            LOG.log(Level.SEVERE, "Error during API request", e);
            ObjectMapper objectMapper = new ObjectMapper();
            responseBody = objectMapper.writeValueAsString(getHashMapFromException(e, "Connect Issue probably"));
          }
          int statusCode = (response == null ? 500 : response.statusCode());
          String statusCodeStr = statusCode + "";
          // Any 2xx status counts. The body goes to processGetTimeseriesResponse with the
          // incremental flag and a UTC timestamp one minute before now.
          if (statusCodeStr.startsWith("2")) {
            success = (response != null && os.processGetTimeseriesResponse(api_id, response.body(),
                !fullRefresh, DateTimeFormatter.ofPattern(datePatternFormat).withZone(ZoneOffset.UTC).format(Instant.now().minus(1, ChronoUnit.MINUTES))));
          } else {
            // keep the error body for the result
            if(response != null) {
              // On a non-2xx status the error body is read as UTF-8 text for tsmResponseBody.
              InputStream input = response.body();
              if(input != null) {
                responseBody = inputStreamToString(input);
              }
            }
          }

          map.put("success", success);
          map.put("tsmStatusCode", statusCode);
          map.put("tsmRequestUrl", timeseriesUrl);
          map.put("tsmResponseBody", responseBody);

          if(success) {
              // LAST_REFRESH is written only after successful processing, as the current epoch
              // milliseconds, and becomes the since point of the next incremental run.
              os.getOpenSearchService().setMetaDataValue(os.getIndexNameByApiId(api_id), "LAST_REFRESH", "" + Instant.now().toEpochMilli());
          }

          // Only "ok" or "not ok" replaces the start message here; the status code and body carry
          // the details.
          map.replace("msg", success ? "ok" : "not ok");
          return map;
        } else {
          // With an incomplete API entry, no request is made and the map holds only "msg".
          map.replace("msg", "getTimeseriesList triggered, but no api configuration not valid for: " + api_id);
        }
      } else {
        map.replace("msg", "getTimeseriesList triggered, but no apiId found for: " + api_id);
      }
    } catch (OutOfMemoryError e) {
      // Memory exhaustion while handling a large response is caught, logged and reported in "msg"
      // instead of propagating.
      LOG.log(Level.SEVERE, "Error during getTimeseriesList - MemEx", e);
      map.replace("msg", "getTimeseriesList MemEx: " + api_id);
    } catch (Exception ex){
        // Catches everything else, such as IOException or InterruptedException from send and
        // NumberFormatException from a malformed LAST_REFRESH. Keys already put in the map remain.
        LOG.log(Level.SEVERE, "Error", ex);
        // Fängt alle anderen Standard Exceptions ab
        map.replace("msg", "getTimeseriesList Unexpected Error " + ex.getMessage());
    } catch (AssertionError assertionError){
        // The logged line omits the assertion message; only "msg" carries it.
        LOG.warning("Condition not met");
        map.replace("msg", "getTimeseriesList Assertion Error" + assertionError.getMessage());
    }

    return map;
  }

  /**
   * Reads the whole stream into memory and decodes it as UTF-8.
   */
  public static String inputStreamToString(InputStream input) throws IOException {
    return new String(input.readAllBytes(), StandardCharsets.UTF_8);
  }

}
