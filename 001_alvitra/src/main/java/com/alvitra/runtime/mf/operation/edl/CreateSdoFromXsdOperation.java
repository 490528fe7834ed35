/*
 * Defines the DSL statement that builds EDL SDO definitions from an XSD schema. It supplies an
 * XsdParser and registers file, save/build, simple-type-as-string and with-defaults modifiers
 * along with the shared after-body modifiers.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.omf.xsd.Parser;
import com.alvitra.omf.xsd.XsdParser;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoOperation.CreateSdoAfterBodyParameters;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Subject;

public class CreateSdoFromXsdOperation extends AbstractCreateSdoFromXsdXmlOperation {
    public static final String NAME = "create sdo from xsd";

    public CreateSdoFromXsdOperation() {
        this.createDSLSyntax(NAME);
        // Only a description is set; this statement registers no examples.
        this.syntax.setDescription("Creates EDL statements for SDO objects based on provided XSD schema. For more info see XsdParser javadoc.");
    }

    @Override
    protected void fillDSLSyntax() {
        // Unlike the XML and JSON operations, no types or aliases modifiers are added, so those
        // clauses are not part of this syntax.
        this.syntax.setAction("CREATE SDO FROM")
                .setSubject(new Subject("XSD"));
        appendFileModifier(syntax);
        appendSaveBuildModifier(syntax);
        appendSimpleTypeAsStringModifier(syntax);
        appendWithDefaultsModifier(syntax);
        CreateSdoAfterBodyParameters.addAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        return "Parameters:\n" + getFileModifierDescription("XSD") +
                getSaveBuildModifierDescription() +
                getSimpleTypeAsStringModifierDescription() +
                getWithDefaultsModifierDescription() +
                CreateSdoAfterBodyParameters.getAfterBodyModifiersDescription();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(NAME, dslStatement);
    }

    @Override
    protected Parser onCreateParser(DSLStatement dslStatement) {
        // The parser is built without reading anything from the statement.
        return new XsdParser();
    }
}
