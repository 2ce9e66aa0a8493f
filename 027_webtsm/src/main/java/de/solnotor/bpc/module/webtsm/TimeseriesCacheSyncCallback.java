/*
 * Declares what a timeseries cache sync can ask its host for: the core bundle service and
 * Opensearch, either of which may throw ServiceNotFoundException, plus API configs and
 * per-instance settings.
 */
package de.solnotor.bpc.module.webtsm;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CoreBundleService;

public interface TimeseriesCacheSyncCallback {
    CoreBundleService getCoreBundleService() throws ServiceNotFoundException;
    Opensearch getOpensearch() throws ServiceNotFoundException;
    ApiConfigs getApiConfigs();
    Setting getWebtsmModuleSetting(String instanceId);
}
