/*
 * Checks the name handling of DeleteClosedIndicesJob without a cluster: extracting the alias from
 * one index name, and grouping a list of names by alias.
 */
package de.solnotor.bpc.core.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Only closed indices named "<alias>_<number>" are dropped, counted per alias; internal
 * and other indices are never touched.
 */
class DeleteClosedIndicesJobTest {

    @Test
    void closedIndicesAreGroupedByTheAliasInTheirBpcIndexName() {
        final DeleteClosedIndicesJob job = new DeleteClosedIndicesJob();

        // Only the trailing _<number> is cut off, so the underscore inside audit_log stays part of
        // the alias.
        assertEquals("bpc-audit_log", job.extractAliasFromBpcIndexName("bpc-audit_log_1700000000000"));
        assertNull(job.extractAliasFromBpcIndexName(".opendistro-job_1"));
        assertNull(job.extractAliasFromBpcIndexName("customers_v2"));
        // With nothing before the underscore there is no alias, so the result is null.
        assertNull(job.extractAliasFromBpcIndexName("_1"));

        // Within each group the names keep their input order.
        assertEquals(Map.of("bpc-a", List.of("bpc-a_1", "bpc-a_2"), "bpc-b", List.of("bpc-b_1")),
                job.groupIndicesByAlias(List.of("bpc-a_1", "bpc-b_1", "bpc-a_2")));
    }
}
