/*
 * Serves language lists and translation maps over REST under "i18n" and can trigger a reload of
 * translations. Each handler fetches InternationalizationService through a tracker on every
 * request. Any exception is turned into an error response built through the ErrorResponseService
 * tracker. The trackers are created in onStartup and stopped in onShutdown, so onStartup must run
 * before the first request. JSON output is pretty-printed through Jackson's INDENT_OUTPUT.
 */
package de.solnotor.bpc.core.internationalization;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.InternationalizationService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * The Internationalization-REST-Endoint.
 *
 */
@Path("i18n")
public class InternationalizationEndpoint {

    private static final Logger LOG = Logger.getLogger(InternationalizationEndpoint.class.getName());

    private final BundleContext bundleContext;

    /**
     * Both trackers stay null until onStartup assigns them; the constructor only stores the bundle
     * context.
     */
    private BpcServicesTracker<InternationalizationService> internationalizationServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public InternationalizationEndpoint(BundleContext bundleContext) {
        LOG.info("InternationalizationEndpoint");

        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");

        internationalizationServiceTracker = new BpcServicesTracker<>(bundleContext, InternationalizationService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");

        // stopAll ends the trackers created in onStartup, passing this endpoint as their owner.
        BpcServicesTracker.stopAll(this);
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/languages")
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    public Response getUsedLanguages(
            @QueryParam("only_keys") @DefaultValue("false") boolean onlyKeys) {
        LOG.info("getUsedLanguages");

        try {
            // only_keys=true returns just the keys of the used languages; the default false
            // returns whatever getUsedLanguages yields.
            if (onlyKeys) {
                return Response.ok(internationalizationServiceTracker.getService().getKeysOfUsedLanguages(), MediaType.APPLICATION_JSON).build();
            } else {
                return Response.ok(internationalizationServiceTracker.getService().getUsedLanguages(), MediaType.APPLICATION_JSON).build();
            }

        } catch (Exception ex) {
            // Catching Exception turns every failure into an error response instead of letting it
            // escape to JAX-RS.
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/languages/all")
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    public Response getAllLanguages(
            @QueryParam("only_keys") @DefaultValue("false") boolean onlyKeys) {
        // Same switch as getUsedLanguages, but over getKeysOfAllLanguages and getAllLanguages.
        LOG.info("getAllLanguages onlyKeys=" + onlyKeys);

        try {
            if (onlyKeys) {
                return Response.ok(internationalizationServiceTracker.getService().getKeysOfAllLanguages(), MediaType.APPLICATION_JSON).build();
            } else {
                return Response.ok(internationalizationServiceTracker.getService().getAllLanguages(), MediaType.APPLICATION_JSON).build();
            }

        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Path("/translations")
    @BpcRoleOrRightRequired(role = "TRANSLATIONS_ADMIN", right = "TRANSLATIONS_RELOAD", message = "You are not allowed to force a translations reload.")
    public Response forceTranslationsReload() {
        LOG.info("forceTranslationsReload");

        try {
            internationalizationServiceTracker.getService().forceTranslationsReload();
            // Success is a 200 with no body.
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/translations/{lang}")
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    public Response getTranslations(
            @PathParam("lang") String lang,
            @QueryParam("ict") @DefaultValue("false") boolean ignoreCustomTranslations,
            @QueryParam("fallback") @DefaultValue("true") boolean fallbackToDefaultLanguageWhenMissing) {
        LOG.info("getTranslations lang=" + lang + ", ignoreCustomTranslations=" + ignoreCustomTranslations + ", fallbackToDefaultLanguageWhenMissing=" + fallbackToDefaultLanguageWhenMissing);

        try {
            InternationalizationService internationalizationService = internationalizationServiceTracker.getService();

            // The language must be among the used languages after lowercasing, so "DE" and "de"
            // both pass when "de" is in use. The translation lookup below uses the same lowercased
            // form.
            if (!internationalizationService.getKeysOfUsedLanguages().contains(lang.toLowerCase())) {
                // The ${lang} placeholder in the message is paired with the original, not
                // lowercased, value in the props map.
                throw new InternationalizationException(CoreErrorCode.INTERNATIONALIZATION_LANGUAGE_NOT_FOUND, "Failed to get translations. The language '${lang}' does not exist.", MapUtil.mapOf("lang", lang));
            }

            // ict=true skips custom translations and fallback=false turns off filling gaps from
            // the default language; both flags pass straight to the service.
            Map<String, Object> translationsForLanguage = internationalizationService.getTranslationsForLanguage(lang.toLowerCase(), ignoreCustomTranslations, fallbackToDefaultLanguageWhenMissing);
            // Copying into a TreeMap sorts keys in natural String order, so "a.title" is listed
            // before "b.label" and uppercase keys come before lowercase ones. A null key would
            // throw NullPointerException here.
            Map<String, Object> sortedTranslationsForLanguage = new TreeMap<>(translationsForLanguage);
            return Response.ok(sortedTranslationsForLanguage, MediaType.APPLICATION_JSON).build();
        } catch (Exception ex) {
            // This is the only handler that logs the exception at SEVERE before building the error
            // response.
            LOG.log(Level.SEVERE, "Failed to collect the translations", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
