/*
 * Runtime command "alter ddx" whose grammar, description and examples come from shared tool
 * helpers. Parsing and execution are both handed to the tool-side AlterDdxOperation. Before
 * execution, the inherited setLocation sets the statement's location to this node's ddx path.
 */
package com.alvitra.runtime.mf.operation.ddx;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AlterDdxOperation extends AbstractDdxOperation
{
    private static final String NAME = "alter ddx";

    public AlterDdxOperation() 
    {
        // Every later call adds to syntax, so the syntax is set up here first.
        createDSLSyntax(NAME);

        com.alvitra.tools.slang.AbstractDdxOperation.addKeyModifier(syntax);

        syntax.setDescription

            ("Alters the specified properties of the deployment descriptor archive (stdeploy.jar) of the current node."

            );

        com.alvitra.tools.slang.AbstractDdxOperation.addKeyDescription(syntax);

        syntax.setExamples

            ("alter ddx set properties (user = 'Bob', password = '123')\n" +
             "alter ddx at 'C:/AlviTra' set properties (user = 'Bob', password = '123')\n" +
             "alter ddx set properties (clusterEnabled = 'true', cluster = 'Primary') key '123'"
            );
    }

    protected void createDSLSyntax(String name)
    {
        // The base call adds the ddx tag before the shared helper adds the set-property grammar.
        super.createDSLSyntax(name);

        com.alvitra.tools.slang.AbstractDdxOperation.createDSLSyntaxForSetOperations

            (name, syntax, new com.alvitra.tools.slang.AbstractDdxOperation.AbstractSyntaxUpdater(), false, true);
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException 
    {
        return com.alvitra.tools.slang.AlterDdxOperation.doConvertDslToSl(getName(), statement);
    }

    public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception 
    {
        // Runs before delegation so the tool code receives the absolute ddx path of this runtime.
        setLocation(sDef);
        
        return com.alvitra.tools.slang.AlterDdxOperation.doInvoke(sDef, session, timeout);
    }
}
