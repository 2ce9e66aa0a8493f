/*
 * Declares index deletion that takes an extra, untyped backup-service argument and can fail with
 * either exception.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

public interface ExtElasticsearchService {
    
    public void deleteIndex(String indexName, Object backupService) throws ServiceNotFoundException, ElasticsearchRelatedException;
    
}
