/*
 * Builds a ThreadPoolExecutor whose worker threads are FabricThread wrappers, so each pool thread
 * registers with FabricThreadManager while it runs and can be found or killed through it. The pool
 * type fixes the executor's shape once, in the constructor. Tasks then go straight to that
 * executor, and stop ends it.
 */
package com.alvitra.lib.concurrent;

import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FabricThreadPool
{
    //---------------------------------------------------------------------
    // Constructors

    FabricThreadPool(ThreadPoolType type, String name, String description, int minThreadsNumber, int maxThreadsNumber, int maxQueueSize,
        boolean isDaemon, FabricThreadManager threadManager)
    {
        this.type = type;
        this.name = name;
        this.description = description;
        this.isDaemon = isDaemon;
        this.threadManager = threadManager;

        // type and isDaemon must already be set, because initExecutor reads both.
        initExecutor(minThreadsNumber, maxThreadsNumber, maxQueueSize);
    }

    //---------------------------------------------------------------------
    // Public interface

    public ThreadPoolType getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isDaemon()
    {
        return isDaemon;
    }

    public int getMaximumThreadsNumber()
    {
        return executor.getMaximumPoolSize();
    }

    public int getCurrentThreadsNumber()
    {
        return executor.getPoolSize();
    }

    public Future<?> addTask(Runnable task)
    {
        // After stop, or in a DYNAMIC pool whose bounded queue is full while all maxThreadsNumber
        // threads are busy, the executor's default policy rejects the task with
        // RejectedExecutionException.
        return executor.submit(task);
    }

    public <T> Future<T> addTask(Callable<T> task)
    {
        return executor.submit(task);
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }

    public void stop()
    {
        // Interrupts running workers and drops queued tasks; the list of dropped tasks returned by
        // shutdownNow is discarded.
        executor.shutdownNow();
    }

    //---------------------------------------------------------------------
    // Internal implementation

    private void initExecutor(int minThreadsNumber, int maxThreadsNumber, int maxQueueSize)
    {
        switch (type)
        {
            case FIXED:
            {
                // FIXED uses only maxThreadsNumber and ignores minThreadsNumber and maxQueueSize.
                // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
                executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(maxThreadsNumber, createThreadFactory(isDaemon));
                break;
            }
            
            case DYNAMIC:
            {
                // The core size is minThreadsNumber, the pool can grow to maxThreadsNumber, and
                // idle threads expire after 60 seconds. The executor adds threads past the core
                // only when the queue is full, which never happens with the unbounded queue chosen
                // for maxQueueSize <= 0. A minimum above the maximum throws
                // IllegalArgumentException here.
                executor = new ThreadPoolExecutor(minThreadsNumber, maxThreadsNumber, 60, TimeUnit.SECONDS,
                    maxQueueSize <= 0 ? new LinkedBlockingQueue<Runnable>() : new LinkedBlockingQueue<Runnable>(maxQueueSize),
                    createThreadFactory(isDaemon));
                // Lets even core threads end after 60 idle seconds, so an idle pool can shrink to
                // zero threads.
                executor.allowCoreThreadTimeOut(true);
                break;
            }
        }
    }

    private ThreadFactory createThreadFactory(boolean isDaemon)
    {
        return isDaemon ? new DaemonThreadFactory() : new UserThreadFactory();
    }

    private class DaemonThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable task)
        {
            // This FabricThread does not start itself. The executor starts the returned
            // ThreadWrapper, whose run registers the wrapper with the manager.
            FabricThread thread = new FabricThread(getThreadName(), description, task, true, threadManager);
            return thread.getUnderlyingThread();
        }
    }
    
    private class UserThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable task)
        {
            FabricThread thread = new FabricThread(getThreadName(), description, task, false, threadManager);
            return thread.getUnderlyingThread();
        }
    }

    private String getThreadName()
    {
        // For example, a pool named io yields names of the form io:Pool-<n>, with n taken from the
        // allocator for each new worker.
        return name + ":Pool-" + threadNumberAllocator.getNumber();
    }

    //---------------------------------------------------------------------
    // Data

    private ThreadPoolType type;
    private String name;
    private String description;
    private boolean isDaemon;
    private ThreadPoolExecutor executor;
    private FabricThreadManager threadManager;
    /**
     * Supplies the number suffix of worker names.
     */
    private LongNumberAllocatorSimple threadNumberAllocator = new LongNumberAllocatorSimple();
}
