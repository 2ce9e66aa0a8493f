/*
 * Implements DMService by turning each operation into one XML POST sent through the
 * HttpProxyService. A public operation wraps its request in an ApiPayload together with the
 * organisation id and the caller's language. getDatamanagementResponse then picks the module
 * instance whose organisationId matches, serializes the payload with DMXmlMapper, and posts it to
 * that instance's proxy and target URL. Before posting, the Host header is replaced with the host
 * from the core bpcBaseUrl setting, and the body is returned as a string. The typed methods parse
 * that string with readApiResponse. The ModuleManager and the proxy service are reached through
 * trackers that the constructor opens from the bundle context.
 */
package de.solnotor.bpc.module.vam;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.module.vam.dto.Asset;
import de.solnotor.bpc.module.vam.dto.AssetGetBody;
import de.solnotor.bpc.module.vam.dto.AssetListBody;
import de.solnotor.bpc.module.vam.dto.Template;
import de.solnotor.bpc.module.vam.dto.TemplateGetBody;
import de.solnotor.bpc.module.vam.dto.TemplateListBody;
import de.solnotor.bpc.module.vam.dto.requests.ApiPayload;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetDeleteRequest;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetGetRequest;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetPostRequest;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetPutRequest;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetQueryRequest;
import de.solnotor.bpc.module.vam.dto.requests.templates.TemplateDeleteRequest;
import de.solnotor.bpc.module.vam.dto.requests.templates.TemplateGetRequest;
import de.solnotor.bpc.module.vam.dto.requests.templates.TemplatePostRequest;
import de.solnotor.bpc.module.vam.dto.requests.templates.TemplatePutRequest;
import de.solnotor.bpc.module.vam.dto.requests.templates.TemplateQueryRequest;
import de.solnotor.bpc.module.vam.dto.responses.ApiResponse;
import de.solnotor.bpc.module.vam.util.DMXmlMapper;
import de.solnotor.bpc.module.vam.util.ForwardedHostHttpHeaders;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class DMServiceImpl implements BpcService, DMService {

	private static final Logger LOG = LogManager.getLogger(DMServiceImpl.class.getName());

	/**
	 * Module id and setting key that withBpcBaseUrlHost reads on every request to build the
	 * forwarded Host header.
	 */
	private static final String CORE_MODULE_ID = "_core";
	private static final String CORE_SETTING_BPC_BASE_URL = "bpcBaseUrl";

	private final BundleContext bundleContext;
	/**
	 * Both trackers stay null when the constructor gets no bundle context; then only the
	 * payload-building methods, which never touch the trackers, can be used.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;

	public DMServiceImpl(final BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		if (bundleContext != null) {
			moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
			httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
		} else {
			LOG.warn("BundleContext is null? Hopefully this is just an integration test.");
		}
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	private DMModule getDMModule() throws ServiceNotFoundException, ModuleNotFoundException {
		// The cast assumes that the module registered under "vam" is a DMModule; the ModuleManager
		// is fetched from the tracker on each call, not cached.
		return (DMModule) moduleManagerTracker.getService().getModuleById(DMModule.MODULE_ID);
	}

	/**
	 * Scans all instances in map iteration order and returns the first whose organisationId equals
	 * the argument. With duplicates the first one found wins. Instances with no organisationId
	 * never match. The argument must not be null, because equals is called on it. When nothing
	 * matches, a plain Exception is thrown that names the requested id.
	 */
	private DMModuleInstance getModuleInstanceByOrganisationId(final String organisationId) throws Exception {
		DMModule dmModule = getDMModule();
		Map<String, ModuleInstance> instances = dmModule.getModuleInstances();
		for (ModuleInstance instance : instances.values()) {
			// Safe to cast only because DMModule declares DMModuleInstance as its instance class.
			DMModuleInstance dmInstance = (DMModuleInstance) instance;
			if (organisationId.equals(dmInstance.getOrganisationId())) {
				return dmInstance;
			}
		}
		throw new Exception(String.format("Instance with organizationId '%s' not found", organisationId));
	}

	/**
	 * Send a Data Management request, using the organisationId to find the correct proxy and target url from the module instance
	 * @param userSession the session of the current user, passed on to the http proxy service
	 * @param hh the headers of the current request
	 * @param organisationId the organisationId from the middleware call url, needed to get the proxyId and targetUrl from the module instance config
	 * @param apiPayload the request payload, must be set by the function that is calling this, as the body of the requests needed for each api endpoint differ
	 * @return the xml response for the request from the data management api
	 * @throws Exception if no matching instance exists or the api returns a non-successful status
	 */
	private String getDatamanagementResponse(final UserSession userSession, final HttpHeaders hh, final String organisationId, final ApiPayload<?> apiPayload) throws Exception {
		final DMModuleInstance dmInstance = getModuleInstanceByOrganisationId(organisationId);
		final HttpProxyService httpProxyService = httpProxyServiceTracker.getService();
		// The payload is serialized before the proxy is called, so a serialization error throws
		// before any network traffic.
		final String xmlPayload = DMXmlMapper.getInstance().writeValueAsString(apiPayload);
		// The response is closed when the block ends, so the entity must be fully read inside it,
		// which is why streams are copied into a string below. The payload goes out as UTF-8
		// bytes, and the instance's proxy id and target URL pick the route.
		try (Response resp = httpProxyService.doPost(dmInstance.getProxyId(), dmInstance.getTargetUrl(), null, null, withBpcBaseUrlHost(hh), userSession, xmlPayload.getBytes(StandardCharsets.UTF_8))) {
			// Any status outside 2xx, such as 302, 404 or 500, is treated as failure.
			if (resp.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
				final int status = resp.getStatus();
				// The error body is only logged; the exception carries just the status code.
				final String error = resp.readEntity(String.class);
				LOG.error("Data Management API returned error code {} with error message: {}", status, error);
				throw new Exception("Data Management API returned error code " + status);
			}
			final Object entity = resp.getEntity();
			// A streaming entity or an input stream (as the HTTP proxy hands on the backend's
			// body) is read fully into memory and decoded as UTF-8. Any other entity goes through
			// String.valueOf. A missing entity yields null, which callers pass
			// on to readApiResponse.
			if (entity instanceof StreamingOutput) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				((StreamingOutput) entity).write(baos);
				// The whole streamed body is buffered in memory before decoding, so memory grows
				// with the response size.
				return baos.toString(StandardCharsets.UTF_8);
			}
			if (entity instanceof InputStream) {
				return new String(((InputStream) entity).readAllBytes(), StandardCharsets.UTF_8);
			}
			return entity != null ? String.valueOf(entity) : null;
		}
	}

	/**
	 * Wraps the current request headers so that the {@code Host} header is replaced.
	 * <p>
	 * The host (and port, if given) is taken from the core setting {@link #CORE_SETTING_BPC_BASE_URL}.
	 * <p>
	 * If the setting is not set, has no host, or cannot be read or parsed, the original
	 * headers are returned unchanged.
	 */
	private HttpHeaders withBpcBaseUrlHost(final HttpHeaders hh) {
		try {
			// The setting is read again for every request, so a changed base URL takes effect on
			// the next call without a restart.
			final String bpcBaseUrl = moduleManagerTracker.getService()
					.getModuleById(CORE_MODULE_ID)
					.getConfiguration()
					.getSettingValue(CORE_SETTING_BPC_BASE_URL)
					.asString(null);
			// Empty or whitespace-only values count as unset.
			if (bpcBaseUrl == null || bpcBaseUrl.isBlank()) {
				LOG.warn("Core setting '{}' is not set, forwarding the original Host header", CORE_SETTING_BPC_BASE_URL);
				return hh;
			}
			// Malformed values make URI.create throw IllegalArgumentException, which the catch
			// below turns into the fallback.
			final URI uri = URI.create(bpcBaseUrl.trim());
			// A value without a scheme, such as "localhost:8080", parses as scheme "localhost"
			// with no host and ends up here.
			if (uri.getHost() == null) {
				LOG.warn("Core setting '{}' has no host ({}), forwarding the original Host header", CORE_SETTING_BPC_BASE_URL, bpcBaseUrl);
				return hh;
			}
			// A base URL with host H and explicit port 8443 gives "H:8443". Without an explicit
			// port, getPort is -1 and only "H" is used; the scheme's default port is not added.
			final String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
			return new ForwardedHostHttpHeaders(hh, host);
		} catch (Exception e) {
			// Catches every failure, including a missing core module or ModuleManager, so a
			// problem with the Host header never stops the request itself.
			LOG.warn("Failed to determine the host from core setting '{}', forwarding the original Host header", CORE_SETTING_BPC_BASE_URL, e);
			return hh;
		}
	}

	// ------------------------------------------------------------------------------- //
	// --- Templates --------------------------------------------------------------- //
	// ----------------------------------------------------------------------------- //

	@Override
	public ApiResponse<TemplateGetBody> getTemplate(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id) throws Exception {
		// The language comes from the request headers, falling back to "en".
		final ApiPayload<TemplateGetRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new TemplateGetRequest(id));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);

		// readApiResponse may receive null when the response had no entity.
		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, TemplateGetBody.class);
	}

	@Override
	public String getTemplateXml(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id) throws Exception {
		final ApiPayload<TemplateGetRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new TemplateGetRequest(id));
		// Skips parsing and returns the API's XML as received.
		return getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
	}

	@Override
	public ApiResponse<TemplateListBody> queryTemplates(final UserSession userSession, final HttpHeaders hh, final String organisationId, final TemplateQueryRequest queryRequest) throws Exception {
		final ApiPayload<TemplateQueryRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), queryRequest);
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);

		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, TemplateListBody.class);
	}

	/**
	 * This function will provide the raw xml payload for the Data Management query API
	 * @param organizationId the organization id to put into the payload
	 * @param request the request data transfer object
	 * @return String as xml of our ApiPayload data transfer object
	 * @throws JsonProcessingException
	 */
	@Override
	public String getQueryPayload(final String organizationId, final TemplateQueryRequest request) throws JsonProcessingException {
		// The language is fixed to "de" here, while the request that is actually sent uses the
		// header language (fallback "en"), so the two XML documents can differ in that field.
		final ApiPayload<TemplateQueryRequest> apiPayload = ApiPayload.from(organizationId, "de", request);
		return DMXmlMapper.getInstance().writeValueAsString(apiPayload);
	}

	@Override
	public ApiResponse<TemplateGetBody> createTemplate(final UserSession userSession, final HttpHeaders hh, final String organisationId, final Template template) throws Exception {
		final ApiPayload<TemplatePostRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new TemplatePostRequest(template));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, TemplateGetBody.class);
	}

	@Override
	public ApiResponse<TemplateGetBody> updateTemplate(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id, final Template template) throws Exception {
		// withId(id) is applied so the sent template carries the id argument rather than any id
		// taken from the body.
		final ApiPayload<TemplatePutRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new TemplatePutRequest(template.withId(id)));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, TemplateGetBody.class);
	}

	@Override
	public ApiResponse<Object> deleteTemplate(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id) throws Exception {
		final ApiPayload<TemplateDeleteRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new TemplateDeleteRequest(id));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
		// Object.class leaves the body untyped, because a delete returns no template.
		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, Object.class);
	}

	@Override
	public String getTemplateGetPayload(final String organizationId, final String id) throws JsonProcessingException {
		// Builds the same document as getTemplate would send, except that the language is fixed to
		// "de".
		final ApiPayload<TemplateGetRequest> apiPayload = ApiPayload.from(organizationId, "de", new TemplateGetRequest(id));
		return DMXmlMapper.getInstance().writeValueAsString(apiPayload);
	}

	// ------------------------------------------------------------------------------- //
	// --- Assets ------------------------------------------------------------------ //
	// ----------------------------------------------------------------------------- //

	@Override
	public ApiResponse<AssetGetBody> getAsset(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id) throws Exception {
		final ApiPayload<AssetGetRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new AssetGetRequest(id));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);

		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, AssetGetBody.class);
	}

	@Override
	public ApiResponse<AssetListBody> queryAssets(final UserSession userSession, final HttpHeaders hh, final String organisationId, final AssetQueryRequest queryRequest) throws Exception {
		final ApiPayload<AssetQueryRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), queryRequest);
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);

		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, AssetListBody.class);
	}

	@Override
	public ApiResponse<AssetGetBody> createAsset(final UserSession userSession, final HttpHeaders hh, final String organisationId, final Asset asset) throws Exception {
		// The version comment is taken from the asset's version block and passed alongside the
		// asset as its own field.
		final ApiPayload<AssetPostRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new AssetPostRequest(asset, getVersionComment(asset)));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, AssetGetBody.class);
	}

	@Override
	public ApiResponse<AssetGetBody> updateAsset(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id, final Asset asset) throws Exception {
		// getVersionComment reads the asset argument itself, not the result of withId(id).
		final ApiPayload<AssetPutRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new AssetPutRequest(asset.withId(id), getVersionComment(asset)));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, AssetGetBody.class);
	}

	@Override
	public String getAssetXml(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id) throws Exception {
		final ApiPayload<AssetGetRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new AssetGetRequest(id));
		return getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
	}

	@Override
	public ApiResponse<Object> deleteAsset(final UserSession userSession, final HttpHeaders hh, final String organisationId, final String id) throws Exception {
		final ApiPayload<AssetDeleteRequest> apiPayload = ApiPayload.from(organisationId, getLanguageFromHeaders(hh), new AssetDeleteRequest(id));
		String xmlResponse = getDatamanagementResponse(userSession, hh, organisationId, apiPayload);
		// As with deleteTemplate, the body is not mapped to a specific type.
		return DMXmlMapper.getInstance().readApiResponse(xmlResponse, Object.class);
	}

	@Override
	public String getQueryPayload(final String organizationId, final AssetQueryRequest request) throws JsonProcessingException {
		// As with the template overload, the language is fixed to "de".
		final ApiPayload<AssetQueryRequest> apiPayload = ApiPayload.from(organizationId, "de", request);
		return DMXmlMapper.getInstance().writeValueAsString(apiPayload);
	}

	private static String getVersionComment(final Asset asset) {
		// An asset without a version block yields a null comment instead of failing.
		return asset.version() != null ? asset.version().versionComment() : null;
	}

	/**
	 * @param hh the headers of the current request
	 * @return the language of the current BPC user, "en" if this cannot be determined
	 */
	private static String getLanguageFromHeaders(HttpHeaders hh) {
		// When ErrorResponseService finds no BPC language in the headers, the language defaults to
		// "en".
		final String lang = ErrorResponseService.getBpcLanguage(hh);
		return lang != null ? lang : "en";
	}

}
