/*
 * Supplies the deployment instructions for data kept by a storage service.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.storage.DeploymentInstruction;

import java.util.List;

public interface StorageServiceSupport {

    List<DeploymentInstruction> getDeploymentInstructionsOfStorageServiceData();

}
