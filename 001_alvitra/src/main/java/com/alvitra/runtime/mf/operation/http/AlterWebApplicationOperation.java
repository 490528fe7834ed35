/*
 * Handles "alter web application". The syntax reuses the application identifier modifier from
 * DescribeWebApplicationOperation and the resource and security-binding helpers from
 * CreateWebApplicationOperation. convertDslToSl only checks which resource blocks may be combined
 * and keeps the raw statement. invoke re-reads that statement, fetches the application, applies
 * each change that was supplied, and saves the result through the application service.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.Collection;

public class AlterWebApplicationOperation extends AbstractWebOperation {

    public static final String NAME = "alter web application";

    public AlterWebApplicationOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("ALTER WEB APPLICATION")
                .addModifier(
                        DescribeWebApplicationOperation.createApplicationIdNameOwnerModifier("Application", AlterWebApplicationOperation::new));
        // Every modifier after the identifier is optional, and invoke applies each one only when
        // it is present.
        syntax.addModifier((AbstractModifier) new Modifier("DESCRIPTION")
                .addParameter(new StringParameter("Description"))
                .setRequired(false));
        syntax.addModifier((AbstractModifier) new BlockModifier("SET RESOURCES")
                .addModifier(CreateWebApplicationOperation.createResourceRepeatableModifier())
                .setRequired(false));
        syntax.addModifier((AbstractModifier) new BlockModifier("REMOVE RESOURCES")
                .addModifier(CreateWebApplicationOperation.createResourceRepeatableModifier())
                .setRequired(false));
        syntax.addModifier((AbstractModifier) new BlockModifier("ADD RESOURCES")
                .addModifier(CreateWebApplicationOperation.createResourceRepeatableModifier())
                .setRequired(false));
        syntax.addModifier(CreateWebApplicationOperation.createSecurityBindingsBlockModifier(true));
        syntax.setDescription("Alters web application.\n\nSee parameters description on create web application operation.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // SET RESOURCES may not be combined with REMOVE or ADD: SET with ADD throws
        // ParsingException, while REMOVE together with ADD is accepted.
        if (statement.getBlock("SET RESOURCES").isPresent() && (statement.getBlock("REMOVE RESOURCES").isPresent() || statement.getBlock("ADD RESOURCES").isPresent())) {
            throw new ParsingException("Set resources cannot be specified with remove/add resources.");
        }
        return new AlterWebApplicationOperation.Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        // Keeping the raw statement lets invoke read parameters by name instead of copying them
        // into fields.
        DSLStatement statement = ((AlterWebApplicationOperation.Definition) definition).statement;

        Application application = DescribeWebApplicationOperation.getApplication(
                callable, session, IdNameOwnerDefinition.parse(statement), true);

        // A missing application is reported by throwing, so the caller gets an error rather than
        // an unsuccessful response.
        if (application == null) {
            throw new Exception("Application doesn't exist.");
        }

        if (statement.getParameter("Description").isPresent()) {
            application.setDescription(statement.getParameter("Description").getValue());
        }

        // A null result leaves the resources unchanged; SET is applied before any REMOVE or ADD.
        Collection<Application.Resource> resources = CreateWebApplicationOperation.getResources(statement, "SET RESOURCES");
        if (resources != null) {
            application.setResources(resources);
        }

        // REMOVE is applied before ADD when both blocks are given.
        resources = CreateWebApplicationOperation.getResources(statement, "REMOVE RESOURCES");
        if (resources != null) {
            application.removeResources(resources);
        }

        resources = CreateWebApplicationOperation.getResources(statement, "ADD RESOURCES");
        if (resources != null) {
            application.addResources(resources);
        }

        // Security bindings are replaced only when their block appears in the statement.
        if (CreateWebApplicationOperation.isSecurityBindingsPresent(statement)) {
            application.setSecurityBindings(CreateWebApplicationOperation.getSecurityBindings(statement));
        }

        // Changes made to the application object are saved only here; an exception thrown earlier
        // means none of them are saved.
        getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApplicationService().update(application);

        return new SLResponse();
    }

    public static class Definition extends AbstractSLStatement {
        DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }
    }

}
