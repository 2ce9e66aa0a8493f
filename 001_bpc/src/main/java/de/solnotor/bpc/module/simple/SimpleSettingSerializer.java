/*
 * Writes a setting as one JSON object: the fixed fields come first, followed by its custom fields.
 * Jackson reaches this serializer through the @JsonSerialize annotation on SimpleSettingImpl. By
 * default the custom fields are nested under "customFields". When a user session and a module
 * manager are both injected as shared attributes through getSerializationConfig, the custom fields
 * are written flat instead, except the role lists, and two booleans are added that hold the
 * session's computed write and read access to the setting.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.ContextAttributes;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class SimpleSettingSerializer extends StdSerializer<SimpleSettingImpl> {
    /**
     * These keys are written only in frontend mode, as computed flags. They are also skipped when
     * a custom field has the same name, so each flag appears once and always holds the computed
     * value.
     */
    public static final String WRITEABLE_KEY = "_writeable";
    public static final String READABLE_KEY = "_readable";


    /**
     * Jackson instantiates this through the annotation. The handled type is passed as null.
     */
    public SimpleSettingSerializer() {
        this(null);
    }

    public SimpleSettingSerializer(Class<SimpleSettingImpl> t) {
        super(t);
    }

    /**
     * The attributes are stored under the class names that serialize reads back. Because the chain
     * starts from ContextAttributes.getEmpty(), any shared attributes already on the mapper's
     * config are replaced, not merged.
     */
    public static SerializationConfig getSerializationConfig(ObjectMapper mapper, UserSession userSession, ModuleManager moduleManager) {
        return mapper.getSerializationConfig().with(
                ContextAttributes.getEmpty()
                        .withSharedAttribute(UserSession.class.getName(), userSession)
                        .withSharedAttribute(ModuleManager.class.getName(), moduleManager)
        );
    }

    /**
     * Both values are needed. If only one is injected, the setting falls back to the default
     * nested format.
     */
    private boolean isSerializationForFrontend(UserSession userSession, ModuleManager moduleManager) {
        return (userSession != null) && (moduleManager != null);
    }


    @Override
    public void serialize(SimpleSettingImpl setting, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();

        // getId may generate and cache the id on the setting as a side effect. It writes null when
        // the module id, instance id or name is empty.
        jsonGenerator.writeStringField(SimpleSettingImpl.Field.Id, setting.getId());
        jsonGenerator.writeStringField(SimpleSettingImpl.Field.Name, setting.getName());
        jsonGenerator.writeStringField(SimpleSettingImpl.Field.Type, setting.getType());
        // writeObjectField lets the mapper serialize any nested lists or maps in the value.
        jsonGenerator.writeObjectField(SimpleSettingImpl.Field.Value, setting.getValue());
        jsonGenerator.writeStringField(SimpleSettingImpl.Field.ModuleId, setting.getModuleId());
        jsonGenerator.writeStringField(SimpleSettingImpl.Field.InstanceId, setting.getInstanceId());
        jsonGenerator.writeStringField(SimpleSettingImpl.Field.InstanceType, setting.getInstanceType());

        //#### Get context attributes that might have been injected:
        UserSession userSession = (UserSession) serializerProvider.getAttribute(UserSession.class.getName());
        // With a plain mapper these attributes are absent, so both lookups yield null and the
        // default branch runs.
        ModuleManager moduleManager = (ModuleManager) serializerProvider.getAttribute(ModuleManager.class.getName());

        if (isSerializationForFrontend(userSession, moduleManager)) {
            serializeCustomFieldsForFrontend(setting, jsonGenerator, userSession, moduleManager);
        } else {
            //#### Write as default:
            serializeCustomFields(setting, jsonGenerator);
        }

        jsonGenerator.writeEndObject();

    }

    /**
     * All stored custom fields are kept here, including the role restriction lists and any stored
     * access flags, nested inside a single object.
     */
    private void serializeCustomFields(SimpleSettingImpl setting, JsonGenerator jsonGenerator) throws IOException {
        CustomFields customFields = setting.getCustomFields();

        jsonGenerator.writeFieldName(SimpleSettingImpl.Field.CustomFields);
        jsonGenerator.writeStartObject();
        for (String fieldName : customFields.getFieldNames()) {
            jsonGenerator.writeObjectField(fieldName, customFields.getObjectValue(fieldName));
        }
        jsonGenerator.writeEndObject();

    }

    private void serializeCustomFieldsForFrontend(SimpleSettingImpl setting, JsonGenerator jsonGenerator, UserSession userSession, ModuleManager moduleManager) throws IOException {
        CustomFields customFields = setting.getCustomFields();

        //#### Write the custom fields flat, except the role restrictions and the access flags, which are written below.
        Set<String> doNotWriteThisFieldsNow = Set.of("_writeableByRoles", "_readableByRoles", WRITEABLE_KEY, READABLE_KEY);
        // The role lists are withheld from frontend output. The stored _writeable and _readable
        // values are skipped so that the computed flags below cannot be duplicated or
        // contradicted.
        for (String fieldName : customFields.getFieldNames()) {
            if (!doNotWriteThisFieldsNow.contains(fieldName)) {
                jsonGenerator.writeObjectField(fieldName, customFields.getObjectValue(fieldName));
            }
        }

        boolean writeable;
        boolean readable;
        try {
            // Access is judged against the module's default settings, so a role restriction
            // defined there can apply to this setting.
            de.solnotor.bpc.api.Module module = getModuleOrModuleInstance(setting, moduleManager);
            Map<String, Setting> moduleDefaultSettings = AbstractUserSession.getModuleDefaultSettings(module);
            writeable = userSession.hasWriteAccessToSetting(module, moduleDefaultSettings, setting);
            readable = userSession.hasReadAccessToSetting(module, moduleDefaultSettings, setting);
        } catch (ModuleNotFoundException | ModuleInstanceNotFoundException ex) {
            //#### Do not allow access to setting of modules that cannot be found.
            writeable = false;
            readable = false;
        }

        // Both flags are always written. They are false when the module or instance lookup threw.
        jsonGenerator.writeBooleanField(WRITEABLE_KEY, writeable);
        jsonGenerator.writeBooleanField(READABLE_KEY, readable);

    }

    /**
     * An empty instance id or "noinstance" (in any letter case) selects the plain module by its
     * module id. Otherwise the instance is looked up inside the module. For example, module "m"
     * with instance "a1" gives m.getModuleInstanceById("a1"). Null is returned when the module is
     * not instantiable.
     */
    private de.solnotor.bpc.api.Module getModuleOrModuleInstance(Setting setting, ModuleManager moduleManager) throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        if (StringUtil.isNullOrEmpty(setting.getInstanceId()) || "noinstance".equalsIgnoreCase(setting.getInstanceId())) {
            //### A normal module
            return moduleManager.getModuleById(setting.getModuleId());
        } else {
            //### A module instance is looked up by its instanceId within the module
            de.solnotor.bpc.api.Module module = moduleManager.getModuleById(setting.getModuleId());
            if (module instanceof InstantiableModule) {
                InstantiableModule instantiableModule = (InstantiableModule) module;
                return instantiableModule.getModuleInstanceById(setting.getInstanceId());
            } else {
                return null;
            }
        }
    }

}
