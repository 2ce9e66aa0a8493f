/*
 * Collects the API keys stored in one setting, indexed by their raw key text. of turns each entry
 * of the setting's map, which links a key to its attribute map, into an APIKey. fixApiKeyIDs
 * writes the derived id back into each attribute map. hasAPIKey and getAPIKey take the raw key,
 * not the derived id.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class APIKeys implements Iterable<APIKey> {

    private final Map<String, APIKey> apiKeys = new HashMap<>();

    public static APIKeys of(Setting setting) throws APIKeyException {
        List<APIKey> apiKeys = new ArrayList<>();
        // A null setting or a null map gives an empty collection rather than an error.
        if (setting != null) {
            Map settingsValue = setting.getSettingValue().asMap();
            if (settingsValue != null) {
                Map<String, Map<String, Object>> apiKeysMap = settingsValue;
                for (String apiKey : apiKeysMap.keySet()) {
                    Map<String, Object> apiKeyValuesMap = apiKeysMap.get(apiKey);
                    apiKeys.add(APIKey.of(apiKey, apiKeyValuesMap));
                }
            }
        }
        return new APIKeys(apiKeys);
    }

    /**
     * {@link APIKey} IDs are generated of the {@link APIKey}'s key. To ensure
     * that all the {@link APIKey} IDs were generated correctly, this call
     * corrects the `id` attribute in the {@link APIKey} settings.
     *
     * @return true if at least one `id` was added or changed
     */
    public static boolean fixApiKeyIDs(Setting setting) {
        boolean updated = false;
        if (setting != null) {
            Map settingsValue = setting.getSettingValue().asMap();
            if (settingsValue != null) {
                Map<String, Map<String, Object>> apiKeysMap = settingsValue;
                for (String apiKey : apiKeysMap.keySet()) {
                    Map<String, Object> apiKeyValuesMap = apiKeysMap.get(apiKey);
                    String oldId = MapUtil.getValueAsString(apiKeyValuesMap, "id", null);
                    String newId = APIKey.generateId(apiKey);
                    // An existing matching id is left alone. A missing or different id is replaced
                    // with the one generateId derives from the map key, written into the map
                    // returned by asMap.
                    if (oldId != null && oldId.equals(newId)) {
                        continue;
                    }
                    updated = true;
                    apiKeyValuesMap.put("id", newId);
                }
            }
        }
        return updated;
    }

    public APIKeys(List<APIKey> apiKeys) {
        for (APIKey apiKey : apiKeys) {
            // Entries are keyed by the raw key, so when two entries share a key, the later one in
            // the list replaces the earlier.
            this.apiKeys.put(apiKey.getKey(), apiKey);
        }
    }

    public boolean isEmpty() {
        return this.apiKeys.isEmpty();
    }

    public boolean hasAPIKey(String apiKey) {
        return this.apiKeys.containsKey(apiKey);
    }

    public APIKey getAPIKey(String apiKeyValue) {
        return this.apiKeys.get(apiKeyValue);
    }

    @NotNull
    @Override
    public Iterator<APIKey> iterator() {
        // Iteration follows the HashMap's order, not the order of the setting.
        return apiKeys.values().iterator();
    }
}
