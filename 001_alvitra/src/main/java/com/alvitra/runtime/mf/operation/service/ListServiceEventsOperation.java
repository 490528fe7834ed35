/*
 * Implements the "list service events" command, which names a service by type and name and returns
 * that service's active events. convertDslToSl copies the parsed ServiceType and ServiceName
 * values into a Definition. invoke casts that Definition back, opens a fresh fabric connection and
 * gets an accessor for the service. It reads events only when the accessor reports the service
 * both available and opened. The connection is closed in the finally block whether the call
 * returns or throws.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.mf.impl.ListEventsOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;

public class ListServiceEventsOperation extends AbstractServiceOperation
{
    public static final String NAME = "list service events";

    public ListServiceEventsOperation() {
        super(true);
        createDSLSyntax(NAME);
        syntax.setAction("LIST SERVICE EVENTS");
        // The target must be written as "AT" or "@" followed by a space and a service type-name
        // parameter, which is built with ServiceState.LOADED.
        syntax.addModifier(
                (AbstractModifier)new CompoundModifier().
                        addModifier(new ChoiceModifier().
                                addPossibleValue("AT").
                                addPossibleValue("@"))
                        .addParameter(new ServiceTypeNameParameter(ServiceState.LOADED)).setSyntaxHint(SyntaxHint.SPACE));
        syntax.setDescription(NAME + "       - Returns list of events in specified service.");
        syntax.setExamples(NAME + " at ExampleType.ExampleName");
    }

    public SLStatement convertDslToSl(DSLStatement dslStatement)throws ParsingException {
        return new Definition(dslStatement.getParameter("ServiceType").getValue(),
                dslStatement.getParameter("ServiceName").getValue());
    }

    public SLResponse invoke(SLStatement slStatement, MFSession sess, long timeout) throws Exception {
        // The cast requires a statement produced by this class's convertDslToSl; any other
        // SLStatement type fails here with a ClassCastException.
        Definition def = (Definition)slStatement;
        FabricConnection fabricConnection = new FabricConnectionFactory().createConnection();
        try {
            fabricConnection.open();
            ServiceAccessor sAcc = fabricConnection.createServiceAccessor(def.serviceType, def.serviceName);
            // If either check fails, the command reports an error rather than an empty list, and
            // the finally block still closes the connection.
            if(sAcc.isAvailable() && sAcc.isOpened()){
                // The response is built by ListEventsOperation's static helper, so rows take the
                // layout that operation defines.
                return ListEventsOperation.createSLResponse(sAcc.listActiveEvents());
            } else {
                throw new Exception("Specified service is not available.");
            }
        } finally {
            if (fabricConnection != null) fabricConnection.close();
        }
    }

    public static class Definition extends AbstractServiceOperation.Definition {
        public String serviceType;
        public String serviceName;

        public Definition(String serviceType, String serviceName) {
            // The statement's target joins both parts with a dot, e.g. ("ExampleType",
            // "ExampleName") gives "ExampleType.ExampleName".
            super(NAME, serviceType + "." + serviceName);
            this.serviceType = serviceType;
            this.serviceName = serviceName;
        }
    }
}
