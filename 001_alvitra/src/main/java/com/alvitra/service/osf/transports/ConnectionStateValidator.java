package com.alvitra.service.osf.transports;

import com.alvitra.sdo.excp.TransportException;

/**
 * Validate connection state
 *
 */
public interface ConnectionStateValidator {
    /**
     * Initializes state validator
     *
     * @param factory Transport factory
     * @param connectionName Connection name
     * @throws com.alvitra.sdo.excp.TransportException
     */
    void init(TransportFactory factory, String connectionName)
        throws com.alvitra.sdo.excp.TransportException;

    /**
     * Checks connection state
     *
     * @throws com.alvitra.sdo.excp.TransportException
     */
    public void ping() throws com.alvitra.sdo.excp.TransportException;
}
