package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.lib.dispatcher.DomainConstraint;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSelectorOperation;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This operation implements the "describe domain constraint" command.
 * It lists the properties of a single domain or of all domains matching a pattern.
 */

public class DescribeDomainOperation extends AbstractSelectorOperation
{
    /**
     * The name of the command.
     */
    public static final String NAME = "describe domain constraint";

    /**
     * Default constructor.
     */
    public DescribeDomainOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE DOMAIN CONSTRAINT");
        addMainModifiers(true, false);
        addLikeModifier();
        syntax.setCompactSyntax("describe domain constraint [[<DomainCategory>.]<DomainName>]\n" +
                "   [like '<Pattern>' [as {xml | json}]]");
        syntax.setDescription("Shows information about the specified Domain Constraint.");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "   like      - Returns a list of domains whose name matches the specified pattern.\n" +
                "     as xml  - Returns the result objects in XML format.\n" +
                "     as json - Returns the result objects in JSON format.\n\n" +
                getPatternDescription());
        syntax.setExamples("describe domain constraint TestDomain\n" +
                "describe domain constraint like 'Category1.*'");
        syntax.addCompletionCommand("list domain constraints");
    }

    @Override
    protected void doFillCompletionsList(
            DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) 
    {
        Moderator mod = callable.getModerator();
        // Names are sorted here so completion candidates appear in a stable alphabetical order;
        // "like" is appended after them, so it always comes last.
        completions.addAll(mod.listDomainConstraints().stream().sorted().collect(Collectors.toList()));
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
        // Either the name or the pattern may come back null; the two checks below require exactly
        // one of them to be set.
        Definition defn = new Definition(getDomainName(statement), getLikeParameterValue(statement), statement);
        // Neither a name nor a pattern leaves nothing to describe, so the statement is rejected at
        // parse time rather than at invoke.
        if (defn.getEntityName() == null && defn.pattern == null)
            throw new ParsingException(getSyntaxErrorMessage("At least one parameter must be specified."));

        // Name and pattern are mutually exclusive because invoke picks its branch by the pattern
        // alone and would otherwise ignore the name.
        if(defn.getEntityName() != null && defn.pattern != null)
            throw new ParsingException(getSyntaxErrorMessage("Domain name and 'like' parameter cannot be specified together."));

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
        // The cast holds because convertDslToSl only ever returns this class's Definition.
        Definition defn = (Definition)stmnt;
        Moderator mod = callable.getModerator();

        // A non-null pattern means convertDslToSl has already guaranteed the entity name is null.
        if (defn.pattern != null) // return multiple domains
        {
            // References are unwrapped to the underlying DomainConstraint objects, so the XML and
            // JSON serializers and the text rows all work on the same plain list. An empty match
            // yields an empty list, not an error.
            List<DomainConstraint> domains = getSortedDomains(mod.getDomainConstraints(defn.pattern).stream())
                    .map(this::getUnderlyingDomain)
                    .collect(Collectors.toList());

            // XML is checked before JSON, so if both modifiers were present, XML output would win.
            if (defn.statement.existsModifier("XML")) // XML output
                return new SLResponse(callable.getXSerializer().serialize(domains));
            else if (defn.statement.existsModifier("JSON")) // JSON output
                return new SLResponse(callable.getJSONSerializer().serialize(domains));

            // Simple text output
            RowSet res = new RowSet(createResultDescriptor());
            // Values in the multi-domain view keep their stored order (sort=false), unlike the
            // single-domain view, which sorts them.
            domains.forEach(d -> addValues(res, d.getName(), d.getType(),
                                toString(d.listValues(), false)));
            return new SLResponse(res);
        }

        // Return single domain result
        RowSet res = new RowSet(createSimpleResultDescriptor());

        // Lookup by exact name; a missing domain returns a failed response with a message rather
        // than throwing.
        DomainConstraintReference domain = mod.lookupDomainConstraint(defn.getEntityName());
        if (domain == null)
            return new SLResponse("Domain not found.", false);

        // Rows are added in a fixed order: identity fields first, then one row per value type that
        // has any values.
        res.addToRowSet(new Object[]{"Domain", domain.getName()});
        res.addToRowSet(new Object[]{"Description", skipNull(domain.getDescription())});
        res.addToRowSet(new Object[]{"Type", domain.getType().name()});
        // The type list runs from narrow to wide numerics, then dates and strings; this order sets
        // the row order in the output.
        processValues(res, domain.listByteValues(), Byte.class);
        processValues(res, domain.listShortValues(), Short.class);
        processValues(res, domain.listIntValues(), Integer.class);
        processValues(res, domain.listLongValues(), Long.class);
        processValues(res, domain.listFloatValues(), Float.class);
        processValues(res, domain.listDoubleValues(), Double.class);
        processValues(res, domain.listBigDecimalValues(), BigDecimal.class);
        processValues(res, domain.listDateValues(), Date.class);
        processValues(res, domain.listStringValues(), String.class);
        return new SLResponse(res);
    }

    /**
     * Adds a row such as "Integer[]" -> "{1,2,3}" for a type's values, sorted; an empty list adds
     * no row at all.
     */
    private void processValues(RowSet res, List<?> values, Class type)
    {
        String printValue = toString(values, true);
        if (!printValue.isEmpty())
            addValues(res, type.getSimpleName() + "[]", "{" + printValue + "}");
    }

    // Converts list of values to string representation.
    private String toString(List<?> values, boolean sort)
    {
        // Sorting relies on the values' natural ordering, so every element in a list must be
        // mutually Comparable or the sort throws ClassCastException. Dates go through formatDate,
        // strings are quoted as 'a', and other values use toString. Example: [3,1] with sort gives
        // "1,3".
        return (sort ? values.stream().sorted() : values.stream()).map(
                v -> {
                    Class type = v.getClass();
                    // Only an exact Date class matches here; a Date subclass falls through to
                    // toString.
                    if (v.getClass() == Date.class)
                        return formatDate((Date) v);
                    else if (type == String.class)
                        return "'" + v + "'";
                    else
                        return v.toString();
                })
                .collect(Collectors.joining(","));
    }

    /**
     * The static function builds a descriptor of the result set returned by the statement used
     * for multiple domains definition.
     *
     * @return the result set descriptor.
     */
    private static RowMetaData createResultDescriptor()
    {
        // The column order must match the argument order of the addValues call in invoke: name,
        // type, values.
        RowMetaData res = new RowMetaData();
        addColumn(res, "Name");
        addColumn(res, "Type");
        addColumn(res, "Values");
        return res;
    }

    /**
     * The class encapsulates properties of the domain describe operation.
     */
    static class Definition extends AbstractRangeOperation.AbstractDefinition
    {
        // The domain name pattern.
        private String pattern;

        // The original DSL statement.
        private DSLStatement statement;

        /**
         * The constructor initializes the command operation properties.
         * @param domain the domain name parameter.
         * @param pattern the domain name pattern parameter.
         * @param statement the original DSL statement.
         */
        Definition(String domain, String pattern, DSLStatement statement)
        {
            // The domain name is stored by the superclass as the entity name that getEntityName
            // returns.
            super(NAME, domain);
            this.pattern = pattern;
            this.statement = statement;
        }
    } // Definition
} // DescribeDomainOperation
