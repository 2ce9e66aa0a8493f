/*
 * Mutable holder for one OpenSearch index's name, health, state, aliases, shard and replica
 * counts, document counts, store sizes and three flags, filled in through setters and read back
 * through getters. The no-argument constructor delegates to the one-argument constructor, so both
 * start from the same defaults. Jackson annotations are imported, so instances are likely read or
 * written as JSON by reflection over the getter and setter pairs.
 */
package de.solnotor.bpc.api.opensearch;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Class that represents all information known about an OpenSearch index in the context of BPC.
 *
 */
public class IndexInfo {

    private String index;
    private String health;
    private String state;
    /**
     * Final, so the set instance never changes: setAliases refills it in place, and getAliases
     * hands out this same live set, so callers that change the returned set change this object.
     */
    private final Set<String> aliases;
    private int numberOfShards;
    private int numberOfReplicas;
    private long docsCount;
    private long docsCountLucene;
    private long docsDeletedLucene;
    private long storeSizeInBytes;
    private long primaryStoreSizeInBytes;
    private boolean reindexRunning;
    private boolean bpcConform;
    private boolean hidden;

    public IndexInfo() {
        this(null);
    }

    public IndexInfo(String index) {
        this.index = index;

        // set default values
        this.health = null;
        this.state = null;
        this.aliases = new HashSet<>();
        // -1 marks the shard, replica and document counts as unknown, which keeps them apart from
        // a real count of zero; the two store sizes start at 0 instead, so an unset size reads the
        // same as an empty store.
        this.numberOfShards = -1;
        this.numberOfReplicas = -1;
        this.docsCount = -1L;
        this.docsCountLucene = -1L;
        this.docsDeletedLucene = -1L;
        this.storeSizeInBytes = 0L;
        this.primaryStoreSizeInBytes = 0L;
        this.reindexRunning = false;
        this.bpcConform = false;
        this.hidden = false;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    @JsonIgnore
    public boolean isInState(String state) {
        // Compares without regard to case, so a stored "open" matches "OPEN". A null argument
        // returns false, and a non-null argument against a null stored state also returns false,
        // because equalsIgnoreCase(null) is false.
        return state != null && state.equalsIgnoreCase(this.state);
    }

    public String getState() {
        return state;
    }

    /**
     * The parameter is named status but it is stored as the state that isInState compares against.
     */
    public void setState(String status) {
        this.state = status;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public void setAliases(Set<String> aliases) {
        // Clears first and then copies, so the new contents fully replace the old ones. A null
        // argument makes addAll throw NullPointerException after the set has already been emptied.
        this.aliases.clear();
        this.aliases.addAll(aliases);
    }

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public void setNumberOfShards(int numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public void setNumberOfReplicas(int numberOfReplicas) {
        this.numberOfReplicas = numberOfReplicas;
    }

    public long getDocsCount() {
        return docsCount;
    }

    public void setDocsCount(long docsCount) {
        this.docsCount = docsCount;
    }

    public long getDocsCountLucene() {
        return docsCountLucene;
    }

    public void setDocsCountLucene(long docsCountLucene) {
        this.docsCountLucene = docsCountLucene;
    }

    public long getDocsDeletedLucene() {
        return docsDeletedLucene;
    }

    public void setDocsDeletedLucene(long docsDeletedLucene) {
        this.docsDeletedLucene = docsDeletedLucene;
    }

    public long getStoreSizeInBytes() {
        return storeSizeInBytes;
    }

    public void setStoreSizeInBytes(long storeSizeInBytes) {
        this.storeSizeInBytes = storeSizeInBytes;
    }

    public long getPrimaryStoreSizeInBytes() {
        return primaryStoreSizeInBytes;
    }

    public void setPrimaryStoreSizeInBytes(long primaryStoreSizeInBytes) {
        this.primaryStoreSizeInBytes = primaryStoreSizeInBytes;
    }

    public boolean isReindexRunning() {
        return reindexRunning;
    }

    public void setReindexRunning(boolean reindexRunning) {
        this.reindexRunning = reindexRunning;
    }

    public boolean isBpcConform() {
        return bpcConform;
    }

    public void setBpcConform(boolean bpcConform) {
        this.bpcConform = bpcConform;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        // Builds a readable dump for logging; string fields are quoted and aliases use the set's
        // own toString.
        return "IndexInfo{" +
                "index='" + index + '\'' +
                ", health='" + health + '\'' +
                ", state='" + state + '\'' +
                ", aliases=" + aliases +
                ", docsCount=" + docsCount +
                ", docsCountLucene=" + docsCountLucene +
                ", docsDeletedLucene=" + docsDeletedLucene +
                ", storeSizeInBytes=" + storeSizeInBytes +
                ", primaryStoreSizeInBytes=" + primaryStoreSizeInBytes +
                ", reindexRunning=" + reindexRunning +
                ", bpcConform=" + bpcConform +
                ", hidden=" + hidden +
                '}';
    }
}
