/*
 * Value object naming one setting to delete by module id, instance id, instance type and setting
 * name. Instances are built directly or read from JSON, where unknown properties are ignored.
 * Equality and hashing use all four fields, so two identical delete requests collapse to one entry
 * in a set.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.api.deployment.resource.DeleteSettingOperation;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteSettingOperationImpl implements DeleteSettingOperation {

  private String moduleId;
  private String instanceId;
  private String instanceType;
  private String settingName;

  /**
   * Gives Jackson an empty instance to create when deserializing; the fields are then filled from
   * the JSON properties.
   */
  private DeleteSettingOperationImpl() {
  }

  public DeleteSettingOperationImpl(String moduleId, String instanceId, String instanceType, String settingName) {
    this.moduleId = moduleId;
    this.instanceId = instanceId;
    this.instanceType = instanceType;
    this.settingName = settingName;
  }

  @Override
  public String getModuleId() {
    return moduleId;
  }

  @Override
  public String getInstanceId() {
    return instanceId;
  }

  @Override
  public String getInstanceType() {
    return instanceType;
  }

  @Override
  public String getSettingName() {
    return settingName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof rather than getClass, so a subclass instance can compare equal to this one.
    if (!(o instanceof DeleteSettingOperationImpl)) return false;
    DeleteSettingOperationImpl that = (DeleteSettingOperationImpl) o;
    // Objects.equals treats two null fields as equal. For example, two operations with null
    // instanceId and otherwise equal values are equal.
    return Objects.equals(moduleId, that.moduleId) && Objects.equals(instanceId, that.instanceId) && Objects.equals(instanceType, that.instanceType) && Objects.equals(settingName, that.settingName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(moduleId, instanceId, instanceType, settingName);
  }

  @Override
  public String toString() {
    return "DeleteSettingOperationImpl{" +
      "moduleId='" + moduleId + '\'' +
      ", instanceId='" + instanceId + '\'' +
      ", instanceType='" + instanceType + '\'' +
      ", settingName='" + settingName + '\'' +
      '}';
  }
}
