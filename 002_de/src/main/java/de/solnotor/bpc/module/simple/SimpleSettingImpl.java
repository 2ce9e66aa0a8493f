/*
 * Holds one generic setting value identified by module, instance and name, and decides which roles
 * may read or write it by reading role lists from its custom fields; Jackson uses the named
 * serializer and deserializer classes for it. The id is built lazily by getId and cached in _id,
 * with ID_NOT_GENERATED as the marker for "not built yet". setModuleId, setInstanceId and setName
 * put that marker back when the stored value changes, so the next getId rebuilds the id. The
 * constructors that copy a Setting overwrite the marker with the source's id, so that id is
 * returned as is.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

@JsonSerialize(using = SimpleSettingSerializer.class)
@JsonDeserialize(using = SimpleSettingDeserializer.class)
public class SimpleSettingImpl<T> implements RestrictedSetting {

    private static final Logger LOG = Logger.getLogger(SimpleSettingImpl.class.getName());

    private static String ID_NOT_GENERATED = "IdNotGenerated";
    public static Set<String> ReservedFieldNames = new HashSet<>(Arrays.asList("id", "name", "type", "value", "moduleId", "instanceId", "instanceType", "readProtected", "writeProtected"));
    private String _id = ID_NOT_GENERATED;
    private String name;
    private String type;
    private T value;
    private String moduleId;
    /**
     * These defaults are the same values setInstanceId and setInstanceType substitute for null or
     * empty input, so a fresh instance and a normalised one agree.
     */
    private String instanceId = "noinstance";
    private String instanceType = "none";
    private CustomFields customFields;

    /**
     * Placeholder name and type only; moduleId stays null, so getId on such an instance caches and
     * returns null.
     */
    public SimpleSettingImpl() {
        this.name = "SimpleSettingImplNotInitialized";
        this.type = "SimpleSettingImplNotInitialized";
        this.customFields = new CustomFields();
    }

    public SimpleSettingImpl(Setting s) {
        this(s, s.getValue());
    }

    /**
     * The delegated constructor first sets _id to the marker, and only then is the source id
     * written over it; reversing the order would lose the copied id.
     */
    public SimpleSettingImpl(Setting s, T value) {
        this(value, s.getName(), s.getType(), s.getModuleId(), s.getInstanceId(), s.getInstanceType(), new CustomFields(s.getCustomFields()));
        this._id = s.getId();
    }

    public SimpleSettingImpl(T value, String name, String type, String moduleId) {
        this(value, name, type, moduleId, "noinstance", "none", null);
    }

    public SimpleSettingImpl(T value, String name, String type, String moduleId, String instanceId) {
        this(value, name, type, moduleId, instanceId, "none", null);
    }

    public SimpleSettingImpl(T value, String name, String type, String moduleId, String instanceId, String instanceType) {
        this(value, name, type, moduleId, instanceId, instanceType, null);
    }

    public SimpleSettingImpl(T value, String name, String type, String moduleId, String instanceId, String instanceType, CustomFields customFields) {
        _id = ID_NOT_GENERATED;
        this.value = value;
        this.setName(name);
        this.type = type;
        this.moduleId = moduleId;
        this.setInstanceId(instanceId);
        this.setInstanceType(instanceType);
        this.customFields = customFields != null ? customFields : new CustomFields();
    }

    @Override
    public String getId() {
        // Example: moduleId "m", instanceId "noinstance", name "port" gives "m_noinstance_port".
        if (ID_NOT_GENERATED.equals(_id)) {
            if (StringUtil.isNullOrEmpty(moduleId) || StringUtil.isNullOrEmpty(instanceId) || StringUtil.isNullOrEmpty(name)) {
                // Null is cached too, so later calls keep returning null until one of the id
                // setters restores the marker.
                _id = null;
            } else {
                _id = moduleId + "_" + instanceId + "_" + name;
            }
        }
        return _id;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public void setModuleId(String moduleId) {
        // A null argument is stored but leaves the cached id as it is.
        if (moduleId != null && !Objects.equals(this.moduleId, moduleId)) {
            this._id = ID_NOT_GENERATED;
        }
        this.moduleId = moduleId;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public void setInstanceId(String instanceId) {
        // Null and "" become "noinstance" before the reset check, so the cached id is reset
        // only when the stored value really changes.
        if (StringUtil.isNullOrEmpty(instanceId)) {
            instanceId = "noinstance";
        }
        if (!Objects.equals(this.instanceId, instanceId)) {
            this._id = ID_NOT_GENERATED;
        }
        this.instanceId = instanceId;
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public void setInstanceType(String instanceType) {
        // The instance type is not part of the id, so no reset is done here.
        if (StringUtil.isNullOrEmpty(instanceType)) {
            instanceType = "none";
        }
        this.instanceType = instanceType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null && !Objects.equals(this.name, name)) {
            this._id = ID_NOT_GENERATED;

        }
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Returns false for null or empty roles. Otherwise the field is read with defaultRoles as
     * fallback and must be a List; any role whose name matches an entry ignoring case grants
     * access, e.g. entry "admin" matches role "ADMIN". A non-list value logs a warning and denies.
     * Each element of roles is cast to Role.
     */
    private boolean isReadableOrWriteableByRoles(List roles, String fieldName, List<String> defaultRoles) {
        if (roles == null || roles.isEmpty()) {
            return false;
        } else {
            final Object readableOrWriteableByRolesObject = customFields.getObjectValue(fieldName, defaultRoles);
            if (readableOrWriteableByRolesObject instanceof List) {
                final List<String> readableOrWriteableByRoles = (List<String>) readableOrWriteableByRolesObject;
                for (final Object roleObject : roles) {
                    final Role role = (Role) roleObject;
                    for (final String readableOrWriteableByRole : readableOrWriteableByRoles) {
                        if (readableOrWriteableByRole.equalsIgnoreCase(role.getName())) {
                            return true;
                        }
                    }
                }
            } else {
                LOG.warning("The '" + fieldName + "' value of the following setting must be a string array: " + this);
            }
        }
        return false;
    }

    @Override
    public boolean isWriteableByRoles(List roles) {
        return isReadableOrWriteableByRoles(roles, "_writeableByRoles", RestrictedSetting.DefaultWriteableByRoles);
    }

    @Override
    public boolean isReadableByRoles(List roles) {
        return isReadableOrWriteableByRoles(roles, "_readableByRoles", RestrictedSetting.DefaultReadableByRoles);
    }

    @Override
    @NotNull
    public CustomFields getCustomFields() {
        return customFields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only the exact same class compares equal, so subclass instances never equal this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SimpleSettingImpl<?> that = (SimpleSettingImpl<?>) o;
        // _id is left out of equals and hashCode, so two settings with the same fields but
        // different stored ids compare equal.
        return Objects.equals(name, that.name) && Objects.equals(type, that.type) && Objects.equals(value, that.value) && Objects.equals(moduleId, that.moduleId) && Objects.equals(instanceId, that.instanceId) && Objects.equals(instanceType, that.instanceType) && Objects.equals(customFields, that.customFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, value, moduleId, instanceId, instanceType, customFields);
    }

    @Override
    public String toString() {
        // The value is written as "..." and never printed.
        return "SimpleSettingImpl{name='" + name + "'," + " type='" + type + "'," + " value=..., moduleId='" + moduleId + "', instanceId='" + instanceId + "', instanceType='" + instanceType + "', customFields=" + customFields + '}';
    }
}
