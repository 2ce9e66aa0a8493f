package de.solnotor.bpc.core.storage;

/**
 * The name of a setting that carries a store item in a deployment: "storeitem:<storeId>:<itemId>".
 * Store ids cannot hold a colon (it is not allowed in index names), so the first colon after the
 * prefix ends the store id and the rest is the item id.
 */
public final class StoreItemSettingName {

    private static final String PREFIX = "storeitem:";

    private StoreItemSettingName() {
    }

    public static String create(String storeId, String storeItemId) {
        return PREFIX + storeId + ":" + storeItemId;
    }

    public static boolean isOneOfThese(String settingName) {
        return settingName != null && settingName.startsWith(PREFIX) && settingName.indexOf(':', PREFIX.length()) > PREFIX.length();
    }

    public static String getStoreId(String settingName) {
        return isOneOfThese(settingName) ? settingName.substring(PREFIX.length(), settingName.indexOf(':', PREFIX.length())) : null;
    }

    public static String getStoreItemId(String settingName) {
        return isOneOfThese(settingName) ? settingName.substring(settingName.indexOf(':', PREFIX.length()) + 1) : null;
    }
}
