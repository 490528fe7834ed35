package com.alvitra.slex.lang;

import com.alvitra.slex.lang.modifier.SyntaxModifier;

/**
 * SyntaxHint's are used to specify formatting of some token to appended to built SLEX code
 */
public class SyntaxHint
{
    public static final String NEW_LINE_SYMBOL = "\n";

    public static final String DEFAULT_INDENT = "";
    public static final String DEFAULT_MODIFIER_INDENT = "   ";
    public static final boolean DEFAULT_MODIFIER_NEW_LINE = true;

    /** " " */
    public static final SyntaxHint SPACE = new SyntaxHint(" ", false);

    /** Specifies indent of macro while auto-serializing it to a string */
    protected String indent = DEFAULT_INDENT;

    /** Specifies whether to append new line before appending indent */
    protected boolean newLine = false;

    public SyntaxHint(String indent, boolean newLine)
    {
        this.indent = indent;
        this.newLine = newLine;
    }

    public String getIndent()
    {
        return indent;
    }

    public boolean isNewLine()
    {
        return newLine;
    }

    /**
     * Appends nothing and returns false when the token has no hint.
     */
    public static boolean appendSyntaxHint(StringBuilder syntax, SyntaxModifier<?> token)
    {
        String hint = null;
        if ((hint = getSyntaxHintForToken(token)) != null)
            syntax.append(hint);
        return hint != null;
    }

    /**
     * The hint text is an optional newline followed by the indent. Example: SyntaxHint("   ",
     * true) gives "\n   ".
     */
    public static String getSyntaxHintForToken(SyntaxModifier<?> token)
    {
        if (token.getSyntaxHint() == null) return null;

        StringBuilder builder = new StringBuilder();
        if (token.getSyntaxHint().isNewLine()) builder.append(SyntaxHint.NEW_LINE_SYMBOL);
        builder.append(token.getSyntaxHint().getIndent());

        return builder.toString();
    }
}
