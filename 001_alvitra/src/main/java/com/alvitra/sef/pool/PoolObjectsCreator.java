/*
 * Creates and closes the pooled objects for the pool, and supplies naming strings for it.
 */
package com.alvitra.sef.pool;

public interface PoolObjectsCreator<T>
{
    public String getName();

    public String getOwnerComponentName();

    public String getObjectType();

    public String getComponentFullName();

    public T createNewObject() throws Exception;

    public void closeObject(T object);
}
