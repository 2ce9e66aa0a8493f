package de.solnotor.bpc.core.license;

/**
 * Constant names double as the license map keys; renaming one changes which entry is read.
 */
public enum LicenseKey {

    APPLICATION_LIMIT,
    MODULE_INSTANCE_LIMIT,
    MODULE_CORE_USER_SELF_SERVICE,
    MODULE_ALLOW_LIST,
    REPLICATION_JOB_LIMIT,
    LICENSE_EXPIRATION_DATE,
    CONCURRENT_USER_LIMIT,
    NON_WRITEABLE_SETTINGS

}
