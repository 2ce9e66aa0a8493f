/*
 * Describes one deployment request: settings to delete or write, bundle ids, index names and
 * copyIndexBlockSize. It is read from JSON, where unknown properties are ignored and the
 * interface-typed settings field is built as SettingsToDeployImpl. The has checks let callers skip
 * each kind of work when its part is null or empty.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.deployment.resource.SettingsToDeploy;

import java.util.List;
import java.util.Objects;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentDataImpl implements DeploymentData {

  /**
   * Jackson cannot instantiate the SettingsToDeploy interface, so the concrete class is named
   * here.
   */
  @JsonDeserialize(as = SettingsToDeployImpl.class)
  private SettingsToDeploy settingsToDeploy;
  private List<Number> bundleIDs;
  private Set<String> indices;
  /**
   * 2500 stays when the JSON omits the field, because the no-arg constructor leaves the
   * initializer in place. The full constructor overrides it with any value, including zero or a
   * negative number.
   */
  private int copyIndexBlockSize = 2500;

  private DeploymentDataImpl() {
  }

  public DeploymentDataImpl(SettingsToDeploy settingsToDeploy, List<Number> bundleIDs, Set<String> indices, int copyIndexBlockSize) {
    this.settingsToDeploy = settingsToDeploy;
    this.bundleIDs = bundleIDs;
    this.indices = indices;
    this.copyIndexBlockSize = copyIndexBlockSize;
  }

  @Override
  public SettingsToDeploy getSettingsToDeploy() {
    return settingsToDeploy;
  }

  @Override
  public List<Number> getBundleIDs() {
    return bundleIDs;
  }

  @Override
  public Set<String> getIndices() {
    return indices;
  }

  @Override
  public int getCopyIndexBlockSize() {
    return copyIndexBlockSize;
  }

  @Override
  @JsonIgnore
  public boolean hasSettingsToDeploy() {
    // True if either inner list has an entry. An empty delete list with one setting to write gives
    // true; both lists null gives false.
    return settingsToDeploy != null && ( settingsToDeploy.hasDeleteSettingOperations() || settingsToDeploy.hasSettingsToUpdateOrCreate() );
  }

  @Override
  @JsonIgnore
  public boolean hasBundlesToDeploy() {
    return bundleIDs != null && !bundleIDs.isEmpty();
  }

  @Override
  @JsonIgnore
  public boolean hasIndicesToDeploy() {
    return indices != null && !indices.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares with getClass, so a subclass instance never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) return false;
    DeploymentDataImpl that = (DeploymentDataImpl) o;
    return copyIndexBlockSize == that.copyIndexBlockSize && Objects.equals(settingsToDeploy, that.settingsToDeploy) && Objects.equals(bundleIDs, that.bundleIDs) && Objects.equals(indices, that.indices);
  }

  @Override
  public int hashCode() {
    return Objects.hash(settingsToDeploy, bundleIDs, indices, copyIndexBlockSize);
  }

  @Override
  public String toString() {
    return "DeploymentDataImpl{" +
      "settingsToDeploy=" + settingsToDeploy +
      ", bundleIDs=" + bundleIDs +
      ", indices=" + indices +
      ", copyIndexBlockSize=" + copyIndexBlockSize +
      '}';
  }
}
