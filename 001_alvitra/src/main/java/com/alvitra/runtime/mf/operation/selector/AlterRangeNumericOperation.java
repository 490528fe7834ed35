/*
 * Defines the "alter range numeric" command, which updates the description and/or bounds of an
 * existing numeric range constraint. Parsing reuses parseNumericRangeParameters and refuses a
 * statement that changes nothing. invoke looks the constraint up, applies the description,
 * converts the supplied bounds with parseRangeValue, sets both together or only one side, and
 * passes the constraint back to the connection.
 */
package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AlterRangeNumericOperation extends AbstractRangeOperation {
    public static final String NAME = "alter range numeric";

    public AlterRangeNumericOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER RANGE NUMERIC");

        // Completion offers only names of NUMERIC range constraints.
        addMainModifiers(true, true, RangeConstraintType.NUMERIC);
        // Min and Max are optional, so a statement may alter one bound, both or neither.
        addMinMaxModifiersNumeric(false);
        addDescriptionModifier();

        syntax.setDescription("Alters the specified Numeric Range Constraint.");
        syntax.setSyntaxDescription("Optional parameters:\n" +
                "\n" +
                "   min         - Minimum value of the range.\n" +
                "   max         - Maximum value of the range.\n" +
                "   description - Description of the range.\n" +
                "\n" +
                "Min and max values can be numbers of any supported type.\n" +
                "Optionally, the exact type of values can be specified.");
        syntax.setExamples("alter range numeric Range1 min 10 max 20\n" +
                "alter range numeric Test.Range1 min 12.34 max 56.78 description 'Test range.'\n" +
                "alter range numeric Test.Range1 min 123 short\n" +
                "alter range numeric Range1 'Test range.'\n");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        var definition = parseNumericRangeParameters(dslStatement);
        // Rejects statements such as "alter range numeric Range1" that name no min, max or
        // description.
        if (definition.minValue == null && definition.maxValue == null && definition.getDescription() == null) {
            throw new ParsingException(getSyntaxErrorMessage("At least one parameter of 'min', 'max' or 'description' must be specified."));
        }
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        var definition = (NumericRangeDefinition) statement;
        var connection = getConnection();
        var rangeConstraint = connection.getRangeConstraint(definition.getEntityName());
        // An unknown name yields a failure response, and nothing is changed.
        if (rangeConstraint == null) {
            return new SLResponse("Range not found.", false);
        }
        if (definition.getDescription() != null) {
            rangeConstraint.setDescription(definition.getDescription());
        }
        if (definition.minValue != null) {
            // For "min 10 max 20", both values are converted and set in a single setBoundaryValues
            // call.
            if (definition.maxValue != null) {
                rangeConstraint.setBoundaryValues(parseRangeValue(definition.minValue), parseRangeValue(definition.maxValue));
            } else {
                rangeConstraint.setMinValue(parseRangeValue(definition.minValue));
            }
        } else if (definition.maxValue != null) {
            rangeConstraint.setMaxValue(parseRangeValue(definition.maxValue));
        }
        // Reached only after every conversion has succeeded; a failing parseRangeValue throws
        // first.
        connection.setRangeConstraint(rangeConstraint);
        return new SLResponse();
    }
}
