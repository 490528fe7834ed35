/*
 * Defines the DSL statement that builds EDL SDO definitions from an XML file. It registers file,
 * save/build, with-defaults, types and aliases modifiers and supplies an XmlParser that can check
 * names against known semantic types.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.omf.xsd.Parser;
import com.alvitra.omf.xsd.XmlParser;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoOperation.CreateSdoAfterBodyParameters;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Subject;

public class CreateSdoFromXmlOperation extends AbstractCreateSdoFromXsdXmlOperation {
    public static final String NAME = "create sdo from xml";

    public CreateSdoFromXmlOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setDescription("Creates EDL statements for SDO objects based on provided XML file. For more info see XmlParser javadoc.");
        this.syntax.setExamples("create sdo from xml file 'C:\\test.xml'\n" +
                "save @ 'c:\\output.edl'\n" +
                "build\n" +
                "with defaults\n" +
                "types('//Employee/age' int, '//Employee/name' string)\n" +
                "namespace sample.namespace\n" +
                "replace archive sample.jar\n" +
                "replace package sample");
    }

    @Override
    protected void fillDSLSyntax() {
        this.syntax.setAction("CREATE SDO FROM")
                .setSubject(new Subject("XML"));
        appendFileModifier(syntax);
        appendSaveBuildModifier(syntax);
        appendWithDefaultsModifier(syntax);
        appendTypesModifier(syntax);
        appendAliasesModifier(syntax);
        CreateSdoAfterBodyParameters.addAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        return "Parameters:\n" + getFileModifierDescription("XML") +
                getSaveBuildModifierDescription() +
                getWithDefaultsModifierDescription() +
                getTypesModifierDescription() +
                getAliasesModifierDescription() +
                CreateSdoAfterBodyParameters.getAfterBodyModifiersDescription();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Wraps the statement in a Definition labelled with NAME, like the other create sdo
        // operations.
        return new Definition(NAME, dslStatement);
    }

    @Override
    protected Parser onCreateParser(DSLStatement dslStatement) {
        // The parser receives a check that reports whether a type name already exists as a
        // semantic type in the runtime cache; a null name counts as not existing. The lambda
        // fetches RuntimeContext on every call, so it sees the cache as it is at that moment, not
        // as it was when the parser was created.
        return new XmlParser(typeName -> typeName != null && RuntimeContext.getInstance().getSemanticTypeCache().existsSemanticType(typeName));
    }
}
