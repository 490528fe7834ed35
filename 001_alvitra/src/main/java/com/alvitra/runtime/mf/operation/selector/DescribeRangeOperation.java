package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.lib.dispatcher.RangeConstraint;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.RangeConstraintReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This operation implements the "describe range" command.
 * It lists the properties of a single range or of all ranges matching a pattern.
 */

public class DescribeRangeOperation extends AbstractRangeOperation
{
    /**
     * The name of the command.
     */
    public static final String NAME = "describe range";

    /**
     * Default constructor.
     */
    public DescribeRangeOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE RANGE");
        syntax.addActionParameter(createRangeNameParameter(false, true, null));
        addLikeModifier();
        syntax.setCompactSyntax("describe range [[<RangeCategory>.]<RangeName>]\n   [like '<Pattern>' [as {xml | json}]]");
        syntax.setDescription("Shows information about the specified Range Constraint.");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "   like      - Returns a list of ranges whose name matches the specified pattern.\n" +
                "     as xml  - Returns the result objects in XML format.\n" +
                "     as json - Returns the result objects in JSON format.\n\n" +
                getPatternDescription());
        syntax.setExamples("describe range TestRange\ndescribe range like 'Category1.*'");
        syntax.addCompletionCommand("list ranges");
    }
    
    @Override
    protected void doFillCompletionsList(
            DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
    {
        Moderator mod = callable.getModerator();
        // Range names are sorted for a stable completion order; "like" is always added last.
        completions.addAll(mod.listRangeConstraints().stream().sorted().collect(Collectors.toList()));
        completions.add("like");
    }

    /**
     * The function converts a DSL statement to the SL statement.
     * @param statement the DSL statement.
     * @return the SL statement.
     * @throws ParsingException if an error occurs during the DSL statement parsing.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The name and the pattern are each null when absent, and the checks below require exactly
        // one of them.
        Definition defn = new Definition(getRangeName(statement), getLikeParameterValue(statement), statement);
        // With no name and no pattern there is nothing to describe, so this is rejected at parse
        // time.
        if (defn.getEntityName() == null && defn.pattern == null)
            throw new ParsingException(getSyntaxErrorMessage("At least one parameter must be specified."));

        // They are mutually exclusive because invoke chooses its branch only by whether a pattern
        // is present.
        if (defn.getEntityName() != null && defn.pattern != null)
            throw new ParsingException(getSyntaxErrorMessage("Range name and 'like' parameter cannot be specified together."));

        return defn;
    }

    /**
     * The function performs the operation.
     * @param stmnt the SL statement to perform the operation on, as returned by the
     * convertDslToSl method.
     * @param sess the current user session.
     * @param timeout the maximum allowed time to perform the operation.
     * @return the operation response sent to the caller.
     * @throws Exception if an error occurs during operation execution.
     */
    @Override
    public SLResponse invoke(SLStatement stmnt, MFSession sess, long timeout) throws Exception
    {
        Definition defn = (Definition)stmnt;
        Moderator mod = callable.getModerator();

        if (defn.pattern != null) // return multiple ranges
        {
            // Matches are sorted before being unwrapped to RangeConstraint, so every output format
            // lists them in the same order. An empty match gives an empty result.
            List<RangeConstraint> domains = getSortedRanges(mod.getRangeConstraints(defn.pattern).stream())
                    .map(this::getUnderlyingRange)
                    .collect(Collectors.toList());

            // XML takes precedence over JSON if both modifiers are present.
            if (defn.statement.existsModifier("XML")) // XML output
                return new SLResponse(callable.getXSerializer().serialize(domains));
            else if (defn.statement.existsModifier("JSON")) // JSON output
                return new SLResponse(callable.getJSONSerializer().serialize(domains));

            // Simple text output
            RowSet res =new RowSet(createResultDescriptor());
            // The argument order must match the columns of createResultDescriptor: Name, Type, Min
            // Value, Max Value.
            domains.forEach(d -> addValues(res, d.getName(), d.getType(),
                                                convert(d.getMinValue()), convert(d.getMaxValue())));
            return new SLResponse(res);
        }

        // Return single range result
        RowSet res =new RowSet(createSimpleResultDescriptor());

        // A missing range returns a failed response with a message instead of an exception.
        RangeConstraintReference range = mod.lookupRangeConstraint(defn.getEntityName());
        if (range == null)
            return new SLResponse("Range not found.", false);

        // Date bounds are formatted through convert; other types are passed through unchanged.
        addValues(res, "Name", range.getName());
        addValues(res, "Description", skipNull(range.getDescription()));
        addValues(res, "Type", range.getType());
        addValues(res, "Min Value", convert(range.getMinValue()));
        addValues(res, "Max Value", convert(range.getMaxValue()));
        return new SLResponse(res);
    }

    // Convert if value is defined as date.
    private static Object convert(Object value)
    {
        // Only Date values are formatted; numbers and other bound types are returned as the same
        // object.
        return (value instanceof Date) ? formatDate((Date)value) : value;
    }

    /**
     * The static function builds a descriptor of the result set returned by the statement used
     * for multiple ranges definition.
     *
     * @return the result set descriptor.
     */
    private static RowMetaData createResultDescriptor()
    {
        // The column order is fixed and must stay in step with the row values built in invoke.
        RowMetaData res = new RowMetaData();
        addColumn(res, "Name");
        addColumn(res, "Type");
        addColumn(res, "Min Value");
        addColumn(res, "Max Value");
        return res;
    }

    /**
     * The class encapsulates properties of the range describe operation.
     */
    static class Definition extends AbstractRangeOperation.AbstractDefinition
    {
        // The range name pattern.
        private String pattern;

        // The original DSL statement.
        private DSLStatement statement;

        /**
         * The constructor for the range describe command.
         * @param range the range name parameter.
         * @param pattern the range name pattern parameter.
         * @param statement the original DSL statement.
         */
        Definition(String range, String pattern, DSLStatement statement)
        {
            // The range name becomes the entity name read by getEntityName and
            // lookupRangeConstraint.
            super(NAME, range);
            this.pattern = pattern;
            this.statement = statement;
        }
    } // Definition
} // DescribeRangeOperation
