package com.alvitra.service.osf.clients;

import com.alvitra.sdo.excp.ClientException;

/**
 * Provides a listener interface for catching exceptions and inspecting them at the service layer within an abstract
 * interface model.
 */
public interface ExceptionEventListener
{

    /**
     * Notifies the service listener that an exception has occurred and needs to be inspected in the context
     * of the service logic to give proper treatment and handling.
     *
     * @param e Client exception for which exception handling needs to take place.
     */
    public void onEvent(final ClientException e);


}
