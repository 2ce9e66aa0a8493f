/*
 * Turns a data filter configuration into an OpenSearch query that limits what a user session may
 * see. The config holds a base filter list and maps from role, right, organisation or user names
 * to filter lists. Each list becomes a bool query whose entries must all match, and each section
 * is joined to the result with must or should according to the operator. Filter maps are
 * serialized to JSON text, their placeholders are substituted, and the text is sent as wrapper
 * queries.
 */
package de.solnotor.bpc.module.monitor.query;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;

public class SessionBasedQuery {

    private static final Logger LOGGER = LogManager.getLogger(SessionBasedQuery.class);

    /**
     * Top-level keys of the data filter config. baseFilter maps to a list of filter maps, and the
     * other four map names to such lists.
     */
    public static final String DATA_FILTER_BASEFILTER_KEY = "baseFilter";
    public static final String DATA_FILTER_ORGANISATIONS_KEY = "organisations";
    public static final String DATA_FILTER_ROLES_KEY = "roles";
    public static final String DATA_FILTER_RIGHTS_KEY = "rights";
    public static final String DATA_FILTER_USERS_KEY = "users";

    /**
     * A null config, or a config whose sections add no clauses, yields match-all. A section whose
     * key is present but matches none of the session's names and has no "#" entry adds nothing, so
     * it does not restrict the result.
     */
    public static QueryBuilder getQueryBuilder(UserSession userSession, Map<String, Object> dataFilterConfig, String dataFilterOperator) throws IOException {
        LOGGER.info("getQueryBuilder session=..., dataFilterConfig=...");

        BoolQueryBuilder sessionQuery = null;

        if (dataFilterConfig == null) {
            LOGGER.warn("No filter config found");
            return QueryBuilders.matchAllQuery();
        } else {

            BoolQueryBuilder baseQuery = QueryBuilders.boolQuery();
            if (dataFilterConfig.containsKey(DATA_FILTER_BASEFILTER_KEY)) {
                baseQuery = getQueryForList((List<Map<String, Object>>) dataFilterConfig.get(DATA_FILTER_BASEFILTER_KEY), userSession);
            }
            // An empty baseFilter list yields a bool query without clauses and is skipped, just
            // like a missing key.
            if (baseQuery.hasClauses()) {
                LOGGER.info("add baseQuery");

                sessionQuery = QueryBuilders.boolQuery();

                // Here any operator other than "and" puts the base filter under should.
                // applyQueryOperator, however, rejects values other than "and" and "or", so an
                // invalid operator only raises an exception once a later section has clauses.
                if ("and".equalsIgnoreCase(dataFilterOperator)) {
                    sessionQuery.must(baseQuery);
                } else {
                    sessionQuery.should(baseQuery);
                }
            } else {
                // Starts empty; if no further clauses are added, everything matches (see below).
                sessionQuery = QueryBuilders.boolQuery();
            }

            // The "#" entry applies to every role, right, organisation or user, with "#this.name#" replaced by its name
            if (dataFilterConfig.containsKey(DATA_FILTER_ROLES_KEY)) {
                // Example with operator "or", roles {"admin": [A], "#": [B]} and session roles
                // admin and viewer: roleQuery gets the should clauses A, then B for admin and B
                // for viewer, each with #this.name# replaced by the role name.
                BoolQueryBuilder roleQuery = QueryBuilders.boolQuery();
                Map<String, List<Map<String, Object>>> roles = (Map<String, List<Map<String, Object>>>) dataFilterConfig.get(DATA_FILTER_ROLES_KEY);
                List<Role> sessionRoles = userSession.getRoles();
                for (Role role : sessionRoles) {
                    if (roles.containsKey(role.getName())) {
                        roleQuery.should(getQueryForList(roles.get(role.getName()), userSession));
                    }
                }
                // The wildcard entry is applied once per session role, in addition to any entry
                // keyed by that role's exact name; rights and organisations below follow the same
                // scheme.
                if (roles.containsKey("#")) {
                    for (Role role : sessionRoles) {
                        roleQuery.should(getReplacedQueryForList(roles.get("#"), "#this.name#", role.getName(), userSession));
                    }
                }
                // A bool query with only should clauses needs at least one of them to match, so
                // this section admits a document if any of the user's roles admits it, whether it
                // is then joined with must or with should.
                if (roleQuery.hasClauses()) {
                    LOGGER.info("add roleQuery");
                    applyQueryOperator(sessionQuery, roleQuery, dataFilterOperator);
                }
            }

            if (dataFilterConfig.containsKey(DATA_FILTER_RIGHTS_KEY)) {
                BoolQueryBuilder rightQuery = QueryBuilders.boolQuery();
                Map<String, List<Map<String, Object>>> rights = (Map<String, List<Map<String, Object>>>) dataFilterConfig.get(DATA_FILTER_RIGHTS_KEY);
                List<Right> sessionRights = userSession.getRights();
                for (Right right : sessionRights) {
                    if (rights.containsKey(right.getName())) {
                        rightQuery.should(getQueryForList(rights.get(right.getName()), userSession));
                    }
                }
                if (rights.containsKey("#")) {
                    for (Right right : sessionRights) {
                        rightQuery.should(getReplacedQueryForList(rights.get("#"), "#this.name#", right.getName(), userSession));
                    }
                }
                if (rightQuery.hasClauses()) {
                    LOGGER.info("add rightQuery");
                    applyQueryOperator(sessionQuery, rightQuery, dataFilterOperator);
                }
            }

            if (dataFilterConfig.containsKey(DATA_FILTER_ORGANISATIONS_KEY)) {
                BoolQueryBuilder organisationQuery = QueryBuilders.boolQuery();
                Map<String, List<Map<String, Object>>> organisations = (Map<String, List<Map<String, Object>>>) dataFilterConfig.get(DATA_FILTER_ORGANISATIONS_KEY);
                List<Organisation> sessionOrganisations = userSession.getOrganisations();
                for (Organisation org : sessionOrganisations) {
                    if (organisations.containsKey(org.getName())) {
                        organisationQuery.should(getQueryForList(organisations.get(org.getName()), userSession));
                    }
                }
                if (organisations.containsKey("#")) {
                    for (Organisation org : sessionOrganisations) {
                        organisationQuery.should(getReplacedQueryForList(organisations.get("#"), "#this.name#", org.getName(), userSession));
                    }
                }
                if (organisationQuery.hasClauses()) {
                    LOGGER.info("add organisationQuery");
                    applyQueryOperator(sessionQuery, organisationQuery, dataFilterOperator);
                }
            }

            if (dataFilterConfig.containsKey(DATA_FILTER_USERS_KEY)) {
                BoolQueryBuilder usersQuery = QueryBuilders.boolQuery();
                Map<String, List<Map<String, Object>>> users = (Map<String, List<Map<String, Object>>>) dataFilterConfig.get(DATA_FILTER_USERS_KEY);
                // Users are matched by the session's login name alone, so at most one named entry
                // and one "#" entry apply.
                String userName = userSession.getLoginName();
                if (users.containsKey(userName)) {
                    usersQuery.should(getQueryForList(users.get(userName), userSession));
                }
                if (users.containsKey("#")) {
                    usersQuery.should(getReplacedQueryForList(users.get("#"), "#this.name#", userName, userSession));
                }
                if (usersQuery.hasClauses()) {
                    LOGGER.info("add usersQuery");
                    applyQueryOperator(sessionQuery, usersQuery, dataFilterOperator);
                }
            }
        }
        // In "and" mode the result requires every added section; in "or" mode it holds only should
        // clauses, so at least one section must match.
        return sessionQuery.hasClauses() ? sessionQuery : QueryBuilders.matchAllQuery();
    }

    /**
     * Serializes the map with Jackson and substitutes the login name before wrapping the JSON
     * text, so the map must already have the form of an OpenSearch query.
     */
    public static QueryBuilder getQueryForMap(Map<String, Object> filterMap, UserSession userSession) throws JsonProcessingException {
        ObjectMapper om = new ObjectMapper();
        return QueryBuilders.wrapperQuery(prepareFilterString(userSession, om.writeValueAsString(filterMap)));
    }

    private static BoolQueryBuilder getQueryForList(List<Map<String, Object>> filterList, UserSession userSession) throws IOException {
        LOGGER.info("getQueryForList");

        BoolQueryBuilder query = QueryBuilders.boolQuery();

        // All entries of a list must match. An empty list gives a bool query without clauses,
        // which matches every document when it is used inside a role, right, organisation or user
        // section.
        for (Map<String, Object> filterMap : filterList) {
            LOGGER.info("add wrapperQuery");
            query.must(getQueryForMap(filterMap, userSession));
        }

        return query;
    }

    private static BoolQueryBuilder getReplacedQueryForList(List<Map<String, Object>> filterList, String pattern, String replaceString, UserSession userSession) throws IOException {
        LOGGER.debug("getReplacedQueryForList filterList={}, pattern={}, replaceString={}", filterList, pattern, replaceString);

        // The name is passed through JsonUtil.crunchifyJSONEscapeUtil before it is spliced into
        // the JSON text; a null or empty name skips this step.
        if (!StringUtil.isNullOrEmpty(replaceString)) {
            replaceString = JsonUtil.crunchifyJSONEscapeUtil(replaceString);
        }

        ObjectMapper om = new ObjectMapper();

        BoolQueryBuilder query = QueryBuilders.boolQuery();

        for (Map<String, Object> filterMap : filterList) {
            LOGGER.info("add wrapperQuery");
            String filterAsString = om.writeValueAsString(filterMap);
            // replaceAll treats the pattern as a regular expression, and quoteReplacement keeps
            // any $ or \ in the name literal instead of letting them be read as group references.
            String filterAsStringWithPatternReplaced = filterAsString.replaceAll(pattern, Matcher.quoteReplacement(replaceString));

            // The per-name replacement runs before prepareFilterString, so one filter may contain
            // both #this.name# and #user.loginName#.
            query.must(QueryBuilders.wrapperQuery(prepareFilterString(userSession, filterAsStringWithPatternReplaced)));
        }

        return query;
    }

    /**
     * Replaces the "#user.loginName#" placeholder in the filter with the session's login name.
     */
    public static String prepareFilterString(UserSession userSession, String filterString) {
        LOGGER.debug("prepareFilterString userSession={}, filterString={}", userSession, filterString);

        // Without a session there is no login name to insert, so the text passes through with any
        // placeholder still in place.
        if (userSession == null || filterString == null) {
            return filterString;
        }

        String loginName = userSession.getLoginName();
        if (!StringUtil.isNullOrEmpty(loginName)) {
            loginName = Matcher.quoteReplacement(JsonUtil.crunchifyJSONEscapeUtil(loginName));
        }

        return filterString
                .replaceAll("#user.loginName#", loginName);
    }

    /**
     * Compares the operator case-insensitively, so "AND" and "Or" are accepted; null or any other
     * value raises IllegalArgumentException.
     */
    private static void applyQueryOperator(BoolQueryBuilder sessionQuery, QueryBuilder query, String dataFilterOperator) {
        if ("and".equalsIgnoreCase(dataFilterOperator)) {
            sessionQuery.must(query);
        } else if ("or".equalsIgnoreCase(dataFilterOperator)) {
            sessionQuery.should(query);
        } else {
            throw new IllegalArgumentException("Invalid dataFilterOperator: " + dataFilterOperator);
        }
    }
}
