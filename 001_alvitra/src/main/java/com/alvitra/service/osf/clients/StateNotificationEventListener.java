package com.alvitra.service.osf.clients;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;

/**
 * Provides a listener interface for catching connection state notification updates. The model here is event
 * handling to allow modification of state and return of new state data to the source service that uses the
 * client abstraction layers.
 */
public interface StateNotificationEventListener
{

    /**
     * Notifies the service that a state change has occurred at the connection level. This provides a decoupled stream
     * of service state information.
     *
     * @param e Advisory event indicating new state of the underlying connection.
     *
     */
    public void onEvent(final ConnectionStateChangeAdvisory e);


}
