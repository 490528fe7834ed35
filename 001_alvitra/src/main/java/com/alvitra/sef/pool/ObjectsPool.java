package com.alvitra.sef.pool;

import java.util.concurrent.TimeUnit;

/**
 * Bounded pool of reusable objects built by a PoolObjectsCreator.
 */
public interface ObjectsPool<T> {

  /**
   * Returns pool name
   * @return string pool name according to pool creator name
   */
  String getPoolName();

  /**
   * Returns objects pool creator
   * @return objects pool creator
   */
  PoolObjectsCreator<T> getPoolObjectsCreator();

  /**
   * Returns maximum allowed number of objects in the pool
   * @return maximum allowed number of objects in the pool
   */
  int getMaxPoolSize();

  /**
   * Returns current number of objects in the pool including objects in use
   * @return current number of objects in the pool including objects in use
   */
  int getCurrentPoolSize();

  /**
   * Returns current size of available (free) objects in the pool
   * @return current size of available (free) objects in the pool
   */
  int getAvailableObjectsCount();

  /**
   * Gets an object from the pool waiting if necessary for an object to become available
   * @return object from the pool
   */
  T get() throws InterruptedException, Exception;

  /**
   * Gets an object from the pool waiting up to the given timeout if all objects of the pool are used
   * @return object from the pool
   */
  T get(long timeout, TimeUnit unit) throws InterruptedException, Exception;

  /**
   * Gets an object from the pool or creates new if all objects are used
   * @return object from the pool
   */
  T getNoWait() throws Exception;

  /**
   * Return object in the pool
   * @param object object to return in the pool
   */
  void release(T object);

  /**
   * Release and remove allocated object
   * @param object object to remove from pool
   */
  void releaseAndRemove(T object);

  /**
   * Starts pool and get objects in the pool up to the maximum allowed
   */
  void start();

  /**
   * Stops pool without waiting and releases all objects and resources
   */
  void stop();

  /**
   * Stops pool releasing all objects in the pool after they are return
   * @param timeout timeout to wait for releasing all objects
   */
  void stop(long timeout);

  /**
   * Removes all expired data accessors from pool greater then specified timeout
   * @param expirationTimeout timeout for removing disconnected data accessors
   */
  void removeExpired(long expirationTimeout);

  /**
   * Checks if pool is running
   * @return true if pool running, false - otherwise
   */
  boolean isRunning();

}
