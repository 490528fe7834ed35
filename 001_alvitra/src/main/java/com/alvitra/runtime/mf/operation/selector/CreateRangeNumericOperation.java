/*
 * Defines the "create range numeric" command, which creates a numeric range constraint from a
 * name, required min and max values with an optional type, and an optional description. Parsing is
 * delegated to parseNumericRangeParameters; invoke converts both bounds with parseRangeValue and
 * asks the connection to create the constraint.
 */
package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class CreateRangeNumericOperation extends AbstractRangeOperation {
    public static final String NAME = "create range numeric";

    public CreateRangeNumericOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("CREATE RANGE NUMERIC");

        // Name required, completion off, no range-type filter.
        addMainModifiers(true, false);
        // Required Min and Max; one optional numeric type modifier follows them.
        addMinMaxModifiersNumeric(true);
        addDescriptionModifier();

        syntax.setDescription("Creates a new Numeric Range Constraint.");
        syntax.setSyntaxDescription("Parameters:\n" +
                "\n" +
                "   min         - Minimum value of the range.\n" +
                "   max         - Maximum value of the range.\n" +
                "\n" +
                "Optional parameters:\n" +
                "\n" +
                "   description - Description of the range.\n" +
                "\n" +
                "Min and max values can be numbers of any supported type.\n" +
                "Optionally, the exact type of values can be specified.");
        syntax.setExamples("create range numeric Range1 min 10 max 20\n" +
                "create range numeric Test.Range1 min 12.34 max 56.78 description 'Test range.'\n" +
                "create range numeric Test.Range1 min 123 max 456 short");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Both bounds are required by the grammar, so no check for missing values is done here.
        return parseNumericRangeParameters(dslStatement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        var definition = (NumericRangeDefinition) statement;
        var connection = getConnection();
        // Both bounds are converted before the call, so "min 123 max 456 short" passes two values
        // typed through the shared type modifier.
        connection.createRangeConstraint(definition.getEntityName(), definition.getDescription(),
                parseRangeValue(definition.minValue), parseRangeValue(definition.maxValue));
        return new SLResponse();
    }
}
