/*
 * Takes no arguments. It always carries MAINTENANCE_MODE_ENABLED and a fixed English message, with
 * no properties or cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

@SuppressWarnings("unused")
public class MaintenanceModeEnabledException extends SystemException {

    public MaintenanceModeEnabledException() {
        super(BpcErrorCode.MAINTENANCE_MODE_ENABLED, "Maintenance mode is currently enabled");
    }

}
