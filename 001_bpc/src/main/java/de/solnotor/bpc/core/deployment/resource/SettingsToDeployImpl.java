/*
 * Holds the setting changes of one deployment: delete operations and settings to update or create.
 * In JSON these lists appear as delete and updateOrCreate, with elements built as
 * DeleteSettingOperationImpl and SimpleSettingImpl. The has checks treat null and empty lists
 * alike. getRelatedModuleIDs merges the module ids from both lists, giving the set of modules a
 * deployment touches.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.deployment.resource.DeleteSettingOperation;
import de.solnotor.bpc.api.deployment.resource.SettingsToDeploy;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsToDeployImpl implements SettingsToDeploy {

  private static final Logger LOGGER = LogManager.getLogger(SettingsToDeployImpl.class);

  /**
   * Sets the JSON property name and the concrete element class, since Jackson cannot instantiate
   * the DeleteSettingOperation interface.
   */
  @JsonProperty("delete")
  @JsonDeserialize(contentAs = DeleteSettingOperationImpl.class)
  private List<DeleteSettingOperation> deleteSettingOperations;
  /**
   * Same pattern as the delete list: JSON name updateOrCreate, elements built as
   * SimpleSettingImpl.
   */
  @JsonProperty("updateOrCreate")
  @JsonDeserialize(contentAs = SimpleSettingImpl.class)
  private List<Setting> settingsToUpdateOrCreate;

  private SettingsToDeployImpl() {
  }

  public SettingsToDeployImpl(List<DeleteSettingOperation> deleteSettingOperations, List<Setting> settingsToUpdateOrCreate) {
    this.deleteSettingOperations = deleteSettingOperations;
    this.settingsToUpdateOrCreate = settingsToUpdateOrCreate;
  }

  @Override
  @JsonIgnore
  public boolean hasDeleteSettingOperations() {
    return deleteSettingOperations != null && ! deleteSettingOperations.isEmpty();
  }

  @Override
  public List<DeleteSettingOperation> getDeleteSettingOperations() {
    return deleteSettingOperations;
  }

  @Override
  @JsonIgnore
  public boolean hasSettingsToUpdateOrCreate() {
    return settingsToUpdateOrCreate != null && !settingsToUpdateOrCreate.isEmpty();
  }

  @Override
  public List<Setting> getListOfSettingsToUpdateOrCreate() {
    return settingsToUpdateOrCreate;
  }

  @Override
  @JsonIgnore
  public Settings getSettingsToUpdateOrCreate() {
    // Wraps the list in a new SettingsImpl on every call instead of keeping one.
    return new SettingsImpl(settingsToUpdateOrCreate);
  }

  @Override
  @JsonIgnore
  public Set<String> getRelatedModuleIDs() {
    LOGGER.info("getRelatedModuleIDs");
    // The HashSet removes duplicates. A delete in module a plus settings in modules a and b gives
    // {a, b}, in no fixed order.
    Set<String> result = new HashSet<>();
    // Guarded by the has checks, so a null list adds nothing instead of throwing on iteration.
    if(hasDeleteSettingOperations()) {
      for(DeleteSettingOperation deleteOperation : getDeleteSettingOperations()) {
        result.add(deleteOperation.getModuleId());
      }
    }
    if(hasSettingsToUpdateOrCreate()) {
      // Module ids of the settings come from getModuleIDs of the Settings wrapper.
      result.addAll(getSettingsToUpdateOrCreate().getModuleIDs());
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SettingsToDeployImpl that = (SettingsToDeployImpl) o;
    return Objects.equals(deleteSettingOperations, that.deleteSettingOperations) && Objects.equals(settingsToUpdateOrCreate, that.settingsToUpdateOrCreate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(deleteSettingOperations, settingsToUpdateOrCreate);
  }

  @Override
  public String toString() {
    return "SettingsToDeployImpl{" +
      "deleteSettingOperations=" + deleteSettingOperations +
      ", settingsToUpdateOrCreate=" + settingsToUpdateOrCreate +
      '}';
  }
}
