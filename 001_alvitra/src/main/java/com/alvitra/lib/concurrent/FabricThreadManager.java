/*
 * Keeps a process-wide registry of FabricThread wrappers keyed by Java thread id, and creates
 * FabricThread and FabricThreadPool objects. Wrappers add and remove themselves as their threads
 * start and end, so lookups by id or name find only registered threads. Queries over all JVM
 * threads go through the platform ThreadMXBean. When no registered, running wrapper has the id,
 * killThread and interruptThread fall back to plain Java threads found by walking the root thread
 * group.
 */
package com.alvitra.lib.concurrent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class FabricThreadManager
{
    //---------------------------------------------------------------------
    // Singleton implementation
    private static FabricThreadManager instance = null;

    public static FabricThreadManager getInstance()
    {
        // Creates the single instance lazily, checking again inside the class lock so that two
        // racing first callers build only one.
        if (instance == null)
        {
            synchronized (FabricThreadManager.class)
            {
                if (instance == null)
                    instance = new FabricThreadManager();
            }
        }
        
        return instance;
    }
    
    //---------------------------------------------------------------------
    // Protected Constructor
    
    protected FabricThreadManager()
    {
        // Climbs from the creating thread's group to the group with no parent, so that getThread
        // can enumerate every JVM thread from there.
        rootThreadGroup = Thread.currentThread().getThreadGroup();
        while (rootThreadGroup.getParent() != null)
            rootThreadGroup = rootThreadGroup.getParent();
    }
    
    //---------------------------------------------------------------------
    // Public interface

    public ThreadMXBean getThreadBean()
    {
        return threadBean;
    }

    public List<ThreadInfo> getThreadsInfo()
    {
        List<ThreadInfo> result = new ArrayList<>();

        // enumerate all threads using ThreadMXBean
        long[] threadIds = threadBean.getAllThreadIds();
        // Ids come from one call and their info from later calls, so a thread that ends in between
        // yields null info and is skipped.
        for (int i = threadIds.length - 1; i >= 0; --i)
        {
            ThreadInfo info = threadBean.getThreadInfo(threadIds[i]);
            if (info != null)
                result.add(info);
        }

        return result;
    }

    public FabricThread createThread(String name, String description, Runnable task)
    {
        // Executors.callable adapts the Runnable, so the thread's result is always null.
        return createThread(name, description, Executors.callable(task));
    }

    public <T> FabricThread<T> createThread(String name, String description, Callable<T> task)
    {
        // create a new Thread wrapper object but don't start the thread yet
        return new FabricThread<T>(name, description, task, false, this);
    }

    public FabricThread createDaemonThread(String name, String description, Runnable task)
    {
        return createDaemonThread(name, description, Executors.callable(task));
    }

    public <T> FabricThread<T> createDaemonThread(String name, String description, Callable<T> task)
    {
        // create a new Thread wrapper object but don't start the thread yet
        return new FabricThread<T>(name, description, task, true, this);
    }

    public FabricThreadPool createThreadPool(ThreadPoolType type, String poolName, String description, int threadsNumber)
    {
        // One size fills both bounds. A maxQueueSize of -1 gives a DYNAMIC pool an unbounded
        // queue.
        return createThreadPool(type, poolName, description, threadsNumber, threadsNumber, -1);
    }

    public FabricThreadPool createThreadPool(ThreadPoolType type, String poolName, String description, int minThreadsNumber, int maxThreadsNumber,
        int maxQueueSize)
    {
        return new FabricThreadPool(type, poolName, description, minThreadsNumber, maxThreadsNumber, maxQueueSize, false, this);
    }
    
    public FabricThreadPool createDaemonThreadPool(ThreadPoolType type, String poolName, String description, int threadsNumber)
    {
        // Same defaults as createThreadPool, but with daemon worker threads.
        return createDaemonThreadPool(type, poolName, description, threadsNumber, threadsNumber, -1);
    }

    public FabricThreadPool createDaemonThreadPool(ThreadPoolType type, String poolName, String description, int minThreadsNumber,
        int maxThreadsNumber, int maxQueueSize)
    {
        return new FabricThreadPool(type, poolName, description, minThreadsNumber, maxThreadsNumber, maxQueueSize, true, this);
    }
    
    public FabricThread lookupThread(long threadId)
    {
        // Returns a wrapper only if its thread is still alive. An entry left in the map after its
        // thread died yields null.
        FabricThread result = doGetThread(threadId);
        if (result != null && !result.isRunning())
            result = null;
        
        return result;
    }

    public FabricThread lookupThread(String name)
    {
        // enumerate all threads using ThreadMXBean
        long[] threadIds = threadBean.getAllThreadIds();
        // Scans JVM threads from the highest index down and stops at the first one with this name.
        // It returns that thread's registered wrapper without the alive check of
        // lookupThread(long), or null if that thread is not registered, even when another thread
        // shares the name.
        for (int i = threadIds.length - 1; i >= 0; --i)
        {
            ThreadInfo info = threadBean.getThreadInfo(threadIds[i]);
            if (info != null && info.getThreadName().equals(name))
                return doGetThread(info.getThreadId());
        }

        return null;
    }

    synchronized FabricThread doGetThread(long threadId)
    {
        return threads.get(threadId);
    }
    
    public synchronized List<FabricThread> getThreads()
    {
        // Builds a new list under the manager lock, holding only wrappers whose threads are alive.
        return threads.values().stream().filter(FabricThread::isRunning).collect(Collectors.toList());
    }

    public synchronized boolean killThread(long threadId)
    {
        // first try to stop the FabricThread
        FabricThread fabricThread = lookupThread(threadId);
        if (fabricThread != null)
        {
            fabricThread.kill();
            return true;
        }

        // if not found, try to stop the corresponding Java Thread
        Thread thread = getThread(threadId);
        if (thread != null)
        {
            thread.stop();
            return true;
        }
        
        return false;
    }
    
    public synchronized boolean interruptThread(long threadId)
    {
        // first try to interrupt the FabricThread
        FabricThread fabricThread = lookupThread(threadId);
        if (fabricThread != null)
        {
            fabricThread.interrupt();
            return true;
        }

        // if not found, try to interrupt the corresponding Java Thread
        Thread thread = getThread(threadId);
        if (thread != null)
        {
            thread.interrupt();
            return true;
        }

        return false;
    }
    
    //---------------------------------------------------------------------
    // Internal implementation

    synchronized void addThread(FabricThread thread)
    {
        // Keys on the wrapper's current id, so a later wrapper with the same id replaces the
        // earlier entry.
        if (thread != null)
            threads.put(thread.getId(), thread);
    }

    void removeThread(FabricThread thread)
    {
        if (thread != null)
            threads.remove(thread.getId());
    }

    Thread getThread(long threadId)
    {
        // enumerate all threads of the root thread group
        Thread[] allThreads = new Thread[threadBean.getThreadCount()];
        rootThreadGroup.enumerate(allThreads, true);
        for (Thread thread : allThreads)
        {
            if (thread != null && thread.getId() == threadId)
                return thread;
        }

        return null;
    }

    //---------------------------------------------------------------------
    // Data

    private ThreadGroup rootThreadGroup;
    /**
     * Registry keyed by Java thread id, filled by addThread from ThreadWrapper.run and emptied by
     * removeThread.
     */
    private Map<Long, FabricThread> threads = new HashMap<>();
    private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
}
