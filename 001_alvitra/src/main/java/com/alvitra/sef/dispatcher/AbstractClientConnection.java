package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceWriteMessage;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;

import java.io.IOException;

/** <b>AbstractClientConnection</b> is connection to the dataspace created by a client context.
 */  
public abstract class AbstractClientConnection
{
    /** Dataspace accessor. */
    protected DataspaceAccessorForJDBC  accessor;

    /** Sets dataspace accessor.
     * @param accessor dataspace accessor.
     */
    protected void setAccessor(DataspaceAccessor accessor)
    {
        // The accessor must be a DataspaceAccessorForJDBC; any other implementation fails here
        // with a ClassCastException.
        this.accessor = (DataspaceAccessorForJDBC)accessor;
    }     

    /** Sends write request represented as byte array through the dataspace accessor
     * and waits for the response.
     * @param request request as byte array. 
     * @param timeout timeout in milliseconds.
     * @return response as byte array.
     */
    protected byte[] invokeWriteRequest(byte[] request, long timeout) 
    throws IOException
    {
        try
        {                           
            OpaqueEvent              evt = accessor.createOpaqueEvent("e.sys.dataspace.write", new DataspaceWriteMessage(request));                    
            ImmutableEventDatagram  resp = accessor.raiseDataspaceWriteMessage( evt, timeout );
        
            // A null or non-opaque response is reported as IOException, so callers see a single
            // exception type.
            if(resp == null) 
                throw new IOException("Received response is null.");
                
            if(!(resp instanceof OpaqueEvent )) 
                throw new IOException("Received response has wrong type.");
                
            // The opaque payload is expected to be a DataspaceWriteMessage whose bytes are the
            // response.
            return ((DataspaceWriteMessage)((OpaqueEvent)resp).getData()).getBytes();
        }
        catch (Exception e)
        {        
            // Every failure is logged with its stack trace before being rethrown, and non-IO
            // exceptions are wrapped in IOException.
            Trace.logException(this, e, true);

            if(e instanceof IOException) 
                throw (IOException)e;

            throw new IOException(e);
        }  
    }   
}
