/*
 * Validates the settings of monitor instances. It accepts only the "monitor" module with an
 * instance id that is not null and not "noinstance" (case-insensitive), and from those only the
 * column_config setting. validateColumnConfig walks the column maps and throws ValidationException
 * at the first minWidth that is not a positive Integer. Both validate methods return null, and the
 * module-level one checks nothing.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitorModuleInstanceSettingValidator implements SettingValidator {
  private final static Logger LOGGER = LogManager.getLogger(MonitorModuleInstanceSettingValidator.class);

  @Override
  public void destroy() {
    LOGGER.info("destroy");
  }

  @Override
  public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
    LOGGER.info("canValidate moduleId:{}, moduleInstanceId:{}, instanceType:{}", moduleId, moduleInstanceId, instanceType);
    return "monitor".equalsIgnoreCase(moduleId) && moduleInstanceId != null && !"noinstance".equalsIgnoreCase(moduleInstanceId);
  }

  @Override
  public boolean canValidate(Setting setting) {
    LOGGER.info("canValidate setting:{}", setting);
    // Only column_config is claimed; column_historyConfig is not matched by this check.
    return MonitorModuleInstance.SETTING_COLUMN_CONFIG.equalsIgnoreCase(setting.getName());
  }

  @Override
  public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
    LOGGER.info("validate setting:{}", setting);

    if (MonitorModuleInstance.SETTING_COLUMN_CONFIG.equalsIgnoreCase(setting.getName())) {
      validateColumnConfig(setting);
    }

    // Returns null, so no frontend warnings are ever produced; invalid input surfaces only as the
    // thrown exception.
    return null;
  }

  @Override
  public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String moduleInstanceType, Map<String, Setting> settings) throws ValidationException {
    LOGGER.info("validateModuleSettings moduleId={}, moduleInstanceId={}, moduleInstanceType={}, settings:...", moduleId, moduleInstanceId, moduleInstanceType);

    return null;
  }

  /**
   * A value that is not an ArrayList, entries that are not Maps and entries without minWidth all
   * pass. Example: minWidth 0 or -5 hits the first exception, while "64" (a String) or 64.0 (a
   * Double) hits the second, naming the entry by its dataIndex.
   */
  private void validateColumnConfig(Setting setting) throws ValidationException {
    Object valueObject = setting.getValue();

    if (valueObject instanceof ArrayList) {
      for (Object columnConfigEntryObject : (ArrayList)valueObject) {
        if (columnConfigEntryObject instanceof Map entry) {
          Object minWidthObject = entry.get("minWidth");

          if (minWidthObject != null) {
            String entryName = (String)entry.get("dataIndex");

            if (minWidthObject instanceof Integer minWidth) {
              if (minWidth <= 0) {
                throw new ValidationException(
                  MonitorErrorCode.VALIDATION_INVALID_INPUT,
                  "${field}: Zero or negative value is not allowed for field 'minWidth'. Belongs to '${subField}' and the value '${subFieldValue}'.",
                  MapUtil.mapOf(
                    "field", MonitorModuleInstance.SETTING_COLUMN_CONFIG,
                    "subField", entryName,
                    "subFieldValue", "" + minWidth
                  )
                );
              }
            } else {
              throw new ValidationException(
                MonitorErrorCode.VALIDATION_INVALID_INPUT,
                "No numeric type (integer) given for field 'minWidth'. Belongs to '${subField}' and the value '${subFieldValue}'.",
                MapUtil.mapOf(
                  "field", MonitorModuleInstance.SETTING_COLUMN_CONFIG,
                  "subField", entryName,
                  "subFieldValue", "" + minWidthObject
                )
              );
            }
          }
        }
      }
    }
  }
}
