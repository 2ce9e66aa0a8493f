package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.XContentBuilderUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Keeps one index mapping in line with the result set's columns. The put-mapping request and the
 * attachments pipeline are redone only when the column names or types change.
 */
public class OpenSearchIndexMappingUpdater {

	private static final Logger LOGGER = LogManager.getLogger(OpenSearchIndexMappingUpdater.class);

	private final String loggingPrefix;
	private final ReplicationTarget target;
	/**
	 * Null means nothing is prepared yet (after construction or reset), so the next using() call
	 * always prepares.
	 */
	private Integer indexMappingPreparedHashCode;

	public OpenSearchIndexMappingUpdater(final String loggingPrefix, final ReplicationTarget target) {
		this.loggingPrefix = loggingPrefix;
		this.target = target;
		this.indexMappingPreparedHashCode = null;
	}

	public void reset() {
		LOGGER.info("{}: reset", loggingPrefix);
		this.indexMappingPreparedHashCode = null;
	}

	public void using(final OpenSearchService oss, final ResultSet rs) throws ReplicationJobException, OpenSearchRelatedException {
		LOGGER.info("{}: using oss=..., rs=...", loggingPrefix);
		// check if the database columns have changed since the last time
		final Integer dbColumnsHashCode = getDatabaseColumnsHashCode(rs);
		// A null hash (metadata failure) keeps the stored value null, so every later call prepares
		// again. If preparing throws, the hash is not stored, so the next call retries.
		if (indexMappingPreparedHashCode==null || !indexMappingPreparedHashCode.equals(dbColumnsHashCode)) {
			// before doing anything else, we update the index mapping with all detected fields
			prepareIndexMapping(oss, rs);
			// prepare the attachments pipeline for the index
			oss.prepareAttachmentsPipeline(target.getIndex());
			// remember the new hash, so we can check again whether the database columns have changed by the next time
			indexMappingPreparedHashCode = dbColumnsHashCode;
		}
	}

	/**
	 * Utility method for getting the result set meta data used to calculate a hash code of the column names and their types.
	 * This hash code can be used to check whether something has changed or not.
	 */
	private Integer getDatabaseColumnsHashCode(final ResultSet rs) {
		LOGGER.debug("{}: getDatabaseColumnsHashCode rs=...", loggingPrefix);
		try {
			// The TreeMap sorts by column name, so column order does not change the hash. A
			// repeated column name keeps only its last type. Example: columns B (type 12) and A
			// (type 4) always give "A=4|B=12|".
			final Map<String, Integer> hashParts = new TreeMap<>();
			final ResultSetMetaData rsmd = rs.getMetaData();
			final int colCount = rsmd.getColumnCount();
			for (int i=1; i<=colCount; i++) {
				hashParts.put(rsmd.getColumnName(i), rsmd.getColumnType(i));
			}
			final StringBuilder hash = new StringBuilder();
			hashParts.forEach((columnName,columnType) -> {
				hash.append(columnName).append("=").append(columnType).append("|");
			});
			// Only this 32-bit String hash is kept, not the column list itself.
			return hash.toString().hashCode();
		} catch(Exception e) {
			LOGGER.warn("{}: Could not create the database columns hash", loggingPrefix);
			// Any failure gives null, which using() treats as a change.
			return null;
		}
	}

	private void prepareIndexMapping(final OpenSearchService oss, final ResultSet rs) throws ReplicationJobException {
		LOGGER.debug("{}: prepareIndexMapping oss=..., rs=...", loggingPrefix);
		try {
			LOGGER.debug("{}: prepareIndexMapping : {}", loggingPrefix, target);
			final XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().prettyPrint();
			mappingBuilder.startObject(); // startObject 1
			{
				// add dynamic templates mapping
				if (target.hasDynamicTemplates()) {
					// the replication target has custom dynamic templates settings
					XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, target.getDynamicTemplates());
				} else {
					// no dynamic templates settings defined for the replication target -> fall back to the default templates, for the
					// index mapping update
					XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, oss.getDefaultDynamicTemplates());
				}
				// add all properties of the mapping
				addPropertiesMapping(mappingBuilder, rs);
			}
			mappingBuilder.endObject(); // endObject 1
			doIndexMappingUpdate(oss, target.getIndex(), mappingBuilder);
		} catch (IOException | SQLException | OpenSearchRelatedException ex) {
			// Also wraps put-mapping failures, since doIndexMappingUpdate turns them into
			// OpenSearchRelatedException.
			throw new ReplicationJobException(
					CoreErrorCode.REPLICATION_JOB_INDEX_PREPARATION_FAILED,
					"Failed to prepare the mapping of index '${index}'.",
					MapUtil.mapOf("index", target.getIndex()),
					ex);
		}
	}

	/**
	 * Writes "properties" with the percolator field plus explicit types for binary columns only.
	 * All other columns are left to dynamic mapping and the dynamic templates.
	 */
	private void addPropertiesMapping(final XContentBuilder mappingBuilder, final ResultSet rs) throws IOException, SQLException {
		LOGGER.debug("{}: addPropertiesMapping mappingBuilder=..., rs=...", loggingPrefix);
		mappingBuilder.startObject("properties"); // startObject 2
		{
			// percolator field, always named "_percolator_query" for every index
			mappingBuilder
				.startObject("_percolator_query")
				.field("type", "percolator")
				.endObject();

			final ResultSetMetaData rsmd = rs.getMetaData();
			final int colCount = rsmd.getColumnCount();
			for (int i=1; i<=colCount; i++) {
				final String dbColumnName = rsmd.getColumnName(i);
				final int dbColumnType = rsmd.getColumnType(i);
				// The mapping uses the converted field name, not the raw column name.
				final String openSearchFieldName = target.getDbColumnNamesToOpenSearchFieldNamesConverter().convert(dbColumnName);

				switch (dbColumnType) {

				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.BLOB:
					// binary columns are mapped explicitly as binary fields
					mappingBuilder.startObject(openSearchFieldName).field("type", "binary").endObject();
					break;

				default:
					// other fields will be added automatically (inferred) if they occur with their value
					break;
				}
			}
		}
		mappingBuilder.endObject(); // endObject 2
	}

	private void doIndexMappingUpdate(
			final OpenSearchService oss,
			final String index,
			final XContentBuilder mappingBuilder
			) throws OpenSearchRelatedException {
		LOGGER.debug("{}: doIndexMappingUpdate oss=..., index={}, mappingBuilder={}", loggingPrefix, index, mappingBuilder);
		try {
			final PutMappingRequest putMappingRequest = new PutMappingRequest(index).source(mappingBuilder);
			// OpenSearchException is unchecked. It and IOException both surface as
			// OpenSearchRelatedException.
			oss.getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

}
