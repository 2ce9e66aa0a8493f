package de.solnotor.bpc.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads as Executors.defaultThreadFactory does, named "prefix-1", "prefix-2", ... so
 * that the owner of a thread shows in thread dumps and logs.
 */
public class ThreadFactoryWithNamePrefix implements ThreadFactory {

    private final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public ThreadFactoryWithNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = defaultThreadFactory.newThread(runnable);
        thread.setName(namePrefix + "-" + threadNumber.getAndIncrement());
        return thread;
    }
}
