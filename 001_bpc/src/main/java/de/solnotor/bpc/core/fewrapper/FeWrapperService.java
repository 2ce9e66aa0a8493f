package de.solnotor.bpc.core.fewrapper;

/**
 * This interface has no methods; the behaviour described below is implemented by
 * FeWrapperServiceImpl.
 */
public interface FeWrapperService {

  // This service wraps "FE only" bundles in a FeWrapperModule
  //
  // Name, ID and Instance types will be set according to some headers
  //
  // Module manager will handle it as regular Instantiable module
  //
  // - Filter for bundle header: 'BPC-Bundle-Type=fe-only'
  //   ==> keep in Map - Key is Bundle and Value is FeWrapperModule instance
  // - Active Bundles are registered when service is starting
  // - A bundle listener registers/deregisters bundles when they are started/stopped

}
