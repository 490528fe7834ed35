/*
 * Defines the "create choice" statement, which goes through the whole create path in
 * AbstractCreateSdoOperation.doInvoke: modifier parsing, conflict checks, package handling and
 * semantic-type registration. It differs from the other create operations only in its CHOICE
 * predicate and in asking generateSdoAndWriteToJarFile for the choice variant. According to its
 * description, that variant adds a validator that allows exactly one non-null field per instance.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.Predicate;

/**
 * DSL operation to create new SDO choice object.
 */
public class CreateSdoChoiceOperation extends AbstractCreateSdoOperation {
    public static final String NAME = "create choice";
    
    public CreateSdoChoiceOperation() {
    	createDSLSyntax(NAME);
        // The second example line uses a Unicode ellipsis character inside the help string.
        this.syntax.setDescription("Creates a new SDO choice object class with SDO validator, SDO source code and semantic type.\n" +
                "This operation is identical to 'create sdo' operation except the following:\n" +
        		"  -  It starts with 'create choice <object name>\u2026'.\n" +
        		"  -  Validator checks that only one field is not null in choice object instance.");
    }

    @Override
    protected void fillDSLSyntax() {
    	
        syntax.setAction(new Action("CREATE")).setPredicate(
                new Predicate("CHOICE TYPE").addPossibleValue("CHOICE"));

        // Declares ObjectName and AliasName, which doInvoke reads back as the semantic type name
        // and the alias.
        addObjectNameAndAliasParameter(syntax);
        
        addSdoBodyParameter(syntax);

        addCommonAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        // Describes where the class and validator land, relative to the namespace given with "ns".
        return  "SDO class name is <namespace>.<ObjectName>.class.\n" +
                "SDO validator class name is <namespace>.validator.<ObjectName>.class.\n" +
                "Source code is located in the same folder with class files.\n\n" +
                "Parameters:\n" +
                "   <ObjectName>                  - Name of SDO class.\n" +
                "   alias <AliasName>             - Top name of serialized object.\n" +
                getCommonAfterBodyModifiersDescription() + "\n\n" + 
                getJavaDocDescription() + "\n\n" + 
        		getSdoBodySyntaxDescription();
    }

	@Override
	protected boolean onGenerateSdoAndWriteToJarFile(String sdoFullClassName, String sdoAliasName, DSLStatement statement,
			CreateSdoAfterBodyParameters asabp, FeedbackInvoker fi) throws Exception {
		// Passes true to select choice generation, and returns the generator's flag so doInvoke
		// knows whether the package was already updated.
		return generateSdoAndWriteToJarFile(sdoFullClassName, sdoAliasName, statement, asabp, fi, true);
	}

}
