/*
 * Checked exception whose getMessage returns only the String constructor's text; the other two
 * constructors leave it null.
 */
package com.alvitra.ds.schema.collection.tspace;

public class TSpaceException extends Exception

{
    private String excp;
    
    public TSpaceException()
    {
        super();
    }
    
    public TSpaceException( Throwable f )
	{
		super(f);
	}
    
    public TSpaceException( String str)
	{
		excp = str;
	}
    
    public String getMessage()
    {
    	return excp;
    }
}
