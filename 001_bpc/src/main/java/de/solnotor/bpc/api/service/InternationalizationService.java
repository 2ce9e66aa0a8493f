/*
 * Declares language lookups: a fallback language, used or all language keys, language descriptions
 * given for a display language, translations per language with script and default switches, and a
 * forced reload.
 */
package de.solnotor.bpc.api.service;

import java.util.Map;
import java.util.Set;

public interface InternationalizationService {

    String getFallbackLanguage();

    Set<String> getKeysOfUsedLanguages();

    Set<Map<String, String>> getUsedLanguages(String language);

    Set<String> getKeysOfAllLanguages();

    Set<Map<String, String>> getAllLanguages(String language);

    Map<String, Object> getTranslationsForLanguage(String language);

    Map<String, Object> getTranslationsForLanguage(String language, boolean includeAllScripts, boolean useDefault);

    void forceTranslationsReload();
}
