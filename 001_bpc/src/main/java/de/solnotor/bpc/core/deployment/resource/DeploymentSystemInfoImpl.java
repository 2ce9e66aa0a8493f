/*
 * Immutable holder of a deployment system's id, name and sort priority; the priority is an Integer
 * and may be null. It defines no equals or hashCode, so two instances with the same values are
 * still unequal.
 */
package de.solnotor.bpc.core.deployment.resource;

import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;

public class DeploymentSystemInfoImpl implements DeploymentSystemInfo {

  private final String id;
  private final String name;
  private final Integer sortPriority;

  public DeploymentSystemInfoImpl(String id, String name, Integer sortPriority) {
    this.id = id;
    this.name = name;
    this.sortPriority = sortPriority;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Integer getSortPriority() {
      return sortPriority;
  }

  @Override
  public String toString() {
    return "DeploymentSystemInfoImpl{" +
      "id='" + id + '\'' +
      ", name='" + name + '\'' +
      ", sortPriority=" + sortPriority +
      '}';
  }
}
