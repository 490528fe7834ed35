/*
 * Handles "alter web token". The token is identified through DescribeWebTokenOperation's
 * ID/name/owner modifier. Description, expiry and extend period can be changed, and each of them
 * is optional. convertDslToSl keeps the raw statement, and invoke looks the token up, applies the
 * supplied values, and saves the token through the token service.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

public class AlterWebTokenOperation extends AbstractWebOperation {

    public static final String NAME = "alter web token";

    public AlterWebTokenOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("ALTER WEB TOKEN")
                .addModifier(
                        DescribeWebTokenOperation.createTokenIdNameOwnerModifier("Token", AlterWebTokenOperation::new));
        syntax.addModifier((AbstractModifier) new Modifier("DESCRIPTION")
                .addParameter(new StringParameter("Description"))
                .setRequired(false));
        // Both numeric options use IntegerParameter, and invoke converts their string values with
        // Integer.valueOf.
        syntax.addModifier((AbstractModifier) new Modifier("EXPIRES IN")
                .addParameter(new IntegerParameter("ExpiresIn"))
                .setRequired(false));
        syntax.addModifier((AbstractModifier) new Modifier("EXTEND PERIOD")
                .addParameter(new IntegerParameter("ExtendPeriod"))
                .setRequired(false));
        syntax.setDescription("Alters web token.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new AlterWebTokenOperation.Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        DSLStatement statement = ((AlterWebTokenOperation.Definition) definition).statement;

        // Identification goes through the shared IdNameOwnerDefinition parser, so the
        // ID/Name/Owner fallback rules apply here too.
        ApiKeyToken apiKeyToken = DescribeWebTokenOperation.getApiKeyToken(callable, session, IdNameOwnerDefinition.parse(statement));

        // An unknown token throws instead of returning an unsuccessful response.
        if (apiKeyToken == null) {
            throw new Exception("Token not found.");
        }

        if (statement.getParameter("Description").isPresent()) {
            apiKeyToken.setDescription(statement.getParameter("Description").getValue());
        }

        if (statement.getParameter("ExpiresIn").isPresent()) {
            // Integer.valueOf throws NumberFormatException for a value outside int range, and that
            // happens before anything is saved.
            apiKeyToken.setExpiresIn(Integer.valueOf(statement.getParameter("ExpiresIn").getValue()));
        }

        if (statement.getParameter("ExtendPeriod").isPresent()) {
            apiKeyToken.setExtendPeriod(Integer.valueOf(statement.getParameter("ExtendPeriod").getValue()));
        }

        // All changes are saved together here; the token service gets the token only after every
        // supplied value has been applied.
        ApiKeyTokenService service = getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApiKeyTokenService();
        service.update(apiKeyToken);

        return new SLResponse();
    }

    public static class Definition extends AbstractSLStatement {
        /**
         * Raw parsed statement, kept so invoke can test which optional parameters are present.
         */
        DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }
    }

}
