/*
 * Accumulates OpenSearch field sorts in the order they are added, so the first sort added is the
 * primary key. Input can be a JSON array, a compact instruction string, BpcDataSort objects or a
 * field and direction; all of them pass through createSortBuilder, which asks the index mapping
 * for a better sortable sub-field. build hands out a copy of the collected list.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

/**
 * BpcSortBuilder - creates a List of sort builder objects from
 * bpc data sort objects.
 *
 */
public class BpcSortBuilder {
	private static final Logger LOGGER = LogManager.getLogger(BpcSortBuilder.class);
	private final List<SortBuilder> sorters = new ArrayList<>();
	private final BpcIndexMapping indexMapping;

	/**
	 * Static init method to create a new BpcSortBuilder object.
	 *
	 * @return BpcSortBuilder
	 */
	public static BpcSortBuilder init(BpcIndexMapping indexMapping) {
		return new BpcSortBuilder(indexMapping);
	}

	/**
	 * indexMapping must not be null, since every sort built later calls it to choose the field.
	 */
	private BpcSortBuilder(BpcIndexMapping indexMapping) {
		this.indexMapping = indexMapping;
	}

	/**
	 * Null adds nothing; the IOException declared by BpcDataSort.fromJsonArray reaches the caller
	 * unchanged.
	 */
	public BpcSortBuilder addSortFromJsonArray(String sortJson) throws IOException {
		return addSortBuilder(createSortBuildersFromJsonArray(sortJson));
	}

	public BpcSortBuilder addSort(List<BpcDataSort> sorts) {
		return addSortBuilder(createSortBuilders(sorts));
	}

	public BpcSortBuilder addSort(String fieldName, String direction) {
		return addSortBuilder(createSortBuilder(new BpcDataSort(fieldName, direction)));
	}

	public BpcSortBuilder addSort(BpcDataSort sort) {
		return addSortBuilder(createSortBuilder(sort));
	}

	/**
	 * Null adds nothing; otherwise BpcDataSort.fromCompactFormat parses the instructions and each
	 * entry is converted in order.
	 */
	public BpcSortBuilder addSortFromCompactFormat(String sortInstructions) {
		return addSortBuilder(createSortBuildersFromCompactFormat(sortInstructions));
	}

	/**
	 * Method to add sort filters by passing an opensearch SortBuilder (collection).
	 *
	 * @param sortBuilders the sort builders to add, ignored if null
	 */
	public BpcSortBuilder addSortBuilder(List<SortBuilder> sortBuilders){
		if(sortBuilders != null){
			sorters.addAll(sortBuilders);
		}
		return this;
	}

	/**
	 * Method to add sort filters by passing an OpenSearch SortBuilder.
	 *
	 * @param sortBuilder the sort builder to add, ignored if null
	 */
	public BpcSortBuilder addSortBuilder(SortBuilder sortBuilder){
		if(sortBuilder != null){
			sorters.add(sortBuilder);
		}
		return this;
	}

	/**
	 * Returns a copy, so sorts added later do not change a list already handed out.
	 */
	public List<SortBuilder> build() {
		return new ArrayList<>(sorters);
	}


	private List<SortBuilder> createSortBuildersFromCompactFormat(String sortInstructions){
		LOGGER.info("createSortBuildersFromCompactFormat sortInstructions={}", sortInstructions);
		List<SortBuilder> result = new ArrayList<>();
		if (sortInstructions != null) {
			List<BpcDataSort> sorters = BpcDataSort.fromCompactFormat(sortInstructions);
			result.addAll(createSortBuilders(sorters));
		}
		return result;
	}

	private List<SortBuilder> createSortBuildersFromJsonArray(String sortJson) throws IOException {
		LOGGER.info("createSortBuildersFromJsonArray sortJson={}", sortJson);
		List<SortBuilder> result = new ArrayList<>();
		if(sortJson != null){
			List<BpcDataSort> sorters = BpcDataSort.fromJsonArray(sortJson);
			result.addAll(createSortBuilders(sorters));
		}
		return result;
	}

	/**
	 * One sort builder per entry in the same order; a null list yields an empty list.
	 */
	private List<SortBuilder> createSortBuilders(List<BpcDataSort> sorters) {
		LOGGER.info("createSortBuilders sorters={}", sorters);
		List<SortBuilder> result = new ArrayList<>();
		if (sorters != null) {
			for (BpcDataSort sorter : sorters) {
				result.add(createSortBuilder(sorter));
			}
		}
		return result;
	}

	private SortBuilder createSortBuilder(BpcDataSort sorter) {
		LOGGER.info("createSortBuilder sorter={}", sorter);

		// A "lowercase" sub-field wins over "raw", e.g. "name" with both mapped becomes
		// "name.lowercase"; with neither the field is used as given.
		String sortField = indexMapping.getPreferredQueryFieldForSortOrAggregation(sorter.getProperty());
		// SortOrder.valueOf is case-sensitive, so the direction must be exactly "ASC" or "DESC" or
		// it throws IllegalArgumentException; unmappedType "keyword" lets indices lacking the
		// field be sorted without an error.
		return SortBuilders.fieldSort(sortField)
				.order(SortOrder.valueOf(sorter.getDirection()))
				.unmappedType("keyword");
	}
}
