package com.alvitra.service.osf.config;

import com.alvitra.sef.FabricExceptionsSource;

/**
 * ExceptionsConfiguration.java
 * This Interface specifies methods for adding and removing FabricExceptions to/from a
 * AlviTra Service Configuration.
 */
public interface ExceptionsConfiguration extends FabricExceptionsSource
{

    /**
     * Add a FabricException to this service.
     *
     * @param <exceptionName>
     * @throws ServiceConfigurationException
     */
    public void addException(String exceptionName) throws ServiceConfigurationException;


    /**
     * Remove a FabricException from this service.
     *
     * @param exceptionName
     * @throws ServiceConfigurationException
     */
    public void removeException(String exceptionName) throws ServiceConfigurationException;

    /**
     * Unlike the add and remove methods, this declares no checked exception.
     */
    public void removeAllExceptions();
}
