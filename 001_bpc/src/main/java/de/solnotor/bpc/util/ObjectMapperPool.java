/*
 * Keeps one lazily built, process-wide vibur pool of ObjectMapper instances, which JsonUtil and
 * MapUtil borrow with take and hand back with restore. Every mapper comes from
 * createCustomizedObjectMapper, so all pooled mappers share the same setup. getInstance and
 * destroySingleton both lock the class: the pool is built once, and after destroySingleton closes
 * it, the next getInstance builds a new one.
 */
package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.vibur.objectpool.ConcurrentPool;
import org.vibur.objectpool.PoolObjectFactory;
import org.vibur.objectpool.PoolService;
import org.vibur.objectpool.util.ConcurrentLinkedQueueCollection;

/**
 * Pool of customized ObjectMappers.
 */
public class ObjectMapperPool {

    private static PoolService<ObjectMapper> objectMapperPool;

    private ObjectMapperPool() {
    }

    public static ObjectMapper createCustomizedObjectMapper() {
        ObjectMapper om = new ObjectMapper();

        // auto-detect of LocalDate types, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE etc.
        om.registerModule(new JavaTimeModule());

        // This stops the factory from recycling buffers through thread-local storage, because a
        // pooled mapper is used by whichever thread takes it.
        om.getFactory().disable(JsonFactory.Feature.USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING);
        return om;
    }

    public static synchronized PoolService<ObjectMapper> getInstance() {
        if (objectMapperPool == null) {
            // maximum number of objects the pool maintains
            int maxSize = 100;

            // The arguments create 10 mappers up front, allow at most 100, and use non-fair
            // ordering for waiting takers.
            objectMapperPool = new ConcurrentPool<>(new ConcurrentLinkedQueueCollection<>(), new ObjectMapperPoolFactory(), 10, maxSize, false);
        }

        return objectMapperPool;
    }

    /**
     * Closes the pool and drops the instance.
     */
    public static synchronized void destroySingleton() {
        if (objectMapperPool != null) {
            objectMapperPool.close();
        }

        objectMapperPool = null;
    }

    private static class ObjectMapperPoolFactory implements PoolObjectFactory<ObjectMapper> {

        @Override
        public ObjectMapper create() {
            return ObjectMapperPool.createCustomizedObjectMapper();
        }

        @Override
        public boolean readyToTake(ObjectMapper obj) {
            // Mappers are never rejected on take or restore. Since destroy does nothing, closing
            // the pool just drops the mappers.
            return true;
        }

        @Override
        public boolean readyToRestore(ObjectMapper obj) {
            return true;
        }

        @Override
        public void destroy(ObjectMapper obj) {
        }
    }
}
