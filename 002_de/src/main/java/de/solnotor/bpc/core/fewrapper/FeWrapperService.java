package de.solnotor.bpc.core.fewrapper;

/**
 * Service für das Wrappen von Frontend Only Bundles als Modules.
 *
 */
public interface FeWrapperService {

}
