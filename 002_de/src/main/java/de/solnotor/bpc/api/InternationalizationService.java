package de.solnotor.bpc.api;

import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleListener;

/**
 * As an OSGi BundleListener, every implementation also receives bundleChanged events from the
 * framework, in addition to the lookup methods below. Two name sets are kept apart: the "used"
 * languages and "all" languages. The Set<Map<String, String>> variants pair each locale with its
 * display name, while the getKeysOf methods return only the locale names.
 */
public interface InternationalizationService extends BundleListener {

    /**
     * Returns the locale names of the currently used languages.
     *
     * @return Only the locale names of the currently used languages.
     */
    Set<String> getKeysOfUsedLanguages();

    /**
     * Returns a Set of Maps containing currently used languages.
     *
     * @return Only the currently used languages.
     */
    Set<Map<String, String>> getUsedLanguages();

    /**
     * Returns the locale names of all languages.
     *
     * @return The locale names of all languages.
     */
    Set<String> getKeysOfAllLanguages();

    /**
     * Returns a Set of Maps containing all locales and their display names.
     *
     * @return All currently available locales and their display names
     */
    Set<Map<String, String>> getAllLanguages();

    /**
     * Returns a map of translations (keys) and their replacement strings (values) for the given locale.
     *
     * @param locale Locale name for which the translations are requested.
     * @return The translations (keys) and their replacement strings (values).
     */
    Map<String, Object> getTranslationsForLanguage(String locale);

    /**
     * Returns a map of translations (keys) and their replacement strings (values) for the given locale.
     *
     * @param locale      Locale name for which the translations are requested.
     * @param useFallback TRUE causes the Service to include a fallback Locale in case the desired locale is not available. FALSE only outputs the desired locale.
     * @param withEmpty   TRUE adds an "empty" value for every translation not available in the requested Locale. FALSE returns just what is translated in the requested Locale.
     * @return The translations (keys) and their replacement strings (values).
     */
    Map<String, Object> getTranslationsForLanguage(String locale, boolean useFallback, boolean withEmpty);

    /**
     * Forces a reload of the translations.
     */
    void forceTranslationsReload();

}
