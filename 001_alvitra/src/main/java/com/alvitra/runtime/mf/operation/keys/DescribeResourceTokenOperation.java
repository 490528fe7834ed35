/*
 * Implements DESCRIBE RESOURCE TOKEN, which decodes a JWT and reports its contents as a two-column
 * Property/Value row set. invoke decodes first, then checks the signature separately with the
 * runtime context so that a bad signature is reported, not thrown. Header and payload appear as
 * raw JSON, followed by the three time claims formatted as dates and the signature status.
 */
package com.alvitra.runtime.mf.operation.keys;

import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.network.http.server.authentication.jwt.JWT;
import com.alvitra.sef.network.http.server.authentication.jwt.JWTDecodedToken;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.StringParameter;

public class DescribeResourceTokenOperation extends AbstractOperation<RuntimeContext> {

    // P U B L I C . F I E L D S

    public static final String NAME = "describe resource token";

    // P U B L I C . C O N S T R U C T O R S

    public DescribeResourceTokenOperation() {
        createDSLSyntax(NAME);

        syntax.addTag(OperationTag.security);
        syntax.addTag(OperationTag.http);

        syntax.setAction("DESCRIBE RESOURCE TOKEN").addActionParameter(new StringParameter("token"));

        syntax.setDescription("Decodes and describes specified resource token.");
    }

    // P U B L I C . M E T H O D S

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.getParameter("token").getValue());
    }

    public SLResponse invoke(SLStatement definitionArg, MFSession session, long timeout) throws Exception {
        String token = ((Definition)definitionArg).token;

        // Decoding does not check the signature. A token that cannot be decoded throws here and
        // aborts the operation, unlike a signature failure.
        JWTDecodedToken decodedToken = JWT.decoder().decode(token);

        String signature = "OK";
        // A verification failure is caught, and its formatted text replaces "OK" in the Signature
        // row, so forged or expired tokens can still be inspected.
        try {
            JWT.decoder().setContext(callable).verify(decodedToken);
        } catch (Exception e) {
            signature = Utils.formatException(e);
        }

        RowSet rowSet = new RowSet(new RowMetaData()
                .addColumn("Property", String.class)
                .addColumn("Value", String.class)
        );
        rowSet.addToRowSet(new Object[]{ "Header", decodedToken.getHeaderJson() });
        rowSet.addToRowSet(new Object[]{ "Payload", decodedToken.getPayloadJson() });
        // JWT time claims are epoch seconds, so they are multiplied by 1000 to give milliseconds
        // before formatting. An absent claim is shown as "n/a".
        rowSet.addToRowSet(new Object[]{ "Expires At", decodedToken.getPayload().getExpiresAt() != null ?
                                                formatDate(decodedToken.getPayload().getExpiresAt() * 1000) : "n/a" });
        rowSet.addToRowSet(new Object[]{ "Issued At", decodedToken.getPayload().getIssuedAt() != null ?
                                                formatDate(decodedToken.getPayload().getIssuedAt() * 1000) : "n/a" });
        rowSet.addToRowSet(new Object[]{ "Not Before", decodedToken.getPayload().getNotBefore() != null ?
                                                formatDate(decodedToken.getPayload().getNotBefore() * 1000) : "n/a" });
        rowSet.addToRowSet(new Object[]{ "Signature", signature });

        return new SLResponse(rowSet);
    }

    // P U B L I C . C L A S S E S

    public static class Definition extends AbstractSLStatement {

        private String token;

        public Definition(String token) {
            super(NAME);

            this.token = token;
        }
    }

}
