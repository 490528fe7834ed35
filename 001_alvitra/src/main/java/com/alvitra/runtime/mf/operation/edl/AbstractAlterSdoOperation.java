/*
 * Base for operations that alter an existing SDO semantic type. It registers the shared after-body
 * modifiers and their help text. doInvoke resolves the named type and rejects missing or system
 * types. It then parses the modifiers, points them at the archive that already holds the class,
 * and delegates regeneration to the subclass. Finally it refreshes the semantic type and creates
 * types for nested classes.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

abstract class AbstractAlterSdoOperation extends AbstractSdoOperation {

    /**
     * Modifiers are added in this fixed order; subclasses call this after their body syntax so
     * that the parser in doInvoke finds them.
     */
    protected void addCommonAfterBodyModifiers(DSLStatementSyntax syntax) {
        syntax.addModifier(createAncestorModifier());
        syntax.addModifier(createIsInterfaceModifier());
        syntax.addModifier(createDescriptionModifier());
        syntax.addModifier(createNoSourceModifier());
        syntax.addModifier(createNoDocModifier());
        syntax.addModifier(createNoValidateModifier());
    }

    /**
     * Help text lining up with the modifiers above, meant to be appended to a subclass's syntax
     * description.
     */
    protected String getCommonAfterBodyModifiersDescription() {
        return "   ancestor <SemanticType>     - Ancestor for SDO semantic type if semantic type exists.\n" +
                "   interface {true | false}    - Interface field for SDO semantic type if semantic type exists.\n" +
                "   description \'<Description>\' - Description for SDO semantic type if semantic type exists.\n" +
                "   no source                   - Indicates not to generate SDO source code.\n" +
                "   no doc                      - Indicates not to generate HTML documentation.\n" +
                "   no validate                 - Indicates not to validate package-dependent entities (semantic types and prototypes).\n" +
                "   with wait                   - Executes this operation in synchronous mode (waits until completion).";
    }


    @Override
    protected SLResponse doInvoke(AbstractSdoOperation.Definition definition,
                                  AbstractDSLOperation.FeedbackInvoker feedbackInvoker) throws Exception {
        DSLStatement statement = definition.getStatement();
        // The names "ObjectName" and "AliasName" must match the parameter names declared by the
        // subclass syntax.
        String objectName = statement.getParameter("ObjectName").getValue();
        String alias = statement.getParameter("AliasName").getValue();
        // The name is resolved before lookup, so both error messages below quote the resolved name
        // rather than the typed one.
        objectName = resolveTypeName(objectName);
        SemanticType type = callable.getSemanticTypeCache().lookupSemanticType(objectName);
        if (type == null)
            throw new Exception("Semantic type for SDO '" + objectName + "' not found.");
        // System semantic types are refused before anything is parsed or written.
        if (type.isSystem())
            throw new Exception("System semantic type '" + objectName + "' cannot be changed.");
        String fullClassName = type.getClassName();

        // Passes false where the create path in AbstractCreateSdoFromXsdXmlOperation passes true
        // for the same parser.
        AbstractCreateSdoOperation.CreateSdoAfterBodyParameters params =
            AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.parseAfterBodyModifiers(this, statement, false);

        // Overwrites any parsed archive name with the archive that already contains the class, so
        // regenerated code goes back where the type lives.
        params.archiveName = lookupArchiveWithClass(null, type, fullClassName, false);

        // Regeneration happens before the semantic type update, so the update sees the newly
        // written class.
        onGenerateSdoAndWriteToJarFile(fullClassName, alias, statement, params, feedbackInvoker);

        // update semantic type if it exists
        if (callable.getSemanticTypeCache().existsSemanticType(objectName))
            updateSemanticType(objectName, fullClassName, params, feedbackInvoker, false);

        // generate semantic types for nested classes
        createSemanticTypesForNestedClasses(params.archiveName, fullClassName, feedbackInvoker);

        return new SLResponse();
    }

    /**
     * Subclasses write the regenerated SDO class for className into its jar, using alias and the
     * parsed after-body parameters.
     */
    protected abstract void onGenerateSdoAndWriteToJarFile(String className, String alias, DSLStatement statement,
                                                           AbstractCreateSdoOperation.CreateSdoAfterBodyParameters params,
                                                           AbstractDSLOperation.FeedbackInvoker feedbackInvoker) throws Exception;

}
