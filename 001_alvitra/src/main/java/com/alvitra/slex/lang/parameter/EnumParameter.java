/*
 * Validates a parameter against a list of allowed words, filled from an enum class's constants,
 * from explicit enum values or from strings added later. Parsing delegates to the base class, then
 * searches the list with optional case sensitivity and may uppercase the matched text. The syntax
 * help and the completion adviser render the same list, so changes to possibleValues or
 * caseSensitive show up in all three places.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class EnumParameter extends AbstractParameter<EnumParameter> {
    protected List<String> possibleValues = null;
    protected Class<?> enumClass = null;
    protected boolean caseSensitive = false;
    /**
     * Defaults to true, so matched values are uppercased unless this is turned off.
     */
    protected boolean toUpperCase = true;
    protected String defaultValue = null;

    public EnumParameter(String name) {
        // Resolves to the four-argument constructor with a null enum class, which leaves the list
        // empty until values are added.
        this(name, null, null, null);
    }

    public EnumParameter(String name, Character startDelimiter, Character endDelimiter) {
         this(name, null, startDelimiter, endDelimiter);
    }

    public EnumParameter(String name, Class<?> enumClass) {
        this(name, enumClass, null, null);
    }

    /**
     * Only the given constants are allowed, as their toString text, and the delimiters are left
     * null.
     */
    public EnumParameter(String name, Class<?> enumClass, Enum<?> ... values) {
        super(name, null, null);
        this.enumClass = enumClass;
        possibleValues = new ArrayList<>();
        for (Enum<?> value : values) {
            possibleValues.add(value.toString());
        }
        this.setCompletionAdviser(new EnumParameterCompleter());
    }

    public EnumParameter(String name, Class<?> enumClass, Character startDelimiter, Character endDelimiter) {
        super(name, startDelimiter, endDelimiter);
        this.enumClass = enumClass;
        possibleValues = new ArrayList<>();
        if (enumClass != null) {
            // getEnumConstants supplies the constants in declaration order, and their toString
            // text becomes the allowed values.
            for (Object c : enumClass.getEnumConstants()) {
                possibleValues.add(c.toString());
            }
        }
        this.setCompletionAdviser(new EnumParameterCompleter());
    }

    public EnumParameter addPossibleValues(String ... values) {
        Collections.addAll(this.possibleValues, values);
        return this;
    }

    public EnumParameter addPossibleValue(String value) {
        this.possibleValues.add(value);
        return this;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public EnumParameter setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        return this;
    }

    public boolean isToUpperCase() {
        return toUpperCase;
    }

    public EnumParameter setToUpperCase(boolean toUpperCase) {
        this.toUpperCase = toUpperCase;
        return this;
    }

    /**
     * Lowercases only the values already in the list; values added afterwards keep their case.
     */
    public EnumParameter setInLowerCase() {
        for (int i = 0; i < possibleValues.size(); i++) {
            possibleValues.set(i, possibleValues.get(i).toLowerCase());
        }
        return this;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public EnumParameter setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    @Override
    protected String onGetSyntax(boolean isFull) {
        StringBuilder buffer = new StringBuilder();
        // Optional parameters are bracketed, giving for example "[{ a | <u>b</u> | c }]" where b
        // is the default.
        if (!this.isRequired()) buffer.append("[");
        buffer.append("{ ");
        for (String possibleValue : this.possibleValues) {
            // Without case sensitivity the help shows each value in lower case, while the default
            // is still matched under the same case rule.
            String value = this.caseSensitive ? possibleValue : possibleValue.toLowerCase();
            if (this.defaultValue != null && equals(possibleValue, defaultValue)) {
                buffer.append("<u>").append(value).append("</u>");
            } else {
                buffer.append(value);
            }
            buffer.append(" | ");
        }
        // Removes the trailing " | " separator left by the loop.
        buffer.replace(buffer.length() - 3, buffer.length(), "");
        buffer.append(" }");
        if (!this.isRequired()) buffer.append("]");
        return buffer.toString();
    }

    private boolean equals(String value, String defaultValue) {
        return this.caseSensitive ? value.equals(defaultValue) : value.equalsIgnoreCase(defaultValue);
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
        int startPosition = parser.getPosition();
        StatementParameterValue parameter = super.parse(statement, parser);
        if (parameter == null) return null;
        if (!parameter.isDataspaceReference()) {
            boolean found = false;
            for (String value : this.possibleValues) {
                if (this.caseSensitive) {
                   // found is overwritten on each pass, so it ends true only when the loop breaks
                   // on a match.
                   found = value.equals(parameter.getValue());
                } else {
                   found = value.equalsIgnoreCase(parameter.getValue());
                }
                if (found) {
                    // The script's own text is uppercased, not the stored value: with "Red"
                    // allowed and case-insensitive input "red", the value becomes "RED".
                    if (toUpperCase) {
                        parameter.setValue(parameter.getValue().toUpperCase());
                    }
                    break;
                }
            }
            if (!found) {
                // Rewinds to the position saved before parsing, so the failed parameter consumes
                // no input.
                parser.seek(startPosition);
                throw new DSLParameterValidationException("Invalid Enum parameter value '" + parameter.getValue() + "'", getSyntax(true), parser.getProcessedScript());
            }
        }
        return parameter;
    }
    /**
     * Reads the outer instance's list and flag on every call, so values added after construction
     * are offered too.
     */
    private class EnumParameterCompleter implements CompletionAdviser {

        @Override
        public List<String> getCompletions(String script, String processedScript, Object callable, MFSession session) {
            // Suggestions mirror the syntax help: lower case unless case sensitive.
            return possibleValues.stream().map(value -> caseSensitive ? value : value.toLowerCase()).collect(Collectors.toList());
        }

        @Override
        public boolean isCaseSensitive() {
            return caseSensitive;
        }
    }
}
