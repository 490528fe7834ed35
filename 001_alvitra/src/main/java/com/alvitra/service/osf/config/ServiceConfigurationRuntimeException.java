package com.alvitra.service.osf.config;

/**
 * That is a wrapper for the occasions, when service configuration
 * exception is greatly encapsulated, so it can not be properly caught by caller,
 * invoking "original culprit method". To workaround that, we can set the actual
 * instance exception as Linked exception, fail with RuntimeException (unchecked), 
 * and unwind the chain.
 */
public class ServiceConfigurationRuntimeException extends RuntimeException
{
    
    public ServiceConfigurationRuntimeException()
    {

    }
    
    public ServiceConfigurationRuntimeException( Throwable exception )
    {
        super( exception );
        // Throws NullPointerException if exception is null. The message is copied, so getMessage
        // stays the same even if the cause changes.
        this.excp = exception.getMessage();            
    }
    
    public ServiceConfigurationRuntimeException( String exception, boolean hint )
    {
        // hint only appends a pointer to the linked exception; it does not set one.
        if( hint )
            this.excp = exception + " (see Linked Exception for initial cause)";
        else            
            this.excp = exception;
    }
    
    /**
     * Overrides the standard message, so the first constructor without arguments gives null here.
     */
    public String getMessage()
    {
        return this.excp;
    }   

    /**
     * Initial exception occurred.
     * @return
     */
    public Exception getLinkedException()
    {
        return this.linkedException;
    }

    public void setLinkedException(Exception linkedException)
    {
        this.linkedException = linkedException;
    }

    private String excp;
    private Exception linkedException;    
}
