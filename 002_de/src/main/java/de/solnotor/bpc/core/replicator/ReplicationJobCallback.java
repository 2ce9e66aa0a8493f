package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.percolators.PercolatorsProcessor;

/**
 * Receives each finished replication job together with its index and the percolators processor.
 */
public interface ReplicationJobCallback {

    /**
     * this gets called when the replication job is finished
     * here all affected objects are given to have the possibility
     * to reindex them itself
     */
    public void onFinished(String index, ReplicationJob job, PercolatorsProcessor percolatorsProcessor);

}
