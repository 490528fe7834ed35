/*
 * Defines the "create sdo enum" statement, which runs through AbstractCreateSdoOperation.doInvoke
 * like every create operation. Its syntax is a CREATE action with enum predicate synonyms,
 * including "TYPE ENUM", which the alter form lacks, followed by the object name, the enum body
 * and the shared trailing modifiers. Generation is delegated to generateSdoEnumAndWriteToJarFile,
 * whose result tells doInvoke whether the package was already updated.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * DSL operation to create new SDO Enum object.
 */
public class CreateSdoEnumOperation extends AbstractCreateSdoOperation {
    public static final String NAME = "create sdo enum";
    
    public CreateSdoEnumOperation() {
    	createDSLSyntax(NAME);
        this.syntax.setDescription("Creates a new SDO Enum object class with SDO Enum source code and semantic type.");
        syntax.setExamples(getSdoEnumExamples());
    }

    @Override
    protected void fillDSLSyntax() {
    	
        syntax.setAction(new Action("CREATE")).setPredicate(
                new Predicate("SDO ENUMERATION").addPossibleValues("SDO ENUM", "ENUM OBJECT", "ENUMERATION OBJECT", "ENUM", "TYPE ENUM"));

        // No alias is declared here, so doInvoke receives whatever the statement holds for
        // AliasName, and the hook does not use it.
        syntax.addModifier(new Modifier().addParameter(new IdentifierParameter("ObjectName")).
        		setSyntaxHintSpace());
        
        addSdoEnumBodyParameter(syntax);

        addCommonAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        return  "SDO class name is <namespace>.<ObjectName>.class.\n" +
                "Source code is located in the same folder with class files.\n\n" +
                "Parameters:\n" +
                "   <ObjectName>                  - Name of SDO enum class.\n" +
                getCommonAfterBodyModifiersDescription() + "\n\n" + 
                getJavaDocDescription() + "\n\n" + 
        		getSdoEnumBodySyntaxDescription();
    }

	@Override
	protected boolean onGenerateSdoAndWriteToJarFile(String sdoFullClassName, String sdoAliasName, DSLStatement statement,
			CreateSdoAfterBodyParameters asabp, FeedbackInvoker fi) throws Exception {
		// The alias name is dropped, and the enum generator's boolean is returned as the
		// package-updated flag that doInvoke uses to decide on writing the package back.
		return generateSdoEnumAndWriteToJarFile(sdoFullClassName, statement, asabp, fi);
	}

}
