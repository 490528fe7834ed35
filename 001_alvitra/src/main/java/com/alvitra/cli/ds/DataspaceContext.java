/*
 * Manages collections by name. Factories of a CollectionType are created, stored under a
 * collection name, looked up and dropped, and collections are listed, looked up as DataCollection
 * and dropped.
 */
package com.alvitra.cli.ds;

import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.util.List;

public interface DataspaceContext
{
	public CollectionFactory createCollectionFactory(CollectionType type) throws DataspaceComponentException;
	 
	 /**
	  * A factory returned by createCollectionFactory can be filled in with setFactoryParameter and
	  * then passed here under a collection name.
	  */
	 public void storeCollectionFactory(String collectionName, CollectionFactory factory) throws DataspaceComponentException;
	
	 public void dropCollectionFactory(String collectionName) throws DataspaceComponentException;
	
	 public CollectionFactory lookupCollectionFactory(String collectionName) throws DataspaceComponentException;
	   
	 public List<String> listCollections() throws DataspaceComponentException;
	   
	 public DataCollection lookupCollection(String collectionName) throws DataspaceComponentException;
	    
	 public void dropCollection(String collectionName) throws DataspaceComponentException;
}
