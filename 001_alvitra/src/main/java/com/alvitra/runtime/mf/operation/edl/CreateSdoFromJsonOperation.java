/*
 * Defines the DSL statement that builds EDL SDO definitions from a JSON file. fillDSLSyntax
 * registers the modifiers, and createSyntaxDescription lists their help in the same order.
 * onCreateParser supplies a JsonParser. When the optional AS compound is present,
 * onUpdateGenerator adds entries to the generator's types map that name the wrapper type for the
 * root path and, optionally, the element type of the entries field.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.omf.xsd.EdlGenerator;
import com.alvitra.omf.xsd.JsonParser;
import com.alvitra.omf.xsd.Parser;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoOperation.CreateSdoAfterBodyParameters;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.HashMap;
import java.util.Map;

public class CreateSdoFromJsonOperation extends AbstractCreateSdoFromXsdXmlOperation {
    public static final String NAME = "create sdo from json";

    public CreateSdoFromJsonOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setDescription("Creates EDL statements for SDO objects based on provided JSON file. For more info see JsonParser javadoc.");
        this.syntax.setExamples("create sdo from json file 'C:\\test.json'\n" +
                "save @ 'c:\\output.edl'\n" +
                "build\n" +
                "types('//Employee/age' int, '//Employee/name' string)\n" +
                "namespace sample.namespace\n" +
                "replace archive sample.jar\n" +
                "replace package sample");
    }

    @Override
    protected void fillDSLSyntax() {
        // The subject is fixed to JSON, so there is no CSV-style choice predicate to inspect
        // later.
        this.syntax.setAction("CREATE SDO FROM")
                .setSubject(new Subject("JSON"));
        appendFileModifier(syntax);
        // The AS compound is registered right after the file modifier, and its description
        // likewise follows the file description.
        appendAsArrayModifier(syntax);
        appendSaveBuildModifier(syntax);
        appendSimpleTypeAsStringModifier(syntax);
        appendWithDefaultsModifier(syntax);
        appendTypesModifier(syntax);
        appendAliasesModifier(syntax);
        CreateSdoAfterBodyParameters.addAfterBodyModifiers(syntax);
    }

    @Override
    protected String createSyntaxDescription() {
        return "Parameters:\n" + getFileModifierDescription("JSON") +
                appendAsArrayModifierDescription() +
                getSaveBuildModifierDescription() +
                getSimpleTypeAsStringModifierDescription() +
                getWithDefaultsModifierDescription() +
                getTypesModifierDescription() +
                getAliasesModifierDescription() +
                CreateSdoAfterBodyParameters.getAfterBodyModifiersDescription();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(NAME, dslStatement);
    }

    @Override
    protected Parser onCreateParser(DSLStatement dslStatement) {
        // The statement is not consulted here; wrapper naming from the AS compound is applied
        // separately in onUpdateGenerator.
        return new JsonParser();
    }


    /**********************************************************************************************************
     * AS modifier.
     *************************************************************************************************************/

    public static void appendAsArrayModifier(DSLStatementSyntax dslStatementSyntax) {
        // Groups AS with two follow-ups inside one optional compound; within it only ARRAY OF and
        // ENTRIES NAME are marked optional. The setName values are the keys onUpdateGenerator
        // reads.
        dslStatementSyntax.addModifier(new CompoundModifier("AsCompound").setRequired(false)
                .addModifier(new Modifier("AS").addParameter(new IdentifierParameter("Wrapper Type Name").setName("WrapperTypeName")))
                .addModifier(new Modifier("ARRAY OF").addParameter(new IdentifierParameter("Array Element Type Name").setName("WrapperArrayElementTypeName")).setRequired(false))
                .addModifier(new Modifier("ENTRIES NAME").addParameter(new IdentifierParameter("Entries Field Name").setName("WrappedArrayEntriesName")).setRequired(false)));
    }

    public static String appendAsArrayModifierDescription() {
        return "   as <type>                     - Type name of wrapper element, that same as root type '//'.\n" +
                "                                   For root array means wrapper type name.\n" +
                "   array of <type>               - Element type name for root arrays and entries field name.\n" +
                "   entries name <field name>     - Entries field name.\n";
    }

    @Override
    protected void onUpdateGenerator(DSLStatement dslStatement, EdlGenerator generator) {
        // Each value is read with a null fallback, and the checks below treat null as not given.
        final String wrapperTypeName = dslStatement.getParameter("WrapperTypeName").getValue(null);
        final String entriesName = dslStatement.getParameter("WrappedArrayEntriesName").getValue(null);
        final String arrayElementTypeName = dslStatement.getParameter("WrapperArrayElementTypeName").getValue(null);

        // Nothing changes unless a wrapper type name is given, so ARRAY OF or ENTRIES NAME on
        // their own have no effect here.
        if (wrapperTypeName != null) {
            Map<String, String> typesMap = generator.getTypesMap();
            // A new map is used when the generator has none; setTypesMap stores it either way, and
            // put replaces any existing entry under the same key.
            if (typesMap == null) {
                typesMap = new HashMap<String, String>();
            }
            if (entriesName != null) {
                // The root path '//' maps to the wrapper type, with the entries field appended
                // after a slash. For example, as Wrapper entries name items gives '//' ->
                // 'Wrapper/items', and as Wrapper alone gives '//' -> 'Wrapper'.
                typesMap.put("//", wrapperTypeName + "/" + entriesName);
            } else
                typesMap.put("//", wrapperTypeName);

            if (arrayElementTypeName != null) {
                // The element type is keyed by the entries field path, which defaults to
                // 'entries'. For example, as Wrapper array of Item gives '//entries' -> 'Item',
                // and adding entries name items gives '//items' -> 'Item'.
                typesMap.put("//" + ((entriesName != null) ? entriesName : "entries"), arrayElementTypeName);
            }

            generator.setTypesMap(typesMap);
        }
    }
}
