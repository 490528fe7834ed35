/*
 * Registers the DROP WEB TOKEN command. The constructor declares its syntax, and convertDslToSl
 * turns the identifying modifier into a Definition. invoke looks the token up and revokes it by
 * token id through the session's API key token service.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class DropWebTokenOperation extends AbstractWebOperation {

    public static final String NAME = "drop web token";

    public DropWebTokenOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("DROP WEB TOKEN")
                .addModifier(DescribeWebTokenOperation.createTokenIdNameOwnerModifier("Token",
                        AlterWebTokenOperation::new));
        syntax.setDescription("Drops the specified web token.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new DropWebTokenOperation.Definition(IdNameOwnerDefinition.parse(statement));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long processingTimeout)
        throws Exception {
        ApiKeyToken token = DescribeWebTokenOperation.getApiKeyToken(this.callable, session,
                ((DropWebTokenOperation.Definition) statement).idNameOwner);
        // A failed lookup and a revoke that touches no rows end in the same "Token not found."
        // error, so a caller cannot tell them apart.
        if (token == null) {
            throw new Exception("Token not found.");
        }

        // Revocation is keyed by the id of the token found above, not by the user's input.
        int rowsDeleted = getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApiKeyTokenService()
                .revoke(token.getTokenId());
        if (rowsDeleted == 0) {
            throw new Exception("Token not found.");
        }
        else {
            return new SLResponse();
        }
    }

    /**
     * Holds the parsed token identifier between convertDslToSl and invoke.
     */
    public static class Definition extends AbstractSLStatement {

        IdNameOwnerDefinition idNameOwner;

        public Definition(IdNameOwnerDefinition idNameOwner) {
            super(NAME);

            this.idNameOwner = idNameOwner;
        }
    }
}
