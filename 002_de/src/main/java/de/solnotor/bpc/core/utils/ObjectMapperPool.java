package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.vibur.objectpool.ConcurrentPool;
import org.vibur.objectpool.PoolObjectFactory;
import org.vibur.objectpool.PoolService;
import org.vibur.objectpool.util.ConcurrentLinkedQueueCollection;

/**
 * Holds one shared pool of preconfigured ObjectMappers. Callers take() a mapper and must restore()
 * each one they borrowed.
 */
public class ObjectMapperPool
{

    private static PoolService<ObjectMapper> objectMapperPool = null;


    private ObjectMapperPool()
    {

    }


    /**
     * Create a customized objectMapper.
     *
     * @return om Customized object mapper with the Java time module registered and {@link JsonFactory.Feature#USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING} disabled.
     */
    static ObjectMapper createCustomizedObjectMapper()
    {
        ObjectMapper om = new ObjectMapper();
        // use jsr310 because by default jackson does not contain time module
        om.registerModule(new JavaTimeModule());
        // With thread-local buffer recycling off, buffers are not cached per thread.
        om.getFactory().disable(JsonFactory.Feature.USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING);
        return om;
    }


    /**
     * Returns the pool of customized object mappers, creating it on first use.
     *
     * @return instance of a customized objectMapper Pool, with {@link JsonFactory.Feature#USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING} disabled.
     */
    public static synchronized PoolService<ObjectMapper> getInstance()
    {
        if (objectMapperPool == null)
        {
            // The pool starts with 10 mappers and holds at most 100; false selects a non-fair
            // pool.
            objectMapperPool = new ConcurrentPool<ObjectMapper>(new ConcurrentLinkedQueueCollection<ObjectMapper>(), new ObjectMapperPoolFactory(), 10, 100, false);
        }
        return objectMapperPool;
    }


    /**
     * Only drops the reference: the old pool is not closed, and the next getInstance() builds a
     * new one.
     */
    public static void destroy()
    {
        objectMapperPool = null;
    }


    /**
     * Mappers carry no per-use state to check, so every mapper is accepted on take and restore,
     * and destroy has nothing to release.
     */
    public static class ObjectMapperPoolFactory implements PoolObjectFactory<ObjectMapper>
    {
        @Override
        public ObjectMapper create()
        {
            return ObjectMapperPool.createCustomizedObjectMapper();
        }


        @Override
        public boolean readyToTake(ObjectMapper obj)
        {
            return true;
        }


        @Override
        public boolean readyToRestore(ObjectMapper obj)
        {
            return true;
        }


        @Override
        public void destroy(ObjectMapper obj)
        {
        }
    }

}
