/*
 * Builds the SQL that declares and then alters a stored routine in two steps. getFunctionCreateSql
 * picks the stored definition or the script's own SQL. createFunctionDeclaration runs a stub
 * declaration whose body only throws. alterFunction then replaces that body with the real RPL
 * code. All of these methods split the text with ParserRPL.FunctionSyntaxSplitter into comment,
 * signature and RPL body. Three of them share the same token walk to locate the routine name in
 * the signature, so a change to that walk has to be repeated in each copy.
 */
package com.alvitra.ds.parser;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;

public class FunctionCreatorWithAlter {

    /**
     * Returns the stored definition unchanged when it splits and its signature starts with
     * "create" (ignoring case and surrounding whitespace), or when it fails to split. If the
     * stored signature does not start with "create", the stored comment is kept and the script's
     * current SQL is placed after it. With no stored definition, the script's SQL is used alone.
     */
    public static String getFunctionCreateSql(Session session, RplScript r) {
        String createSql = session.dataspaceStore.schemaManager.loadObjectDefinition(session, r);
        if (createSql == null) {
            createSql = r.getSQL();
        } else {
            ParserRPL.FunctionSyntaxSplitter splitter = new ParserRPL.FunctionSyntaxSplitter(session);
            splitter.reset(createSql);
            if (splitter.split()) {
                String comment = splitter.getComment();
                String signature = splitter.getSignature();
                if (!signature.toLowerCase().trim().startsWith("create")) {
                    createSql = comment + r.getSQL();
                }
            }
        }
        return createSql;
    }

    /**
     * Any exception from executing the statement is only logged, and the Result is returned either
     * way so the caller decides how to handle an error.
     */
    public static Result createFunctionDeclaration(Session session, String createSql, String routineName) {
        ParserRPL.FunctionSyntaxSplitter splitter = new ParserRPL.FunctionSyntaxSplitter(session);
        splitter.reset(createSql);
        if (!splitter.split()) {
            throw new DataspaceException("Failed to split current function SQL from SYSLDEF.");
        }

        String comment = splitter.getComment();
        String signature = splitter.getSignature();
        String sqlDeclaration = comment + signature;

        ParserBase parser = new ParserBase(session, new Scanner());
        parser.reset(signature);
        parser.read();
        // skip optional modifier tokens, then expect the routine kind token
        parser.readIfThis(55);
        parser.readIfThis(559);
        if(!parser.readIfThis(117) && !parser.readIfThis(215)) {
            throw new DataspaceException("Invalid signature: " + signature);
        }

        // dataspaceNameStart stays at the start of the whole name, while nameStart moves past the
        // separator when the name is qualified. Cutting from dataspaceNameStart to nameEnd
        // therefore drops a qualifier along with the name.
        int nameStart = parser.getPosition();
        int dataspaceNameStart = nameStart;
        parser.readMightExpectBracket();
        // qualified name: the part after the separator is the routine name
        if(parser.readIfThis(1015)) {
            nameStart = parser.getPosition();
            parser.readMightExpectBracket();
        }
        int nameEnd = parser.getPosition();

        // A null routineName means the unqualified name written in the signature is used; a
        // non-null one replaces whatever name was written.
        if (routineName == null) {
            routineName = signature.substring(nameStart, nameEnd).trim();
        }

        sqlDeclaration = comment + signature.substring(0, dataspaceNameStart)
                + routineName
                + signature.substring(nameEnd);

        // The declaration gets a body that only raises an error, so calling the routine fails
        // until alterFunction supplies the real body.
        sqlDeclaration = sqlDeclaration.trim();
        sqlDeclaration += " throw exception sqlstate '45000'";

        Result result = session.executeDirectStatement(sqlDeclaration);
        if (result.isError() && result.getException() != null) {
            Trace.logError(FunctionCreatorWithAlter.class,
                    "Unable to create function declaration for function " + routineName + ": " + sqlDeclaration + ". "
                            + result.getException().getMessage());
        }

        return result;
    }

    public static Result alterFunction(Session session, String createSql, String routineName) {
        ParserRPL.FunctionSyntaxSplitter splitter = new ParserRPL.FunctionSyntaxSplitter(session);
        splitter.reset(createSql);
        if (!splitter.split()) {
            throw new DataspaceException("Failed to split current function SQL from SYSLDEF.");
        }

        // Same name lookup as in createFunctionDeclaration, so both methods resolve the same
        // unqualified name for a given definition.
        if (routineName == null) {
            String signature = splitter.getSignature();
            ParserBase parser = new ParserBase(session, new Scanner());
            parser.reset(signature);
            parser.read();
            parser.readIfThis(55);
            parser.readIfThis(559);
            if(!parser.readIfThis(117) && !parser.readIfThis(215)) {
                throw new DataspaceException("Invalid signature: " + signature);
            }

            int nameStart = parser.getPosition();
            int dataspaceNameStart = nameStart;
            parser.readMightExpectBracket();
            if(parser.readIfThis(1015)) {
                nameStart = parser.getPosition();
                parser.readMightExpectBracket();
            }
            int nameEnd = parser.getPosition();
            routineName = signature.substring(nameStart, nameEnd).trim();
        }

        // Only the RPL body from the split is sent; the comment and signature of the definition
        // are not part of the alter statement.
        String alterSql = "alter function " + routineName + " " + splitter.getRpl();
        Result result = session.executeDirectStatement(alterSql);
        if (result.isError() && result.getException() != null) {
            Trace.logError(FunctionCreatorWithAlter.class,
                    "Unable to alter function " + routineName + ": " + alterSql + ". "
                            + result.getException().getMessage());
        }
        return result;
    }

    /**
     * Returns null for null input and returns the signature untouched when the routine kind token
     * is not found. Otherwise the span from the start of the name to its end is replaced by the
     * trimmed unqualified name.
     */
    public static String removeDataspaceNameFromCreateSignature(Session session, String signature) {
        if (signature != null) {
            ParserBase parser = new ParserBase(session, new Scanner());
            parser.reset(signature);
            parser.read();
            parser.readIfThis(55);
            parser.readIfThis(559);
            if(!parser.readIfThis(117) && !parser.readIfThis(215)) {
                return signature;
            }

            int nameStart = parser.getPosition();
            int dataspaceNameStart = nameStart;
            parser.readMightExpectBracket();
            if(parser.readIfThis(1015)) {
                nameStart = parser.getPosition();
                parser.readMightExpectBracket();
            }
            int nameEnd = parser.getPosition();
            String routineName = signature.substring(nameStart, nameEnd).trim();

            return signature.substring(0, dataspaceNameStart)
                    + routineName
                    + signature.substring(nameEnd);
        }
        return signature;
    }
}
