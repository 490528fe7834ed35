/*
 * Defines the plain create sdo statement, whose syntax takes an object name with an optional
 * alias, an SDO body and the common after-body modifiers. Generation of the SDO and writing it to
 * a jar are handed to the inherited generateSdoAndWriteToJarFile.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.Predicate;

/**
 * Create SDO statement.
 */
public class CreateSdoOperation extends AbstractCreateSdoOperation {
    public static final String NAME = "create sdo";

    public CreateSdoOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setDescription("Creates a new SDO object class with SDO validator, SDO source code and semantic type.");
        this.syntax.setExamples(getCreateSdoExamples());
    }

    @Override
    protected void fillDSLSyntax() {
        // The TYPE predicate accepts only SDO, so the statement reads CREATE SDO followed by the
        // object name.
        this.syntax.setAction(new Action("CREATE")).setPredicate(new Predicate("TYPE").addPossibleValue("SDO"));

        addObjectNameAndAliasParameter(syntax);

        addSdoBodyParameter(syntax);

        addCommonAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        // The help text gives class and validator naming first, then the parameters, the javadoc
        // description and the body syntax, separated by blank lines.
        return "SDO class name is <namespace>.<ObjectName>.class.\n" +
                "SDO validator class name is <namespace>.validator.<ObjectName>.class.\n" +
                "Source code is located in the same folder with class files.\n\n" +
                "Parameters:\n\n" +
                "   <ObjectName>                  - Name of SDO class.\n" +
                "   alias <AliasName>             - Top name of serialized object, should point to real SDO or Semantic Type.\n" +
                getCommonAfterBodyModifiersDescription() +
                "\n\n" +
                getJavaDocDescription() +
                "\n\n" +
                getSdoBodySyntaxDescription();
    }

    /**
     * Delegates to generateSdoAndWriteToJarFile with its final boolean argument set to false and
     * returns that result unchanged.
     */
    @Override
    protected boolean onGenerateSdoAndWriteToJarFile(String fullClassName, String alias, DSLStatement dslStatement, CreateSdoAfterBodyParameters params, AbstractDSLOperation.FeedbackInvoker feedbackInvoker) throws Exception {
        return generateSdoAndWriteToJarFile(fullClassName, alias, dslStatement, params, feedbackInvoker, false);
    }


}
