/*
 * Collects database ids in two separate sets, new or updated and deleted. Repeated ids collapse to
 * one entry, and nothing stops an id from being in both sets.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;

import java.util.HashSet;
import java.util.Set;

public class PercolatorRelatedDatabaseIDsImpl implements PercolatorRelatedDatabaseIDs {

    private final Set<String> newOrUpdatedDatabaseIDs = new HashSet<>();
    private final Set<String> deletedDatabaseIDs = new HashSet<>();

    @Override
    public Set<String> getNewOrUpdatedDatabaseIDs() {
        // Returns the live set, so later additions through keepAsNewOrUpdatedDatabaseId show up in
        // it.
        return newOrUpdatedDatabaseIDs;
    }

    @Override
    public void keepAsNewOrUpdatedDatabaseId(final String databaseId) {
        newOrUpdatedDatabaseIDs.add(databaseId);
    }

    @Override
    public Set<String> getDeletedDatabaseIDs() {
        return deletedDatabaseIDs;
    }

    @Override
    public void keepAsDeletedDatabaseId(final String databaseId) {
        deletedDatabaseIDs.add(databaseId);
    }
}
