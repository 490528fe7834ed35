/*
 * Describes one named collection: its type, its memory model, and the names of its triggers.
 */
package com.alvitra.cli.ds;

import com.alvitra.ds.core.MemoryModel;

import java.util.List;

public interface DataCollection
{
	public List<String> listTriggers();
		
	public String getCollectionName();
	
	public CollectionType getCollectionType();
		
	public MemoryModel getMemoryModel();
}
