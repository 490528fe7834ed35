/*
 * Preview page whose response object is the service configuration chosen from the request. init
 * stores it, and AbstractPreviewPage reads it back through getResponseObject, which returns null
 * if init has not run.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class ServiceConfigurationPreviewPage extends AbstractPreviewPage 
{
    //
    // --> Constructor
    //

    public ServiceConfigurationPreviewPage()
    {
    }

    //
    // --> Protected/Public methods
    //

    public void init(RuntimeContext rtctx, HTTPServerFabricConnection oc, FabricHTTPRequest uau) throws Exception 
    {
        // Errors from resolving the service propagate out of init.
        sco = ServiceHtml.getServiceConfiguration(rtctx, uau);
    }
    
    @Override
    protected Object getResponseObject() 
    {
        return sco;
    }

    //
    // --> Private fields
    //

    private ServiceConfigurationObject sco;
}
