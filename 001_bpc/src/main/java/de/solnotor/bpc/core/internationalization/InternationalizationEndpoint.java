package de.solnotor.bpc.core.internationalization;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.InternationalizationService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.MapUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * JAXRS endpoint providing REST API services related to internationalization.
 */
@Tag(name = "Internationalization API", description = "These endpoints allow to retrieve available languages and translations.\n")
@Path("i18n")
public class InternationalizationEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(InternationalizationEndpoint.class);

    /**
     * The trackers are created in onStartup, not in the constructor, so they stay null until the
     * resource is activated.
     */
    private final BundleContext bundleContext;
    private BpcServicesTracker<InternationalizationService> internationalizationServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Constructor
     * @param bundleContext the osgi bundle context
     */
    public InternationalizationEndpoint(BundleContext bundleContext) {
        LOGGER.info("InternationalizationEndpoint");
        this.bundleContext = bundleContext;
    }

    /**
     * Called when this resource gets activated.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        internationalizationServiceTracker = new BpcServicesTracker<>(bundleContext, InternationalizationService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Called when this resource gets removed.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        // The tracker fields are not reset here, so requests after shutdown must not rely on them.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Returns the fallback language of this backend.
     * @return the fallback language
     */
    private String getDefaultLanguage() {
        // Any failure falls back to the constant, including a missing service or a tracker not yet
        // created. This method therefore never throws.
        try {
            return internationalizationServiceTracker.getService().getFallbackLanguage();
        } catch (Exception e) {
            return InternationalizationServiceImpl.DEFAULT_LANGUAGE;
        }
    }

    /**
     * Returns the languages that actually are used by currently loaded translations.
     * @param onlyKeys         - true to get only the keys of the used languages (like "en"), false to get the details
     * @param currentLanguage  - the language to use when getting the display names of the languages (they depend on the language in use)
     * @return a Response with the languages in case the fetching of languages was successful and a Response with an ErrorResponse object in case an error occurred
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/languages")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Get the languages used by the translations.",
            description = "Get the languages used by the translations."
    )
    @ReturnDescription(
            "The languages as JSON. Example response when `only_keys=false` and `currentLanguage=de`\n\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "     {\n" +
            "         \"nativeName\": \"Deutsch\",\n" +
            "         \"name\": \"Deutsch\",\n" +
            "         \"id\": \"de\"\n" +
            "     },\n" +
            "     {\n" +
            "         \"nativeName\": \"English\",\n" +
            "         \"name\": \"Englisch\",\n" +
            "         \"id\": \"en\"\n" +
            "     },\n" +
            "     {\n" +
            "         \"nativeName\": \"français\",\n" +
            "         \"name\": \"Französisch\",\n" +
            "         \"id\": \"fr\"\n" +
            "     }\n" +
            "]\n" +
            "----\n\n" +
            "Example response when only_keys=true\n\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "     \"de\", \"en\", \"fr\"\n" +
            "]\n" +
            "----\n"
    )
    public Response getUsedLanguages(
            @Parameter(description = "true to get only the keys, false to get a more detailed list")
            @QueryParam("only_keys")
            @DefaultValue("false")
            boolean onlyKeys,

            @Parameter(description = "the current language used to determine the language names")
            @QueryParam("currentLanguage")
            @DefaultValue(InternationalizationServiceImpl.DEFAULT_LANGUAGE)
            String currentLanguage
    ) {
        LOGGER.info("getUsedLanguages");
        // currentLanguage only affects the display names in the detailed variant. onlyKeys=true
        // returns the plain key set, for example ["de","en"].
        try {
            if (onlyKeys) {
                return Response.ok(internationalizationServiceTracker.getService().getKeysOfUsedLanguages(), MediaType.APPLICATION_JSON).build();
            } else {
                return Response.ok(internationalizationServiceTracker.getService().getUsedLanguages(currentLanguage), MediaType.APPLICATION_JSON).build();
            }
        } catch (Exception ex) {
            // Any exception, including an unavailable service, becomes an ErrorResponse built with
            // the error response service tracker instead of propagating.
            return ErrorResponse
                    .forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Returns all languages that in theory might be available. In most cases this will be much more than the languages actually used by the translations you have.
     * @param onlyKeys         - true to get only the keys of the languages (like "en"), false to get the details
     * @param currentLanguage  - the language to use when getting the display names of the languages (they depend on the language in use)
     * @return a Response with the languages in case the fetching of languages was successful and a Response with an ErrorResponse object in case an error occurred
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/languages/all")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Get all supported languages.",
            description = "Get all supported languages."
    )
    @ReturnDescription(
            "The languages as JSON. Example response when `only_keys=false` and `currentLanguage=de`\n\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "     {\n" +
            "         \"nativeName\": \"Deutsch\",\n" +
            "         \"name\": \"Deutsch\",\n" +
            "         \"id\": \"de\"\n" +
            "     },\n" +
            "     {\n" +
            "         \"nativeName\": \"English\",\n" +
            "         \"name\": \"Englisch\",\n" +
            "         \"id\": \"en\"\n" +
            "     },\n" +
            "     ...\n" +
            "]\n" +
            "----\n\n" +
            "Example response when only_keys=true\n\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "     \"de\", \"en\", ...\n" +
            "]\n" +
            "----\n"
    )
    public Response getAllLanguages(
            @Parameter(description = "true to get only the keys, false to get a more detailed list")
            @QueryParam("only_keys")
            @DefaultValue("false")
            boolean onlyKeys,

            @Parameter(description = "the current language used to determine the language names")
            @QueryParam("currentLanguage")
            @DefaultValue(InternationalizationServiceImpl.DEFAULT_LANGUAGE)
            String currentLanguage
    ) {
        LOGGER.info("getAllLanguages onlyKeys={}", onlyKeys);
        // Same split as getUsedLanguages, but over every ISO 639 language rather than only the
        // ones with loaded translations.
        try {
            if (onlyKeys) {
                return Response.ok(internationalizationServiceTracker.getService().getKeysOfAllLanguages(), MediaType.APPLICATION_JSON).build();
            } else {
                return Response.ok(internationalizationServiceTracker.getService().getAllLanguages(currentLanguage), MediaType.APPLICATION_JSON).build();
            }
        } catch (Exception ex) {
            return ErrorResponse
                    .forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Forces to reload the translations.
     * @return a Response with status 200 if the reload was triggered successfully and a Response with an ErrorResponse object in case an error occurred
     */
    @DELETE
    @Path("/translations")
    @BpcRoleOrRightRequired(
            role = "TRANSLATIONS_ADMIN",
            right = "TRANSLATIONS_RELOAD",
            message = "You are not allowed to force a translations reload."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Forces a re-load of the translations.",
            description = "Forces a re-load of the translations."
    )
    public Response forceTranslationsReload() {
        LOGGER.info("forceTranslationsReload");
        try {
            // Access is restricted by the TRANSLATIONS_ADMIN role or the TRANSLATIONS_RELOAD right
            // declared above.
            internationalizationServiceTracker.getService().forceTranslationsReload();
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse
                    .forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Returns the translations for the given language. This is a collection of the translations found in all
     * modules/bundles and the ones from our custom translations setting `Core_CustomTranslations`. In case
     * a module/bundle does not provide translations in the requested language the translations for the
     * default language set by the setting 'Core_TranslationsFallbackLanguage' gets used.
     * <p>
     * Example response
     * <pre><code>
     * {
     *     "ALL_DAY": "All Day",
     *     "DETAILED_DESCRIPTION": "Detailed Description",
     *     "KEEP_OPEN": "Keep open"
     * }
     * </code></pre>
     * @param lang                                   the language to get the translations for. Like 'de', 'en', 'fr' etc.
     * @param ignoreCustomTranslations               `true` to ignore the translation from the custom translations setting, `false` to include them.
     * @param fallbackToDefaultLanguageWhenMissing   `true` to return entries in the default language as fallback when a translation key is missing
     *                                               in the requested language, `false` to return only the entries that exist in the requested language.
     * @return a Response with a Map of all translations for the language mapping translation-keys to translated text and a Response with an ErrorResponse object in case an error occurred
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/translations/{lang}")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Language not found")
    })
    @OperationDescription(
            summary = "Get all translations for a specific language.",
            description = "Get all translations for a specific language. This is a collection of the translations found in all\n"
                + "modules/bundles and the ones from our custom translations setting `Core_CustomTranslations`. In case\n"
                + "a module/bundle does not provide translations in the requested language the translations for the\n"
                + "default language set by the setting 'Core_TranslationsFallbackLanguage' gets used.\n"
    )
    @ReturnDescription(
            "JSON object with the translations. The keys are sorted in ascending order."
    )
    public Response getTranslations(
            @Parameter(description = "the language to get the translations for. Like 'de', 'en', 'fr' etc.")
            @PathParam("lang")
            String lang,

            @Parameter(description = "`true` to ignore the translation from the custom translations setting, `false` to include them.")
            @QueryParam("ict")
            @DefaultValue("false")
            boolean ignoreCustomTranslations,

            @Parameter(description = "`true` to return entries in the default language as fallback when a translation key is missing in the requested language, `false` to return only the entries that exist in the requested language.")
            @QueryParam("fallback")
            @DefaultValue("true")
            boolean fallbackToDefaultLanguageWhenMissing
    ) {
        LOGGER.info("getTranslations lang={}, ignoreCustomTranslations={}, fallbackToDefaultLanguageWhenMissing={}", lang, ignoreCustomTranslations, fallbackToDefaultLanguageWhenMissing);
        try {
            final InternationalizationService internationalizationService = internationalizationServiceTracker.getService();

            // check language
            if (!fallbackToDefaultLanguageWhenMissing && !internationalizationService.getKeysOfUsedLanguages().contains(lang.toLowerCase())) {
                // The ${lang} text is a literal placeholder, not Java interpolation. The value
                // travels in the props map attached to the error.
                throw new InternationalizationException(
                        CoreErrorCode.INTERNATIONALIZATION_LANGUAGE_NOT_FOUND,
                        "Failed to get translations. The language '${lang}' does not exist.",
                        MapUtil.mapOf("lang", lang)
                );
            }

            final Map<String, Object> translationsForLanguage = internationalizationService.getTranslationsForLanguage(lang.toLowerCase(), ignoreCustomTranslations, fallbackToDefaultLanguageWhenMissing);
            // The TreeMap sorts the keys ascending, as promised in the return description. A null
            // key in the source map would throw here and end in the error response.
            final Map<String, Object> sortedTranslationsForLanguage = new TreeMap<>(translationsForLanguage);
            return Response.ok(sortedTranslationsForLanguage, MediaType.APPLICATION_JSON).build();

        } catch (Exception ex) {
            // Unlike the other endpoints, this one also logs the failure before building the error
            // response.
            LOGGER.error("Failed to collect the translations", ex);
            return ErrorResponse
                    .forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Checks if the given language is actually a valid language meaning one for which we have translations meaning the language is known to this backend.
     * In case the checked language is known to this backend we return it in lowercase being its id. In case it is unknown we return the backends default language.
     * @param lang the iso 639 language id to check. Like 'en','de','fr' etc.
     * @return the id of the given language when it is a known one, otherwise the backends default language. Returns this in lowercase.
     */
    @GET
    @Path("/language/{lang}/valid")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Checks if the provided language is known to the backend.",
            description = "Checks if the provided language is known to the backend. Returns the default/fallback language if not."
    )
    @ReturnDescription(
        "The given language when valid, otherwise the default language.\n\n" +
            "Example response\n\n" +
            "[source,json]\n" +
            "----\n" +
            "{\n" +
            "   \"language\": \"en\"\n" +
            "}\n" +
            "----\n"
    )
    public Response getValidLanguage(
        @Parameter(description = "the language to do the check for")
        @PathParam("lang")
        String lang
    ) {
        LOGGER.info("getValidLanguage lang={}", lang);
        try {
            final InternationalizationService internationalizationService = internationalizationServiceTracker.getService();
            // Comparison is against lowercased keys. For example, "FR" is accepted when "fr" is
            // used, while an unknown "xx" is replaced by the fallback language.
            if (!internationalizationService.getKeysOfUsedLanguages().contains(lang.toLowerCase())) {
                // the language does not exists in our translations -> use the default language
                lang = getDefaultLanguage();
            }
        } catch (Exception ex) {
            // A failure while validating also falls back to the default language, so this endpoint
            // always answers 200 instead of an error response.
            LOGGER.error("Failed to validate the language=" + lang, ex);
            lang = getDefaultLanguage();
        }
        // Lowercased again because a valid path value is kept in its original case until here.
        return Response.ok(MapUtil.mapOf("language", lang.toLowerCase()), MediaType.APPLICATION_JSON).build();
    }

}
