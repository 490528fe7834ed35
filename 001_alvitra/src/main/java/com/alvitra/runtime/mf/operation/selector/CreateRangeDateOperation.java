/*
 * Defines the "create range date" command, which creates a date range constraint from a name,
 * required min and max dates, an optional format and an optional description. Parsing is fully
 * delegated to parseDateRangeParameters; invoke turns the stored text into Dates and asks the
 * connection to create the constraint.
 */
package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class CreateRangeDateOperation extends AbstractRangeOperation {
    public static final String NAME = "create range date";

    public CreateRangeDateOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("CREATE RANGE DATE");

        // No completion or range-type filter, since this call passes neither.
        addMainModifiers(true, false);
        // Both bounds are declared required, so the grammar itself demands min and max.
        addMinMaxModifiersDate(true);
        addDescriptionModifier();

        syntax.setDescription("Creates a new Date Range Constraint.");
        syntax.setSyntaxDescription("Parameters:\n" +
                "\n" +
                "   min         - Minimum value of the range.\n" +
                "   max         - Maximum value of the range.\n" +
                "\n" +
                "Optional parameters:\n" +
                "\n" +
                "   description - Description of the range.\n" +
                "\n" +
                "Min and max values must be dates of the specified format.\n" +
                "If the format is not specified, '" + SCHEDULER_DATE_FORMAT.toPattern() + "' is used by default.");
        syntax.setExamples("create range date Range1 min '01/01/01' max '01/01/10' ('yy/MM/dd')\n" +
                "create range date Test.Range1 min '05-31-2022 08:31:12 PM' max '05-31-2022 08:31:12 PM'\n" +
                "create range date Test.Range1 min '01/01/01' max '01/01/10' ('yy/MM/dd') description 'Test range.'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // No extra check is needed here because the grammar already requires both bounds.
        return parseDateRangeParameters(dslStatement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        var definition = (DateRangeDefinition) statement;
        var connection = getConnection();
        // Both bounds are parsed with the same stored format; a parse failure throws before
        // createRangeConstraint is called.
        connection.createRangeConstraint(definition.getEntityName(), definition.getDescription(), definition.getMinValue(), definition.getMaxValue());
        return new SLResponse();
    }
}
