package de.solnotor.bpc.api;

import java.util.Map;
import java.util.Set;

/**
 * Exposes languages both as plain key sets and as sets of string maps, with 'used' and 'all'
 * variants of each.
 */
public interface InternationalizationService {

    String getFallbackLanguage();

    Set<String> getKeysOfUsedLanguages();

    Set<Map<String, String>> getUsedLanguages();

    Set<String> getKeysOfAllLanguages();

    Set<Map<String, String>> getAllLanguages();

    /**
     * Overload without the client and Durandal flags; which flag values it applies is left to the
     * implementation.
     */
    Map<String, Object> getTranslationsForLanguage(String language);


	/**
	 * Get all translations for a specific language.
	 *
	 * @param language Language key e.g. "de" or "en_US"
	 * @param forClient Is the translation file for the client
	 * @param prepareForDurandal Prepare the translation and nested keys for the Durandal i18n plugin
	 * @return the translations of the language
	 */
    Map<String, Object> getTranslationsForLanguage(String language, boolean forClient, boolean prepareForDurandal);

    void forceTranslationsReload();
}
