package de.solnotor.bpc.core.internationalization;

import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.SetUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Contains the translations found in bundles.
 */
class TranslationsOfBundles
{

    private static final Logger LOGGER = LogManager.getLogger(TranslationsOfBundles.class);

    private static final Set<String> BUNDLE_FOLDERS_TO_LOOK_FOR_TRANSLATION_FILES = SetUtil.setOf("resources/languages", "languages");

    // Used for accessing OSGi services.
    private final BundleContext bundleContext;
    private final Set<String> isoLanguages;

    /*

    The key is the lower case key of the language (e.g., "en").
    The value is a map:
      key: name of the symbolic bundle (e.g., "de.solnotor.bpc.bpc-be-dashboard").
      value: The translations of the bundle for the language (key is the expression, the value the translation).

     */
    private Map<String, Map<String, Map<String, Object>>> translations;

    /**
     * Constructor.
     *
     * @param bundleContext BundleContext.
     */
    TranslationsOfBundles(BundleContext bundleContext)
    {
        this.bundleContext = bundleContext;
        this.isoLanguages = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
        // Null means "not loaded yet"; the first read loads the translations of all bundles.
        this.translations = null;
    }

    /**
     * Were the translations initialized?
     *
     * @return Were the translations initialized?
     */
    boolean isInitialized()
    {
        return translations != null;
    }

    /**
     * Force the translations to be reloaded.
     */
    void forceTranslationsReload()
    {
        LOGGER.info("forceTranslationsReload");
        // Nothing is reloaded here; the next getLanguages or getTranslationsForLanguage call
        // rescans all bundles.
        translations = null;
    }

    /**
     * Checks if the language with the given lower-case key (e.g., "en") exists.
     *
     * @return Does the language with the key exist?
     */
    boolean existsLanguage(String lowerCaseLangKey)
    {
        return translations != null && translations.containsKey(lowerCaseLangKey);
    }

    /**
     * Get all languages that our bundles are using.
     *
     * @return A list of the language keys (e.g., "en").
     */
    Set<String> getLanguages()
    {
        LOGGER.info("getLanguages");
        if (!isInitialized())
        {
            loadTranslationsFromAllBundles();
        }

        // If no bundle contributed any translation, the map stays null, and an empty set is
        // returned.
        return translations != null ? new HashSet<>(translations.keySet()) : new HashSet<>();
    }

    /**
     * Get the translations of a given language.
     *
     * @param lowerCaseLangKey Lower-case key of the language (e.g., "en").
     * @return Map of the translations (key: translation expression, value: translation).
     */
    Map<String, Object> getTranslationsForLanguage(String lowerCaseLangKey)
    {
        LOGGER.info("getTranslationsForLanguage lowerCaseLangKey={}", lowerCaseLangKey);

        if (!isInitialized())
        {
            loadTranslationsFromAllBundles();
        }


        Map<String, Object> result = new HashMap<>();

        if ( existsLanguage(lowerCaseLangKey) ) {
            // A copy of the per-bundle map is used, so the removals below do not touch the stored
            // translations.
            Map<String, Map<String, Object>> entriesOfLang = new HashMap<>((translations.get(lowerCaseLangKey)));

            // Firstly add the translations of BPC bundles. We use a specific order to ensure that the _core is first.
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-be-core", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-fe-core", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-be-dashboard", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-fe-dashboard", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-be-monitor", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-fe-monitor", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-be-globalsearch", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-fe-globalsearch", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-be-analysis", entriesOfLang) );
            result.putAll( getAndRemoveTranslationsOfBundle("de.solnotor.bpc.bpc-fe-analysis", entriesOfLang) );

            // Lastly all external bundles.
            for (String symbolicBundleName : new HashSet<>(entriesOfLang.keySet()) )
            {
                // This loop iterates over a copy of the keys because each call removes from
                // entriesOfLang. External bundles come after the BPC bundles and override their
                // keys. Their order among themselves follows HashSet iteration, so which one wins
                // for a shared key is not fixed.
                result.putAll( getAndRemoveTranslationsOfBundle(symbolicBundleName, entriesOfLang) );
            }
        }

        return result;
    }

    /**
     * Returns the translations of the given symbol bundle name and removes the them from the given map.
     * @param symbolicBundleName Symbol bundle name.
     * @param fromEntriesOfLang Map where the entries are contained.
     * @return Bundle's entries found in the map.
     */
    private Map<String, Object> getAndRemoveTranslationsOfBundle(String symbolicBundleName, Map<String, Map<String, Object>> fromEntriesOfLang) {
        Map<String, Object> result = null;
        if ( fromEntriesOfLang != null && fromEntriesOfLang.containsKey(symbolicBundleName) ) {
            result = fromEntriesOfLang.remove(symbolicBundleName);
        }
        // A missing bundle yields an empty map, so callers can always putAll.
        return result == null ? new HashMap<>() : result;
    }

    /**
     * Adds the given translations.
     *
     * @param trans               Translations (key: translation expression & value: translation).
     * @param symbolicBundleName  Symbolic name of the bundle that contained the translations.
     * @param lang                ISO-code of the language (e.g., "en").
     */
    private void addTranslationsOfBundle(String lang, String symbolicBundleName, Map<String, Object> trans)
    {
        LOGGER.info("addTranslationsOfBundle lang={}, symbolicBundleName={}, trans=...", lang, symbolicBundleName);
        if (this.translations == null)
        {
            this.translations = new HashMap<>();
        }

        // Languages are stored under lower-case keys. Files of one bundle that map to the same
        // language are merged into one map, and a later file overwrites shared keys. Examples are
        // "EN.json" and "en.json", or the same name in both folders.
        Map<String, Map<String, Object>> entriesOfLang = this.translations.get(lang.toLowerCase());
        if (entriesOfLang == null)
        {
            entriesOfLang = new HashMap<>();
            this.translations.put(lang.toLowerCase(), entriesOfLang);
        }

        Map<String, Object> entriesOfBundle = entriesOfLang.get(symbolicBundleName);
        if ( entriesOfBundle == null ) {
            entriesOfBundle = new HashMap<>();
            entriesOfLang.put( symbolicBundleName, entriesOfBundle );
        }

        entriesOfBundle.putAll(trans);
    }

    /**
     * Remove the translations of the bundle.
     *
     * @param bundle Bundle. Null has no effect.
     */
    void removeTranslationsOfBundle(Bundle bundle)
    {
        LOGGER.info("removeTranslationsOfBundle bundle={}", bundle);

        if ( this.translations == null ) {
            return;
        }

        if ( bundle == null ) {
            return;
        }

        String symbolicBundleName = bundle.getSymbolicName();

        // Only the bundle's entry is removed. A language stays listed even after its last bundle
        // stops, but with an empty map.
        Iterator<String> langIterator = this.translations.keySet().iterator();
        while ( langIterator.hasNext() ) {
            String lang = langIterator.next();
            Map<String, Map<String, Object>> entriesOfLang = translations.get(lang);
            // The entries are stored under the unchanged symbolic name.
            entriesOfLang.remove( symbolicBundleName );
        }
    }

    /**
     * Loads the translations from a bundle.
     *
     * @param bundle Bundle to load the translations from.
     */
    void loadTranslationsFromBundle(Bundle bundle)
    {
        LOGGER.info("loadTranslationsFromBundle bundle={}", bundle);

        String symbolicBundleName = bundle.getSymbolicName();
        if (!BpcBundleUtil.isBpcBundle(bundle))
        {
            LOGGER.info("The bundle '" + symbolicBundleName + "' is not a BPC bundle and can be safely ignored.");
            return;
        }

        // Searches both "resources/languages" and "languages" for *.json files.
        Set<URL> urlsToJsonFilesInBundle = BpcBundleUtil.getFilesInBundleAtSpecificFolders(bundle, BUNDLE_FOLDERS_TO_LOOK_FOR_TRANSLATION_FILES, "*.json");
        if (urlsToJsonFilesInBundle.isEmpty())
        {
            LOGGER.info("The bundle '{}' does not have embedded translation files", symbolicBundleName);
            return;
        }

        for (URL jsonFileUrl : urlsToJsonFilesInBundle)
        {
            String filePath = jsonFileUrl.getFile();
            String fileNameWithoutExtension = extractFilenameWithoutExtensionFromPath(filePath);

            // Only files named after an ISO 639 code from Locale.getISOLanguages() are used,
            // ignoring case. "DE.json" is stored as "de", while "de_DE.json" or "messages.json"
            // are skipped.
            if (this.isoLanguages.contains(fileNameWithoutExtension.toLowerCase()))
            {
                // The json-file contains translations for the ISO-language with the name fileNameWithoutExtension.
                Map<String, Object> trans = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);
                // A file that does not load as a map is skipped.
                if (trans != null)
                {
                    addTranslationsOfBundle( fileNameWithoutExtension.toLowerCase(), symbolicBundleName, trans);
                }
            }
        }
    }

    /**
     * Get filename without the extension.
     *
     * @param filePath Path of the file.
     * @return Name of the file without its extension.
     */
    private String extractFilenameWithoutExtensionFromPath(String filePath)
    {
        File file = new File(filePath);
        String fileNameWithExtension = file.getName();

        // Cuts at the last dot, so "en.json" gives "en" and "a.b.json" gives "a.b". A name without
        // a dot makes lastIndexOf return -1 and substring throw.
        return fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf("."));
    }

    /**
     * Loads all translations that are embedded in bundles.
     */
    private void loadTranslationsFromAllBundles()
    {
        LOGGER.info("loadTranslationsFromAllBundles");
        // getBundles() returns every installed bundle, not only started ones, whereas later events
        // add bundles on STARTED.
        for (Bundle bundle : this.bundleContext.getBundles())
        {
            this.loadTranslationsFromBundle(bundle);
        }
    }

}
