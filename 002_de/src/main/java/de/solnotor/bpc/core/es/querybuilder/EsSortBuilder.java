package de.solnotor.bpc.core.es.querybuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class EsSortBuilder {

    private static final Logger LOG = Logger.getLogger(EsSortBuilder.class.getName());

    private final List<SortBuilder> sorters;

    private final EsIndexMapping indexMapping;

    public static EsSortBuilder init(EsIndexMapping indexMapping) {
        return new EsSortBuilder(indexMapping);
    }

    private EsSortBuilder(EsIndexMapping indexMapping) {
        this.sorters = new ArrayList<>();
        this.indexMapping = indexMapping;
    }

    /**
     * Unlike filter parsing, malformed JSON is not caught here and reaches the caller as an
     * IOException. Null JSON adds nothing.
     */
    public EsSortBuilder addSortFromJsonArray(String sortJson) throws IOException {
        return addSortBuilder(
                createSortBuildersFromJsonArray(sortJson));
    }

    /**
     * Creates a sort builder for given parameters
     *
     * @param fieldName Name of field to sort on
     * @param direction Direction ASC or DESC
     * @return an added sort builder
     */
    public EsSortBuilder addSort(String fieldName, String direction) {
        // The direction must be exactly "ASC" or "DESC", because createSortBuilder maps it with
        // SortOrder.valueOf.
        return addSortBuilder(
                createSortBuilder(new EsDataSort(fieldName, direction)));
    }

    /**
     * Appends sort instructions for the given format to the declared sort options.
     *
     * Multiple sort instructions are separated by ','.
     * Direction is provided after the field name followed by a '|'.
     * Direction should be one of ASC or DESC for the fields. ASC is the default.
     * E.g. "field1|ASC,field2|DESC,field_3,..."
     *
     * @param sortInstructions The sort instructions
     */
    public EsSortBuilder addSortFromCompactFormat(String sortInstructions) {
        return addSortBuilder(
                createSortBuildersFromCompactFormat(sortInstructions));
    }

    /**
     * Null lists are ignored. The order in which sorters are added is the sort priority order.
     */
    public EsSortBuilder addSortBuilder(List<SortBuilder> sortBuilders) {
        if (sortBuilders != null) {
            sorters.addAll(sortBuilders);
        }
        return this;
    }

    /**
     * Add a sort builder to the query
     * To put multiple sort builders at once into the queue use {@link #addSortBuilder(List)}.
     *
     * @param sortBuilder The sort builder to add
     * @return EsSortBuilder instance wit the added query (chainable)
     */
    public EsSortBuilder addSortBuilder(SortBuilder sortBuilder) {
        if (sortBuilder != null) {
            sorters.add(sortBuilder);
        }
        return this;
    }

    /**
     * Returns the collected sort builders.
     * Note that the internal list will be copied by this call to prohibit later modification from outside.
     *
     * @return The current client side SortBuilders collected
     */
    public List<SortBuilder> build() {
        return new ArrayList<>(sorters);
    }

    private List<SortBuilder> createSortBuildersFromCompactFormat(String sortInstructions) {
        LOG.info("createSortBuildersFromCompactFormat sortInstructions=" + sortInstructions);
        List<SortBuilder> result = new ArrayList<>();
        if (!StringUtil.isNullOrEmpty(sortInstructions)) {

            List<String> sortInstructionsList = StringUtil.explode(sortInstructions, ",");
            for (String sortInstruction : sortInstructionsList) {
                String fieldName;
                String fieldSortOrder;
                // The last "|" splits the entry, so "a|b|DESC" sorts field "a|b" descending.
                int separatorIdx = sortInstruction.lastIndexOf("|");
                if (separatorIdx == -1) {
                    // no "|" delimiter, take default
                    fieldName = sortInstruction;
                    fieldSortOrder = "ASC";
                } else {
                    fieldName = sortInstruction.substring(0, separatorIdx);
                    fieldSortOrder = sortInstruction.substring(separatorIdx + 1);
                }
                String sortOrder;
                // set to ASC DESC or default
                if (fieldSortOrder.equalsIgnoreCase("DESC")) {
                    sortOrder = "DESC";
                } else {
                    sortOrder = "ASC";
                }
                result.add(createSortBuilder(new EsDataSort(fieldName, sortOrder)));
            }
        }
        return result;
    }

    private List<SortBuilder> createSortBuildersFromJsonArray(String sortJson) throws IOException {
        LOG.info("createSortBuildersFromJsonArray sortJson=" + sortJson);
        List<SortBuilder> result = new ArrayList<>();
        if (sortJson != null) {
            List<EsDataSort> sorters = EsDataSort.fromJsonArray(sortJson);
            result.addAll(
                    createSortBuilders(sorters));
        }
        return result;
    }

    private List<SortBuilder> createSortBuilders(List<EsDataSort> sorters) {
        LOG.info("createSortBuilders sorters=" + sorters);
        List<SortBuilder> result = new ArrayList<>();
        if (sorters != null) {
            for (EsDataSort sorter : sorters) {
                result.add(
                        createSortBuilder(sorter));
            }
        }
        return result;
    }

    private SortBuilder createSortBuilder(EsDataSort sorter) {
        LOG.info("createSortBuilder sorter=" + sorter);
        // The field is replaced by its "lowercase" or "raw" subfield when the mapping has one.
        String sortField = indexMapping.getPreferredQueryFieldForSortOrAggregation(sorter.getProperty());
        return SortBuilders.fieldSort(sortField)
                .order(SortOrder.valueOf(sorter.getDirection()))
                // The unmappedType should be either the general type of all fields in the index or the most used field type.
                .unmappedType("keyword");
    }

    /**
     * Jackson fills this from {"property": ..., "direction": ...} objects, and a direction read
     * from JSON must use the same uppercase form.
     */
    public static class EsDataSort {
        private String property;
        private String direction;

        public static List<EsDataSort> fromJsonArray(String sortJson) throws IOException {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(sortJson, new TypeReference<List<EsDataSort>>() {
            });
        }

        private EsDataSort() {
            // POJO needs no args constructor
        }

        public EsDataSort(String property, String direction) {
            this.property = property;
            this.direction = direction;
        }

        public String getProperty() {
            return property;
        }

        public String getDirection() {
            return direction;
        }

        @Override
        public String toString() {
            return property + " : " + direction;
        }
    }
}
