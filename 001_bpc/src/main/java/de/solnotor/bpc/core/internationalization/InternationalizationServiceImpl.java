package de.solnotor.bpc.core.internationalization;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.InternationalizationService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Implementation of the InternationalizationService.
 */
public class InternationalizationServiceImpl implements InternationalizationService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(InternationalizationServiceImpl.class);

    public static final String DEFAULT_LANGUAGE = "en";

    // Used when the translations must have exclusive access.
    private static final Object TRANSLATIONS_LOCK = new Object();

    // Used for accessing OSGi services.
    private final BundleContext bundleContext;

    private final BundleChangedListener bundleChangedListener;
    private final EventRegistration eventRegistration;

    private final Set<String> isoLanguages;

    // fallbackLanguage is the language many messages fall back to when they are not available for the requested language.
    private String fallbackLanguage;

    // Translations embedded in the bundles.
    private final TranslationsOfBundles translationsOfBundles;

    // The custom translations set by Settings.
    private final TranslationsOfSetting translationsOfSetting;

    /**
     * Constructor.
     *
     * @param bundleContext BundleContext.
     */
    public InternationalizationServiceImpl(BundleContext bundleContext) {
        LOGGER.info("InternationalizationServiceImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;

        // Get ISO-codes of all languages (e.g, "en", "fr", "de", etc.).
        this.isoLanguages = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

        // The initial fallback language is DEFAULT_LANGUAGE.
        this.fallbackLanguage = DEFAULT_LANGUAGE;

        // Create the translation structure from the bundles.
        translationsOfBundles = new TranslationsOfBundles(bundleContext);

        // Create the translation structure from the user's custom translations.
        translationsOfSetting = new TranslationsOfSetting();

        // Create the event registration.
        eventRegistration = new EventRegistration(bundleContext);

        // Create the event handler for BACKEND_MODULE_LOADED for the _core.
        eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());

        // Create the event handlers for when the translationsFallbackLanguage and customTranslations change.
        eventRegistration.forModuleUpdatedEvents("_core", "translationsFallbackLanguage", new TranslationsFallbackLanguageSettingUpdatedEventHandler());
        eventRegistration.forModuleUpdatedEvents("_core", "customTranslations", new CustomTranslationsSettingUpdatedEventHandler());

        // The listener is added last so the translation structures it uses already exist; bundle
        // events can arrive as soon as it is registered.
        bundleChangedListener = new BundleChangedListener();
        this.bundleContext.addBundleListener(bundleChangedListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownService() {
        LOGGER.debug("shutdownService");
        // bundleContext is checked before use; the event handlers are unregistered in either case.
        if (this.bundleContext != null) {
            this.bundleContext.removeBundleListener(bundleChangedListener);
        }
        eventRegistration.unregisterAllEventHandler();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getFallbackLanguage() {
        return fallbackLanguage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getKeysOfUsedLanguages() {
        LOGGER.info("getKeysOfUsedLanguages");
        // _getLanguages() may trigger the lazy load of all bundle translations, which changes
        // shared state, so it runs under the lock.
        synchronized(TRANSLATIONS_LOCK) {
            return _getLanguages();
        }
    }

    /**
     * Get all languages used by the bundles and the custom translations.
     * This function is not synchronized!!
     * @return A list of the language keys (e.g., "en").
     */
    private Set<String> _getLanguages() {
        LOGGER.info("_getLanguages");
        Set<String> result = new HashSet<>();

        result.addAll( translationsOfBundles.getLanguages() );
        result.addAll( translationsOfSetting.getLanguages() );

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Map<String, String>> getUsedLanguages(String currentLanguageKey) {
        LOGGER.info("getLanguagesMap");

        Set<Map<String, String>> result;
        synchronized(TRANSLATIONS_LOCK) {
            // The set is built inside the lock because reading the languages can load
            // translations.
            result = new HashSet<>();

            for (String localeKey : _getLanguages() ) {
                result.add(createDetailedLanguageMap(localeKey, currentLanguageKey));
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getKeysOfAllLanguages() {
        LOGGER.info("getKeysOfAllLanguages");
        // Returns the shared set built in the constructor, not a copy.
        return this.isoLanguages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Map<String, String>> getAllLanguages(String localeKeyCurrentLanguage) {
        LOGGER.info("getAllLanguages");

        Set<Map<String, String>> result = new HashSet<>();

        for (String localeKey : getKeysOfAllLanguages() ) {
            result.add(createDetailedLanguageMap(localeKey, localeKeyCurrentLanguage));
        }

        return result;
    }

    /**
     * A null or empty current language falls back to DEFAULT_LANGUAGE. Example: localeKey "de"
     * with current "en" gives name "German" and nativeName "Deutsch".
     */
    private Map<String, String> createDetailedLanguageMap(String localeKey, String localeKeyCurrentLanguage) {
        Locale l = new Locale(localeKey);
        if (StringUtil.isNullOrEmpty(localeKeyCurrentLanguage)) {
            localeKeyCurrentLanguage = DEFAULT_LANGUAGE;
        }

        Locale lCurrentLang = new Locale(localeKeyCurrentLanguage);
        return Map.of(
                "id", localeKey,
                "name", l.getDisplayName(lCurrentLang),
                "nativeName", l.getDisplayName(l)
        );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void forceTranslationsReload() {
        LOGGER.info("forceTranslationsReload");
        synchronized(TRANSLATIONS_LOCK) {
            // Only drops the cached bundle translations; they are reloaded from all bundles on the
            // next read.
            translationsOfBundles.forceTranslationsReload();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getTranslationsForLanguage(String lang) {
        LOGGER.info("getTranslationsForLanguage lang={}", lang);
        return getTranslationsForLanguage(lang, false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getTranslationsForLanguage(String lang, boolean ignoreCustomTranslations, boolean fallbackToDefaultLanguageWhenMissing) {
        LOGGER.info("getTranslationsForLanguage lang={}, ignoreCustomTranslations={}, fallbackToDefaultLanguageWhenMissing={}",
                lang, ignoreCustomTranslations, fallbackToDefaultLanguageWhenMissing);

        Map<String, Object> result;

        synchronized(TRANSLATIONS_LOCK) {
            result = new HashMap<>();

            // The fallback language is merged first only when it differs from lang, ignoring case.
            // The order of the putAll calls sets precedence: fallback bundles, then fallback
            // custom, then requested bundles, then requested custom, with later entries winning.
            // Example: fallback "en" {a:"A", b:"B"}, requested "de" {a:"X"} gives {a:"X", b:"B"}.
            if ( fallbackToDefaultLanguageWhenMissing && !fallbackLanguage.equalsIgnoreCase(lang) ) {
                // We need to include translations for the key in the results for translations from the fallback language.
                // Necessary for case where not all translations are translated for a specific language.
                result.putAll(translationsOfBundles.getTranslationsForLanguage(fallbackLanguage.toLowerCase()));

                if ( !ignoreCustomTranslations ) {
                    result.putAll( translationsOfSetting.getTranslationsForLanguage(fallbackLanguage.toLowerCase()) );
                }
            }

            // Add the translations of the language that was requested last. It will replace entries of the fallback language
            // if the same keys exist.
            result.putAll( translationsOfBundles.getTranslationsForLanguage(lang.toLowerCase()) );

            if ( !ignoreCustomTranslations ) {
                result.putAll( translationsOfSetting.getTranslationsForLanguage(lang.toLowerCase()) );
            }
        }

        return result;
    }

    /**----------------------------------------------------------------------------*
     *   E V E N T   H A N D L E R S                                              *
     *---------------------------------------------------------------------------*/

    /**
     * Updates the fallback language when the translationsFallbackLanguage setting changes.
     */
    private class TranslationsFallbackLanguageSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting translationsFallbackLanguageSetting) {
            LOGGER.info("{}.processSetting translationsFallbackLanguageSetting=...", getClass().getSimpleName());
            // DEFAULT_LANGUAGE is passed as the default for the setting value.
            fallbackLanguage = translationsFallbackLanguageSetting.getSettingValue().asString(DEFAULT_LANGUAGE);
        }
    }

    /**
     * Updates the custom translations when the customTranslations setting changes.
     */
    private class CustomTranslationsSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting customTranslationsSetting) {
            LOGGER.info("{}.processSetting customTranslationsSetting=...", getClass().getSimpleName());
            translationsOfSetting.updateWithSetting(customTranslationsSetting);
        }
    }

    /**
     * New values for translationsFallbackLanguage and customTranslations must be retrieved when the _core is loaded.
     */
    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", getClass().getSimpleName());
            // The handler is registered only for "_core", so the module is cast to CoreModule.
            CoreModule coreModule = (CoreModule)module;
            // Both settings are read here because the update handlers see only later changes.
            fallbackLanguage = coreModule.getConfiguration().getSettingValue("translationsFallbackLanguage").asString(DEFAULT_LANGUAGE);
            translationsOfSetting.updateWithSetting( coreModule.getConfiguration().getSetting("customTranslations") );
        }
    }

    /**
     * When a bundle is started or stopped then the translations of that bundle are loaded or removed.
     */
    private class BundleChangedListener implements BundleListener {
        @Override
        public void bundleChanged(BundleEvent event) {
            LOGGER.info("bundleChanged event={}", event);
            synchronized(TRANSLATIONS_LOCK) {
                // Events before the first full load are ignored. Loading one bundle here would
                // create the map and make isInitialized() true, so the later full scan of all
                // bundles would never run. The first full load picks up every bundle anyway.
                if ( !translationsOfBundles.isInitialized() ) {
                    LOGGER.info("Nothing to do until the translations are loaded once");
                } else {
                    switch (event.getType()) {
                        case BundleEvent.STARTED:
                            // A bundle has been started.
                            translationsOfBundles.loadTranslationsFromBundle(event.getBundle());
                            break;
                        // Only STARTED and STOPPED are handled; every other bundle event type
                        // leaves the translations unchanged.
                        case BundleEvent.STOPPED:
                            // A bundle has been stopped.
                            translationsOfBundles.removeTranslationsOfBundle(event.getBundle());
                    }
                }
            }

        }
    }
}
