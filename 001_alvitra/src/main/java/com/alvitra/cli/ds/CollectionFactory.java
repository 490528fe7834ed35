/*
 * Pairs a CollectionType with named string parameters that are set and read back by name.
 */
package com.alvitra.cli.ds;

public interface CollectionFactory
{
	public CollectionType getCollectionType();
	
    public void setFactoryParameter(String param, String value);
    
    public String getFactoryParameter(String param);
}
