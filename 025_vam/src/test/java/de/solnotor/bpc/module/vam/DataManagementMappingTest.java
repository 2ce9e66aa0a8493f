/*
 * Runs three mapping paths with no server involved. JSON is read into DTOs with the core's
 * customized ObjectMapper. API payloads are written as XML with DMXmlMapper. XML API responses are
 * turned into JAX-RS responses by ResponseUtil. Each test builds its input text inline and reads
 * the result back as a tree, a string or a response entity.
 */
package de.solnotor.bpc.module.vam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.module.vam.dto.Asset;
import de.solnotor.bpc.module.vam.dto.AssetGetBody;
import de.solnotor.bpc.module.vam.dto.AssetListBody;
import de.solnotor.bpc.module.vam.dto.requests.ApiPayload;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetPostRequest;
import de.solnotor.bpc.module.vam.dto.requests.assets.AssetQueryRequest;
import de.solnotor.bpc.module.vam.dto.responses.ApiError;
import de.solnotor.bpc.module.vam.util.DMXmlMapper;
import de.solnotor.bpc.module.vam.util.ResponseUtil;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class DataManagementMappingTest {

    /**
     * JUnit makes a new test instance for every test method, so each test gets its own mapper.
     */
    private final ObjectMapper json = ObjectMapperPool.createCustomizedObjectMapper();

    @Test
    void assetFromTheRestBodyBecomesACreateRequestWithItsTemplateAndCommentBesideIt() throws Exception {
        // the REST body is read by the core's JSON provider: read-only fields of the client are dropped
        Asset asset = json.readValue("{\"templateId\":\"t1\",\"displayName\":\"mine\",\"createdOn\":\"x\","
                + "\"version\":{\"customId\":\"P-1\",\"versionComment\":\"first\"}}", Asset.class);
        // The input sets displayName and createdOn, yet both read back as null.
        assertNull(asset.displayName());
        assertNull(asset.createdOn());

        // The version comment goes to AssetPostRequest separately from the asset. The XML is read
        // back as a tree, so the JSON pointer paths below walk the XML elements.
        String xml = DMXmlMapper.getInstance().writeValueAsString(ApiPayload.from("org1", "en", new AssetPostRequest(asset, asset.version().versionComment())));
        JsonNode api = DMXmlMapper.getInstance().getXmlMapper().readTree(xml);
        JsonNode request = api.at("/requests/request");
        assertEquals("org1", api.get("organizationId").asText());
        assertEquals("asset", request.get("context").asText());
        assertEquals("create", request.get("method").asText());
        // templateId and versionComment appear as request parameters, and the last two assertions
        // show they are absent inside the nested asset.
        assertEquals("t1", request.at("/parameters/templateId").asText());
        assertEquals("first", request.at("/parameters/versionComment").asText());
        assertEquals("P-1", request.at("/parameters/asset/version/customId").asText());
        assertTrue(request.at("/parameters/asset/templateId").isMissingNode());
        assertTrue(request.at("/parameters/asset/version/versionComment").isMissingNode());
    }

    @Test
    void queryPayloadStartsAtZeroAndNamesListItemsByTheirElement() throws Exception {
        AssetQueryRequest query = json.readValue("{\"limit\":10,\"filters\":[{\"key\":\"displayName\",\"operator\":\"=\",\"value\":\"P-1\"}]}", AssetQueryRequest.class);
        // DMServiceImpl is built with null here because only the payload is built. The query gives
        // limit 10 and no start, and the payload still carries start 0.
        String xml = new DMServiceImpl(null).getQueryPayload("org1", query);
        assertTrue(xml.contains("<start>0</start>"), xml);
        // The filters list is written as a <filters> element holding one <filter> element per
        // entry.
        assertTrue(xml.contains("<filters>") && xml.contains("<filter>"), xml);
        assertTrue(xml.contains("<method>query</method>"), xml);
    }

    @Test
    void apiResponsesBecomeRestResponses() throws Exception {
        String created = "<response><result>true</result><overallResult>true</overallResult><responses><response><result>true</result>"
                + "<body><asset><id>a1</id><parentTemplates><template><id>p</id></template></parentTemplates></asset></body></response></responses></response>";
        // A true result read as AssetGetBody becomes 201. The entity is the asset picked by
        // AssetGetBody::asset, with id a1.
        Response response = ResponseUtil.toCreatedResponse(DMXmlMapper.getInstance().readApiResponse(created, AssetGetBody.class), AssetGetBody::asset);
        assertEquals(201, response.getStatus());
        assertEquals("a1", ((Asset) response.getEntity()).id());

        // Wraps the same asset in <assets> so it reads as a list body. The listed asset comes back
        // with no parentTemplates even though the XML has them.
        String listed = created.replace("<asset>", "<assets><asset>").replace("</asset>", "</asset></assets>");
        List<?> assets = (List<?>) ResponseUtil.toResponse(DMXmlMapper.getInstance().readApiResponse(listed, AssetListBody.class), AssetListBody::assets).getEntity();
        assertNull(((Asset) assets.get(0)).parentTemplates());

        String failed = "<response><result>false</result><overallResult>false</overallResult><responses><response><result>false</result>"
                + "<error><code>NOT_FOUND</code><message>No asset with id 'a2'</message></error></response></responses></response>";
        // A false result yields 400, not a no-content status, and the entity is an ApiError built
        // from the code and message of the error element.
        response = ResponseUtil.toNoContentResponse(DMXmlMapper.getInstance().readApiResponse(failed, Object.class));
        assertEquals(400, response.getStatus());
        assertEquals(new ApiError("NOT_FOUND", "No asset with id 'a2'"), response.getEntity());
    }
}
