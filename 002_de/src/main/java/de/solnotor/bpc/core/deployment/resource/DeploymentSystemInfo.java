/*
 * Immutable holder of a system's id, display name and sort priority; the priority is a boxed
 * Integer, so it may be null.
 */
package de.solnotor.bpc.core.deployment.resource;

public class DeploymentSystemInfo {

    private final String id;
    private final String name;
    private final Integer sortPriority;

    public DeploymentSystemInfo(String id, String name, Integer sortPriority) {
        this.id = id;
        this.name = name;
        this.sortPriority = sortPriority;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getSortPriority() {
        return sortPriority;
    }
}
