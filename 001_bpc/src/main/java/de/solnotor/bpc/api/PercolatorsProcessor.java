package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.opensearch.action.bulk.BulkResponse;

/**
 * Collects updated and deleted database IDs and resolves the percolators that relate to them.
 */
public interface PercolatorsProcessor {

    /**
     * @return true if there is any percolator. False otherwise.<br>
     * This check is more efficient than getAllPercolators().
     */
    public boolean existSomePercolators();

    public boolean hasData();

    public Set<Percolator> getAllPercolators();

    /**
     * Cap on collected IDs. Reaching it while holding zero IDs makes
     * hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor return true.
     */
    public void setMaxNumberOfProcessableDatabaseIDs(long maxNumberOfProcessableDatabaseIDs);

    public Set<String> getUpdatedDatabaseIDs();

    public Set<String> getDeletedDatabaseIDs();

    public long getNumberOfDeletedDatabaseIDs();

    public long getNumberOfDatabaseIDs();

    /**
     * Should only be called after {@link #process()}/{@link #processForDeleted()}.
     *
     * @return {@code true} if the number of updated/deleted database IDs is 0 (zero) and the maximum number of processable
     * database IDs was reached, {@code false} otherwise
     */
    public boolean hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor();

    @NotNull
    Map<Percolator, PercolatorRelatedDatabaseIDs> getPercolatorsAndTheirRelatedDatabaseIDs();

    void keepDeletedDatabaseIDs(Set<String> deletedDatabaseIDs);

    void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse);

    public void process() throws OpenSearchRelatedException;

    public void processForDeleted() throws OpenSearchRelatedException;

}
