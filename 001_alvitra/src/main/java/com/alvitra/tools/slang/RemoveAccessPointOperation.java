/*
 * Defines REMOVE [SESSION] ACCESS POINT <URL>, which asks the SLANGTool to drop a URL from the
 * access points used when the session reconnects. convertDslToSl stores the URL text in a
 * Definition. invoke casts the callable to SLANGTool and passes that URL to removeURL, returning
 * an empty response.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

class RemoveAccessPointOperation extends AbstractSessionOperation
{
    private static final String NAME = "remove access point";

    RemoveAccessPointOperation()
    {
        createDSLSyntax(NAME);

        // Because the SESSION predicate is optional, both "remove access point x" and "remove
        // session access point x" parse to the same command.
        syntax
            .setAction("REMOVE")
            .setPredicate(new Predicate("SESSION").setRequired(false));
        syntax
            .setSubject(new Subject("ACCESS POINT")
            	.addParameter(new ExpressionParameter("URL")));
        
        syntax.setDescription("Removes the access point that is used during reconnect of the session.");
        
        syntax.setExamples(
            "remove access point localhost:5001");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        // The lookup name "URL" must match the parameter declared on the ACCESS POINT subject.
        Definition statement = new Definition(dslStatement.<ExpressionParameter>getParameter("URL").getValue());
        return statement;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        ((SLANGTool)this.callable).removeURL(((Definition)statement).url);

        // An empty SLResponse is returned, so the command yields no rows or text of its own.
        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
        private String url;

        Definition(String url)
        {
            super(NAME);

            this.url = url;
        }
    }
}
