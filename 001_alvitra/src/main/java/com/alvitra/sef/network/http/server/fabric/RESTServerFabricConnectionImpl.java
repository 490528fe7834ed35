/*
 * REST variant of the HTTP server connection that reports true from isRest and uses a one-minute
 * lease, 60 * 1000 = 60000 ms.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.SecurityManagerException;

public class RESTServerFabricConnectionImpl extends HTTPServerFabricConnectionImpl {

    public static final int DEFAULT_REST_LEASE_PERIOD = 60 * 1000;

    public RESTServerFabricConnectionImpl(String type, String name, RuntimeContext context) {
        super(type, name, context);
        leasePeriod = DEFAULT_REST_LEASE_PERIOD;
    }

    @Override
    public void open() throws FabricConnectionException, SecurityManagerException {
        // The lease is applied again after super.open() so the REST value is the one in force once
        // the connection is open, and it is flagged as the default.
        super.open();
        setLeasePeriod(DEFAULT_REST_LEASE_PERIOD);
        leasPeriodIsDefault = true;
    }

    @Override
    protected boolean isRest() {
        return true;
    }
}
