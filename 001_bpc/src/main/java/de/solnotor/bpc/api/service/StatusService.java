/*
 * Declares status operations: customer info, a local status built with or without detail, a local
 * status test that returns nothing, and two boolean health checks.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.BpcCustomerInfo;
import de.solnotor.bpc.api.response.BpcStatus;

public interface StatusService {
   BpcCustomerInfo getCustomerInfo() throws ServiceNotFoundException;
   BpcStatus buildLocalStatus(boolean detailedStatus) throws ServiceNotFoundException;
   void testLocalStatus() throws ServiceNotFoundException;
   boolean isIdentityProviderHealthy() throws Exception;
   /**
    * Only method here that declares no checked exception.
    */
   boolean isOpenSearchHealthy();
}
