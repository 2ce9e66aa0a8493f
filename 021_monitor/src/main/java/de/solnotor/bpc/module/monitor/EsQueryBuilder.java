package de.solnotor.bpc.module.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Helferklasse für die Erzeugung von ElasticSearch Queries aus verschiedenen Komponenten / Objekten
 * Dabei kann die QueryBuilder Klasse nicht ersetzt werden sondern bietet eine anwendungsfallbezogene nutzung z.B. für unsere definierten object (z.B. MonitorDataFilter)
 * 
 */
public class EsQueryBuilder {
    
    private final static Logger LOG = Logger.getLogger(EsQueryBuilder.class.getName());
    
    /* Filter Config Keys */
    public static final String DATA_FILTER_BASEFILTER_KEY = "baseFilter";
    public static final String DATA_FILTER_ORGANISATIONS_KEY = "organisations";
    public static final String DATA_FILTER_ROLES_KEY = "roles";
    public static final String DATA_FILTER_RIGHTS_KEY = "rights";
    public static final String DATA_FILTER_USERS_KEY = "users";
    
    /** Eine Liste von Filterbedingungen in Form von MonitorDataFilter-Objekte wird in einem AND-verknuepften BooleanQuery geformt. */
    public static QueryBuilder prepareEsQuery( String query, String filter, List<QueryBuilder> additionalQuerys, String index, EsIndexMapping indexMapping, String timezoneId ) {
        LOG.fine("prepareEsQuery query=" + query +", filter=" + filter +", additionalQuerys=" + additionalQuerys +", index=" + index +", indexMapping=..., timezoneId=" + timezoneId);
        
        List<QueryBuilder> queryArray = new ArrayList<>();

        if (additionalQuerys != null) {
            queryArray.addAll(additionalQuerys);
        }

        if (!StringUtil.isNullOrEmpty(query)) {
            queryArray.add( QueryBuilders.queryStringQuery(query).defaultOperator(Operator.AND) );
        }
        
        if (!StringUtil.isNullOrEmpty(filter)) {
            // If parsing or building fails partway, a match-none query is added, so the search
            // returns nothing rather than results with only part of the filters.
            try {
                for ( MonitorDataFilter f : MonitorDataFilter.fromJsonArray(filter) ) {
                    queryArray.add( getQueryForFilter(f, index, indexMapping, timezoneId) );
                }
            } catch ( Exception ex ) {
                LOG.log(Level.SEVERE, "Parse JSON filter to MonitorDataFilter list failed.", ex);
                queryArray.add( new MatchNoneQueryBuilder() );
            }
        }
        
        // A bool query without clauses matches every document, so no query and no filter give an
        // unrestricted search.
        BoolQueryBuilder esFinalQuery = QueryBuilders.boolQuery();
        
        if( queryArray.size() > 0 ) {
            BoolQueryBuilder bqb = QueryBuilders.boolQuery();
            for( QueryBuilder qb : queryArray ) {
                bqb.must( qb );
            }
            
            // Wrapping the parts in filter context combines them with AND and skips relevance
            // scoring.
            esFinalQuery = esFinalQuery.filter( bqb );
        }

        return esFinalQuery;
    }
    
    /**
     * Ermittelt eine Filterbedingung aus der Konfiguration und den Benutzerzuwendungn (Rollen, Rechten, Organisationen, Benutzer) an die Anfrage.
     * Der Name der Organisation oder der Rolle oder des Benutzers dient hierbei als Zugeordneter Key fuer eine Liste von Filter-Objekten.
     * Zur Filtereinschraenkung eines Indexes werden folgende Strukturen ermittelt:
     * <ul>
     * <li>baseFilter=Array von Queries, die UND-verknuepft werden</li>
     * <li>organisations=Map von Organisationsnamen auf Arrays von Query-Objekten, die UND-verknuepft werden
     * <ul><li>über "#" und "#this.name#" kann der Name der aktuellen Organisation für eine Filterbedingung übernommen werden.</li>
     * </ul>
     * </li>
     * <li>roles=Map von Rollennamen auf Arrays von Query-Objekten, die UND-verknuepft werden
     * <ul><li>über "#" und "#this.name#" kann der Name der aktuellen Rolle für eine Filterbedingung übernommen werden.</li>
     * </ul>
     * </li>
     * <li>rights=Map von Rechtenamen auf Arrays von Query-Objekten, die UND-verknuepft werden
     * <ul><li>über "#" und "#this.name#" kann der Name des aktuellen Rechts für eine Filterbedingung übernommen werden.</li>
     * </ul>
     * </li>
     * <li>users=Map von Loginnamen auf Arrays von Query-Objekten, die UND-verknuepft werden
     * <ul><li>über "#" und "#this.name#" kann der Loginname des Benutzers für eine Filterbedingung übernommen werden.</li>
     * </ul>
     * </li>
     * </ul>
     * @param session Die Sitzung des Benutzers.
     * @param dataFilterConfig Die Filterkonfiguration.
     * @return Ein Boolean-Query welches ODER-verknuepfte Teilbedingungen enthalten kann.
     * @throws IOException Tritt beim Lesen der JSON-Defintionen der Filterbedingungen auf.
     */
    public static QueryBuilder getSessionBasedQuery( UserSession session, Map<String, Object> dataFilterConfig) throws IOException {
        LOG.info("getSessionBasedQuery");
        
        BoolQueryBuilder sessionQuery = null;
        
        if( dataFilterConfig == null ) {
            LOG.warning( "No filter config found" );
            return QueryBuilders.matchAllQuery();
        }

        BoolQueryBuilder baseQuery = QueryBuilders.boolQuery();
        if( dataFilterConfig.containsKey( DATA_FILTER_BASEFILTER_KEY ) ) {
            // The configuration values are cast without checks. A structure other than a list of
            // maps here, or a map of lists below, fails with ClassCastException.
            baseQuery = getQueryForList( (List<Map<String, Object>>)dataFilterConfig.get( DATA_FILTER_BASEFILTER_KEY ), session );
        }

        if( baseQuery.hasClauses() ) {
            LOG.info( "add baseQuery" );
            // Every part is added as a should clause of sessionQuery. A document passes if the
            // base filter or any of the role, right, organisation or user filters matches it.
            sessionQuery = QueryBuilders.boolQuery().should( baseQuery );
        }
        else {
            // Starts empty; if no further clauses are added, everything matches (see below).
            sessionQuery = QueryBuilders.boolQuery();
        }

        // Rollen
        if( dataFilterConfig.containsKey( DATA_FILTER_ROLES_KEY ) ) {
            BoolQueryBuilder roleQuery = QueryBuilders.boolQuery();

            Map<String, List<Map<String, Object>>> roles = (Map)dataFilterConfig.get( DATA_FILTER_ROLES_KEY );

            List<Role> sessionRoles = session.getRoles();

            // Keys are matched against exact role names. Within one entry, getQueryForList
            // combines the filter objects with AND.
            for( Role role : sessionRoles ) {
                if( roles.containsKey( role.getName() ) ) {
                    roleQuery.should( getQueryForList( roles.get( role.getName() ), session ) );
                }
            }

            if( roles.containsKey( "#" ) ) {    // platzhalter fuer die aktuelle auswertung, "#this.name#" wird durch den Rollennamen ersetzt
                for( Role role : sessionRoles ) {
                    // The "#" template yields one clause per session role. Only "#this.name#" is
                    // replaced here, and "#user.loginName#" is not, because no session is passed
                    // on.
                    roleQuery.should( getReplacedQueryForList( roles.get( "#" ), "#this.name#", role.getName() ) );
                }
            }

            if( roleQuery.hasClauses() ) {
                LOG.info("add roleQuery");
                sessionQuery.should( roleQuery );
            }
        }
        
        // Rechte
        if( dataFilterConfig.containsKey( DATA_FILTER_RIGHTS_KEY ) ) {
            BoolQueryBuilder rightQuery = QueryBuilders.boolQuery();

            Map<String, List<Map<String, Object>>> rights = (Map)dataFilterConfig.get( DATA_FILTER_RIGHTS_KEY );

            List<Right> sessionRights = session.getRights();

            for( Right right : sessionRights ) {
                if( rights.containsKey( right.getName() ) ) {
                    rightQuery.should( getQueryForList( rights.get( right.getName() ), session ) );
                }
            }

            if( rights.containsKey( "#" ) ) {    // platzhalter fuer die aktuelle auswertung, "#this.name#" wird durch den Rechtenamen ersetzt
                for( Right right : sessionRights ) {
                    rightQuery.should( getReplacedQueryForList( rights.get( "#" ), "#this.name#", right.getName() ) );
                }
            }

            if( rightQuery.hasClauses() ) {
                LOG.info("add rightQuery");
                sessionQuery.should( rightQuery );
            }

        }
        
        // Organisationen
        if( dataFilterConfig.containsKey( DATA_FILTER_ORGANISATIONS_KEY ) ) {
            BoolQueryBuilder organisationQuery = QueryBuilders.boolQuery();

            Map<String, List<Map<String, Object>>> organisations = (Map)dataFilterConfig.get( DATA_FILTER_ORGANISATIONS_KEY );

            List<Organisation> sessionOrganisations = session.getOrganisations();

            for( Organisation org : sessionOrganisations ) {
                if( organisations.containsKey( org.getName() ) ) { // Filter fuer diese Organisation
                    organisationQuery.should( getQueryForList( organisations.get( org.getName() ), session ) );
                }
            }

            if( organisations.containsKey( "#" ) ) {    // platzhalter fuer die aktuelle auswertung, "#this.name#" wird durch den Organisationsnamen ersetzt
                for( Organisation org : sessionOrganisations ) {
                    organisationQuery.should( getReplacedQueryForList( organisations.get( "#" ), "#this.name#", org.getName() ) );
                }
            }

            if( organisationQuery.hasClauses() ) {
                LOG.info("add organisationQuery");
                sessionQuery.should( organisationQuery );
            }
        }
        
        // Benutzer
        if( dataFilterConfig.containsKey( DATA_FILTER_USERS_KEY ) ) {
            BoolQueryBuilder organisationQuery = QueryBuilders.boolQuery();

            Map<String, List<Map<String, Object>>> users = (Map)dataFilterConfig.get( DATA_FILTER_USERS_KEY );

            String userName = session.getLoginName();

            // Users are matched by login name only, so this block adds at most one named clause
            // and one template clause.
            if( users.containsKey( userName ) ) { // Filter fuer diesen Benutzer
                organisationQuery.should( getQueryForList( users.get( userName ), session ) );
            }

            if( users.containsKey( "#" ) ) {    // platzhalter fuer die aktuelle auswertung, "#this.name#" wird durch den Loginnamen ersetzt
                organisationQuery.should( getReplacedQueryForList( users.get( "#" ), "#this.name#", userName ) );
            }

            if( organisationQuery.hasClauses() ) {
                LOG.info("add organisationQuery");
                sessionQuery.should( organisationQuery );
            }

        }
        
        return sessionQuery.hasClauses() ? sessionQuery : QueryBuilders.matchAllQuery();
    }
    
    public static QueryBuilder getQueryForMap(Map<String, Object> filterMap, UserSession session) throws JsonProcessingException {
        // Platzhalter "#user.loginName#" wird durch den Loginnamen ersetzt
        ObjectMapper om = new ObjectMapper();
        // The filter map is serialized to JSON and sent as a wrapper query, so placeholder
        // replacement works on that JSON text.
        return QueryBuilders.wrapperQuery(prepareFilterString(session, om.writeValueAsString(filterMap)));
    }
    
    /**
     * Erstellt ein BooleanQuery welches alle Bedingungen aus Liste von Filter-Objekten mit UND verknuepft.
     * @param filterList Die Liste von Filterbedingungen in Form von JSON-Queries.
     * @param session Die Sitzung des Benutzers.
     * @return Die JSON-Query mit UND-verknuepften Teilbedingungen.
     * @throws IOException 
     */
    public static BoolQueryBuilder getQueryForList( List<Map<String, Object>> filterList, UserSession session) throws IOException {
        LOG.info("getQueryForList");

        BoolQueryBuilder query = QueryBuilders.boolQuery();
        for( Map<String, Object> filterMap : filterList ) {
            LOG.info("add wrapperQuery");
            query.must( getQueryForMap(filterMap, session) );
        }
        
        return query;
    }

    
    /**
     *
     * @param filterList Eine Liste von Filter-Objekten, die sich in ihrer Definition auf ein Stringersetzungs-Muster beziehen.
     * @param pattern Das zu ersetzende Muster.
     * @param replaceString Der String der das Muster dann ersetzen soll.
     * @return Die Query mit UND-verknuepften Teilbedingungen, in denen das Muster ersetzt wurde.
     * @throws IOException 
     */
    private static BoolQueryBuilder getReplacedQueryForList(List<Map<String, Object>> filterList, String pattern, String replaceString) throws IOException {
        LOG.fine("getReplacedQueryForList filterList=" + filterList +", pattern=" + pattern +", replaceString=" + replaceString);

        // The name is passed through JsonUtil.crunchifyJSONEscapeUtil because it is inserted into
        // serialized JSON text.
        if( ! StringUtil.isNullOrEmpty(replaceString) ) {
            replaceString = JsonUtil.crunchifyJSONEscapeUtil(replaceString);
        }
        
        ObjectMapper om = new ObjectMapper();

        BoolQueryBuilder query = QueryBuilders.boolQuery();
        for( Map<String, Object> filterMap : filterList ) {
            LOG.info("add wrapperQuery");
            
            // replaceAll treats the pattern as a regular expression. quoteReplacement keeps "$"
            // and "\" in the name literal.
            String filterAsString = om.writeValueAsString(filterMap);
            // the pattern string is replaced within the serialized filter
            String filterAsStringWithPatternReplaced = filterAsString.replaceAll(pattern, Matcher.quoteReplacement(replaceString));
            
            query.must( QueryBuilders.wrapperQuery(filterAsStringWithPatternReplaced) );
        }

        return query;
    }
    
    /**
     * Erzeugt ein Query fuer eine Filterbedingung.
     * @param filter Eine Filterbedingung
     * @param index Der Index auf den sich die Bedingung bezieht.
     * @param indexMapping Das Mapping des Index.
     * @param timezoneId Die Zeitzone fuer Datumsbereiche.
     * @return Das Query fuer die Filterbedingung.
     */
    public static QueryBuilder getQueryForFilter(MonitorDataFilter filter, String index, EsIndexMapping indexMapping, String timezoneId) {
        LOG.fine("getQueryForFilter filter=" + filter +", index=" + index +", indexMapping=..., timezoneId=" + timezoneId);
        
        QueryBuilder query;
        
        // Comparison operators build a range query and "term" builds an exact term query. Every
        // other operator is resolved through the index mapping.
        if( Arrays.asList( new String[] {"gt","gte","lt","lte", ">", ">=","<","<="} ).contains( filter.getOperator().toLowerCase() ) ) {
            query = createRangeQuery(index, indexMapping, filter.getProperty(), filter.getValue(), filter.getOperator(), timezoneId);
            LOG.fine("add range query: " + query);
        }
        else if( filter.getOperator().equalsIgnoreCase("term") ) {
            // For "term" the property is used as given, with no multi-field or type resolution.
            query = QueryBuilders.termQuery(filter.getProperty(), filter.getValue());
            LOG.fine("add term query: " + query);
        }
        else {
            String property = filter.getProperty();
            String fieldType = indexMapping.getFieldType(property);

            // Text and keyword fields go through createTextQuery and its wildcard rules. Other
            // non-boolean types get an exact term query.
            boolean textField = fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("keyword");
            boolean booleanField = fieldType.equalsIgnoreCase("boolean");

            String source = filter.getSource();
            // multiField Raw/Lowercase usw etc
            if (source != null && source.length() > 0 && indexMapping.hasMultiField(property, source)) {
                property = property + "." + source;
            }
            
            if (booleanField) {
                // For boolean fields, multiple values collapse into one term that is true if any
                // value counts as true.
                query = QueryBuilders.termQuery(property, getFilterValueAsBoolean(filter));
            } else if (filter.hasMultiValues()) {
                // ein Boolean-Query wird gebaut welches alle Werte enthaelt
                BoolQueryBuilder multiQuery = QueryBuilders.boolQuery();
                
                // The values are only should clauses, so a document must match at least one of
                // them.
                for (String val: filter.getValues()) {
                    if (textField) {
                        multiQuery.should( createTextQuery(property, val, source, filter.getOperator()) );
                    } else {
                        multiQuery.should( QueryBuilders.termQuery(property, val) );
                    }
                }
                
                query = multiQuery;
            }
            else {
                if (textField) {
                    // Textfeld: Wildcard-Suche
                    query = createTextQuery(property, filter.getValue(), source, filter.getOperator());
                } else {
                    LOG.info("create a simple term query for type " + fieldType + " with property = value");
                    query = QueryBuilders.termQuery(property, filter.getValue());
                }
            }
        }

        // Inversion wraps whatever query was built, including range and term queries.
        if (filter.isInvert()) {
            query = QueryBuilders.boolQuery().mustNot(query);
        }
        
        return query;
    }
    
    private static boolean getFilterValueAsBoolean(MonitorDataFilter filter) {
        if (filter.hasMultiValues()) {
            for (String value: filter.getValues()) {
                if (isBooleanTrue(value)) {
                    return true;
                }
            }
            
            return false;
        } else {
            return isBooleanTrue(filter.getValue());
        }
    }
    
    private static boolean isBooleanTrue(String filterValue) {
        // The comparison is case-insensitive, and null or any other value counts as false.
        return (filterValue != null && Arrays.asList( new String[] {"true","1","ja","yes","on"} ).contains( filterValue.toLowerCase() ) );
    }
    
    /**
     * erstellt sort Objekte die der Elasticsearch API weiter gegeben werden koennen
     *
     * @param sortJson Ein Array mit Sortation-Bedingung
     * @param index
     * @param indexMapping
     * @return Liste von SortBuilder
     */
    public static List<SortBuilder> prepareEsSort( String sortJson, String index, EsIndexMapping indexMapping ) throws IOException {
        LOG.info("prepareEsSort sortJson=" + sortJson +", index=" + index +", indexMapping=...");
        
        // A null sort string yields an empty list.
        if ( sortJson != null ) {
            List<MonitorDataSort> sortArray = MonitorDataSort.fromJsonArray(sortJson);
            return prepareEsSort(sortArray, index, indexMapping);
        }
        
        return new ArrayList<>();
    }

    public static List<SortBuilder> prepareEsSort( List<MonitorDataSort> sortArray, String index, EsIndexMapping indexMapping ) {
        LOG.info("prepareEsSort sortArray=" + sortArray +", index=" + index +", indexMapping=...");

        List<SortBuilder> result = new ArrayList<>();

        if ( sortArray != null ) {
            for ( MonitorDataSort sorter : sortArray ) {
                result.add( prepareEsSort( sorter, index, indexMapping ) );
            }
        }

        return result;
    }
    
    public static SortBuilder prepareEsSort( MonitorDataSort sorter, String index, EsIndexMapping indexMapping ) {
        LOG.info("prepareEsSort sorter=" + sorter +", index=" + index +", indexMapping=...");

        String property = sorter.getProperty();
        // The lowercase subfield takes precedence over raw. Without either, the main field is
        // sorted.
        if (indexMapping.hasMultiField(sorter.getProperty(), "lowercase")) {
            property += ".lowercase";
        } else if (indexMapping.hasMultiField(sorter.getProperty(), "raw")) {
            property += ".raw";
        }
        // SortOrder.valueOf needs the exact constant name ASC or DESC and throws
        // IllegalArgumentException otherwise. unmappedType lets indices that lack this field be
        // sorted instead of failing.
        return SortBuilders.fieldSort(property).order( SortOrder.valueOf(sorter.getDirection()) ).unmappedType("keyword");
    }

    /**
     * Erzeugt ein Bereichsquery fuer den angegebenen Vergleichsoperator.
     */
    private static QueryBuilder createRangeQuery( String index, EsIndexMapping indexMapping, String property, String value, String operator, String timezoneId ) {
        LOG.finest("createRangeQuery index=" +index +", indexMapping=..., property=" + property +" value=..., operator=" + operator +", timezoneId=" + timezoneId);

        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(property);
        // The time zone is set only for date fields. getFieldType resolves a dotted name to its
        // main field.
        if (!StringUtil.isNullOrEmpty(timezoneId) && indexMapping.getFieldType(property).equals("date")) {
            rangeQueryBuilder.timeZone(timezoneId);
        }
        
        switch ( operator.toLowerCase() ) {
            case "gt":
            case ">":
                rangeQueryBuilder.gt(value);
                break;
            case "gte":
            case ">=":
                rangeQueryBuilder.gte(value);
                break;
            case "lt":
            case "<":
                rangeQueryBuilder.lt(value);
                break;
            case "lte":
            case "<=":
                rangeQueryBuilder.lte(value);
                break;
        }
        
        return rangeQueryBuilder;
    }
    
    /**
     * Erzeugt ein Text-Query ohne Operator.
     * @param property
     * @param value
     * @param source
     * @return
     */
    private static QueryBuilder createTextQuery(String property, String value, String source) {
        return createTextQuery(property, value, source, "");
    }
    
    /**
     * Beinhaltet die Logik was ein Wert bedeuten kann. Unterstützt:<br>
     * - "!" bzw. "*!*" (nicht ausgefüllt suchen)<br>
     * - "*!TERM" (alle Werte ausser TERM)<br>
     * - "*" am Anfang oder Ende (normale Wildcards)<br>
     * @param property
     * @param value
     * @param source
     * @param operator
     * @return
     */
    private static QueryBuilder createTextQuery(String property, String value, String source, String operator) {
        LOG.info("createTextQuery property=" + property +", value=" + value +", source=" + source +", operator=" + operator);

        QueryBuilder q = null;
        
        // Only a raw source keeps the value's case, and every other source is matched in
        // lowercase.
        if (source == null || !source.equalsIgnoreCase("raw")) {
            value = value.toLowerCase();
        } 
        
        // Ueber operator = "=*" kann die Suche mit einem Wildcard auf den Anfang oder das Ende erzwungen werden -> value "*test" entspricht dann "=*" + "test"
        // Dieses Verhalten ist von der Angabe von Wildcards unabhaengig
        if (operator.equalsIgnoreCase("=*") && !value.endsWith("*")) {
            value = value + "*";
        }
        if (operator.equalsIgnoreCase("=*") && !value.startsWith("*")) {
            value = "*" + value;
        }

        LOG.info("Using as text query value: " + value);
        
        // This is checked after the "=*" wrapping, so "!" with "=*" becomes "*!*" and still lands
        // here. Likewise "!abc" with "=*" becomes "*!abc*" and excludes "abc*" below.
        if (value.equals("*!*") || value.equals("!")) {
            // nur leere bzw. fehlende Werte
            q = QueryBuilders.boolQuery()
                    .should( QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(property)) )
                    .should( QueryBuilders.termsQuery(property, new String[] {""}) );
        } else {
            // For example, "*!abc" excludes values that match the wildcard "abc".
            if (value.startsWith("*!")) {
                // alle ausser den passenden Werten
                q = QueryBuilders.boolQuery().mustNot(QueryBuilders.wildcardQuery(property, value.substring(2)));
            } else {
                q = QueryBuilders.wildcardQuery(property, value);
                LOG.fine("add  query: " + q);
            }
        }
        
        return q;
    }
    
    private static String prepareRegexString(String value) {
        String regexString = value;
        if (value.startsWith("*")) {
            regexString = regexString.substring(1);
            regexString = "*" + Pattern.quote(regexString);
        } else {
            regexString = Pattern.quote(regexString);
        }
        return regexString;
    }
    
    /**
     * Erstellt ein Datumbereichsquery. Feld und Zeitzone muessen angegeben sein.
     * @param dateField
     * @param startDate
     * @param endDate
     * @param timezoneId
     * @return Das Bereichsquery oder null.
     */
    public static QueryBuilder getDateRangeQuery( String dateField, String startDate, String endDate, String timezoneId ) {
        LOG.finest("getDateRangeQuery");
        
        QueryBuilder dateRangeQuery = null;
        
        // Returns null unless the field, the time zone and at least one date are given. Both dates
        // give an inclusive range, while a single start or end bound is exclusive. The three
        // branches exclude each other.
        if (!StringUtil.isNullOrEmpty(dateField) && !StringUtil.isNullOrEmpty(timezoneId)) {
            if (!StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {
                // Dates may be given as "yyyy-MM-dd HH:mm:ss", as ISO date/time or as epoch
                // milliseconds.
                dateRangeQuery = QueryBuilders.rangeQuery(dateField).gte(startDate).lte(endDate)
                    .timeZone(timezoneId).format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }

            if (StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {
                dateRangeQuery = QueryBuilders.rangeQuery(dateField).lt(endDate)
                    .timeZone(timezoneId).format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }

            if (!StringUtil.isNullOrEmpty(startDate) && StringUtil.isNullOrEmpty(endDate)) {
                dateRangeQuery = QueryBuilders.rangeQuery(dateField).gt(startDate)
                    .timeZone(timezoneId).format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }
        }
        
        return dateRangeQuery;
    }
    
    /**
     * Die Abfrage ueberspringt alle Dokumente von Percolatoren.
     * @return Das Query.
     */
    public static QueryBuilder getSkipPercolatorDocumentsQuery() {
        return QueryBuilders.boolQuery().mustNot( QueryBuilders.existsQuery("_percolator_query") );
    }
    
    /**
     * Ersetzt den Platzhalter "#user.loginName#" im String durch den Loginnamen des Benutzers.
     * @param userSession
     * @param filterString
     * @return Der String mit ersetztem Platzhalter.
     */
    public static String prepareFilterString(UserSession userSession, String filterString) {
        // Without a filter string or a session, the input is returned unchanged.
        if (filterString != null && userSession != null) {
            String loginName = userSession.getLoginName();
            if (!StringUtil.isNullOrEmpty(loginName)) {
                // JSON-escapen und als literalen Ersetzungstext behandeln
                loginName = Matcher.quoteReplacement(JsonUtil.crunchifyJSONEscapeUtil(loginName));
            }
            // replaceAll treats the placeholder as a regular expression. The quoted replacement
            // keeps "$" and "\" in the login name literal.
            return filterString.replaceAll("#user.loginName#", loginName);
        } else {
            return filterString;
        }
    }
    
}
