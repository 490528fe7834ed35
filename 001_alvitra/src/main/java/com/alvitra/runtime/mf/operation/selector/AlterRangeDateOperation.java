/*
 * Defines the "alter range date" command, which changes the description and/or the bounds of an
 * existing date range constraint. Parsing reuses parseDateRangeParameters and rejects a statement
 * that changes nothing. invoke loads the constraint, sets the description if given, then sets both
 * bounds together or only the one supplied, and passes the constraint back to the connection.
 */
package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AlterRangeDateOperation extends AbstractRangeOperation {
    public static final String NAME = "alter range date";

    public AlterRangeDateOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER RANGE DATE");

        // Name completion is limited to constraints of the DATE range type.
        addMainModifiers(true, true, RangeConstraintType.DATE);
        // Both bounds are optional here, unlike in the create operation.
        addMinMaxModifiersDate(false);
        addDescriptionModifier();

        syntax.setDescription("Alters the specified Date Range Constraint.");
        syntax.setSyntaxDescription("Optional parameters:\n" +
                "\n" +
                "   min         - Minimum value of the range.\n" +
                "   max         - Maximum value of the range.\n" +
                "\n" +
                "   description - Description of the range.\n" +
                "\n" +
                "Min and max values must be dates of the specified format.\n" +
                "If the format is not specified, '" + SCHEDULER_DATE_FORMAT.toPattern() + "' is used by default.");
        syntax.setExamples("alter range date Range1 min '01/01/01' max '01/01/10' ('yy/MM/dd')\n" +
                "alter range date Test.Range1 min '05-31-2022 08:31:12 PM'\n" +
                "alter range date Test.Range1 description 'Test range.'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        var definition = parseDateRangeParameters(dslStatement);
        // At least one of min, max or description must be given, or the statement is rejected at
        // parse time.
        if (definition.minValue == null && definition.maxValue == null && definition.getDescription() == null) {
            throw new ParsingException(getSyntaxErrorMessage("At least one parameter of 'min', 'max' or 'description' must be specified."));
        }
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        var definition = (DateRangeDefinition) statement;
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
            // With both bounds given, they are set in one setBoundaryValues call; "min '01/01/01'
            // max '01/01/10'" takes this path.
            if (definition.maxValue != null) {
                rangeConstraint.setBoundaryValues(definition.getMinValue(), definition.getMaxValue());
            } else {
                rangeConstraint.setMinValue(definition.getMinValue());
            }
        } else if (definition.maxValue != null) {
            rangeConstraint.setMaxValue(definition.getMaxValue());
        }
        // Runs only after description and bounds have been applied without error.
        connection.setRangeConstraint(rangeConstraint);
        return new SLResponse();
    }
}
