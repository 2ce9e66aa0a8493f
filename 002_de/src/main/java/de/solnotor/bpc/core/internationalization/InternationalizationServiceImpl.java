/*
 * Serves translation maps for the languages that OSGi bundles ship as JSON files and that the core
 * module's customTranslations setting adds. The first query made under TRANSLATIONS_LOCK scans
 * every installed bundle and caches its files in translations, keyed by lowercase language and
 * then by bundle symbolic name. After that, bundleChanged keeps the cache current as bundles start
 * and stop. A lookup merges the bundle maps of the fallback language, then those of the requested
 * language, then the custom entries, so each later layer overrides keys of the earlier ones.
 * forceTranslationsReload drops the cache so that the next query rescans.
 */
package de.solnotor.bpc.core.internationalization;

import de.solnotor.bpc.api.InternationalizationService;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Registers itself as a bundle listener when it is constructed, so shutdownService is needed to
 * unregister it again.
 */
public class InternationalizationServiceImpl
    implements InternationalizationService, BpcService, BundleListener
{
    private static final Logger LOG = Logger.getLogger(InternationalizationServiceImpl.class.getName());

    /**
     * Searched in this order for each bundle; only the first folder that holds any .json file is
     * read, so a bundle with files in both folders reads only resources/languages.
     */
    private static final List<String> BUNDLE_FOLDERS_TO_LOOK_FOR_TRANSLATION_FILES = Arrays.asList("resources/languages", "languages");
    /**
     * Static, so it guards the translations cache of every instance; each method that reads or
     * writes translations runs inside it, either directly or through the public method that called
     * it.
     */
    private static final Object TRANSLATIONS_LOCK = new Object();

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Lowercase ISO 639 codes from Locale; they decide which file names and setting keys count as
     * languages.
     */
    private final Set<String> isoLanguages;

    /**
     * Null means not loaded yet. The lazy loaders fill it on first use, and bundleChanged only
     * patches it once it is non-null. Outer keys are always lowercase.
     */
    private Map<String/*lang*/, Map<String/*symbolicBundleName*/, Map<String, Object>>> translations;

    public InternationalizationServiceImpl(final BundleContext bundleContext)
    {
        LOG.info("InternationalizationServiceImpl bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
        this.isoLanguages = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
        this.translations = null;

        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);

        // Listening starts at once, but bundleChanged ignores events until a query has loaded the
        // cache.
        this.bundleContext.addBundleListener(this);
    }

    @Override
    public BundleContext getBundleContext()
    {
        return this.bundleContext;
    }

    @Override
    public void shutdownService()
    {
        LOG.log(Level.FINEST, "shutdownService");

        if (this.bundleContext != null)
        {
            this.bundleContext.removeBundleListener(this);
        }

        // Hands this instance to BpcServicesTracker.stopAll after the listener has been removed.
        BpcServicesTracker.stopAll(this);
    }

    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException
    {
        // Throws when the module manager service or the core module cannot be found; both callers
        // catch this and carry on with defaults.
        return this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
    }

    private String getFallbackLanguage()
    {
        // Kept when reading the setting throws, because the assignment below only happens on
        // success; it is also passed as the default to asString.
        String result = "en";
        try
        {
            result = this.getCoreModule().getConfiguration().getSettingValue("translationsFallbackLanguage")
                .asString("en");
        }
        catch (Exception ex)
        {
            LOG.log(Level.WARNING, "Failed to get the translations fallback language. Using '" + result + "' instead.", ex);
        }
        return result;
    }

    @Override
    public Set<String> getKeysOfUsedLanguages()
    {
        LOG.info("getKeysOfUsedLanguages");
        Set<String> set;
        synchronized(TRANSLATIONS_LOCK)
        {
            // The lock is needed because _getLanguages may load the cache on first use.
            set = this._getLanguages();
        }
        return set;
    }

    @Override
    public Set<Map<String, String>> getUsedLanguages()
    {
        LOG.info("getLanguagesMap");

        Set<Map<String, String>> result;

        synchronized(TRANSLATIONS_LOCK)
        {
            result = new HashSet<>();
            for (final String localeKey: this._getLanguages())
            {
                // Equal maps collapse in the HashSet, so each language key appears once.
                result.add(this.createDetailedLanguageMap(localeKey));
            }
        }

        return result;
    }

    @Override
    public Set<String> getKeysOfAllLanguages()
    {
        LOG.info("getKeysOfAllLanguages");
        return this.isoLanguages;
    }

    @Override
    public Set<Map<String, String>> getAllLanguages()
    {
        LOG.info("getAllLanguages");
        final Set<Map<String, String>> result = new HashSet<>();
        // Needs no lock, since it reads only the ISO set that is fixed at construction.
        for (final String localeKey: this.getKeysOfAllLanguages())
        {
            result.add(this.createDetailedLanguageMap(localeKey));
        }
        return result;
    }

    private Map<String, String> createDetailedLanguageMap(final String localeKey)
    {
        // For the key de, name is the language's name in the JVM's default locale and nativeName
        // is Deutsch, the name in the language itself.
        final Locale l = new Locale(localeKey);
        return Map.of(
            "id", localeKey,
            "name", l.getDisplayName(),
            "nativeName", l.getDisplayName(l)
        ); 
    }

    @Override
    public void forceTranslationsReload()
    {
        LOG.info("forceTranslationsReload");
        synchronized(TRANSLATIONS_LOCK)
        {
            // Only drops the cache. The rescan happens lazily on the next query, and bundle events
            // are ignored until then.
            this.translations = null;
        }
    }

    @Override
    public Map<String, Object> getTranslationsForLanguage(final String lang)
    {
        LOG.info("getTranslationsForLanguage lang=" + lang);
        // Shorthand that includes custom entries and fills gaps from the fallback language.
        return this.getTranslationsForLanguage(lang, false, true);
    }

    @Override
    public Map<String, Object> getTranslationsForLanguage(
        final String lang,
        final boolean ignoreCustomTranslations,
        final boolean fallbackToDefaultLanguageWhenMissing)
    {
        LOG.info(
            "getTranslationsForLanguage lang=" + lang
            + ", ignoreCustomTranslations=" + ignoreCustomTranslations
            + ", fallbackToDefaultLanguageWhenMissing=" + fallbackToDefaultLanguageWhenMissing
        );
        final Map<String, Object> result;
        synchronized(TRANSLATIONS_LOCK)
        {
            result = new HashMap<>();
            // Layers are applied with putAll in rising priority. Example with fallback en and lang
            // DE: all en keys go in first, then de bundle keys replace the matching ones, then
            // custom de entries replace those; a key that only en defines still comes back in
            // English.
            if (fallbackToDefaultLanguageWhenMissing)
            {
                final String fallbackLanguage = this.getFallbackLanguage();
                // Skipped when lang already is the fallback, ignoring case, so the same maps are
                // not merged twice.
                if (!fallbackLanguage.equalsIgnoreCase(lang))
                {
                    result.putAll(this._getTranslationsProvidedByBundles(
                        fallbackLanguage.toLowerCase()
                    ));
                }
            }
            // Keys are lowercased to match the cache; a null lang throws NullPointerException
            // here.
            result.putAll(this._getTranslationsProvidedByBundles(
                lang.toLowerCase()));
            if (!ignoreCustomTranslations)
            {
                result.putAll(this._getTranslationsProvidedByCustomTranslationsSetting(
                    lang.toLowerCase()));
            }
        }
        return result;
    }

    @Override
    public void bundleChanged(final BundleEvent event)
    {
        LOG.info("bundleChanged event=" + event);
        synchronized(TRANSLATIONS_LOCK)
        {
            if (this.translations == null)
            {
                // Before the first load there is nothing to patch, because the later full scan
                // sees each bundle's current state.
                LOG.info("Nothing to do until the translations are loaded once");
                // nothing to do until the translations are loaded once
            }
            else if (event.getType() == org.osgi.framework.BundleEvent.STARTED)
            {
                // Merges into any existing entries of this bundle, so keys that its files repeat
                // are overwritten.
                this._loadTranslationsFromBundle(event.getBundle());
            }
            else if (event.getType() == org.osgi.framework.BundleEvent.STOPPED)
            {
                // Other event types, such as INSTALLED or UPDATED, leave the cache unchanged.
                this._removeTranslations(event.getBundle().getSymbolicName());
            }
        }
    }

    private Map<String, Object> _getAndRemoveTranslationsOfBundle(
        final String symbolicBundleName,
        final Map<String/*symbolicBundleName*/, Map<String, Object>> fromEntriesOfLang)
    {
        // Returns the bundle's map and removes it from the given map so that a later pass over the
        // remaining keys skips it. Gives a fresh empty map when the language map is null or has no
        // entry for the bundle.
        Map<String, Object> result = null;

        if (fromEntriesOfLang != null
            && fromEntriesOfLang.containsKey(symbolicBundleName))
        {
            result = fromEntriesOfLang.remove(symbolicBundleName);
        }

        return ((result == null) ? new HashMap<>() : result);
    }

    private Map<String, Object> _getTranslationsProvidedByBundles(
        final String lowerCaseLangKey)
    {
        LOG.info("_getTranslationsProvidedByBundles lowerCaseLangKey=" + lowerCaseLangKey);
        final Map<String, Object> result = new HashMap<>();

        // Lazy first load; if no bundle yields a translation file, the cache stays null and the
        // next call scans again.
        if (this.translations == null)
        {
            this._loadTranslationsFromAllBundles();
        }

        if (this.translations != null
            && this.translations.containsKey(lowerCaseLangKey))
        {
            // Shallow copy, so the removals below take bundles only out of this working copy and
            // not out of the cache; the inner maps stay shared but are only read.
            final Map<String/*symbolicBundleName*/, Map<String, Object>> entriesOfLang =
                new HashMap<>(this.translations.get(lowerCaseLangKey));

            // Fixed precedence: the fourteen named bundles are merged first in this order, so a
            // later one overrides an earlier one on clashing keys. Every other bundle is merged
            // after them and so overrides all of them.
            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-be-core", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-fe-core", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-be-dashboard", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-fe-dashboard", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-be-monitor", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-fe-monitor", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-be-globalsearch", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-fe-globalsearch", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-be-analysis", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-fe-analysis", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-be-collaboration", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-fe-collaboration", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-be-documentation", entriesOfLang));

            result.putAll(
                this._getAndRemoveTranslationsOfBundle(
                    "de.solnotor.bpc-fe-documentation", entriesOfLang));

            // Now handle the rest of the plugins:
            for (final String symbolicBundleName: new HashSet<>(entriesOfLang.keySet()))
            {
                // The key set was copied because each call removes from entriesOfLang during
                // iteration. Among these remaining bundles the order follows HashSet iteration, so
                // which one wins a clashing key is not fixed.
                result.putAll(
                    this._getAndRemoveTranslationsOfBundle(
                        symbolicBundleName, entriesOfLang));
            }
        }

        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Object> _getTranslationsProvidedByCustomTranslationsSetting(
        final String lowerCaseLangKey)
    {
        final Map<String, Object> result = new HashMap<>();
        try
        {
            final Map customTranslationsMap = this.getCoreModule()
                .getConfiguration().getSettingValue("customTranslations")
                .asMap(null);

            // A null setting value is treated as having no custom translations.
            if (customTranslationsMap != null)
            {
                // The lookup ignores the case of the language keys in the setting.
                for (final Object languageObject: customTranslationsMap.keySet())
                {
                    // Non-string keys and non-map values are skipped. If keys such as DE and de
                    // both exist, both are merged in the map's iteration order, and the later one
                    // wins on clashing entries.
                    if (languageObject instanceof String
                        && ((String)languageObject).toLowerCase().equals(lowerCaseLangKey))
                    {
                        final Object langEntries = customTranslationsMap.get(languageObject);
                        if (langEntries instanceof Map)
                        {
                            result.putAll((Map)langEntries);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure returns whatever entries were gathered before it, usually none.
            LOG.log(Level.SEVERE, "Failed to get the entries of the custom translations setting: customTranslations", ex);
        }
        return result;
    }

    private Set<String> _getLanguages()
    {
        LOG.info("_getLanguages");
        final Set<String> result = new HashSet<>();
        // Union of both sources; each holds lowercase ISO codes, so the same language from both
        // sources appears once.
        result.addAll(this._getLanguagesProvidedByBundles());
        result.addAll(this._getLanguagesProvidedByCustomTranslationsSetting());
        return result;
    }

    private Set<String> _getLanguagesProvidedByBundles()
    {
        final Set<String> result = new HashSet<>();

        if (this.translations == null)
        {
            this._loadTranslationsFromAllBundles();
        }

        if (this.translations != null)
        {
            // Keys are lowercase ISO codes, because _loadTranslationsFromBundle keeps only files
            // with such names.
            result.addAll(this.translations.keySet());
        }

        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Set<String> _getLanguagesProvidedByCustomTranslationsSetting()
    {
        final Set<String> result = new HashSet<>();
        try
        {
            final Map customTranslationsMap = this.getCoreModule()
                .getConfiguration().getSettingValue("customTranslations")
                .asMap(null);

            if (customTranslationsMap != null)
            {
                for (final Object languageObject: customTranslationsMap.keySet())
                {
                    if (languageObject instanceof String)
                    {
                        final String language = ((String)languageObject).toLowerCase();
                        // Only keys that are ISO language codes count as languages. The lookup in
                        // _getTranslationsProvidedByCustomTranslationsSetting ignores the case of
                        // the key.
                        if (this.isoLanguages.contains(language))
                        {
                            result.add(language);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // On failure the setting adds no languages, or only those found before the error.
            LOG.log(Level.SEVERE, "Failed to get the languages of the custom translations setting: customTranslations", ex);
        }
        return result;
    }

    private void _removeTranslations(final String symbolicBundleName)
    {
        LOG.info("_removeTranslations symbolicBundleName=" + symbolicBundleName);
        if (this.translations == null)
        {
            return;
        }

        if (symbolicBundleName == null)
        {
            return;
        }

        // Removes the bundle from every language; a language without that bundle is unaffected,
        // because removing a missing key does nothing.
        for (String lang : this.translations.keySet())
        {
            final Map<String/*symbolicBundleName*/, Map<String, Object>> entriesOfLang =
                this.translations.get(lang);
            entriesOfLang.remove(symbolicBundleName);
        }
    }

    private void _keepTranslations(
        final String lang, final String symbolicBundleName,
        final Map<String, Object> trans)
    {
        LOG.info("_keepTranslations lang=" + lang
            + ", symbolicBundleName=" + symbolicBundleName
            + ", trans=..."
        );

        // Creates the cache on the first kept file, which marks the translations as loaded for
        // bundleChanged.
        if (this.translations == null)
        {
            this.translations = new HashMap<>();
        }

        Map<String/*symbolicBundleName*/, Map<String, Object>> entriesOfLang =
            this.translations.get(lang.toLowerCase());
        if (entriesOfLang == null)
        {
            entriesOfLang = new HashMap<>();
            this.translations.put(lang.toLowerCase(), entriesOfLang);
        }

        Map<String, Object> entriesOfBundle = entriesOfLang.get(symbolicBundleName);
        if (entriesOfBundle == null)
        {
            entriesOfBundle = new HashMap<>();
            entriesOfLang.put(symbolicBundleName, entriesOfBundle);
        }

        // Merges rather than replaces, so files from one bundle that lowercase to the same
        // language, such as de.json and DE.json, combine, with the later file winning on clashing
        // keys.
        entriesOfBundle.putAll(trans);
    }

    private String _extractFilenameWithoutExtensionFromPath(final String filePath)
    {
        final File file = new File(filePath);
        final String fileNameWithExtension = file.getName();

        // Cuts at the last dot: /languages/pt.json gives pt, and a.b.json gives a.b. Paths come
        // from a *.json pattern, so a dot is present.
        return fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf("."));
    }

    private void _loadTranslationsFromBundle(final Bundle bundle)
    {
        LOG.info("_loadTranslationsFromBundle bundle=" + bundle);
        final String symbolicBundleName = bundle.getSymbolicName();

        // Bundles on the BpcBundleUtil ignore list are never scanned.
        if (BpcBundleUtil.isWellKnownSymbolicBundleNameToIgnore(symbolicBundleName))
        {
            LOG.info("The bundle '" + symbolicBundleName + "' can be safely ignored");
            return;
        }

        Enumeration<URL> entries = null;
        for (final String bundleFolderToLookForTranslationFiles : BUNDLE_FOLDERS_TO_LOOK_FOR_TRANSLATION_FILES)
        {
            // Non-recursive search; OSGi returns null when the folder has no matching entry, and
            // the loop then tries the next folder.
            entries = bundle.findEntries(bundleFolderToLookForTranslationFiles, "*.json", false);
            if (entries != null)
            {
                break;
            }
        }

        if (entries == null)
        {
            LOG.info("The bundle '" + symbolicBundleName + "' does not have embedded translation files");
            return;
        }

        while (entries.hasMoreElements())
        {
            final URL entry = entries.nextElement();
            // Path of the entry inside the bundle; it is also used below to load the file.
            final String filePath = entry.getFile();
            final String fileNameWithoutExtension = this._extractFilenameWithoutExtensionFromPath(filePath);
            // Only files whose names are ISO codes are read, so en.json loads while messages.json
            // is skipped. The name is lowercased, so EN.json is stored under en.
            if (this.isoLanguages.contains(fileNameWithoutExtension.toLowerCase()))
            {
                //  NOTE it is assumed here that all files
                // with an ISO language code as name are containing translations
                final Map<String, Object> trans = JsonDefaultsUtil.loadJsonFileAsMap(
                    bundle, filePath);
                // A null result from the loader skips only this file; the other files still load.
                if (trans != null)
                {
                    this._keepTranslations(
                        fileNameWithoutExtension.toLowerCase(), symbolicBundleName, trans);
                }
            }
        }
    }

    private void _loadTranslationsFromAllBundles()
    {
        LOG.info("_loadTranslationsFromAllBundles");
        // Scans every installed bundle, whatever its state, and each bundle goes through the same
        // ignore list and folder search.
        for (final Bundle bundle: this.bundleContext.getBundles())
        {
            this._loadTranslationsFromBundle(bundle);
        }
    }


}
