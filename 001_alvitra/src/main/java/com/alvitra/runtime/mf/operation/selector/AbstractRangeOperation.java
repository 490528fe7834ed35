/*
 * Builds the grammar and parsing shared by the range-constraint commands: a range-name parameter
 * with optional name completion, Min and Max boundary modifiers for numeric or date values, and a
 * numeric type or date format modifier. Subclass constructors call addMainModifiers and then one
 * addMinMaxModifiers method on the inherited syntax object. Their convertDslToSl calls
 * parseNumericRangeParameters or parseDateRangeParameters, which read back the tokens the grammar
 * declared ("Min", "MinValue", "Max", "MaxValue"). The resulting definitions hold PropertyValue or
 * raw text boundaries. Date text becomes a Date only when invoke calls getMinValue or getMaxValue.
 */
package com.alvitra.runtime.mf.operation.selector;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.dispatcher.AbstractSelectorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

abstract class AbstractRangeOperation extends AbstractSelectorOperation {

    @Override
    protected void addMainModifiers(boolean rangeNameIsRequired, boolean useCompletionAdvisers) {
        // A null range type turns off the type filter in the completion adviser, so names of range
        // constraints of every type are offered.
        addMainModifiers(rangeNameIsRequired, useCompletionAdvisers, null);
    }

    protected void addMainModifiers(boolean rangeNameIsRequired, boolean useCompletionAdvisers, RangeConstraintType rangeType) {
        syntax.addActionParameter(createRangeNameParameter(rangeNameIsRequired, useCompletionAdvisers, rangeType));
    }

    /**
     * The adviser is attached only on request; the create operations pass false, and the alter
     * operations pass true with their own range type.
     */
    protected ConstraintParameter createRangeNameParameter(boolean required, boolean useCompletionAdviser, RangeConstraintType rangeType) {
        var parameter = new ConstraintParameter("Range", required);
        if (useCompletionAdviser) {
            parameter.setCompletionAdviser(createCompletionAdviser(rangeType));
        }
        return parameter;
    }

    protected AbstractDSLOperation.AbstractCompletionAdviser<RuntimeContext> createCompletionAdviser(RangeConstraintType rangeType) {
        return new AbstractDSLOperation.AbstractCompletionAdviser<>() {
            @Override
            protected List<String> doGetCompletions(String inputText, MFSession session) {
                // Reads the moderator's current range constraints each time completion is asked
                // for, keeps those of the requested type (or all when the type is null), and
                // returns their names sorted alphabetically.
                return ((RuntimeContext) AbstractRangeOperation.this.callable).getModerator().getRangeConstraints()
                        .stream()
                        .filter(rc -> rangeType == null || rc.getType().equals(rangeType))
                        .map(NamedObject::getName)
                        .sorted()
                        .collect(Collectors.toList());
            }
        };
    }

    protected void addMinMaxModifiersNumeric(boolean required) {
        // Numeric bounds take an expression parameter; a single numeric-only property type
        // modifier follows both bounds, so one statement has one type modifier.
        addBoundaryModifiers(required, (modifier, tokenName) -> modifier.addParameter(new ExpressionParameter(tokenName + "Value")));
        syntax.addModifier(createPropertyTypeModifierExtended(AbstractDSLOperation.PropertyTypes.NUMERIC_ONLY, false, null, false));
    }

    protected void addMinMaxModifiersDate(boolean required) {
        // Date bounds are plain strings; the optional FormatSet holds one Format string for
        // parsing them.
        addBoundaryModifiers(required, (modifier, tokenName) -> modifier.addParameter(new StringParameter(tokenName + "Value")));
        syntax.addModifier(((SetModifier) new SetModifier("FormatSet").setRequired(false))
                .addModifier((AbstractModifier) new Modifier().addParameter(new StringParameter("Format"))));
    }

    /**
     * The completer gets the token name so the value parameter is called "MinValue" or "MaxValue",
     * the names the parse methods look up; only Max gets the trailing syntax hint space.
     */
    private void addBoundaryModifiers(boolean required, BiFunction<CompoundModifier, String, CompoundModifier> boundaryModifierCompleter) {
        syntax.addModifier(boundaryModifierCompleter.apply(createBoundaryModifier("Min", required), "Min"));
        syntax.addModifier(boundaryModifierCompleter.apply(createBoundaryModifier("Max", required), "Max")
                .setSyntaxHintSpace());
    }

    /**
     * The required flag sits on the compound modifier, so create operations demand both Min and
     * Max while alter operations leave each optional.
     */
    private CompoundModifier createBoundaryModifier(String tokenName, boolean required) {
        return new CompoundModifier(required).addModifier(new Modifier(tokenName));
    }

    /**
     * For "min 10 max 20 short", Min exists, so minValue gets "10" and the parsed type and format,
     * and maxValue is built from "20" together with minValue. With only "max 20", the type and
     * format go into maxValue instead. With neither, both stay null and the caller decides whether
     * that is allowed.
     */
    protected NumericRangeDefinition parseNumericRangeParameters(DSLStatement dsl) throws ParsingException {
        var definition = new NumericRangeDefinition(getName(), getRangeName(dsl), getDescription(dsl));
        if (dsl.existsModifier("Min")) {
            definition.setMinValue(new PropertyValue(dsl.getParameter("MinValue").getValue()));
            parseTypeAndFormat(dsl, definition.minValue);
            if (dsl.existsModifier("Max")) {
                definition.setMaxValue(new PropertyValue(dsl.getParameter("MaxValue").getValue(), definition.minValue));
            }
        } else if (dsl.existsModifier("Max")) {
            definition.setMaxValue(new PropertyValue(dsl.getParameter("MaxValue").getValue()));
            parseTypeAndFormat(dsl, definition.maxValue);
        }
        return definition;
    }

    protected DateRangeDefinition parseDateRangeParameters(DSLStatement dsl) throws ParsingException {
        var definition = new DateRangeDefinition(getName(), getRangeName(dsl), getDescription(dsl));
        // A missing boundary leaves the field null; the text is stored unparsed, together with
        // whatever getFormat returns.
        parseBoundaryParameter(dsl, "MinValue", definition::setMinValue);
        parseBoundaryParameter(dsl, "MaxValue", definition::setMaxValue);
        definition.setFormat(getFormat(dsl));
        return definition;
    }

    /**
     * Uses existsParameter on the value token, not existsModifier on "Min" or "Max", and calls the
     * setter only when the value is present.
     */
    private static void parseBoundaryParameter(DSLStatement dsl, String tokenName, Consumer<String> boundarySetter) {
        if (dsl.existsParameter(tokenName)) {
            boundarySetter.accept(dsl.getParameter(tokenName).getValue());
        }
    }

    static class AbstractDefinition extends AbstractSelectorOperation.AbstractDefinition {
        AbstractDefinition(String operation, String rangeName) {
            super(operation, rangeName);
        }

        AbstractDefinition(String operation, String rangeName, String description) {
            super(operation, rangeName, description);
        }
    }

    /**
     * A null boundary means it was not given; the alter operations use this to change only the
     * side that was supplied.
     */
    static class NumericRangeDefinition extends AbstractDefinition {
        AbstractDSLOperation.PropertyValue minValue;
        AbstractDSLOperation.PropertyValue maxValue;

        NumericRangeDefinition(String operation, String rangeName, String description) {
            super(operation, rangeName, description);
        }

        void setMinValue(AbstractDSLOperation.PropertyValue minValue) {
            this.minValue = minValue;
        }

        void setMaxValue(AbstractDSLOperation.PropertyValue maxValue) {
            this.maxValue = maxValue;
        }
    }

    /**
     * Keeps the date bounds as text until invoke, when the format in this same object is applied.
     */
    static class DateRangeDefinition extends AbstractDefinition {
        String minValue;
        String maxValue;
        String format;

        DateRangeDefinition(String operation, String rangeName, String description) {
            super(operation, rangeName, description);
        }

        void setMinValue(String minValue) {
            this.minValue = minValue;
        }

        void setMaxValue(String maxValue) {
            this.maxValue = maxValue;
        }

        void setFormat(String format) {
            this.format = format;
        }

        /**
         * Parses again on each call, and any failure from parseDateValue propagates out of invoke.
         */
        protected Date getMinValue() throws Exception {
            return parseDateValue(minValue, format);
        }

        protected Date getMaxValue() throws Exception {
            return parseDateValue(maxValue, format);
        }
    }
}
