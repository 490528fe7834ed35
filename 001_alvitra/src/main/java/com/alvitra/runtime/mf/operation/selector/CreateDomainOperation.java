/*
 * Defines the "create domain constraint" command. The constructor declares the grammar: a required
 * name, an optional description and an optional values list. convertDslToSl stores the name, the
 * description and the raw PropertyValues read from "ValuesBlock" in a Definition. invoke converts
 * those values with parseDomainValues and asks the connection to create the constraint in one
 * call.
 */
package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSelectorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

import java.util.ArrayList;
import java.util.List;

public class CreateDomainOperation extends AbstractSelectorOperation {
    public static final String NAME = "create domain constraint";

    public CreateDomainOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("CREATE DOMAIN CONSTRAINT");

        // The name is required; completion is off.
        addMainModifiers(true, false);
        addDescriptionModifier();
        // Unlike in the alter command, this values list has no keyword prefix, matching the
        // "values(...)" examples.
        syntax.addModifier(createValuesModifier("", false, "                    "));

        syntax.setDescription("Creates a new Domain Constraint.");
        syntax.setSyntaxDescription("Optional parameters:\n" +
                "\n" +
                "   description - Description of the domain.\n" +
                "   values      - List of values that will be added to the domain.\n" +
                "                 Value can be a number, string or date (strings and dates must be in single quotes).\n" +
                "                 The exact type can be specified for the value if needed.\n" +
                "                 If type is not specified, values in single quotes are processed as strings,\n" +
                "                 other values are processed as numbers (of Int type by default).\n" +
                "                 Also the format can be specified for dates. If the date format is not specified,\n" +
                "                 '" + SCHEDULER_DATE_FORMAT.toPattern() + "' is used by default.");
        syntax.setExamples("create domain constraint Domain1\n" +
                "create domain constraint Test.Domain1 description 'Test domain'\n" +
                "create domain constraint Domain1 values(123, 456 long, 78.9d, 'Text')\n" +
                "create domain constraint Domain1 values('1234' decimal, 4567 decimal(10, 2))\n" +
                "create domain constraint Domain1 values('01/01/01' date('yy/MM/dd'), '05-31-2022 08:31:12 PM' date)");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        var definition = new Definition(getDomainName(dslStatement), getDescription(dslStatement));
        // Fills the Definition's list, which starts empty, from the "ValuesBlock" block.
        parseValues(dslStatement, "ValuesBlock", definition.values);
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        var definition = (Definition) statement;
        var connection = getConnection();
        // Values are converted only here, so a badly typed value fails at invoke time rather than
        // during parsing.
        connection.createDomainConstraint(definition.getEntityName(), definition.getDescription(), parseDomainValues(definition.values));
        return new SLResponse();
    }

    /**
     * Holds the parsed but still unconverted domain values.
     */
    static class Definition extends AbstractSelectorOperation.AbstractDefinition {
        List<AbstractDSLOperation.PropertyValue> values = new ArrayList<>();

        Definition(String domainName, String description) {
            super(NAME, domainName, description);
        }
    }

}
