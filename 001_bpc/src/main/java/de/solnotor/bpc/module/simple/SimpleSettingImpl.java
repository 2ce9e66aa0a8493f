package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Jackson reads and writes this type only through the two custom classes named here. The id is not
 * stored as its own field but derived from moduleId, instanceId and name.
 */
@JsonSerialize(using = SimpleSettingSerializer.class)
@JsonDeserialize(using = SimpleSettingDeserializer.class)
public class SimpleSettingImpl implements RestrictedSetting {
    private final static Logger LOGGER = LogManager.getLogger(SimpleSettingImpl.class);

    public static class Field {
        public static final String Id = "id";
        public static final String Name = "name";
        public static final String Type = "type";
        public static final String Value = "value";
        public static final String ModuleId = "moduleId";
        public static final String InstanceId = "instanceId";
        public static final String InstanceType = "instanceType";
        public static final String CustomFields = "customFields";
    }

    /**
     * These are the top-level keys the serializer writes. In the frontend form, custom fields are
     * written flat beside them, so a custom field with one of these names would produce a
     * duplicate key.
     */
    public static Set<String> ReservedFieldNames = SetUtil.setOf(
            Field.Id,
            Field.Name,
            Field.Type,
            Field.Value,
            Field.ModuleId,
            Field.InstanceId,
            Field.InstanceType,
            Field.CustomFields
    );


    /**
     * Marks an id that has not been derived yet. A null _id is different: it means derivation ran
     * while a part was missing, and it stays null until a setter resets it.
     */
    private final static String ID_NOT_GENERATED = "IdNotGenerated";

    //#########################
    //# Entity members

    /**
     * Internal id field which is generated when {@link #getId()} is called for the first time.
     */
    private String _id = ID_NOT_GENERATED;
    private String name;
    private String type;
    private Object value;
    private String moduleId;
    /**
     * Same fallbacks that setInstanceId and setInstanceType apply to null or empty input.
     */
    private String instanceId = "noinstance";
    private String instanceType = "none";
    private CustomFields customFields;
    //#########################


    /**
     * Empty constructor for Jackson.
     */
    public SimpleSettingImpl() {
        // Placeholders that the deserializer is expected to overwrite.
        this.name = "SimpleSettingImplNotInitialized";
        this.type = "SimpleSettingImplNotInitialized";
        this.customFields = new CustomFieldsImpl();
    }

    public SimpleSettingImpl(Setting s) {
        this(s, s.getValue());
    }

    /**
     * Create a new {@link SimpleSettingImpl} based on the other {@link Setting} object and a different value.
     *
     * @param s     The setting that is used to set values.
     * @param value The value to be set for the new {@link SimpleSettingImpl}.
     */
    public SimpleSettingImpl(Setting s, Object value) {
        this(value, s.getName(), s.getType(), s.getModuleId(), s.getInstanceId(), s.getInstanceType(), new CustomFieldsImpl(s.getCustomFields()));
        // This runs after the delegating constructor has reset _id, so the copy keeps the source's
        // id even when it differs from createId of the copied parts.
        this._id = s.getId();
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId) {
        this(value, name, type, moduleId, "noinstance", "none", null);
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId, String instanceId) {
        this(value, name, type, moduleId, instanceId, "none", null);
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId, String instanceId, String instanceType) {
        this(value, name, type, moduleId, instanceId, instanceType, null);
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId, String instanceId, String instanceType, CustomFields customFields) {
        // name, instanceId and instanceType go through their setters, so null or empty instance
        // values get their defaults.
        this._id = ID_NOT_GENERATED;
        this.value = value;
        setName(name);
        this.type = type;
        this.moduleId = moduleId;
        setInstanceId(instanceId);
        setInstanceType(instanceType);
        this.customFields = (customFields != null) ? customFields : new CustomFieldsImpl();
    }

    public static String createId(String moduleId, String instanceId, String name) {
        // Example: moduleId "mod", instanceId "noinstance", name "timeout" gives
        // "mod_noinstance_timeout".
        return moduleId + "_" + instanceId + "_" + name;
    }

    /**
     * The id of the setting. Generated on the first call.
     *
     * @return The id of the setting generated on the first call.
     * @see {@link SimpleSettingImpl#createId(String, String, String)} for the format of the id.
     */
    @Override
    public String getId() {
        // The id is derived once and then cached. If any of the three parts is null or empty, null
        // is cached instead.
        if (ID_NOT_GENERATED.equals(_id)) {
            if (!StringUtil.isNullOrEmpty(this.moduleId) && !StringUtil.isNullOrEmpty(this.instanceId) && !StringUtil.isNullOrEmpty(this.name)) {
                this._id = createId(this.moduleId, this.instanceId, this.name);
            } else {
                _id = null;
            }
        }
        return this._id;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    /**
     * Sets the moduleID and resets the internal ID to be regenerated whenever is is called the next time.
     *
     * @param moduleId The id of the module.
     */
    @Override
    public void setModuleId(String moduleId) {
        // A null moduleId is stored but leaves the cached id untouched. Only a real change forces
        // the id to be derived again.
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
        // Defaulting runs before the reset check, so null and "" both become "noinstance" and
        // reset the cached id when that differs from the current value.
        if (StringUtil.isNullOrEmpty(instanceId)) {
            instanceId = "noinstance";
        }

        if (instanceId != null && !Objects.equals(this.instanceId, instanceId)) {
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
        // instanceType is not part of the id, so changing it never resets _id.
        if (StringUtil.isNullOrEmpty(instanceType)) {
            instanceType = "none";
        }
        this.instanceType = instanceType;
    }


    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name and resets the internal ID to be regenerated whenever is is called the next time.
     *
     * @param name The name of the setting.
     */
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
        // type is not part of the id, so no reset is needed.
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public SettingValue getSettingValue() {
        return new SimpleSettingValueImpl(this);
    }

    /**
     * Denies access on null or empty roles, and when the custom field is not a List. The field
     * falls back to defaultRoles when absent. Matching ignores case, and for an instance setting
     * it also accepts the entry with "_" plus the instance id. Example: entry "admin" on instance
     * "i1" matches role "admin" or "admin_i1".
     */
    private boolean isReadableOrWriteableByRoles(List<Role> roles, String fieldName, List<String> defaultRoles) {
        if (roles == null || roles.isEmpty()) {
            return false;
        }

        Object readableOrWriteableByRolesObject = customFields.getObjectValue(fieldName, defaultRoles);
        if (!(readableOrWriteableByRolesObject instanceof List)) {
            LOGGER.warn("The '{}' value of the following setting must be a string array: {}", fieldName, this);
            return false;
        }

        List<String> readableOrWriteableByRoles = (List) readableOrWriteableByRolesObject;

        //#### try to check for matches
        for (Role role : roles) {
            for (String readableOrWriteableByRole : readableOrWriteableByRoles) {
                //#### create a role name that contains the '_instanceid' if it is a module instance setting.
                String readableOrWriteableByRoleModuleId = readableOrWriteableByRole + (ModuleConfiguration.isNoModuleInstanceId(getInstanceId()) ? "" : "_" + getInstanceId());

                //#### In case we have a module instance, then also the '_instanceid' is part of the moduleId, so we need to check this too.
                if (readableOrWriteableByRole.equalsIgnoreCase(role.getName())
                        || readableOrWriteableByRoleModuleId.equalsIgnoreCase(role.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isWriteableByRoles(List<Role> roles) {
        return isReadableOrWriteableByRoles(roles, "_writeableByRoles", RestrictedSetting.DefaultWriteableByRoles);
    }

    @Override
    public boolean isReadableByRoles(List<Role> roles) {
        return isReadableOrWriteableByRoles(roles, "_readableByRoles", RestrictedSetting.DefaultReadableByRoles);
    }

    @Override
    @NotNull
    public CustomFields getCustomFields() {
        return this.customFields;
    }

    @Override
    public byte[] toJsonAsBytes() throws SettingException {
        // The mapper is borrowed from a shared pool and returned in finally, whether or not
        // writing succeeds.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.writeValueAsBytes(this);
        } catch (IOException ex) {
            throw new SettingException(
                    CoreErrorCode.MODULE_SETTING_INVALID,
                    "Failed to convert the JSON of the setting with the ID '${settingId}' to a byte array.",
                    MapUtil.mapOf("settingId", this.getId()),
                    ex
            );
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }

    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleSettingImpl that = (SimpleSettingImpl) o;
        // _id is left out, so two settings with the same parts compare equal even if one kept a
        // copied id.
        return Objects.equals(name, that.name) && Objects.equals(type, that.type) && Objects.equals(value, that.value) && Objects.equals(moduleId, that.moduleId) && Objects.equals(instanceId, that.instanceId) && Objects.equals(instanceType, that.instanceType) && Objects.equals(customFields, that.customFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, value, moduleId, instanceId, instanceType, customFields);
    }

    @Override
    public String toString() {
        // Value is masked so that logging a setting, as the role check does, never prints it.
        return "SimpleSettingImpl{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", value=..." +
                ", moduleId='" + moduleId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", customFields=" + customFields +
                '}';
    }
}
