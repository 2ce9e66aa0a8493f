/*
 * Checks the core module's viewConfiguration setting: its value must be a map holding a views
 * list, and no viewItemId may occur twice anywhere in the tree of views and their nested items.
 * The check walks that tree depth first and collects the ids it has seen in the viewItemIds field.
 * validate resets this field before each run, so ids from an earlier setting never count. Problems
 * are reported by throwing ValidationException; otherwise both validate methods return null.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

public class ViewConfigurationValidator implements SettingValidator {

    private static final Logger LOG = Logger.getLogger(ViewConfigurationValidator.class.getName());

    private ArrayList<String> viewItemIds = new ArrayList<>();

    @Override
    public void destroy() {

    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Case-insensitive, so "_CORE" also matches; moduleId must not be null.
        return moduleId.equalsIgnoreCase("_core");
    }

    @Override
    public boolean canValidate(Setting setting) {
        List<String> settingsToValidate = Arrays.asList("viewConfiguration");

        // This name check is case-sensitive, while validate compares the name with
        // equalsIgnoreCase.
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);

        if (setting.getName().equalsIgnoreCase("viewConfiguration")) {
            Object viewConfigurationObject = setting.getValue();
            if (!(viewConfigurationObject instanceof Map)) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "viewConfiguration must be a map", MapUtil.mapOf("field", "viewConfiguration"));
            }
            Map viewConfiguration = (Map) viewConfigurationObject;
            // views is cast to ArrayList and each element to Map below, so other list or element
            // types end in a ClassCastException rather than a ValidationException.
            ArrayList views = (ArrayList) viewConfiguration.get("views");
            if (views == null) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "viewConfiguration must contain views", MapUtil.mapOf("field", "viewConfiguration"));
            }
            this.viewItemIds = new ArrayList<>(); //reset viewItemIds Array
            for (Object view : views) {
                Map currentView = (Map) view;
                checkViewItemId(currentView);
            }
        }
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", settings:...");
        
        // Whole-module validation adds no checks of its own.
        return null;
    }
    /**
     * Non-map entries in an items list are skipped; each map is checked like a top-level view and
     * shares the same list of seen ids.
     */
    void checkInViewItems(ArrayList items) throws ValidationException {
        for (Object item : items) {
            if (item instanceof Map) {
                checkViewItemId((Map) item);
            }
        }
    }
    void checkViewItemId(Map view) throws ValidationException {
        for (Object o : view.entrySet()) {
            Map.Entry item = (Map.Entry) o;
            if (Objects.equals("viewItemId", (String) item.getKey())) {
                // integer ids are stored in their string form, so look them up that way
                Object itemValue = item.getValue() instanceof Integer ? Integer.toString((Integer) item.getValue()) : item.getValue();
                // Example: a view with viewItemId 5 records "5"; a nested item with viewItemId "5"
                // then takes the else branch and the validation fails.
                if (!viewItemIds.contains(itemValue)) {
                    // Only Integer ids and String ids other than "" and "null" are recorded; those
                    // two strings and other types such as Long or Double are never stored, so they
                    // may repeat without error.
                    if (item.getValue() instanceof Integer) {
                        viewItemIds.add(Integer.toString((Integer) item.getValue()));
                    } else if (item.getValue() instanceof String && !item.getValue().equals("null") && !item.getValue().equals("")) {
                        viewItemIds.add((String) item.getValue());
                    }
                } else {
                    throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "viewItemId " + item.getValue() + " is defined multiple times ", MapUtil.mapOf("field", "viewConfiguration"));
                }
            }
        }
        // Nested items are visited after the view's own id, so each parent's id is recorded before
        // those of its descendants; items must be an ArrayList for the cast to succeed.
        if (view.containsKey("items")) {
            checkInViewItems((ArrayList) view.get("items"));
        }
    }
}
