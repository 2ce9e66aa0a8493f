/*
 * Exposes a deployment system's id, name and sort priority.
 */
package de.solnotor.bpc.api.deployment.resource;

public interface DeploymentSystemInfo {

    String getId();

    String getName();

    Integer getSortPriority();

}
