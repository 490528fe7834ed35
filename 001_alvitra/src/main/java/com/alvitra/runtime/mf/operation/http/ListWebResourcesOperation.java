/*
 * Implements LIST WEB RESOURCES, producing one row per resource together with the name and id of
 * the application that owns it. FOR APPLICATION picks a single application by id; otherwise
 * applications are selected by owner, as in the application listing. invoke gathers the
 * applications, flattens their resources into a row set laid out by createResultDescriptor and
 * returns it.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class ListWebResourcesOperation extends AbstractWebOperation {

    public static final String NAME = "list web resources";

    public ListWebResourcesOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST WEB RESOURCES");
        // FOR APPLICATION is added to the shared ALL / OWNED BY choice; its ID completion comes
        // from the describe operation's advisor.
        syntax.addModifier(new ListWebApplicationsOperation.AllOwnedByModifier()
                .addModifier(new Modifier("FOR APPLICATION")
                        .addParameter(new IdentifierParameter("ID")
                                .setCompletionAdviser(new DescribeWebApplicationOperation.ApplicationIdCompletionAdvisor()))));
        syntax.setDescription("Returns list of web resources for specified applications with their application names.\n"
                + ListWebApplicationsOperation.AllOwnedByModifier.getDescription("resources"));
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new ListWebResourcesOperation.Definition(statement.getModifier("ALL").isPresent(),
                statement.getParameter("username").getValue(), statement.getParameter("ID").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long processingTimeout) throws Exception {
        RowSet rowSet = new RowSet(createResultDescriptor());
        ApplicationService applicationService = getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApplicationService();
        List<Application> applications;
        // Without an application id the owner rules apply: ALL becomes "*", else the given user,
        // else the session owner.
        if (((Definition) statement).applicationId == null) {
            String ownerName = ((Definition) statement).username;
            if (((Definition) statement).all) {
                ownerName = "*";
            }
            if (ownerName == null) {
                ownerName = session.getOwnerName();
            }
            // This matches the application listing's call except that the third argument is true;
            // the loop below reads each application's resources from the returned objects.
            applications = applicationService.getAll(ownerName, null, true, true);
        }
        else {
            // With an id, the owner options are ignored, and an unknown id raises an error naming
            // that id rather than returning an empty result.
            Application applicationById = applicationService.get(((Definition) statement).applicationId, true);
            if (applicationById == null) {
                throw new Exception("Application with ID '" + ((Definition) statement).applicationId + "' doesn't exist.");
            }
            // Wrapping the single application in a list lets both branches share the loop below.
            applications = Arrays.asList(applicationById);
        }
        // Rows are appended application by application, and an application with no resources adds
        // no rows.
        applications.forEach(application -> {
            application.getResources().forEach(resource -> {
                try {
                    rowSet.addToRowSet(new Object[]{resource.getMethod(), resource.getUrl(),
                            resource.getName() != null ? resource.getName() : "",
                            resource.getDescription() != null ? resource.getDescription() : "",
                            application.getName(), application.getApplicationId()});
                } catch (SQLException e) {
                    // forEach lambdas cannot throw checked exceptions, so the SQLException from
                    // adding a row is rethrown unchecked and ends the listing.
                    throw new RuntimeException(e);
                }
            });
        });
        return new SLResponse(rowSet);
    }

    /**
     * Column order must match the value arrays in invoke, where missing resource names and
     * descriptions become empty strings.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "HTTP Method Mask");
        addColumn(result, "URL Mask");
        addColumn(result, "Resource Name");
        addColumn(result, "Resource Description");
        addColumn(result, "Application Name");
        addColumn(result, "Application Id");
        return result;
    }

    /**
     * Parsed command; when applicationId is set, invoke uses it in place of all and username.
     */
    public static class Definition extends AbstractSLStatement {

        boolean all = false;
        String username;
        private String applicationId;

        public Definition(boolean all, String username, String applicationId) {
            super(NAME);

            this.all = all;
            this.username = username;
            this.applicationId = applicationId;
        }
    }
}
