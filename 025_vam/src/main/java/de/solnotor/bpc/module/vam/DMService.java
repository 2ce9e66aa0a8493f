/*
 * Declares the template and asset operations on the Data Management API, each scoped to one
 * organisation id. The CRUD methods take the user session and the headers of the current request
 * and return a parsed ApiResponse. The Xml variants send the same get request but return the
 * response body unparsed. The payload methods only build the request XML and send nothing.
 * DMServiceImpl is the implementation that the activator registers under this interface.
 */
package de.solnotor.bpc.module.vam;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.vam.dto.Asset;
import de.solnotor.bpc.module.vam.dto.AssetGetBody;
import de.solnotor.bpc.module.vam.dto.AssetListBody;
import de.solnotor.bpc.module.vam.dto.Template;
import de.solnotor.bpc.module.vam.dto.TemplateGetBody;
import de.solnotor.bpc.module.vam.dto.TemplateListBody;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetQueryRequest;
import de.solnotor.bpc.module.vam.dto.requests.templates.TemplateQueryRequest;
import de.solnotor.bpc.module.vam.dto.responses.ApiResponse;

import javax.ws.rs.core.HttpHeaders;

public interface DMService {

	// ----------------------------------------------------------- //
	// --- Templates ------------------------------------------- //
	// ----------------------------------------------------------- //

	ApiResponse<TemplateGetBody> getTemplate(UserSession userSession, final HttpHeaders hh, String organisationId, String id) throws Exception;
	/**
	 * Same request as getTemplate, but the body comes back as a string; in DMServiceImpl it is
	 * null when the response had no entity.
	 */
	String getTemplateXml(UserSession userSession, final HttpHeaders hh, String organisationId, String id) throws Exception;
	/**
	 * The query request is placed in the payload as given, with no changes.
	 */
	ApiResponse<TemplateListBody> queryTemplates(UserSession userSession, final HttpHeaders hh, String organisationId, TemplateQueryRequest queryRequest) throws Exception;
	ApiResponse<TemplateGetBody> createTemplate(UserSession userSession, final HttpHeaders hh, String organisationId, Template template) throws Exception;
	/**
	 * The id is passed separately; DMServiceImpl applies it to the template before sending, so it
	 * takes priority over any id in the body.
	 */
	ApiResponse<TemplateGetBody> updateTemplate(UserSession userSession, final HttpHeaders hh, String organisationId, String id, Template template) throws Exception;
	/**
	 * The result is typed Object because a delete response has no typed body.
	 */
	ApiResponse<Object> deleteTemplate(UserSession userSession, final HttpHeaders hh, String organisationId, String id) throws Exception;
	/**
	 * Takes no headers, so the language cannot come from the request; DMServiceImpl fixes it to
	 * "de".
	 */
	String getQueryPayload(final String organizationId, final TemplateQueryRequest request) throws JsonProcessingException;
	String getTemplateGetPayload(final String organizationId, final String id) throws JsonProcessingException;

	// ----------------------------------------------------------- //
	// --- Assets ---------------------------------------------- //
	// ----------------------------------------------------------- //

	ApiResponse<AssetGetBody> getAsset(UserSession userSession, final HttpHeaders hh, String organisationId, String id) throws Exception;
	/**
	 * Asset counterpart of getTemplateXml: the same request as getAsset, with the body unparsed.
	 */
	String getAssetXml(UserSession userSession, final HttpHeaders hh, String organisationId, String id) throws Exception;
	ApiResponse<AssetListBody> queryAssets(UserSession userSession, final HttpHeaders hh, String organisationId, AssetQueryRequest queryRequest) throws Exception;
	ApiResponse<AssetGetBody> createAsset(UserSession userSession, final HttpHeaders hh, String organisationId, Asset asset) throws Exception;
	/**
	 * As with updateTemplate, the id argument is applied to the asset before sending.
	 */
	ApiResponse<AssetGetBody> updateAsset(UserSession userSession, final HttpHeaders hh, String organisationId, String id, Asset asset) throws Exception;
	ApiResponse<Object> deleteAsset(UserSession userSession, final HttpHeaders hh, String organisationId, String id) throws Exception;
	/**
	 * Overload of the template getQueryPayload for asset queries, with the same fixed language.
	 */
	String getQueryPayload(final String organizationId, final AssetQueryRequest request) throws JsonProcessingException;

}
