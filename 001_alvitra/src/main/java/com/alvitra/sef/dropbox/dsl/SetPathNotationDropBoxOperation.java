/*
 * Implements the "SET PATH NOTATION" command for a DropBox connection. The constructor declares
 * the DSL syntax, and convertDslToSl wraps the parsed notation text in a Definition. onInvoke then
 * turns that text into a DropBoxPathNotation and stores it on the connection service. Switching to
 * OS notation needs ownership or FULL access.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.EnumParameter;

public class SetPathNotationDropBoxOperation extends AbstractDropBoxConnectionOperation
{
    public static final String NAME = "set path notation";

    public SetPathNotationDropBoxOperation()
    {
        // Registers the command name first, then the action keyword and one enum-typed "notation"
        // parameter whose allowed values come from DropBoxPathNotation.
        createDSLSyntax(NAME);
        syntax.setAction("SET PATH NOTATION")
                .addParameter(new EnumParameter("notation", DropBoxAccessor.DropBoxPathNotation.class));
        syntax.setDescription("Sets path notation for this dropbox.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(statement.getParameter("notation").getValue());
    }

    @Override
    protected SLResponse onInvoke(SLStatement statement, MFSession session, DropBoxConnectionService callable,
            DropBoxAccessor dropBoxAccessorArg) throws Exception
    {
        // Upper-casing lets "os" or "Os" match the constant OS; text matching no constant makes
        // valueOf throw IllegalArgumentException before any state changes.
        DropBoxAccessor.DropBoxPathNotation notation = DropBoxAccessor.DropBoxPathNotation.valueOf(
                ((Definition) statement).notation.toUpperCase());
        // The DropBox is read from the connection service's accessor, not from the
        // dropBoxAccessorArg parameter.
        DropBox dropBox = callable.getDropBoxAccessor().getDropBox();
        // Only OS is restricted: the session owner passes if they own the DropBox or hold FULL
        // access, while every other notation is set without this check.
        if (notation == DropBoxAccessor.DropBoxPathNotation.OS && !DropBoxUtils.isOwner(dropBox, session.getOwnerName())
                && !DropBoxUtils.hasUserAccess(dropBox, session.getOwnerName(), DropBoxAccessControlOperation.FULL))
        {
            throw new DropBoxException(
                    "Only DropBox owner or user with FULL access can change notation to OS.");
        }
        callable.setDropBoxPathNotation(notation);
        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
        private String notation;

        protected Definition(String notation)
        {
            super(NAME);
            this.notation = notation;
        }
    }
}
