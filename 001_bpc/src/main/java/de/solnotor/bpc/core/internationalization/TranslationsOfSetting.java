/*
 * Keeps the custom translations taken from a setting and hands them out per language.
 * updateWithSetting replaces the whole map at once, and the read methods scan that map with no
 * locking of their own. Language keys are compared in lower case; getLanguages keeps only ISO
 * codes from Locale, while the translation lookup does not filter them.
 */
package de.solnotor.bpc.core.internationalization;

import de.solnotor.bpc.api.Setting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranslationsOfSetting {

    private static final Logger LOGGER = LogManager.getLogger(TranslationsOfSetting.class);

    private final Set<String> isoLanguages;
    /**
     * Raw map from the setting: language key to a map of expression to translation; null until a
     * setting arrives or after a null one.
     */
    private Map customTranslationsMap;
    
    public TranslationsOfSetting() {
        this.isoLanguages = new HashSet<>( Arrays.asList( Locale.getISOLanguages() ) );
        customTranslationsMap = null;
    }

    void updateWithSetting( Setting customTranslationsSetting ) {
        LOGGER.info("updateWithSetting customTranslationsSetting={}", customTranslationsSetting);
        // A null setting clears every custom translation; otherwise the old map is replaced, not
        // merged.
        customTranslationsMap = customTranslationsSetting == null ? null : customTranslationsSetting.getSettingValue().asMap(null);
    }

    Set<String> getLanguages() {
        LOGGER.info("getLanguages");
        Set<String> result = new HashSet<>();

        if ( customTranslationsMap != null ) {
            for ( Object languageObject : customTranslationsMap.keySet() ) {
                if (languageObject instanceof String) {
                    String language = ( (String)languageObject ).toLowerCase();
                    // Non-String keys and unknown codes are skipped, e.g. "EN" becomes "en" and is
                    // kept, but "English" becomes "english" and is dropped.
                    if ( isoLanguages.contains( language ) ) {
                        result.add( language );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get the custom translations of a language.
     *
     * @param lowerCaseLangKey The lower case key of the language (e.g., "en").
     * @return Map of the translations (key: translation expression, value: translation).
     */
    Map<String, Object> getTranslationsForLanguage(String lowerCaseLangKey)
    {
        LOGGER.info("getTranslationsForLanguage lowerCaseLangKey={}", lowerCaseLangKey);
        Map<String, Object> result = new HashMap<>();

        if (customTranslationsMap != null)
        {
            // The lookup ignores the case of the language keys in the setting.
            for ( Object languageObject : customTranslationsMap.keySet() ) {
                if ( languageObject instanceof String && ( (String)languageObject ).toLowerCase().equals(lowerCaseLangKey) ) {
                    Object langEntries = customTranslationsMap.get(languageObject);
                    // Keys "EN" and "en" both match, so both maps are merged; on a shared
                    // expression the one seen later in map order wins. Values that are not maps
                    // are ignored.
                    if ( langEntries instanceof Map) {
                        result.putAll( (Map) langEntries );
                    }
                }
            }
        }

        return result;
    }

}
