/*
 * Pairs a source row count with a target document count and decides consistency from them. The
 * counts are consistent only when both are non-negative and equal: 10 and 10 give true, while -1
 * and -1 give false because negative counts never pass.
 */
package de.solnotor.bpc.core.replicator.consistency;

public class ConsistencyCheckResult {

    private final long numberOfSourceRows;
    private final long numberOfTargetDocuments;

    public ConsistencyCheckResult(long numberOfSourceRows, long numberOfTargetDocuments) {
        this.numberOfSourceRows = numberOfSourceRows;
        this.numberOfTargetDocuments = numberOfTargetDocuments;
    }

    public boolean areSourceAndTargetConsistent() {
        return numberOfSourceRows >= 0 && numberOfTargetDocuments >= 0 && numberOfSourceRows == numberOfTargetDocuments;
    }

    public long getNumberOfSourceRows() {
        return numberOfSourceRows;
    }

    public long getNumberOfTargetDocuments() {
        return numberOfTargetDocuments;
    }
}
