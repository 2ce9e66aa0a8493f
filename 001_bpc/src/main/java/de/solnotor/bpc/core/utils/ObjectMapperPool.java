/*
 * Holds one lazily created Vibur pool of Jackson ObjectMappers, each configured with Java time
 * support. getInstance builds the pool on its first call under the class lock. destroySingleton
 * closes the pool and drops it, so the next getInstance builds a fresh one. The nested factory
 * creates mappers through createCustomizedObjectMapper and accepts every mapper on take and on
 * restore.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.vibur.objectpool.ConcurrentPool;
import org.vibur.objectpool.PoolObjectFactory;
import org.vibur.objectpool.PoolService;
import org.vibur.objectpool.util.ConcurrentLinkedQueueCollection;

public class ObjectMapperPool {

    private static PoolService<ObjectMapper> objectMapperPool;

    private ObjectMapperPool() {
    }

    public static ObjectMapper createCustomizedObjectMapper() {
        ObjectMapper om = new ObjectMapper();
        om.registerModule(new JavaTimeModule());
        // Turns off thread-local buffer recycling in the factory; a pooled mapper is handed to
        // whichever thread takes it.
        om.getFactory().disable(JsonFactory.Feature.USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING);
        return om;
    }

    public static synchronized PoolService<ObjectMapper> getInstance() {
        if (objectMapperPool == null) {
            // Arguments are an initial size of 10 mappers, a maximum of 100, and unfair ordering
            // for waiting takers.
            objectMapperPool = new ConcurrentPool<ObjectMapper>(
                    new ConcurrentLinkedQueueCollection<>(),
                    new ObjectMapperPoolFactory(),
                    10,
                    100,
                    false
            );
        }
        return objectMapperPool;
    }

    public static void destroySingleton() {
        if (objectMapperPool != null) {
            objectMapperPool.close();
        }
        objectMapperPool = null;
    }

    public static class ObjectMapperPoolFactory implements PoolObjectFactory<ObjectMapper> {

        @Override
        public ObjectMapper create() {
            return ObjectMapperPool.createCustomizedObjectMapper();
        }

        @Override
        public boolean readyToTake(ObjectMapper obj) {
            return true;
        }

        @Override
        public boolean readyToRestore(ObjectMapper obj) {
            return true;
        }

        /**
         * Nothing to release; a discarded mapper is left to garbage collection.
         */
        @Override
        public void destroy(ObjectMapper obj) {
            // do nothing
        }

    }
}
