/*
 * Defines the "alter sdo enum" statement. The constructor builds the syntax under NAME,
 * fillDSLSyntax sets an ALTER action with several enum predicate synonyms, the object name, the
 * enum body and the shared trailing modifiers, and createSyntaxDescription assembles the help text
 * from the shared descriptions. The generation hook rebuilds the enum class through
 * generateSdoEnumAndWriteToJarFile; the alias name is not passed on, since this syntax declares no
 * alias parameter.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class AlterSdoEnumOperation extends AbstractAlterSdoOperation {
    public static final String NAME = "alter sdo enum";
    
    public AlterSdoEnumOperation() {
    	createDSLSyntax(NAME);
        syntax.setDescription("Alters the specified SDO Enum object class and its source code.\nOperation automatically unloads and loads packages containing archive with altered SDO.");
        syntax.setExamples(getSdoEnumExamples());
    }

    @Override
    protected void fillDSLSyntax() {
        syntax.setAction(new Action("ALTER")).setPredicate(
                new Predicate("SDO ENUMERATION").addPossibleValues("SDO ENUM", "ENUM OBJECT", "ENUMERATION OBJECT", "ENUM"));

        // An unnamed modifier carrying only the ObjectName parameter, so the name follows the
        // predicate directly, separated by a space.
        syntax.addModifier(new Modifier().addParameter(new IdentifierParameter("ObjectName")).
        		setSyntaxHint(SyntaxHint.SPACE));
        
        addSdoEnumBodyParameter(syntax);
        
        addCommonAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        return "Parameters:\n" +
                "   <ObjectName>                - Name of semantic type or SDO Enum class if namespace is specified.\n" +
                getCommonAfterBodyModifiersDescription() + "\n\n" + 
                getJavaDocDescription() + "\n\n" + 
        		getSdoEnumBodySyntaxDescription();
    }

	@Override
	protected void onGenerateSdoAndWriteToJarFile(String sdoFullClassName, String sdoAliasName, DSLStatement statement,
			AbstractCreateSdoOperation.CreateSdoAfterBodyParameters asabp, AbstractDSLOperation.FeedbackInvoker fi) throws Exception {
		// Only the class name, statement, parsed modifiers and feedback reach the enum generator.
		generateSdoEnumAndWriteToJarFile(sdoFullClassName, statement, asabp, fi);
	}

}
