/*
 * Runs an ExecutedTask either inline or on its own FabricThread with a time limit, and turns
 * thread-level failures into exceptions for the caller.
 */
package com.alvitra.lib.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class TaskExecutor<ReturnValue, Parameter>
{
    public ReturnValue execute(ExecutedTask<ReturnValue, Parameter> task, Parameter parameter, long timeout) throws Throwable
    {
        // A timeout of zero or less means no limit and no new thread: the task runs in the
        // caller's thread and its exceptions pass through unchanged.
        if (timeout <= 0)
            return task.execute(parameter);
        else
        {
            FabricThreadManager threadManager = FabricThreadManager.getInstance();
            // The non-daemon thread is named type:name; for example, type http and name get give
            // http:get.
            FabricThread<ReturnValue> thread = threadManager.createThread(task.getType() + ":" + task.getName(), task.getDescription(),
                new RequestCallable<ReturnValue, Parameter>(task, parameter));

            try
            {
                thread.start();
                // Waits at most timeout milliseconds. Every failure path calls stop, which only
                // interrupts the worker, so a task that ignores interruption may keep running.
                return thread.getResult(timeout);
            }
            catch (InterruptedException exception)
            {
                thread.stop();
                throw new InterruptedException("Execution interrupted.");
            }
            catch (CancellationException exception)
            {
                thread.stop();
                // Cancellation reaches the caller as an InterruptedException.
                throw new InterruptedException("Execution cancelled.");
            }
            catch (ExecutionException exception)
            {
                thread.stop();
                // Rethrows the task's own exception instead of the ExecutionException around it,
                // which is why the method declares throws Throwable.
                throw exception.getCause();
            }
            catch (TimeoutException exception)
            {
                thread.stop();
                throw exception;
            }
        }
    }

    /**
     * Binds a task to its parameter so the pair can run as a Callable on the thread.
     */
    private static class RequestCallable<ReturnValue, Parameter> implements Callable<ReturnValue>
    {
        ExecutedTask<ReturnValue, Parameter> task;
        Parameter parameter;
        
        RequestCallable(ExecutedTask<ReturnValue, Parameter> task, Parameter parameter)
        {
            this.task = task;
            this.parameter = parameter;
        }

        @Override
        public ReturnValue call() throws Exception
        {
            return task.execute(parameter);
        }
    
    }
}
