/*
 * Runtime command "describe ddx" whose grammar takes a location modifier and a key modifier.
 * Parsing and execution go to the tool-side DescribeDdxOperation. Execution first sets the
 * statement's location to this node's ddx path, then passes the runtime context along with the
 * statement.
 */
package com.alvitra.runtime.mf.operation.ddx;

import com.alvitra.runtime.mf.operation.LocalLocationModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;

public class DescribeDdxOperation extends AbstractDdxOperation
{
    public static final String NAME = "describe ddx";

    public DescribeDdxOperation() 
    {
        // Creates the syntax with the ddx tag; the action and modifiers below are added to it.
        createDSLSyntax(NAME);

        syntax.setAction

            ("DESCRIBE DDX").addModifier((AbstractModifier)new LocalLocationModifier(false).setSyntaxHintSpace()

            );

        com.alvitra.tools.slang.AbstractDdxOperation.addKeyModifier(syntax);

        syntax.setDescription

            ("Shows information about the deployment descriptor archive (i.e. stdeploy.jar) of the current node."

            );

        com.alvitra.tools.slang.AbstractDdxOperation.addKeyDescription(syntax);

        syntax.setExamples

            ("describe ddx\n" +
             "describe ddx at 'C:/AlviTra/deploy'\n" +
             "describe ddx key '123'"
            );
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException 
    {
        return com.alvitra.tools.slang.DescribeDdxOperation.doConvertDslToSl(getName(), statement);
    }

    public SLResponse invoke(SLStatement sDef, MFSession session, long timeout) throws Exception 
    {
        setLocation(sDef);
        
        // Unlike the alter command, this call also hands the runtime context itself to the tool
        // code.
        return com.alvitra.tools.slang.DescribeDdxOperation.doInvoke(callable, sDef, session, timeout);
    }
}
