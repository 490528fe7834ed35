/*
 * Lends out objects made by a PoolObjectsCreator, creating them lazily and capping how many are
 * lent at once at maxPoolSize. A fair semaphore holds one permit per object that may still be
 * lent. The get variants take a permit, then getInternal reuses an idle wrapper from the deque or
 * creates and registers a new one. release puts the wrapper back at the deque's front and returns
 * the permit. start must run before any lending because it builds the semaphore and both
 * collections; stop closes every object, and removeExpired closes idle ones not touched within a
 * timeout.
 */
package com.alvitra.sef.pool;

import com.alvitra.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ObjectsPoolImpl<T> implements ObjectsPool<T>
{
    private int maxPoolSize;
    /**
     * Every wrapper created and not yet closed, whether lent or idle. It is a copy-on-write list,
     * so the identity scans in getObjectWrapper walk a snapshot while other threads add to it.
     */
    private List<PoolObjectWrapper<T>> allObjects;
    /**
     * Holds idle wrappers only. release pushes to the front and getInternal polls from the front,
     * so the most recently returned object is reused first and older ones age toward
     * removeExpired.
     */
    private ConcurrentLinkedDeque<PoolObjectWrapper<T>> availableObjects;
    private boolean isRunning = false;
    private PoolObjectsCreator<T> creator;

    // Ensures consistency between deque and semaphore.
    private final Object mutex = new Object();

    /**
     * Permits equal maxPoolSize minus the objects currently lent, and idle objects hold none.
     * start creates it fair, so blocked callers of get are served in arrival order.
     */
    private Semaphore available;

    /**
     * Pairs a pooled object with the time it was last created, lent or returned, which
     * removeExpired compares against its timeout. nullPool detaches the wrapper once its object is
     * closed.
     */
    static class PoolObjectWrapper<T>
    {
        private T object;
        private long lastAccessTime;
        private ObjectsPoolImpl<T> pool;

        PoolObjectWrapper(T object, ObjectsPoolImpl<T> pool)
        {
            this.object = object;
            this.pool = pool;
            touch();
        }

        public void touch()
        {
            lastAccessTime = System.currentTimeMillis();
        }

        public long getLastAccessTime()
        {
            return lastAccessTime;
        }

        public T getObject()
        {
            return object;
        }

        public void nullPool()
        {
            pool = null;
        }

        public ObjectsPoolImpl<T> getPool()
        {
            return pool;
        }
    }

    /**
     * Constructor for the {@code ObjectsPoolImpl}.
     *
     * @param maxPoolSize maximum allowed number of objects to be created at any one time.
     * @param creator the pool objects creator/disposer.
     */
    public ObjectsPoolImpl(int maxPoolSize, PoolObjectsCreator<T> creator)
    {
        if (maxPoolSize <= 0)
            throw new IllegalArgumentException("maxPoolSize shoule be greater than zero.");
        this.maxPoolSize = maxPoolSize;
        this.creator = creator;
    }

    @Override
    public String getPoolName()
    {
        // For example, maxPoolSize 10 and a creator named db give ObjectsPool-10-db.
        return "ObjectsPool-" + maxPoolSize + "-" + creator.getName();
    }

    @Override
    public PoolObjectsCreator<T> getPoolObjectsCreator()
    {
        return creator;
    }

    @Override
    public int getMaxPoolSize()
    {
        return maxPoolSize;
    }

    @Override
    public int getCurrentPoolSize()
    {
        // Both collections are null until start, so before it this reports 0.
        return allObjects != null ? allObjects.size() : 0;
    }

    @Override
    public int getAvailableObjectsCount()
    {
        return availableObjects != null ? availableObjects.size() : 0;
    }

    @Override
    public T get() throws InterruptedException, Exception
    {
        checkIsRunning();

        available.acquire();
        try
        {
            return getInternal();
        }
        catch (Exception e)
        {
            // The creator may throw while making a new object; giving the permit back keeps a
            // failed creation from permanently shrinking capacity.
            available.release();
            throw e;
        }
    }

    @Override
    public T get(long timeout, TimeUnit units) throws InterruptedException, Exception
    {
        checkIsRunning();
        if (available.tryAcquire(timeout, units))
        {
            try
            {
                return getInternal();
            }
            catch (Throwable t)
            {
                available.release();
                throw t;
            }
        }
        else
        {
            // toSeconds truncates, so a 500 ms timeout is reported as 0 seconds.
            throw new Exception("No objects available after timeout " + units.toSeconds(timeout) + " seconds.");
        }
    }

    @Override
    public T getNoWait() throws Exception
    {
        checkIsRunning();

        if (available.tryAcquire())
        {
            try
            {
                return getInternal();
            }
            catch (Exception e)
            {
                available.release();
                throw e;
            }
        }
        else
        {
            return null; // None available immediately...
        }
    }

    @Override
    public void release(T object)
    {
        checkIsRunning();
        // releaseInternal returns false for an object this pool did not create or one already
        // idle, so releasing the same object twice adds only one permit.
        if (releaseInternal(object))
            available.release();
    }

    @Override
    public void releaseAndRemove(T object)
    {
        synchronized (mutex)
        {
            PoolObjectWrapper<T> wrapper = getObjectWrapper(object);
            if (wrapper != null)
            {
                allObjects.remove(wrapper);
                // An idle wrapper holds no permit, so it is only dropped from the deque. A lent
                // one held a permit, which is returned here.
                if (availableObjects.contains(wrapper))
                    availableObjects.remove(wrapper);
                else
                    available.release();
                creator.closeObject(wrapper.getObject());
                wrapper.nullPool();
            }
        }
    }

    @Override
    public void start()
    {
        synchronized (mutex)
        {
            checkIsNotRunning();
            available = new Semaphore(maxPoolSize, true);
            allObjects = new CopyOnWriteArrayList<PoolObjectWrapper<T>>();
            availableObjects = new ConcurrentLinkedDeque<PoolObjectWrapper<T>>();
            isRunning = true;
        }
    }

    @Override
    public void stop()
    {
        stop(-1L);
    }

    @Override
    public void stop(long timeout)
    {
        checkIsRunning();
        Trace.logDebug(this, "Stopping objects pool {}...", getPoolName());
        // A value of -1 closes at once. Otherwise this waits up to timeout ms for all maxPoolSize
        // permits, meaning every lent object has come back, and continues even if the wait runs
        // out.
        if (timeout != -1L)
        {
            try
            {
                available.tryAcquire(maxPoolSize, timeout, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (mutex)
        {
            isRunning = false;
            if (availableObjects.size() != allObjects.size())
                Trace.logDebug(this, "{} connections still not releasing when stopping pool {}.", allObjects.size() - availableObjects.size(), getPoolName());
            for (PoolObjectWrapper<T> wrapper : allObjects)
            {
                try
                {
                    if (wrapper != null)
                    {
                        creator.closeObject(wrapper.getObject());
                        wrapper.nullPool();
                    }
                }
                catch (Exception e)
                {
                    Trace.logError(this, "Failed to stop object {} in objects pool {}. Cause: {}", wrapper.getObject(), getPoolName(), e.getMessage());
                }
            }
            allObjects.clear();
            availableObjects.clear();
        }
        Trace.logDebug(this, "Objects pool {} stopped.", getPoolName());
    }

    @Override
    public boolean isRunning()
    {
        return isRunning;
    }

    @Override
    public void removeExpired(long expirationTimeout)
    {
        synchronized (mutex)
        {
            long now = System.currentTimeMillis();
            // Walks a snapshot of the idle deque so the deque itself can be modified inside the
            // loop.
            List<PoolObjectWrapper<T>> objs = new ArrayList<PoolObjectWrapper<T>>(availableObjects);
            for (PoolObjectWrapper<T> obj : objs)
            {
                // For example, with a 60000 ms timeout, an object last touched 61000 ms ago is
                // closed.
                if (now - obj.getLastAccessTime() > expirationTimeout)
                {
                    // get polls the deque without taking the mutex, so a wrapper in the snapshot
                    // may already be lent. A false result from remove skips it instead of closing
                    // an object in use.
                    if (availableObjects.remove(obj))
                    {
                        allObjects.remove(obj);
                        creator.closeObject(obj.getObject());
                        obj.nullPool();
                    }
                }
            }
        }
    }

    private void checkIsRunning()
    {
        if (!isRunning)
            throw new IllegalStateException("Pool " + getPoolName() + " is not running.");
    }

    private void checkIsNotRunning()
    {
        if (isRunning)
            throw new IllegalStateException("Pool " + getPoolName() + " is running.");
    }

    private T getInternal() throws Exception
    {
        // Checked again after the permit is taken, because stop may have run while the caller was
        // waiting.
        checkIsRunning();
        PoolObjectWrapper<T> wrapper = availableObjects.poll();
        if (wrapper == null)
        {
            // The deque was empty while a permit was held, so fewer than maxPoolSize objects are
            // lent and a new one may be created.
            wrapper = new PoolObjectWrapper<T>(creator.createNewObject(), this);
            allObjects.add(wrapper);
        }
        wrapper.touch();
        return wrapper.getObject();
    }

    private boolean releaseInternal(T object)
    {
        PoolObjectWrapper<T> wrapper = getObjectWrapper(object);
        if (wrapper == null)
            return false;
        if (availableObjects.contains(wrapper))
            return false;
        wrapper.touch();
        availableObjects.addFirst(wrapper);
        return true;
    }

    private PoolObjectWrapper<T> getObjectWrapper(T object)
    {
        // Matches by identity rather than equals, scanning every wrapper. It returns null for
        // objects this pool did not create or has already closed.
        for (PoolObjectWrapper<T> wrapper : allObjects)
        {
            if (wrapper.getObject() == object)
                return wrapper;
        }
        return null;
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and removals.
     */
    protected List<PoolObjectWrapper<T>> getAllObjectsReference()
    {
        return allObjects;
    }
}
