/*
 * Implements LIST WEB APPLICATIONS, which returns one row per application visible for a chosen
 * owner. convertDslToSl records whether ALL was given and any OWNED BY user. invoke maps those to
 * an owner name, fetches the applications from the application service and fills a row set whose
 * columns come from createResultDescriptor. AllOwnedByModifier defines the ALL / OWNED BY choice
 * and its help text, and the resource and token listing commands reuse it.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.runtime.mf.operation.acceptor.AlterAcceptorOperation;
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
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class ListWebApplicationsOperation extends AbstractWebOperation {

    public static final String NAME = "list web applications";

    public ListWebApplicationsOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST WEB APPLICATIONS");
        syntax.addModifier(new AllOwnedByModifier());
        syntax.setDescription("Returns list of web applications. " + AllOwnedByModifier.getDescription("applications"));
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.getModifier("ALL").isPresent(), statement.getParameter("username").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long processingTimeout) throws Exception {
        ApplicationService applicationService = getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApplicationService();
        String ownerName = ((Definition) statement).username;
        // Owner selection runs in this order: ALL wins and becomes the wildcard "*", then an
        // explicit user, then, for a null username, the session owner. For example, OWNED BY bob
        // gives "bob", and a plain LIST WEB APPLICATIONS falls through to the session owner's
        // name.
        if (((Definition) statement).all) {
            ownerName = "*";
        }
        if (ownerName == null) {
            ownerName = session.getOwnerName();
        }
        List<Application> applications = applicationService.getAll(ownerName, null, false, true);

        RowSet rowSet = new RowSet(createResultDescriptor());
        for (Application application : applications) {
            // Values must follow the column order defined in createResultDescriptor; a missing
            // description is shown as an empty string instead of null.
            rowSet.addToRowSet(new Object[]{application.getName(), formatDate(application.getCreatedAt()),
                    application.getOwner(), application.getMasterNode(), application.getApplicationId(),
                    application.getDescription() != null ? application.getDescription() : "",
                    application.isGlobal()});
        }
        return new SLResponse(rowSet);
    }

    /**
     * Column names here and the value arrays built in invoke match by position only, so adding or
     * reordering a column means changing both.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Name");
        addColumn(result, "Created At");
        addColumn(result, "Owner");
        addColumn(result, "Master Node");
        addColumn(result, "Application Id");
        addColumn(result, "Description");
        addColumn(result, "Global");
        return result;
    }

    /**
     * Parsed form of the command; invoke reads all and username directly.
     */
    public static class Definition extends AbstractSLStatement {

        boolean all = false;
        String username;

        public Definition(boolean all, String username) {
            super(NAME);

            this.all = all;
            this.username = username;
        }
    }

    /**
     * The choice is optional, so with neither ALL nor OWNED BY the command lists the current
     * user's items; OWNED BY offers user-name completion.
     */
    public static class AllOwnedByModifier extends ChoiceModifier {

        public AllOwnedByModifier() {
            super("AllOwnedByModifier");

            setSyntaxHint(SyntaxHint.SPACE);

            addModifier(new Modifier("ALL"));
            addModifier(new Modifier("OWNED BY")
                    .addParameter(new IdentifierParameter("username").setCompletionAdviser(new AlterAcceptorOperation.UserCompletionAdviser())));
            setRequired(false);
        }

        /**
         * Builds the shared help text by inserting listName into each line; for example,
         * "applications" gives "By default returns all applications owned by the current user."
         */
        public static String getDescription(String listName) {
            return "By default returns all " + listName + " owned by the current user.\n\n"
                    + "Optional parameters:\n"
                    + "  all                  - returns list of all " + listName + " visible to the current user\n"
                    + "  owned by <username>' - returns all " + listName + " owned by the specified user "
                    + "and visible to the current user";
        }
    }
}
