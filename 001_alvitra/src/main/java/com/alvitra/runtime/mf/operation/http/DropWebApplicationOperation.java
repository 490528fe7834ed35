/*
 * Registers the DROP WEB APPLICATION command and carries it out. The constructor builds the
 * command syntax, and convertDslToSl parses the identifying modifier into a Definition. invoke
 * resolves that identifier to an application and deletes it through the application service of the
 * session's HTTP authentication manager.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class DropWebApplicationOperation extends AbstractWebOperation {

    public static final String NAME = "drop web application";

    public DropWebApplicationOperation() {
        createDSLSyntax(NAME);
        // The identifier modifier is built by the describe operation, so drop accepts the same
        // ways of naming an application.
        syntax.setAction("DROP WEB APPLICATION")
                .addModifier(DescribeWebApplicationOperation.createApplicationIdNameOwnerModifier(
                        "Application", DropWebApplicationOperation::new));
        syntax.setDescription("Drops specified web application.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new DropWebApplicationOperation.Definition(IdNameOwnerDefinition.parse(statement));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long processingTimeout)
            throws Exception {
        // The lookup reuses the describe operation, so the deletion below is keyed by the resolved
        // application id rather than by the text the user typed.
        Application application = DescribeWebApplicationOperation.getApplication(this.callable, session,
                ((DropWebApplicationOperation.Definition) statement).idNameOwner, false);

        int rowsDeleted = getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApplicationService()
                .delete(application.getApplicationId());
        // A delete count of zero means nothing matched the id and is reported as an error; any
        // other count yields an empty response.
        if (rowsDeleted == 0) {
            throw new Exception("Specified application not found.");
        }
        else {
            return new SLResponse();
        }
    }

    /**
     * Carries the parsed identifier from convertDslToSl to invoke; the field is package-private so
     * invoke can read it after the cast.
     */
    public static class Definition extends AbstractSLStatement {

        IdNameOwnerDefinition idNameOwner;

        public Definition(IdNameOwnerDefinition idNameOwner) {
            super(NAME);

            this.idNameOwner = idNameOwner;
        }
    }
}
