/*
 * Base for selector operations over a runtime context. It tags the DSL syntax as selector and
 * constraint, adds modifiers for a dotted domain constraint, a description, a LIKE clause with an
 * optional XML or JSON format and blocks of typed values, and reads the matching parameters and
 * blocks back from a parsed DSLStatement. Parsed property values are converted through parseValue,
 * and constraint references are unwrapped by casting to their implementation classes. Sorting
 * helpers order references by type and then by their natural order. The parameter names given when
 * the syntax is built, such as the "Domain" prefix, "Description" and "Value", are the same names
 * the reading helpers look up.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.dispatcher.DomainConstraint;
import com.alvitra.lib.dispatcher.RangeConstraint;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.RangeConstraintReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractSelectorOperation extends AbstractOperation<RuntimeContext> {

    @Override
    protected void createDSLSyntax(String operationShortName) {
        // The base setup runs first; the syntax is then tagged as both a selector and a
        // constraint.
        super.createDSLSyntax(operationShortName);
        syntax.addTag(OperationTag.selector);
        syntax.addTag(OperationTag.constraint);
    }

    protected void addMainModifiers(boolean printHelpMessages, boolean isRequired) {
        // The "Domain" prefix yields the parameters "DomainCategory" and "DomainName", which
        // getDomainName reads.
        ConstraintParameter domain = new ConstraintParameter("Domain", isRequired);
        if (printHelpMessages) {
            // Completion is attached only when help messages are wanted. It offers all of the
            // moderator's domain constraints in sorted order and does not filter them by the text
            // typed so far.
            domain.setCompletionAdviser(new AbstractCompletionAdviser<RuntimeContext>() {
                @Override
                protected List<String> doGetCompletions(String editableString, MFSession session) {
                    return AbstractSelectorOperation.this.callable.getModerator().listDomainConstraints().stream().sorted().collect(Collectors.toList());
                }
            });
        }
        syntax.addModifier(new Modifier().addParameter(domain).setSyntaxHintSpace());
    }

    protected void addDescriptionModifier() {
        syntax.addModifier(new Modifier("DESCRIPTION", false).addParameter(new StringParameter("Description")));
    }

    protected void addLikeModifier() {
        // The LIKE part and the optional "AS XML|JSON" part are grouped under one optional
        // compound modifier.
        syntax.addModifier(new CompoundModifier(false)
                .addModifier(createLikeModifier(true))
                .addModifier(new CompoundModifier("AsFormat", false)
                        .addModifier(new Modifier("AS"))
                        .addModifier(new ChoiceModifier("Format").addPossibleValues("XML", "JSON"))
                )
        );
    }

    /**
     * The block keyword is the operation followed directly by "VALUES"; for example, "DOMAIN "
     * gives "DOMAIN VALUES". The block label passes the trimmed, lowercased operation through
     * StringUtils.toCapitalized and appends "ValuesBlock".
     */
    protected BlockModifier createValuesModifier(String operation, boolean required, String sign) {
        return new BlockModifier(operation + "VALUES", StringUtils.toCapitalized(operation.trim().toLowerCase()) + "ValuesBlock", required)
                .addModifier(wrapToRepeatable(createValueModifier(sign)));
    }

    /**
     * Each block line takes one value expression followed by a property-type modifier that leaves
     * out boolean types and carries the given sign.
     */
    protected CompoundModifier createValueModifier(String sign) {
        return new CompoundModifier()
                .addParameter(new ExpressionParameter("Value"))
                .addModifier(createPropertyTypeModifierExtended(PropertyTypes.NO_BOOLEAN, true, sign, false));
    }

    protected static String getPatternDescription() {
        return  "The pattern can contain wildcard characters <u>*</u> or <u>%</u>.\n" +
                "The pattern can be in one of the following formats:\n" +
                "  <u>&lt;Name&gt;</u>                       - matches the specified plain name.\n" +
                "  <u>&lt;Category&gt;.&lt;Name&gt;</u>            - matches the specified qualified name.\n" +
                "  <u>*.*</u> or <u>%.%</u>                   - matches any name qualified or not.\n" +
                "  <u>*</u> or <u>%</u>                       - matches any plain name without a category.\n" +
                "  <u>&lt;Category&gt;.*</u> or <u>&lt;Category&gt;.%</u> - matches a qualified name that has any plain name\n" +
                "                                 and the specified category.\n" +
                "  <u>*.&lt;Name&gt;</u> or %.<u>&lt;Name&gt;</u>         - matches the specified plain name with any category.\n" +
                "  <u>%</u> (but NOT <u>*</u>)                - can be placed inside a name or category and is processed\n" +
                "                                 as a standard wildcard, replacing any number of characters.\n" +
                "Examples:\n" +
                "  <u>Dom%</u>      - matches any plain name starting with 'Dom'.\n" +
                "  <u>%in%</u>      - matches any plain name containing 'in'.\n" +
                "  <u>Cat%.%</u>    - matches a qualified name that has any plain name and a category starting with 'Cat'.\n" +
                "  <u>Cat%.Dom%</u> - matches a qualified name that has a plain name starting with 'Dom'.\n"+
                "              and a category starting with 'Cat'.\n" +
                "  <u>%.Dom%</u>    - matches a qualified name that has any plain name and a category starting with 'Cat'.";
    }

    protected static String getDomainName(DSLStatement statement) {
        return getConstraintName(statement, "DomainCategory", "DomainName");
    }

    protected static String getRangeName(DSLStatement statement) {
        return getConstraintName(statement, "RangeCategory", "RangeName");
    }

    /**
     * Builds "Category.Name" when a category is present; for example, "Cat" and "Dom" give
     * "Cat.Dom". A name alone gives just "Dom", and null is returned when neither parameter
     * exists. The category branch assumes the name parameter is present as well.
     */
    private static String getConstraintName(DSLStatement statement, String categoryName, String constraintName) {
        if (statement.existsParameter(categoryName)) {
            return statement.getParameter(categoryName).getValue() + "." + statement.getParameter(constraintName).getValue();
        }
        if (statement.existsParameter(constraintName)) {
            return statement.getParameter(constraintName).getValue();
        }
        return null;
    }

    protected static String getDescription(DSLStatement statement) {
        return statement.existsParameter("Description") ? statement.getParameter("Description").getValue() : null;
    }

    /**
     * Appends one PropertyValue per block line, in line order, taking the line's "Value" and then
     * its type and format. If the block is absent, the list is left unchanged.
     */
    protected void parseValues(DSLStatement statement, String valuesBlockName, List<PropertyValue> values) throws ParsingException {
        if (statement.existsBlock(valuesBlockName)) {
            StatementBlockValue valuesBlock = statement.getBlock(valuesBlockName);
            for (int i = 0; i < valuesBlock.getLinesCount(); i++) {
                StatementValueList line = valuesBlock.getLineByIndex(i);
                PropertyValue value = new PropertyValue(line.getParameter("Value").getValue());
                parseTypeAndFormat(line, value);
                values.add(value);
            }
        }
    }

    /**
     * Equal values collapse into one entry. An empty input list gives null rather than an empty
     * set, and any exception from parseValue propagates to the caller.
     */
    protected Set<Object> parseDomainValues(List<PropertyValue> domainValues) throws Exception {
        Set<Object> result = new HashSet<>();
        for (PropertyValue domainValue : domainValues) {
            result.add(parseValue(domainValue, false));
        }
        return result.isEmpty() ? null : result;
    }

    protected Object parseRangeValue(PropertyValue rangeValue) throws Exception {
        return parseValue(rangeValue, false);
    }

    /**
     * Requires callable to be an AbstractRuntimeContext, otherwise the cast fails.
     */
    protected FabricConnection getConnection() {
        //Uses the system connection of the runtime context
        return ((AbstractRuntimeContext) callable).getSystemConnection();
    }

    /**
     * Works only for the implementation class; any other reference type fails with a
     * ClassCastException.
     */
    protected DomainConstraint getUnderlyingDomain(DomainConstraintReference reference) {
        return ((DomainConstraintReferenceImpl) reference).getUnderlyingConstraint();
    }

    protected RangeConstraint getUnderlyingRange(RangeConstraintReference reference) {
        return ((RangeConstraintReferenceImpl) reference).getUnderlyingConstraint();
    }

    /**
     * Sorts the references by natural order, then groups them into a TreeMap keyed by type, so
     * groups come out in type order and each group keeps the sorted order. For example, types B,
     * A, B come out as the A group followed by both B entries, sorted. The elements must be
     * Comparable for the first sort to succeed.
     */
    protected Stream<DomainConstraintReference> getSortedDomains(Stream<DomainConstraintReference> domains) {
        return domains
                .sorted()
                .collect(Collectors.groupingBy(DomainConstraintReference::getType, TreeMap::new, Collectors.toList()))
                .values()
                .stream()
                .flatMap(l -> l.stream());
    }

    /**
     * Orders the ranges in the same way as getSortedDomains: by type first, then by natural order
     * within each type.
     */
    protected Stream<RangeConstraintReference> getSortedRanges(Stream<RangeConstraintReference> ranges) {
        return ranges
                .sorted()
                .collect(Collectors.groupingBy(RangeConstraintReference::getType, TreeMap::new, Collectors.toList()))
                .values()
                .stream()
                .flatMap(l -> l.stream());
    }

    //------------------------------------------------------------------------------------------------------------------

    public static class AbstractDefinition extends AbstractSLStatement {
        /**
         * Set once by the constructors. description stays null when the two-argument constructor
         * is used.
         */
        private String entityName;
        private String description;

        protected AbstractDefinition(String opName, String entityName) {
            super(opName);
            this.entityName = entityName;
        }

        protected AbstractDefinition(String opName, String entityName, String description) {
            this(opName, entityName);
            this.description = description;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getDescription() {
            return description;
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public static class ConstraintParameter extends CompoundParameter {
        /**
         * The parts are separated by '.', with the category optional and the name required. For
         * example, prefix "Range" gives "RangeCategory" and "RangeName". "LIKE" is registered as
         * an exclusion value for this parameter.
         */
        public ConstraintParameter(String prefix, boolean required) {
            setParametersDelimiter('.');
            addParameter(new IdentifierParameter(prefix + "Category").setRequired(false));
            addParameter(new IdentifierParameter(prefix + "Name"));
            addExclusionValues("LIKE");
            setRequired(required);
        }
    }

}
