package de.solnotor.bpc.core.opensearch.migration;

/**
 * One index taking part in a migration: the alias it belongs to and its concrete name.
 */
public class IndexToMigrate {

    private final String alias;
    private final String name;

    public IndexToMigrate(String alias, String name) {
        this.alias = alias;
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "IndexToMigrate{alias='" + alias + "', name='" + name + "'}";
    }
}
