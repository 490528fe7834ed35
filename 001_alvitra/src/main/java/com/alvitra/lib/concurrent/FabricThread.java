/*
 * Wraps one Java thread so that FabricThreadManager can start, stop, join and look it up by id. A
 * wrapper built from a Callable owns a single-thread executor: start submits the task, and the
 * executor asks an inner factory for a thread, which stores a new ThreadWrapper in the thread
 * field. A wrapper built from a Runnable creates its ThreadWrapper at once and leaves starting it
 * to its owner, as FabricThreadPool's executor does. ThreadWrapper.run registers the wrapper under
 * its thread id, then unregisters it and clears the field when the body ends, and getId and
 * isRunning follow that life cycle.
 */
package com.alvitra.lib.concurrent;

import com.alvitra.Trace;

import java.lang.management.ThreadInfo;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FabricThread<T>
{
    //---------------------------------------------------------------------
    // Constructors

    FabricThread(String name, String description, Callable<T> task, boolean isDaemon, FabricThreadManager threadManager)
    {
        this.name = name;
        this.description = description;
        this.task = task;
        this.threadManager = threadManager;

        // No thread exists yet. The executor calls the chosen factory only when start submits the
        // task, and that call fills the thread field.
        executorService = Executors.newSingleThreadExecutor(createThreadFactory(isDaemon));
    }

    FabricThread(String name, String description, Runnable task, boolean isDaemon, FabricThreadManager threadManager)
    {
        this.name = name;
        this.description = description;
        this.threadManager = threadManager;

        // Here the ThreadWrapper is made at once around the given Runnable, while task and
        // executorService stay null. Start and stop therefore do nothing for such a wrapper, and
        // its owner must start getUnderlyingThread itself.
        createThread(task, isDaemon);
    }

    //---------------------------------------------------------------------
    // Public interface

    public synchronized void start()
    {
        // the underlying thread is created by the executor on first submit
        if (thread == null)
        {
            // The submit makes the executor build its worker through the factory, so a second
            // start sees a non-null thread and submits nothing. The shutdown only refuses further
            // submissions; the task already submitted still runs.
            executionResult = executorService.submit(task);
            executorService.shutdown();
        }
    }

    public synchronized void stop()
    {
        // shutdownNow interrupts the worker. Nothing happens once doStop has cleared the thread,
        // or for Runnable-built wrappers, which have no executor.
        if (thread != null && executorService != null)
            executorService.shutdownNow();
    }

    public synchronized void interrupt()
    {
        if (thread != null)
            thread.interrupt();
    }

    public synchronized void kill()
    {
        if (thread != null)
        {
            // Thread.stop forces the thread to end, and doStop unregisters the wrapper at once
            // instead of waiting for ThreadWrapper.run to do it.
            thread.stop();
            doStop();
        }
    }

    public void join()
    {
        // Results reach only the log. A cancelled or interrupted wait also unregisters the
        // wrapper, and a task failure logs its original cause when there is one. Nothing is
        // rethrown, and a wrapper that was never started has no future, so the call returns at
        // once.
        try
        {
            if (executionResult != null)
                executionResult.get();
        }
        catch (CancellationException exception)
        {
            logError("Thread '" + getFullName() + "': execution cancelled.");
            doStop();
        }
        catch (InterruptedException exception)
        {
            logError("Thread '" + getFullName() + "': execution interrupted.");
            doStop();
        }
        catch (ExecutionException exception)
        {
            logException(exception.getCause() != null ? exception.getCause() : exception);
            logError("Thread '" + getFullName() + "': execution failed.");
        }
    }

    public void join(long timeout)
    {
        // Same outcomes as join(), but the wait lasts at most timeout milliseconds; when the time
        // runs out the method just returns and the task keeps running.
        try
        {
            if (executionResult != null)
                executionResult.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (CancellationException exception)
        {
            logError("Thread '" + getFullName() + "': execution cancelled.");
            doStop();
        }
        catch (InterruptedException exception)
        {
            logError("Thread '" + getFullName() + "': execution interrupted.");
            doStop();
        }
        catch (ExecutionException exception)
        {
            logException(exception.getCause() != null ? exception.getCause() : exception);
            logError("Thread '" + getFullName() + "': execution failed.");
        }
        catch (TimeoutException e)
        {
        }
    }

    public T getResult() throws CancellationException, InterruptedException, ExecutionException
    {
        // Returns null if start was never called. Cancellation and interruption unregister the
        // wrapper before rethrowing, while an ExecutionException reaches the caller unchanged with
        // the task's failure as its cause.
        try
        {
            return executionResult != null ? executionResult.get() : null;
        }
        catch (CancellationException exception)
        {
            doStop();
            throw exception;
        }
        catch (InterruptedException exception)
        {
            doStop();
            throw exception;
        }
    }

    public T getResult(long timeout) throws CancellationException, InterruptedException, ExecutionException, TimeoutException
    {
        // As getResult(), but the wait lasts at most timeout milliseconds. A TimeoutException
        // propagates without unregistering, so the thread stays registered while it runs on.
        try
        {
            return executionResult != null ? executionResult.get(timeout, TimeUnit.MILLISECONDS) : null;
        }
        catch (CancellationException exception)
        {
            doStop();
            throw exception;
        }
        catch (InterruptedException exception)
        {
            doStop();
            throw exception;
        }
    }

    public long getId()
    {
        // Gives -1 before the executor has created the thread and again after doStop clears it, so
        // one wrapper reports different ids over its life.
        return thread != null ? thread.getId() : -1;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public ThreadInfo getInfo()
    {
        // Goes through the manager's ThreadMXBean, which returns null for a thread that is no
        // longer alive.
        return thread != null ? threadManager.getThreadBean().getThreadInfo(thread.getId()) : null;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public StackTraceElement[] getStackTrace()
    {
        return thread != null ? thread.getStackTrace() : null;
    }

    public Object getUserData()
    {
        return userData;
    }

    public void setUserData(Object userData)
    {
        this.userData = userData;
    }

    public boolean isDaemon()
    {
        return thread != null && thread.isDaemon();
    }
    
    public synchronized boolean isRunning()
    {
        return thread != null && thread.isAlive();
    }
    
    @Override
    public String toString()
    {
        // For example, a running non-daemon wrapper with id 42 named worker prints Thread <42,
        // worker>.
        return "Thread " + getFullName() + (isDaemon() ? " daemon" : "");
    }

    //---------------------------------------------------------------------
    // Internal implementation

    synchronized void doStart()
    {
        // Runs on the new thread itself before the task, so the thread field is already set and
        // getId yields the real id used as the registry key.
        if (thread != null)
        {
            // keep thread info
            startTime = System.currentTimeMillis();

            // register it in the thread manager
            threadManager.addThread(this);
        }
    }

    synchronized void doStop()
    {
        // Removal must come before clearing thread, because removeThread keys on getId, which
        // turns to -1 once thread is null. The null check makes a repeated call, such as kill
        // followed by the end of run, do nothing.
        if (thread != null)
        {
            threadManager.removeThread(this);
            thread = null;
        }
    }

    private ThreadFactory createThreadFactory(boolean isDaemon)
    {
        return isDaemon ? new DaemonThreadFactory() : new UserThreadFactory();
    }

    class DaemonThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable task)
        {
            // createThread stores the new wrapper in the thread field as a side effect, and that
            // same field is what the executor receives.
            createThread(task, true);
            return thread;
        }
    }

    class UserThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable task)
        {
            createThread(task, false);
            return thread;
        }
    }

    /**
     * Overwrites thread on each call. The Java thread takes the wrapper's name, which is what
     * FabricThreadManager.lookupThread(String) matches on.
     */
    void createThread(Runnable task, boolean isDaemon)
    {
        thread = new ThreadWrapper(task, name);
        thread.setDaemon(isDaemon);
    }
    
    class ThreadWrapper extends Thread
    {
        ThreadWrapper(Runnable task, String name)
        {
            super(task, name);
            // The handler sees only exceptions that escape run, because run already catches every
            // Throwable from the task body.
            setUncaughtExceptionHandler(new ExceptionHandler());
        }
        
        @Override
        public void run()
        {
            // Registration happens on this thread before super.run runs the Runnable; for a
            // Callable-built wrapper that Runnable is the executor's worker running the submitted
            // task.
            doStart();

            try
            {
                super.run();
            }
            catch (Throwable exception)
            {
                logException(exception);
                logError("Thread " + getFullName() + " terminated.");
            }

            // Reached after normal completion and after a logged failure, so the wrapper is
            // unregistered and its thread field cleared in both cases.
            doStop();
        }
        
        class ExceptionHandler implements UncaughtExceptionHandler
        {
            @Override
            public void uncaughtException(Thread thread, Throwable exception)
            {
                logException(exception);
                logError("Thread " + getFullName() + " terminated by uncaught exception.");

                doStop();
            }
        }
    }

    String getFullName()
    {
        // Formats as <id, name>, for example <-1, worker> before start or after the thread has
        // ended.
        return "<" + getId() + ", " + getName() + ">";
    }

    Thread getUnderlyingThread()
    {
        return thread;
    }

    //---------------------------------------------------------------------
    // Logging

    protected void logError(String message)
    {
        Trace.logError(this, message);
    }
    
    protected void logInfo(String message)
    {
        Trace.logInfo(this, message);
    }
    
    protected void logDebug(String message)
    {
        Trace.logDebug(this, message);
    }
    
    protected void logException(Throwable exception)
    {
        Trace.logException(this, exception, true);
    }

    //---------------------------------------------------------------------
    // Data

    private String name;
    private String description;
    private Callable<T> task;
    private Object userData;
    private FabricThreadManager threadManager;
    /**
     * Set by createThread and cleared by doStop. Most methods read null as not yet started or
     * already finished.
     */
    private Thread thread;
    /**
     * Single-thread executor that creates and runs the one worker; null for Runnable-built
     * wrappers.
     */
    private ExecutorService executorService;
    /**
     * Future of the submitted task. It stays null before start and for Runnable-built wrappers, so
     * join and getResult return at once.
     */
    private Future<T> executionResult;
    /**
     * Wall-clock start time in milliseconds, set by doStart; -1 until the thread runs.
     */
    private long startTime = -1;
}
