/*
 * Checks which settings StatusReporterModuleSettingValidator takes on and which values it rejects,
 * using SimpleSettingImpl settings of the system_status_reporter module.
 */
package de.solnotor.bpc.status.reporter.settings;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import org.junit.jupiter.api.Test;

class StatusReporterModuleSettingValidatorTest {

  private final StatusReporterModuleSettingValidator validator = new StatusReporterModuleSettingValidator();

  @Test
  void validatesTheModuleSettingsOfTheReporterOnly() {
    // Only this module id with the "noinstance" instance is accepted. Another instance, another
    // module and a single setting such as "enabled" are all refused.
    assertTrue(validator.canValidate("system_status_reporter", "noinstance", null));
    assertFalse(validator.canValidate("system_status_reporter", "instance1", null));
    assertFalse(validator.canValidate("dashboard", null, null));
    assertFalse(validator.canValidate(setting("enabled", "true")));
  }

  @Test
  void rejectsMissingOrInvalidAddressesBadPortsAndAnEmptyServer() {
    // An empty target address fails, but an empty cc address passes, and a comma-separated list of
    // addresses is accepted.
    assertThrows(ValidationException.class, () -> validator.validate(setting("target_email", "")));
    assertThrows(ValidationException.class, () -> validator.validate(setting("sender_address", "no address@")));
    assertDoesNotThrow(() -> validator.validate(setting("target_email", "a@example.org, b@example.org")));
    assertDoesNotThrow(() -> validator.validate(setting("cc_address", "")));
    // The port must lie between 1 and 65535, and a port given as text, such as "25", is accepted
    // as well.
    assertThrows(ValidationException.class, () -> validator.validate(setting("smtp_port", 0)));
    assertThrows(ValidationException.class, () -> validator.validate(setting("smtp_port", 65536)));
    assertDoesNotThrow(() -> validator.validate(setting("smtp_port", "25")));
    assertThrows(ValidationException.class, () -> validator.validate(setting("smtp_server", "")));
  }

  private static SimpleSettingImpl setting(String name, Object value) {
    return new SimpleSettingImpl(value, name, "text", "system_status_reporter");
  }
}
