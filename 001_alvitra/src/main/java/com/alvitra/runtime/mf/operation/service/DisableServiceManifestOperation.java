/*
 * Registers the parameterless DISABLE SERVICE MANIFEST command. When invoked, it turns off the
 * service manager's persistent manifest by calling enableManifest(false) and returns an empty
 * response. The Definition carries only the command name.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 *
 * Operation for "disable service manifest" command which turns off the use of the persistent
 * Service Manifest in ServiceManager.
 *
 */

public class DisableServiceManifestOperation extends AbstractServiceOperation
{
    public static final String NAME = "disable service manifest";

    public DisableServiceManifestOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("DISABLE SERVICE MANIFEST");
        syntax.setDescription("Disables a use of persistent Service Manifest.\n" +
                "All newly registered services will not be added to the persistent Service Manifest\n" +
                "All registered services will be lost after the node restart.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long invokeTimeout) throws Exception
    {
        // The flag is set on the node's service manager, not on the session, so it affects every
        // later registration. The session and timeout arguments are not used.
        callable.getServiceManager().enableManifest(false);

        return new SLResponse();
    }

    /**
     * Holds no values, because the command takes no parameters.
     */
    public static class Definition extends AbstractSLStatement
    {
        public Definition()
        {
            super(NAME);
        }
    }
}
