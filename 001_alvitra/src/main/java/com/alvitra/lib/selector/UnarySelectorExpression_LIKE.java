/*
 * Translates an SQL-style LIKE pattern into a regular expression matched against the whole string.
 * DOTALL lets the wildcards also cover line breaks.
 */
package com.alvitra.lib.selector;

import java.util.regex.Pattern;

class UnarySelectorExpression_LIKE extends UnarySelectorExpressionRegexp {

    UnarySelectorExpression_LIKE(SelectorExpression operand,
                                 String literal,
                                 Character escape) {
        super(operand);

        // Create new literal
        StringBuffer patternStr = new StringBuffer();
        for (int i = 0; i < literal.length(); i++) {
            char ch = literal.charAt(i);

            // The escape character escapes only a following % or _, which is then copied
            // literally. For example, with escape '!' the pattern 'a!%b%' becomes 'a%b.*?'.
            // Otherwise the escape character itself is appended.
            if (escape != null && escape == ch &&
                    i + 1 < literal.length() &&
                    (literal.charAt(i + 1) == '%' || literal.charAt(i + 1) == '_'))
                patternStr.append(literal.charAt(++i));
            else if (ch == '%')
                patternStr.append(".*?");
            else if (ch == '_')
                patternStr.append(".");
            else
                patternStr.append(ch);
        }

        // Create Pattern object
        this.pattern = Pattern.compile(patternStr.toString(), Pattern.DOTALL);
    }

    @Override
    public String getOperator() {
        return "LIKE";
    }

}
