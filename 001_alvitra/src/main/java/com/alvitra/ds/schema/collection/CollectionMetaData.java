package com.alvitra.ds.schema.collection;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.sdo.rowset.RowSet;

import java.util.List;

/**
 * Read-only description of a collection. Tuples correspond one to one with the base table's
 * columns, in column order.
 */
public interface CollectionMetaData
{
    /**
     * Return the name of the collection
     */
    public String getCollectionName();
    
    /**
     * Return the collection type.
     * 
     * @return {@link CollectionType} 
     */
    public CollectionType getCollectionType();
    
    /**
     * Return the memory model
     * 
     * @return {@link MemoryModel} 
     */
    public MemoryModel getMemoryModel();
   
    /**
     * Return the list of tuples in this collection
     */
    public List<Tuple> getTuples();
    
    /**
     * List tuples defined in this collection
     * 
     * @return list of tuple names
     */
    public List<String> listTuples();
    
    /**
     * Lookup tuple metadata by tuple name
     * 
     * @param tupleName
     * @return tuple metadata
     */
    public Tuple lookupTuple(String tupleName);
    
    /**
     * Return metadata for the collection properties
     * 
     * @return resultset
     */
    public RowSet getCollectionProperties();
}
