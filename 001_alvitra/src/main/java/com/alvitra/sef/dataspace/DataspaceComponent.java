package com.alvitra.sef.dataspace;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.schema.collection.CollectionMetaData;
import com.alvitra.ds.schema.timer.TimerMetaData;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricManagedComponent;

import java.util.List;

/**
 * A dataspace component managed within the Fabric. It provides access to the
 * collections and timers that belong to the dataspace.
 */
public interface DataspaceComponent extends FabricComponent, FabricManagedComponent
  {

    /**
     * Gets the Dataspace type.
     * @return Returns the Dataspace type.
     */
    public DataspaceType getDataspaceType();


    /**
     * Gets a list of collection types that are supported by the Dataspace.
     * @return Returns a list of collection types that are supported by the Dataspace.
     */
    public List<CollectionType> getCollectionTypes();


    /**
     * Lists collections by their type.
     * @param type The type of collection to retrieve.
     * @return Returns a list of collections by their type.
     */
    public List<String> listCollectionsByType(CollectionType type);


    /**
     * Lists all collections.
     * @return Returns a list of all collections.
     */
    public List<String> listCollectionsAll();


    /**
     * Retrieves a list of collection meta data objects by their type.
     * @param type The type of collection to retrieve.
     * @return Returns a list of collections by their type.
     */
    public List<CollectionMetaData> getCollectionsByType(CollectionType type);


    /**
     * Retrieves a list of all collections.
     * @return Returns a list of all collections.
     */
    public List<CollectionMetaData> getCollectionsAll();


    /**
     * Obtains the collection meta data for the named collection, or 
     * <code>null</code> if one is not found.
     * @param collectionName The collection for which to look up a 
     * meta data object.
     * @return Returns the collection meta data for the named collection, or 
     * <code>null</code> if one is not found.
     */
    public CollectionMetaData lookupCollectionMetaData(String collectionName);


    /**
     * Lists all timers.
     * @return Returns a list of all timers.
     */
    public List<String> listTimers();


    /**
     * Retrieves a list of all timer meta data objects.
     * @return Returns a list of all timers.
     */
    public List<TimerMetaData> getTimers();


    /**
     * Obtains the timer meta data for the named timer, or 
     * <code>null</code> if one is not found.
     * @param timerName The timer for which to look up a meta data object.
     * @return Returns the timer meta data for the named timer, or 
     * <code>null</code> if one is not found.
     */
    public TimerMetaData lookupTimer(String timerName);


  }
