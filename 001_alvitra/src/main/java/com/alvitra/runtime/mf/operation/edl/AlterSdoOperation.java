/*
 * Defines the "alter sdo" statement: an ALTER action on predicate TYPE with the value SDO,
 * followed by object name and alias, the SDO body and the shared trailing modifiers. The help text
 * is assembled from the object-name lines plus the shared modifier, JavaDoc and body descriptions.
 * Generation goes through generateSdoAndWriteToJarFile with a final argument of false, where the
 * choice operation passes true.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.Predicate;

public class AlterSdoOperation extends AbstractAlterSdoOperation {
    public static final String NAME = "alter sdo";
    
    public AlterSdoOperation() {
    	createDSLSyntax(NAME);
        syntax.setDescription("Alters the specified SDO object class, its validator and source code.\nAutomatically unloads and loads packages containing archive with the altered SDO.");
        syntax.setExamples(getAlterSdoExamples());
    }

    @Override
    protected void fillDSLSyntax() {
        syntax.setAction(new Action("ALTER")).setPredicate(new Predicate("TYPE").addPossibleValue("SDO"));

        // Declares both ObjectName and AliasName, which the help text lists and the generator
        // receives as sdoAliasName.
        addObjectNameAndAliasParameter(syntax);
        
        addSdoBodyParameter(syntax);

        addCommonAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        return "Parameters:\n" +
                "   <ObjectName>                - Name of semantic type.\n" +
                "   alias <AliasName>           - Top name of serialized object.\n" +
                getCommonAfterBodyModifiersDescription() + "\n\n" + 
                getJavaDocDescription() + "\n\n" + 
        		getSdoBodySyntaxDescription();
    }
    
	@Override
	protected void onGenerateSdoAndWriteToJarFile(String sdoFullClassName, String sdoAliasName, DSLStatement statement,
			AbstractCreateSdoOperation.CreateSdoAfterBodyParameters asabp, AbstractDSLOperation.FeedbackInvoker fi) throws Exception {
		// Passes false as the last argument, the value that marks the plain SDO variant as opposed
		// to the choice variant.
		generateSdoAndWriteToJarFile(sdoFullClassName, sdoAliasName, statement, asabp, fi, false);
	}

}
