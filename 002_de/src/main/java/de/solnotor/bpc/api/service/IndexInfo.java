/*
 * Holds a status snapshot of one index: its name, health, state, aliases, three document counts
 * and the flags reindexRunning, bpcConform and hidden. Instances start with null strings, an empty
 * alias set, counts of -1 and false flags, and are then filled through setters.
 * ElasticsearchService.getIndexInfos returns them in a map keyed by String.
 */
package de.solnotor.bpc.api.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

public class IndexInfo
{
    private String index;
    private String health;
    private String state;

    /**
     * Final and created once in the constructor: setAliases replaces its contents rather than the
     * reference, and getAliases returns this same live set, so changes made through the returned
     * set change this object.
     */
    private final Set<String> aliases;

    private long docsCount;
    private long docsCountLucene;
    private long docsDeletedLucene;

    private boolean reindexRunning;

    private boolean bpcConform;

    private boolean hidden;

    /**
     * Delegates to the named constructor with a null index, so every default set there applies
     * here too.
     */
    public IndexInfo()
    {
        this(null);
    }

    public IndexInfo(String indexName)
    {
        index = indexName;
        health = null;
        state = null;
        aliases = new HashSet<>();
        // Counts start at -1 rather than 0, so an index with zero documents can be told apart from
        // one whose counts were never set.
        docsCount = -1;
        docsCountLucene = -1;
        docsDeletedLucene = -1;
        reindexRunning = false;
        bpcConform = false;
        hidden = false;
    }

    public String getIndex()
    {
        return index;
    }

    public void setIndex(String index)
    {
        this.index = index;
    }

    public String getHealth()
    {
        return health;
    }

    public void setHealth(String health)
    {
        this.health = health;
    }

    /**
     * Compares case-insensitively and returns false for a null argument or a null stored state;
     * for example, with state "open", isInState("OPEN") is true.
     */
    @JsonIgnore
    public boolean isInState(String state)
    {
        return state != null && state.equalsIgnoreCase(this.state);
    }

    public String getState()
    {
        return state;
    }

    public void setState(String s)
    {
        state = s;
    }

    public Set<String> getAliases()
    {
        return aliases;
    }

    public void setAliases(Set<String> aliases)
    {
        // Clears first and then copies, so the caller's set itself is not kept; a null argument
        // makes addAll throw after the set has already been emptied.
        this.aliases.clear();
        this.aliases.addAll(aliases);
    }

    public long getDocsCount()
    {
        return docsCount;
    }

    public void setDocsCount(long docsCount)
    {
        this.docsCount = docsCount;
    }

    public long getDocsCountLucene()
    {
        return docsCountLucene;
    }

    public void setDocsCountLucene(long docsCountLucene)
    {
        this.docsCountLucene = docsCountLucene;
    }

    public long getDocsDeletedLucene()
    {
        return docsDeletedLucene;
    }

    public void setDocsDeletedLucene(long docsDeletedLucene)
    {
        this.docsDeletedLucene = docsDeletedLucene;
    }

    public boolean isReindexRunning()
    {
        return reindexRunning;
    }

    public void setReindexRunning(boolean reindexRunning)
    {
        this.reindexRunning = reindexRunning;
    }

    public boolean isBpcConform()
    {
        return bpcConform;
    }

    public void setBpcConform(boolean bpcConform)
    {
        this.bpcConform = bpcConform;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Aliases print in HashSet iteration order, so their order in this output is not defined.
     */
    @Override
    public String toString()
    {
        return "IndexInfo{" +
                "index='" + index + '\'' +
                ", health='" + health + '\'' +
                ", state='" + state + '\'' +
                ", aliases=" + aliases +
                ", docsCount=" + docsCount +
                ", docsCountLucene=" + docsCountLucene +
                ", docsDeletedLucene=" + docsDeletedLucene +
                ", reindexRunning=" + reindexRunning +
                ", bpcConform=" + bpcConform +
                ", hidden=" + hidden +
                '}';
    }
}
