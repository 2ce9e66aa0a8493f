package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Migration to model version 25. Splits the backendconnection identity provider configuration into
 * one setting per value, chosen by the instance's identityProvider setting. Also drops
 * identityProvider.url.
 */
public class BpcConfigurationIndexMigrationFromModelVersion24To25 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion24To25.class);
    private static final boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion24To25(OpenSearchService oss) {
        super(oss, 25);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        //Normally no extra mapping has to be done, just a plain copy of each entry.
        //This method gets here called for each entry of the old index.

        //Do some modification as needed ...

        //Simple copy the old document values
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // A document whose hit id differs from its stored "id" field, or that has no "id" field,
        // is not written to the new index.
        if(!hit.getId().equals(sourceValues.get("id"))){
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            //null as return value will be interpreted as "Do not add that entry to new index"
            return null;
        }

        // Absent fields give null, which makes the equals checks false. A non-string value makes a
        // cast throw.
        String settingName = (String)sourceValues.get("name");
        String moduleId = (String)sourceValues.get("moduleId");
        String instanceId = (String)sourceValues.get("instanceId");
        String instanceType = (String)sourceValues.get("instanceType");

        if ("backendconnection".equals(moduleId) && "identity_provider".equals(instanceType)) {

            if ("identityProvider_configuration".equals(settingName)) {
                Object idpConfigObject = sourceValues.get("value");
                // If the value is not a map, the document falls through to the plain copy at the
                // end.
                if(idpConfigObject instanceof Map idpConfig) {
                    // read identity provider setting from the old opensearch index
                    String idp = queryBackendConnectionSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, "identityProvider");
                    if (idp != null) {
                        // create index requests by identity provider
                        List<IndexRequest> indexRequests = null;
                        // toLowerCase lets "JDBC" or "Keycloak" match too. For jdbc and oidc, the
                        // original configuration document is replaced by the new settings. For any
                        // other provider, indexRequests stays null and the document is dropped
                        // without replacement.
                        switch (idp.toLowerCase()) {
                            case "jdbc" -> indexRequests = createIndexRequestsForJDBC(newIndex.getName(), instanceId, idpConfig);
                            case "keycloak", "oidc" -> indexRequests = createIndexRequestsForOIDC(osClient, oldIndex.getName(), newIndex.getName(), instanceId, idpConfig);
                            default -> {
                                // ignore others
                            }
                        }
                        return indexRequests;
                    } else {
                        // A null lookup means a missing setting. In that
                        // case the configuration is copied unchanged.
                        LOGGER.warn("No identity provider found for instanceId {}. Skipping migration.", instanceId);
                        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
                    }
                }
            } else if ("identityProvider.url".equals(settingName)) {
                // the value of identityProvider.url is read from the old index and migrated as identityProvider_oidc_metadataDiscoveryUri.
                //null as return value will be interpreted as "Do not add that entry to new index"
                return null;
            }
        }

        //return list of new index entries. If transformation should be skipped on some entries
        //e.g. based on a specific condition you can return an single element list
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    /**
     * Writes a single text setting holding the datasource, with "" as the default when the key is
     * absent.
     */
    private List<IndexRequest> createIndexRequestsForJDBC(String indexName, String instanceId, Map idpConfig) {
        List<IndexRequest> indexRequests = new ArrayList<>();

        // value of idpConfig "datasource" -> identityProvider_jdbc_dataSource
        Map<String, Object> settingValues = createIdpSettingMap(instanceId, "identityProvider_jdbc_dataSource", "text", MapUtil.getValueAsString(idpConfig, "datasource", ""));
        indexRequests.add(new IndexRequest(indexName).id((String)settingValues.get("id")).source(settingValues, XContentType.JSON));

        return indexRequests;
    }

    /**
     * Always produces all nine settings for the instance. Missing string keys get "" as the
     * default, and missing URI entries give empty lists.
     */
    private List<IndexRequest> createIndexRequestsForOIDC(RestHighLevelClient osClient, String oldIndexName, String newIndexName, String instanceId, Map idpConfig) {
        List<Map<String, Object>> settingsMaps = new ArrayList<>();

        SettingMapCreator settingMapCreator = new SettingMapCreator(osClient, oldIndexName, instanceId, idpConfig);

        // 1.) value of idpConfig "client_id" -> identityProvider_oidc_clientId
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_clientId", "text", "client_id"));

        // 2.) value of idpConfig "client_secret" -> identityProvider_oidc_clientSecret
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_clientSecret", "password", "client_secret"));

        // 3.) value of idpConfig "scope" -> identityProvider_oidc_scope
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_scope", "text", "scope"));

        // 4.) value of idpConfig "claim_name_roles" -> identityProvider_oidc_claimNameRoles
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_claimNameRoles", "text", "claim_name_roles"));

        // 5.) value of idpConfig "claim_name_organisations" -> identityProvider_oidc_claimNameOrganisations
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_claimNameOrganisations", "text", "claim_name_organisations"));

        // 6.) value of idpConfig "claim_name_rights" -> identityProvider_oidc_claimNameRights
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_claimNameRights", "text", "claim_name_rights"));

        // 7.) value of idpConfig "metadata_discovery_uri" -> identityProvider_oidc_metadataDiscoveryUri
        settingsMaps.add(settingMapCreator.forMetadataDiscoveryUri("identityProvider_oidc_metadataDiscoveryUri", "json"));

        // 8.) value of idpConfig "post_authentication_redirect_uri" -> identityProvider_oidc_postAuthenticationRedirectUri
        settingsMaps.add(settingMapCreator.forPostAuthenticationRedirectUri("identityProvider_oidc_postAuthenticationRedirectUri", "json"));

        // 9.) value of idpConfig "post_logout_redirect_uri" -> identityProvider_oidc_postLogoutRedirectUri
        settingsMaps.add(settingMapCreator.forPostLogoutRedirectUri("identityProvider_oidc_postLogoutRedirectUri", "json"));

        List<IndexRequest> indexRequests = new ArrayList<>();
        settingsMaps.forEach(settingsMap -> {
            // Each document id is the generated setting's own "id" field. This keeps hit id and
            // "id" in step, as the mismatch check at the top of migrateSearchHit requires.
            indexRequests.add(new IndexRequest(newIndexName).id((String)settingsMap.get("id")).source(settingsMap, XContentType.JSON));
        });

        return indexRequests;
    }

    /**
     * Carries the per-instance context, so every setting is built from the same idp config and the
     * same old index.
     */
    private class SettingMapCreator {

        private final RestHighLevelClient osClient;
        private final String oldIndexName;
        private final String instanceId;
        private final Map idpConfig;

        SettingMapCreator(RestHighLevelClient osClient, String oldIndexName, String instanceId, Map idpConfig) {
            this.osClient = osClient;
            this.oldIndexName = oldIndexName;
            this.instanceId = instanceId;
            this.idpConfig = idpConfig;
        }

        Map<String, Object> forSimpleOneToOneStringTakeover(String settingName, String settingType, String idpConfigKey) {
            return createIdpSettingMap(instanceId, settingName, settingType, MapUtil.getValueAsString(idpConfig, idpConfigKey, ""));
        }

        Map<String, Object> forMetadataDiscoveryUri(String settingName, String settingType) {
            // build value
            List<Map<String, Object>> metadataDiscoveryUriList = new ArrayList<>();
            // 1. read metadata_discovery_uri from old idp configuration (json)
            if (idpConfig.containsKey("metadata_discovery_uri")) {
                Object metadataDiscoveryUriObject = idpConfig.get("metadata_discovery_uri");
                if(metadataDiscoveryUriObject instanceof List) {
                    metadataDiscoveryUriList.addAll((List<Map<String, Object>>) metadataDiscoveryUriObject);
                } else {
                    LOGGER.warn("Old metadata_discovery_uri '{}' is not a list. This means it is misconfigured and gets ignored.", metadataDiscoveryUriObject);
                }
            }
            // 2. if (1) is not set then read identityProvider.url from opensearch
            if (metadataDiscoveryUriList.isEmpty()) {
                String oldIdentityProviderUrlValue = queryBackendConnectionSettingValueFromIndex(osClient, oldIndexName, instanceId, "identityProvider.url");
                if (!StringUtil.isNullOrEmpty(oldIdentityProviderUrlValue)) {
                    metadataDiscoveryUriList.add(MapUtil.mapOf("pattern", ".*", "uri", oldIdentityProviderUrlValue));
                }
            }
            return createIdpSettingMap(instanceId, settingName, settingType, metadataDiscoveryUriList);
        }

        /**
         * Accepts either a list of pattern/uri maps or a single string, which becomes a catch-all
         * ".*" entry. Anything else, or an absent key, yields an empty list.
         */
        Map<String, Object> forPostAuthenticationRedirectUri(String settingName, String settingType) {
            List<Map<String, Object>> postAuthenticationRedirectUriList = new ArrayList<>();
            // read post_authentication_redirect_uri from old idp configuration (json)
            if (idpConfig.containsKey("post_authentication_redirect_uri")) {
                Object postAuthenticationRedirectUriObject = idpConfig.get("post_authentication_redirect_uri");
                if(postAuthenticationRedirectUriObject instanceof List) {
                    postAuthenticationRedirectUriList.addAll((List<Map<String, Object>>) postAuthenticationRedirectUriObject);
                } else if (postAuthenticationRedirectUriObject instanceof String) {
                    postAuthenticationRedirectUriList.add(MapUtil.mapOf("pattern", ".*", "uri", postAuthenticationRedirectUriObject));
                } else {
                    LOGGER.warn("Old post_authentication_redirect_uri '{}' is not a list nor string. This means it is misconfigured and gets ignored.", postAuthenticationRedirectUriObject);
                }
            }
            return createIdpSettingMap(instanceId, settingName, settingType, postAuthenticationRedirectUriList);
        }

        /**
         * Same rules as the post-authentication URI: a list is taken over, a string becomes a ".*"
         * entry, and anything else is ignored.
         */
        Map<String, Object> forPostLogoutRedirectUri(String settingName, String settingType) {
            List<Map<String, Object>> postLogoutRedirectUriList = new ArrayList<>();
            // read post_logout_redirect_uri from old idp configuration (json)
            if (idpConfig.containsKey("post_logout_redirect_uri")) {
                Object postLogoutRedirectUriObject = idpConfig.get("post_logout_redirect_uri");
                if(postLogoutRedirectUriObject instanceof List) {
                    postLogoutRedirectUriList.addAll((List<Map<String, Object>>) postLogoutRedirectUriObject);
                } else if (postLogoutRedirectUriObject instanceof String) {
                    postLogoutRedirectUriList.add(MapUtil.mapOf("pattern", ".*", "uri", postLogoutRedirectUriObject));
                } else {
                    LOGGER.warn("Old post_logout_redirect_uri '{}' is not a list nor string. This means it is misconfigured and gets ignored.", postLogoutRedirectUriObject);
                }
            }
            return createIdpSettingMap(instanceId, "identityProvider_oidc_postLogoutRedirectUri", "json", postLogoutRedirectUriList);
        }
    }

    /**
     * Every generated setting belongs to module backendconnection with instance type
     * identity_provider. Its id comes from createV1SettingId for that module, instance and setting
     * name.
     */
    private Map<String, Object> createIdpSettingMap(String instanceId, String settingName, String valueType, Object value) {
        return createV1SettingMap(createV1SettingId("backendconnection", instanceId, settingName), "backendconnection", instanceId, "identity_provider", settingName, valueType, value);
    }

    /**
     * Returns the "value" of the first hit whose "id" equals the generated id. If there is none,
     * null is returned. A failed query or a non-string value throws an IllegalStateException.
     */
    private String queryBackendConnectionSettingValueFromIndex(RestHighLevelClient osClient, String indexName, String instanceId, String settingName) {
        try {
            String identityProviderSettingId = createV1SettingId("backendconnection", instanceId, settingName);
            // termQuery needs an exact match on the complete id.
            SearchRequest request = new SearchRequest().indices(indexName).source(new SearchSourceBuilder().query(QueryBuilders.termQuery("id", identityProviderSettingId)));
            SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
            SearchHit[] hits = response.getHits().getHits();
            return (hits == null || hits.length == 0) ? null : (String)hits[0].getSourceAsMap().get("value");
        } catch (Exception ex) {
            throw new IllegalStateException("Could not read setting " + settingName + " of instance " + instanceId + " from index " + indexName, ex);
        }
    }
}
