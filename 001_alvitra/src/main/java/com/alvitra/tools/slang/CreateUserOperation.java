package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * CREATE USER for an anonymous login: the new user registers itself through the connection's
 * security manager. The syntax, parsing and creation are those of the node's operation.
 */
class CreateUserOperation extends AbstractSessionOperation
{
    CreateUserOperation()
    {
        createDSLSyntax(com.alvitra.runtime.mf.operation.security.CreateUserOperation.NAME);
        com.alvitra.runtime.mf.operation.security.CreateUserOperation.doFillSyntax(syntax);
    }

    /**
     * Only an anonymous login handles the command here; any other session sends it to the node.
     */
    @Override
    public boolean isVisible(MFSession session)
    {
        return callable.isConnected() && callable.isAnonymous();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return com.alvitra.runtime.mf.operation.security.CreateUserOperation.doConvertDslToSl(statement, getSyntax(null));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        return com.alvitra.runtime.mf.operation.security.CreateUserOperation.doInvoke(statement,
                callable.getConnection().getSecurityManager());
    }
}
