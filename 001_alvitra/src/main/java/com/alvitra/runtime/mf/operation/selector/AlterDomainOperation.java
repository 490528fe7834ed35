/*
 * Defines the "alter domain constraint" command, which changes the description and the value set
 * of an existing domain constraint. The constructor declares the grammar: name, description, an
 * optional choice between clearing and removing values, and an optional list of values to add.
 * convertDslToSl copies these into a Definition of raw PropertyValues. invoke loads the constraint
 * by name, applies description, clear, removals and additions in that order, and passes it back to
 * the connection.
 */
package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSelectorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.ArrayList;
import java.util.List;

public class AlterDomainOperation extends AbstractSelectorOperation {
    public static final String NAME = "alter domain constraint";

    public AlterDomainOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER DOMAIN CONSTRAINT");

        // The name is required and completion of existing names is enabled.
        addMainModifiers(true, true);
        addDescriptionModifier();
        // "CLEAR VALUES" and the REMOVE values list are alternatives inside one non-required
        // choice modifier.
        syntax.addModifier((AbstractModifier) ((ChoiceModifier) new ChoiceModifier(false)
                .addModifier(new Modifier("CLEAR VALUES")))
                .addModifier((AbstractModifier) createValuesModifier("REMOVE ", true, "                            ")
                        .setSyntaxHint(new SyntaxHint("  ", true))));
        // ADD stands apart from that choice, so it can follow either one, as in "clear values add
        // values(...)".
        syntax.addModifier(createValuesModifier("ADD ", false, "                        "));

        syntax.setDescription("Alters the specified Domain Constraint.");
        syntax.setSyntaxDescription("Optional parameters:\n" +
                "\n" +
                "   description   - Description of the domain.\n" +
                "\n" +
                "   clear values  - Removes all values from the domain.\n" +
                "   remove values - Removes the specified values from the domain.\n" +
                "   add values    - Added the specified values to the domain.\n" +
                "                   Value can be a number, string or date (strings and dates must be in single quotes).\n" +
                "                   The exact type can be specified for the value if needed.\n" +
                "                   If type is not specified, values in single quotes are processed as strings,\n" +
                "                   other values are processed as numbers (of Int type by default).\n" +
                "                   Also the format can be specified for dates. If the date format is not specified,\n" +
                "                   '" + SCHEDULER_DATE_FORMAT.toPattern() + "' is used by default.");
        syntax.setExamples("alter domain constraint Domain1\n" +
                "alter domain constraint Test.Domain1 description 'Test domain'\n" +
                "alter domain constraint Domain1 add values(123, 456 long, 78.9d, 'String')\n" +
                "alter domain constraint Domain1 clear values add values('1234' decimal, 4567 decimal(10, 2))\n" +
                "alter domain constraint Domain1 remove values (1234 decimal)\n" +
                "alter domain constraint Domain1 add values('01/01/01' date('yy/MM/dd'), '05-31-2022 08:31:12 PM' date)");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        var definition = new Definition(getDomainName(dslStatement), getDescription(dslStatement));
        if (dslStatement.existsModifier("CLEAR VALUES")) {
            definition.clearValues = true;
        }
        // Each call fills the matching list in the Definition from its named block; both lists
        // start empty.
        parseValues(dslStatement, "RemoveValuesBlock", definition.removedValues);
        parseValues(dslStatement, "AddValuesBlock", definition.addedValues);
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        var definition = (Definition) statement;
        var connection = getConnection();
        var domainConstraint = connection.getDomainConstraint(definition.getEntityName());
        // An unknown name yields a failure response, and nothing is changed.
        if (domainConstraint == null) {
            return new SLResponse("Domain not found.", false);
        }
        // A null description means none was given, so the stored description is kept.
        if (definition.getDescription() != null) {
            domainConstraint.setDescription(definition.getDescription());
        }
        // Clearing runs before removal and addition, so "clear values add values(1, 2)" leaves
        // exactly 1 and 2.
        if (definition.clearValues) {
            domainConstraint.clear();
        }
        // Values are converted to domain values here at invoke time, so conversion errors surface
        // from invoke, not from parsing.
        domainConstraint.removeValues(parseDomainValues(definition.removedValues));
        domainConstraint.addValues(parseDomainValues(definition.addedValues));
        // The changed constraint is handed back to the connection only after every step above has
        // succeeded.
        connection.setDomainConstraint(domainConstraint);
        return new SLResponse();
    }

    static class Definition extends AbstractDefinition {
        /**
         * Defaults to false, so without "CLEAR VALUES" the existing values stay except those
         * removed.
         */
        boolean clearValues = false;
        List<AbstractDSLOperation.PropertyValue> removedValues = new ArrayList<>();
        List<AbstractDSLOperation.PropertyValue> addedValues = new ArrayList<>();

        Definition(String domainName, String description) {
            super(NAME, domainName, description);
        }
    }
}
