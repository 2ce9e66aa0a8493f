/*
 * Checks that a core 'viewConfiguration' setting is a map holding a views list. Every viewItemId
 * key found in the views and their nested items lists, at any depth, must hold a usable value that
 * is unique across the whole configuration. validate clears the id list, then checkViewItemId and
 * checkInViewItems call each other to walk the tree. Each id is converted by
 * convertViewItemIdValueToString and recorded. The first unusable or repeated id ends validation
 * with a ValidationException; otherwise no warnings are returned.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates the 'viewConfiguration' setting
 */
public class ViewConfigurationValidator implements SettingValidator {
    private static final Logger LOGGER = LogManager.getLogger(ViewConfigurationValidator.class);

    /**
     * Ids seen so far in the current validate call. The list lives on the instance, so validate
     * clears it before each walk; otherwise ids from an earlier setting would count as duplicates.
     */
    private final ArrayList<String> viewItemIds = new ArrayList<>();

    public ViewConfigurationValidator() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Module id and setting name are matched case-insensitively, so '_CORE' and
        // 'ViewConfiguration' also qualify.
        return "_core".equalsIgnoreCase(moduleId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        return "viewConfiguration".equalsIgnoreCase(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting={}", setting);

        viewItemIds.clear();

        if (!"viewConfiguration".equalsIgnoreCase(setting.getName())) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "The ViewConfigurationValidator can only be used to validate 'viewConfiguration' settings", MapUtil.mapOf("field", setting.getName()));
        }
        if (!(setting.getValue() instanceof Map)) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "viewConfiguration must be a map", MapUtil.mapOf("field", "viewConfiguration"));
        }
        Map<String, Object> viewConfiguration = setting.getSettingValue().asMap();

        List<Map> views = (List<Map>) viewConfiguration.get("views");
        if (views == null) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "viewConfiguration must contain views", MapUtil.mapOf("field", "viewConfiguration"));
        }
        for (Map view : views) {
            checkViewItemId(view);
        }

        // Returns null instead of a warning list once the whole tree has passed.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings=...", moduleId, moduleInstanceId, instanceType);

        // This module-level variant only logs and performs no checks.
        return null;
    }

    private void checkInViewItems(final List items) throws ValidationException {
        for (Object item : items) {
            // Entries that are not maps, such as plain strings, are skipped without error.
            if (item instanceof Map) {
                checkViewItemId((Map) item);
            }
        }
    }

    private void checkViewItemId(final Map<String, Object> view) throws ValidationException {
        for (Map.Entry<String, Object> entry : view.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only the exact key 'viewItemId' counts here, because this comparison is
            // case-sensitive.
            if ("viewItemId".equals(key)) {
                String viewItemId = convertViewItemIdValueToString(value);
                if (viewItemId == null) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "viewItemId cannot be null", MapUtil.mapOf("field", "viewConfiguration"));
                }
                // Integers are turned into text first, so an id 7 and an id "7" in different views
                // count as the same id.
                if (viewItemIds.contains(viewItemId)) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "viewItemId " + value + " is defined multiple times ", MapUtil.mapOf("field", "viewConfiguration"));
                }
                viewItemIds.add(viewItemId);
            }
        }
        // The walk descends into nested items after this map's own id has been recorded, so a
        // child that repeats its parent's id is reported.
        if (view.containsKey("items")) {
            final List items = (List) view.get("items");
            checkInViewItems(items);
        }
    }

    /**
     * Returns null for anything unusable, which the caller reports as 'viewItemId cannot be null'.
     * That covers the strings "null" and "" and any type other than Integer and String, such as
     * Long or Double.
     */
    private String convertViewItemIdValueToString(final Object value) {
        if (value instanceof Integer) {
            final Integer integerValue = (Integer) value;
            return Integer.toString(integerValue);
        } else if (value instanceof String) {
            if (value.equals("null") || value.equals("")) {
                return null;
            }
            return (String) value;
        } else {
            return null;
        }
    }
}
