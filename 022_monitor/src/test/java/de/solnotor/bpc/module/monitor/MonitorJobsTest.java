/*
 * Runs the monitor's access checks, session queries, exporters, timeseries aggregation and column
 * validator against a live OpenSearch index. An embedded OSGi framework holds the core
 * OpenSearchServiceImpl and the MonitorServiceImpl. The index is dropped, recreated with keyword
 * and date fields, filled with four documents and refreshed before the instance m1 is built. m1
 * limits each user to the documents of their organisation. The static client, services and
 * instance are set once in startServicesAndFillIndices, and the tests only read the index.
 */
package de.solnotor.bpc.module.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.monitor.query.SessionBasedQuery;
import de.solnotor.bpc.module.monitor.resource.MonitorDataCsvExporter;
import de.solnotor.bpc.module.monitor.resource.MonitorDataJsonExporter;
import de.solnotor.bpc.module.monitor.resource.MonitorDataXlsxExporter;
import de.solnotor.bpc.module.monitor.resource.response.MonitorTimeseriesAggregationDataField;
import de.solnotor.bpc.module.monitor.resource.response.MonitorTimeseriesAggregationDataImpl;
import de.solnotor.bpc.module.monitor.service.MonitorServiceImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.LongBounds;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The monitor's rules against the OpenSearch of this machine (system property
 * de.solnotor.bpc.core.opensearch.hosts, default http://localhost:9200): an embedded OSGi framework
 * holds the core's OpenSearchService and the monitor's MonitorService; the instance reads the test
 * index monitor-test-data (processes p1..p4).
 */
class MonitorJobsTest {

	/**
	 * This index is deleted and recreated on every run.
	 */
	private static final String DATA = "monitor-test-data";

	private static OpenSearchService openSearchService;
	private static RestHighLevelClient client;
	private static MonitorServiceImpl monitorService;
	private static MonitorModuleInstance instance;

	@BeforeAll
	static void startServicesAndFillIndices() throws Exception {
		// The first FrameworkFactory found on the class path is used. A fresh temporary directory,
		// cleaned on first init, means no bundle state carries over between runs.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("monitor-osgi").toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The configuration proxy answers getSystemPropertyValueAsString from the system property
		// with its default. Every other getter gets false, 0 or null.
		openSearchService = new OpenSearchServiceImpl(context, stub(CoreBundleConfiguration.class));
		context.registerService(OpenSearchService.class, openSearchService, null);
		context.registerService(CoreBundleService.class, stub(CoreBundleService.class), null);
		monitorService = new MonitorServiceImpl(context);
		// The module needs only its bundle here.
		MonitorModule module = new MonitorModule(null);
		module.setModuleBundle(context.getBundle());
		client = openSearchService.getClient();

		// ignore_unavailable keeps the first run, when the index does not exist yet, from failing.
		// The low-level client throws on error statuses.
		put("DELETE", "/" + DATA + "?ignore_unavailable=true", null);
		// Keyword fields make term queries match exact values and allow terms aggregations and
		// sorting on them. The date field "created" feeds the range queries and the daily
		// histogram.
		put("PUT", "/" + DATA, "{\"mappings\":{\"properties\":{\"id\":{\"type\":\"keyword\"},\"STATUS\":{\"type\":\"keyword\"},"
				+ "\"org\":{\"type\":\"keyword\"},\"owner\":{\"type\":\"keyword\"},\"created\":{\"type\":\"date\"}}}}");
		// p1 is OK/a/alice on 01-10, p2 ERROR/a/bob on 01-11, p3 OK/b/bob on 01-12, and p4
		// OK/b/alice on 2023-12-01, before the range the timeseries test uses.
		doc(DATA, "p1", "{\"id\":\"p1\",\"STATUS\":\"OK\",\"org\":\"a\",\"owner\":\"alice\",\"created\":\"2024-01-10T10:00:00Z\"}");
		doc(DATA, "p2", "{\"id\":\"p2\",\"STATUS\":\"ERROR\",\"org\":\"a\",\"owner\":\"bob\",\"created\":\"2024-01-11T10:00:00Z\"}");
		doc(DATA, "p3", "{\"id\":\"p3\",\"STATUS\":\"OK\",\"org\":\"b\",\"owner\":\"bob\",\"created\":\"2024-01-12T10:00:00Z\"}");
		doc(DATA, "p4", "{\"id\":\"p4\",\"STATUS\":\"OK\",\"org\":\"b\",\"owner\":\"alice\",\"created\":\"2023-12-01T10:00:00Z\"}");
		// Without the refresh, searches made right after indexing could miss the new documents.
		put("POST", "/" + DATA + "/_refresh", null);

		// The instance configuration as the module builds it: its defaults plus the instance's settings.
		ModuleConfiguration configuration = ModuleConfigurationBuilder.newInstance().withModuleId("monitor").withInstanceId("m1")
				.addSettingsFromFile(context.getBundle(), "defaults/default_instance_settings.json")
				.addSetting("data_index", DATA, "text")
				.addSetting("column_id", "id", "text")
				.addSetting("data_filter", Map.of("organisations", Map.of("#", List.of(Map.of("term", Map.of("org", "#this.name#"))))), "json")
				.build();
		// This must come after the index and its mapping exist, since the instance's column_config
		// is generated from that mapping.
		instance = new MonitorModuleInstance(module, configuration, "m1");
	}

	@Test
	void accessCheckAnswersOnlyForTheProcessesTheUserMaySee() throws Exception {
		// Alice belongs to organisation "a", so the organisations filter resolves to org=a and she
		// sees p1 and p2.
		UserSession alice = user("alice", "a");
		assertTrue(monitorService.hasUserAccessToProcesses(alice, instance, Set.of("p1", "p2")));
		// One process she may not see, p3 in org b, is enough to make the answer false. An empty
		// set is refused with an exception.
		assertFalse(monitorService.hasUserAccessToProcesses(alice, instance, Set.of("p1", "p3")));
		assertThrows(IllegalArgumentException.class, () -> monitorService.hasUserAccessToProcesses(alice, instance, Set.of()));
		assertEquals(Set.of("p1", "p2"), monitorService.filterAccessAllowedForParentIds(alice, instance, Set.of("p1", "p2", "p3")));
		// The extra STATUS=ERROR filter, read in time zone UTC, narrows her visible p1 and p2 to
		// p2.
		assertEquals(Set.of("p2"), monitorService.filterAccessAllowedForParentIdsWithFilters(alice, instance, Set.of("p1", "p2", "p3"),
				null, "[{\"property\":\"STATUS\",\"operator\":\"term\",\"value\":\"ERROR\"}]", null, "UTC"));
		// The core's configuration index is never shown, whatever the instance names.
		assertFalse(monitorService.isIndexAccessAllowed("bpc-configuration"));
		assertTrue(monitorService.isIndexAccessAllowed(DATA));
	}

	@Test
	void sessionQueryCombinesTheUsersEntriesByTheOperator() throws Exception {
		// Under "users", #this.name# is expected to resolve to the login name (alice). With "and":
		// org a plus owner alice gives p1. With "or": {p1,p2} combined with {p1,p4} gives p1, p2
		// and p4. With only users: p1 and p4. Any other operator throws.
		Map<String, Object> dataFilter = Map.of(
				"baseFilter", List.of(Map.of("term", Map.of("org", "a"))),
				"users", Map.of("#", List.of(Map.of("term", Map.of("owner", "#this.name#")))));
		UserSession alice = user("alice", "a");
		assertEquals(Set.of("p1"), ids(SessionBasedQuery.getQueryBuilder(alice, dataFilter, "and")));
		assertEquals(Set.of("p1", "p2", "p4"), ids(SessionBasedQuery.getQueryBuilder(alice, dataFilter, "or")));
		assertEquals(Set.of("p1", "p4"), ids(SessionBasedQuery.getQueryBuilder(alice, Map.of("users", dataFilter.get("users")), "or")));
		assertThrows(IllegalArgumentException.class, () -> SessionBasedQuery.getQueryBuilder(alice, dataFilter, "xor"));
		assertEquals("[{\"value\":\"alice\"}]", SessionBasedQuery.prepareFilterString(alice, "[{\"value\":\"#user.loginName#\"}]"));
	}

	@Test
	void exportsWriteEveryHitOfAllScrollPagesUpToTheLimit() throws Exception {
		// The columns come from the data index's mapping (generated when the instance was created).
		assertEquals(5, ((List<?>) instance.getConfiguration().getSetting("column_config").getValue()).size());
		// Rows follow the id sort of export(). With limit 3, four lines come out (header plus
		// three rows), which spans both scroll pages of two hits each.
		MonitorDataCsvExporter csv = new MonitorDataCsvExporter(instance, openSearchService.getMappingMetaData(DATA), List.of("id", "STATUS"), false, "UTC", null);
		csv.setColumnSeparator(";");
		assertEquals(List.of("id;STATUS", "p1;OK", "p2;ERROR", "p3;OK", "p4;OK"), new String(export(csv::writeSearchResponseToOutputStream, null), StandardCharsets.UTF_8).lines().toList());
		assertEquals(4, new String(export(csv::writeSearchResponseToOutputStream, 3), StandardCharsets.UTF_8).lines().count());

		// A null column list exports every column. getLastRowNum is zero-based, so 4 means a
		// header in row 0 and p1..p4 in rows 1..4.
		MonitorDataXlsxExporter xlsx = new MonitorDataXlsxExporter(instance, openSearchService.getMappingMetaData(DATA), null, false, null);
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export(xlsx::writeSearchResponseToOutputStream, null)))) {
			assertEquals(4, workbook.getSheetAt(0).getLastRowNum());
			// columnOf is used because the position of the id column is not fixed.
			assertEquals("p4", workbook.getSheetAt(0).getRow(4).getCell(columnOf(workbook, "id")).getStringCellValue());
		}

		// Limit 2 keeps p1 and p2, but totalCount stays 4, the tracked total of all hits. Jackson
		// reads small numbers as Integer, which is why the expected value is the int 4.
		MonitorDataJsonExporter json = new MonitorDataJsonExporter(instance, openSearchService.getMappingMetaData(DATA), List.of("id"), false, "UTC", null);
		assertEquals(Map.of("totalCount", 4, "data", List.of(Map.of("id", "p1"), Map.of("id", "p2"))), new ObjectMapper().readValue(export(json::writeSearchResponseToOutputStream, 2), Map.class));
	}

	@Test
	void timeseriesAggregationGivesRowsPerDayAndTheDistinctValues() throws Exception {
		// The aggregations as Monitor.getMonitorTimeseriesAggregation requests them.
		SearchResponse inRange = client.search(new SearchRequest(DATA).source(new SearchSourceBuilder().size(0)
				.query(QueryBuilders.rangeQuery("created").gte("2024-01-10").lte("2024-01-12T23:59:59Z"))
				.aggregation(AggregationBuilders.dateHistogram("tsAgg").field("created").calendarInterval(DateHistogramInterval.DAY)
						.format("yyyy-MM-dd").timeZone(ZoneId.of("UTC")).minDocCount(0).extendedBounds(new LongBounds("2024-01-10", "2024-01-12"))
						.subAggregation(AggregationBuilders.terms("fieldAgg").field("STATUS").missing("!")))
				.aggregation(AggregationBuilders.terms("distinctValues").field("STATUS").missing("!"))), RequestOptions.DEFAULT);
		// Only p4 was created before 2024-01-10, so this response holds OK with a count of 1.
		SearchResponse before = client.search(new SearchRequest(DATA).source(new SearchSourceBuilder().size(0)
				.query(QueryBuilders.rangeQuery("created").lt("2024-01-10"))
				.aggregation(AggregationBuilders.terms("distinctValues").field("STATUS").missing("!"))), RequestOptions.DEFAULT);

		// The expected first row is "beforestart", built from the second response, with no
		// totalCount. Then comes one row per day. Since records are equal only when both name and
		// count match, OK 1 (before the range) and OK 2 (in the range) are separate fields beside
		// ERROR 1.
		MonitorTimeseriesAggregationDataImpl data = new MonitorTimeseriesAggregationDataImpl(inRange, before, null);
		assertEquals(List.of(Map.of("date", "beforestart", "OK", 1L), Map.of("date", "2024-01-10", "totalCount", 1L, "OK", 1L),
				Map.of("date", "2024-01-11", "totalCount", 1L, "ERROR", 1L), Map.of("date", "2024-01-12", "totalCount", 1L, "OK", 1L)), data.getData());
		assertEquals(Set.of(new MonitorTimeseriesAggregationDataField("OK", 1L), new MonitorTimeseriesAggregationDataField("OK", 2L),
				new MonitorTimeseriesAggregationDataField("ERROR", 1L)), data.getFields());
	}

	@Test
	void columnConfigRefusesAMinWidthThatIsNoPositiveInteger() throws Exception {
		// minWidth 64 passes. The int 0 and the string "64" are each expected to fail validation.
		MonitorModuleInstanceSettingValidator validator = new MonitorModuleInstanceSettingValidator();
		SimpleSettingImpl setting = new SimpleSettingImpl(instance.getConfiguration().getSetting("column_config"));
		setting.setValue(new java.util.ArrayList<>(List.of(Map.of("dataIndex", "id", "minWidth", 64))));
		validator.validate(setting);
		for (Object minWidth : List.of(0, "64")) {
			setting.setValue(new java.util.ArrayList<>(List.of(Map.of("dataIndex", "id", "minWidth", minWidth))));
			assertThrows(ValidationException.class, () -> validator.validate(setting));
		}
	}

	/**
	 * The parameters match writeSearchResponseToOutputStream, so each exporter fits as a method
	 * reference. A null limit gives all hits, as the first CSV assertion expects.
	 */
	private interface Exporter {
		void write(RestHighLevelClient client, SearchResponse response, Integer limit, java.io.OutputStream out) throws Exception;
	}

	/**
	 * Runs an export over the data index as Monitor does: a scrolled search, here two hits a page.
	 */
	private static byte[] export(Exporter exporter, Integer limit) throws Exception {
		// The scroll context is kept for 60 s. Two hits per page force the exporters to follow the
		// scroll for four documents. Sorting by id fixes the order p1..p4, and trackTotalHits
		// makes the total exact.
		SearchRequest request = new SearchRequest(DATA).scroll(new TimeValue(60000L))
				.source(new SearchSourceBuilder().size(2).sort("id").trackTotalHits(true));
		SearchResponse response = client.search(request, RequestOptions.DEFAULT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			exporter.write(client, response, limit, out);
		} finally {
			// Done in finally so the scroll context is released even when the exporter throws.
			openSearchService.releaseScrollId(response.getScrollId());
		}
		return out.toByteArray();
	}

	/**
	 * Scans header row 0 left to right and returns the first cell whose text equals the header.
	 */
	private static int columnOf(XSSFWorkbook workbook, String header) {
		for (int cell = 0; ; cell++) {
			if (header.equals(workbook.getSheetAt(0).getRow(0).getCell(cell).getStringCellValue())) {
				return cell;
			}
		}
	}

	/**
	 * The default result size of 10 covers all four documents. Hit ids are the document ids p1..p4
	 * used by doc().
	 */
	private static Set<String> ids(QueryBuilder query) throws Exception {
		SearchResponse response = client.search(new SearchRequest(DATA).source(new SearchSourceBuilder().query(query)), RequestOptions.DEFAULT);
		return java.util.Arrays.stream(response.getHits().getHits()).map(hit -> hit.getId()).collect(java.util.stream.Collectors.toSet());
	}

	/**
	 * The body is optional because DELETE and _refresh need none.
	 */
	private static void put(String method, String endpoint, String json) throws Exception {
		Request request = new Request(method, endpoint);
		if (json != null) {
			request.setJsonEntity(json);
		}
		client.getLowLevelClient().performRequest(request);
	}

	private static void doc(String index, String id, String json) throws Exception {
		put("PUT", "/" + index + "/_doc/" + id, json);
	}

	/**
	 * Roles and rights are empty lists, so access comes only from the organisation and the login
	 * name.
	 */
	private static UserSession user(String loginName, String organisation) {
		Organisation org = stub(Organisation.class, "getName", organisation);
		return stub(UserSession.class, "getLoginName", loginName, "getOrganisations", List.of(org), "getRoles", List.of(), "getRights", List.of());
	}

	/**
	 * A test double of a core interface: the given methods answer the given values; a getter with
	 * a default argument answers it, except the OpenSearch hosts, which come from the system property.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Object... answers) {
		// Answers are name/value pairs searched in order, and the first match wins. boolean, int
		// and long return types get false, 0 and 0L, because a proxy returning null for a
		// primitive type fails with NullPointerException.
		return (T) Proxy.newProxyInstance(MonitorJobsTest.class.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
			for (int i = 0; i < answers.length; i += 2) {
				if (answers[i].equals(method.getName())) {
					return answers[i + 1];
				}
			}
			if (method.getName().equals("getSystemPropertyValueAsString")) {
				return System.getProperty((String) args[0], (String) args[1]);
			}
			Class<?> returnType = method.getReturnType();
			return returnType == boolean.class ? false : returnType == int.class ? 0 : returnType == long.class ? 0L : null;
		});
	}
}
