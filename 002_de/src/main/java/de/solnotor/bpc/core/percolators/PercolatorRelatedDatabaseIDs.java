/*
 * Keeps two sets of database ids for percolator processing: ids that are new or updated, and ids
 * that were deleted. Callers add ids one at a time and read each set back.
 */
package de.solnotor.bpc.core.percolators;

import java.util.HashSet;
import java.util.Set;

public class PercolatorRelatedDatabaseIDs {
    private Set<String> newOrUpdatedDatabaseIDs;
    private Set<String> deletedDatabaseIDs;

    public PercolatorRelatedDatabaseIDs() {
        this.newOrUpdatedDatabaseIDs = new HashSet<String>();
        this.deletedDatabaseIDs = new HashSet<String>();
    }

    public Set<String> getNewOrUpdatedDatabaseIDs() {
        return newOrUpdatedDatabaseIDs;
    }

    /**
     * Backed by a HashSet, so adding the same id twice keeps one entry. The getters return the
     * live sets, not copies.
     */
    public void keepAsNewOrUpdatedDatabaseId(String databaseId) {
        this.newOrUpdatedDatabaseIDs.add(databaseId);
    }

    public Set<String> getDeletedDatabaseIDs() {
        return deletedDatabaseIDs;
    }

    public void keepAsDeletedDatabaseId(String databaseId) {
        this.deletedDatabaseIDs.add(databaseId);
    }
}
