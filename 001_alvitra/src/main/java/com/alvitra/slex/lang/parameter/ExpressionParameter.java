/*
 * Parameter with optional delimiters whose fluent setters switch quote handling and one-line
 * comment skipping through fields inherited from the base parameter class.
 */
package com.alvitra.slex.lang.parameter;

public class ExpressionParameter extends AbstractParameter<ExpressionParameter> {
    public ExpressionParameter(String name) {
        super(name);
    }

    public ExpressionParameter(String name, char startDelimiter, char endDelimiter) {
        super(name, startDelimiter, endDelimiter);
    }

    /**
     * Each setter returns this for chaining.
     */
    public ExpressionParameter setIgnoreQuotes(boolean ignoreQuotes) {
        this.ignoreQuotes = ignoreQuotes;
        return this;
    }

    public ExpressionParameter setSkipOneLineComments(boolean skipOneLineComments) {
        this.skipOneLineComments = skipOneLineComments;
        return this;
    }
}
