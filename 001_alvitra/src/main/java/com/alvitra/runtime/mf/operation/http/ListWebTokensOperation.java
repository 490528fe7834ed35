/*
 * Implements LIST WEB TOKENS, returning one row per API key token for a chosen owner and,
 * optionally, a single application. invoke turns the parsed ALL / OWNED BY / FOR APPLICATION
 * choices into a user name and an application id. It then delegates to the static getListTokens,
 * which resolves the default owner, queries the token service and builds a row set with the
 * columns defined in createResultDescriptor.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.sql.SQLException;
import java.util.List;

public class ListWebTokensOperation extends AbstractWebOperation {

    public static final String NAME = "list web tokens";

    public ListWebTokensOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST WEB TOKENS");
        syntax.addModifier(new ListWebApplicationsOperation.AllOwnedByModifier()
                .addModifier(new Modifier("FOR APPLICATION")
                        .addParameter(new IdentifierParameter("ID")
                                .setCompletionAdviser(new DescribeWebApplicationOperation.ApplicationIdCompletionAdvisor()))));
        syntax.setDescription("Returns list of web tokens. " + ListWebApplicationsOperation.AllOwnedByModifier.getDescription("tokens"));
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.getModifier("ALL").isPresent(), statement.getParameter("username").getValue(),
                statement.getParameter("ID").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long processingTimeout) throws Exception {
        ApiKeyTokenService service = getHTTPAuthenticationManager(session)
                .getApiKeyServiceFactory().getApiKeyTokenService();

        Definition def = ((Definition) statement);
        // ALL maps to the wildcard "*"; otherwise the given user, possibly null, is passed on and
        // given its default inside getListTokens.
        return getListTokens(def.all ? "*" : def.username, def.applicationId, session, service);
    }

    /**
     * Public and static, so it can be called with any user name, application id and service. A
     * null or blank user name, e.g. "  ", falls back to the session owner's name, and
     * applicationId goes to the service unchanged, including null.
     */
    public static SLResponse getListTokens(String username, String applicationId, MFSession session, ApiKeyTokenService service) throws SQLException {

        if (username == null || username.trim().length() == 0) {
            username = session.getOwner().getName().toString();
        }

        // The owner and application filters are both handed to the service in one call.
        List<ApiKeyToken> apiKeyTokenList = service.getAll(username, null, applicationId);

        RowSet rowSet = new RowSet(createResultDescriptor());
        for (ApiKeyToken currentToken : apiKeyTokenList) {
            // Values follow createResultDescriptor's column order. The last access time is
            // formatted only when the extend period is zero or more; a negative period such as -1
            // shows "n/a" instead.
            rowSet.addToRowSet(new Object[] {currentToken.getName(), formatDate(currentToken.getCreatedAt()),
                    currentToken.getExtendPeriod() >= 0 ? formatDate(currentToken.getLastAccessedAt()) : "n/a",
                    currentToken.getExtendPeriod(), currentToken.getExpiresIn(), currentToken.getOwner(),
                    currentToken.getMasterNode(), currentToken.getTokenId(), currentToken.getApplicationId(),
                    currentToken.getDescription(), currentToken.isGlobal()
            });
        }
        return new SLResponse(rowSet);
    }

    /**
     * Eleven columns, matched by position to the arrays built in getListTokens.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Name");
        addColumn(result, "Created At");
        addColumn(result, "Last Accessed At");
        addColumn(result, "Extend Period");
        addColumn(result, "Expires In");
        addColumn(result, "Owner");
        addColumn(result, "Master Node");
        addColumn(result, "Token Id");
        addColumn(result, "Application Id");
        addColumn(result, "Description");
        addColumn(result, "Global");
        return result;
    }

    /**
     * Parsed form of the command read by invoke, where all overrides username.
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
