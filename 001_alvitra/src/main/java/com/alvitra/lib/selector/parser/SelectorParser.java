package com.alvitra.lib.selector.parser;

import com.alvitra.lib.selector.ArithmeticalSelectorExpression;
import com.alvitra.lib.selector.ComparisonSelectorExpression;
import com.alvitra.lib.selector.ConstantSelectorExpression;
import com.alvitra.lib.selector.LogicalSelectorExpression;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.SelectorInValues;
import com.alvitra.lib.selector.UnarySelectorExpression;
import com.alvitra.lib.selector.VariableSelectorExpression;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

/**
 * Recursive-descent parser of event selectors, a JMS-selector-like condition language:
 * <pre>
 * selector       := or
 * or             := and { (OR | ||) and }
 * and            := not { (AND | &amp;&amp;) not }
 * not            := (NOT | !) not | predicate
 * predicate      := additive [ (= | == | &lt;&gt; | != | &gt; | &gt;= | &lt; | &lt;=) additive
 *                            | [NOT] BETWEEN additive AND additive
 *                            | [NOT] IN ( string {, string} )
 *                            | [NOT] IN DOMAIN name | [NOT] IN RANGE name
 *                            | [NOT] LIKE string [ESCAPE string]
 *                            | [NOT] MATCHES string
 *                            | IS [NOT] NULL ]
 * additive       := multiplicative { (+ | -) multiplicative }
 * multiplicative := unary { (* | / | %) unary }
 * unary          := - unary | + unary | primary
 * primary        := ( or ) | literal | EXISTS variable | EXISTS ( variable ) | variable
 * literal        := 'string' | decimal[L] | 0xhex | 0octal | floating[f|d] | TRUE | FALSE | NULL
 *                 | DATETIME 'date'
 * </pre>
 * Keywords are case insensitive. Variable names may contain dots; the prefix "metaset." reads the
 * variable from the metaset of the data source and "completion." from the completion event.
 */
public class SelectorParser {

    private static final String METASET_PREFIX = "metaset.";
    private static final String COMPLETION_PREFIX = "completion.";

    /**
     * Parses a selector without an external data source.
     * @param selector Selector string.
     * @return Selector expression.
     * @throws SelectorFormatException If the selector is not valid.
     */
    public static SelectorExpression parse(String selector)
            throws SelectorFormatException {
        return parse(selector, null);
    }

    /**
     * Parses a selector whose variables and IN constraints use the given data source.
     * @param selector Selector string.
     * @param dataSource External data source (may be null).
     * @return Selector expression.
     * @throws SelectorFormatException If the selector is not valid.
     */
    public static SelectorExpression parse(String selector,
            SelectorExternalDataSource dataSource)
            throws SelectorFormatException {
        try {
            return new SelectorParser(selector, dataSource).parseSelector();
        } catch (ParseException e) {
            throw new SelectorFormatException(e.getMessage());
        }
    }

    // Token kinds
    private enum Kind { IDENTIFIER, STRING, INTEGER, HEX, OCTAL, FLOAT, OPERATOR, END }

    private static class Token {
        Kind kind;
        String text;
        int position;

        Token(Kind kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }

        boolean isKeyword(String keyword) {
            return kind == Kind.IDENTIFIER && text.equalsIgnoreCase(keyword);
        }

        boolean isOperator(String operator) {
            return kind == Kind.OPERATOR && text.equals(operator);
        }

        @Override
        public String toString() {
            return kind == Kind.END ? "end of selector" : "'" + text + "'";
        }
    }

    // Parsed expression with a flag telling whether it yields a Boolean
    private static class Node {
        SelectorExpression expression;
        boolean isBoolean;

        Node(SelectorExpression expression, boolean isBoolean) {
            this.expression = expression;
            this.isBoolean = isBoolean;
        }
    }

    private final String selector;
    private final SelectorExternalDataSource dataSource;
    private int position = 0;
    private Token token;

    private SelectorParser(String selector, SelectorExternalDataSource dataSource) {
        this.selector = selector;
        this.dataSource = dataSource;
    }

    private SelectorExpression parseSelector() throws ParseException {
        if (selector == null || selector.trim().isEmpty())
            throw new ParseException("Selector is empty.");
        next();
        SelectorExpression result = toBoolean(parseOr());
        if (token.kind != Kind.END)
            throw unexpected();
        return result;
    }

    //
    // Grammar
    //

    private Node parseOr() throws ParseException {
        Node left = parseAnd();
        while (token.isKeyword("OR") || token.isOperator("||")) {
            next();
            Node right = parseAnd();
            left = new Node(LogicalSelectorExpression.createExpression_OR(
                    toBoolean(left), toBoolean(right)), true);
        }
        return left;
    }

    private Node parseAnd() throws ParseException {
        Node left = parseNot();
        while (token.isKeyword("AND") || token.isOperator("&&")) {
            next();
            Node right = parseNot();
            left = new Node(LogicalSelectorExpression.createExpression_AND(
                    toBoolean(left), toBoolean(right)), true);
        }
        return left;
    }

    private Node parseNot() throws ParseException {
        if (token.isKeyword("NOT") || token.isOperator("!")) {
            next();
            return new Node(UnarySelectorExpression.createExpression_NOT(
                    toBoolean(parseNot())), true);
        }
        return parsePredicate();
    }

    private Node parsePredicate() throws ParseException {
        Node left = parseAdditive();
        SelectorExpression operand = left.expression;

        if (token.kind == Kind.OPERATOR) {
            String operator = token.text;
            switch (operator) {
                case "=":
                case "==":
                    next();
                    return comparison(ComparisonSelectorExpression.createExpression_Equal(
                            operand, parseAdditive().expression));
                case "<>":
                case "!=":
                    next();
                    return comparison(ComparisonSelectorExpression.createExpression_NotEqual(
                            operand, parseAdditive().expression));
                case ">":
                    next();
                    return comparison(ComparisonSelectorExpression.createExpression_GreaterThan(
                            operand, parseAdditive().expression));
                case ">=":
                    next();
                    return comparison(ComparisonSelectorExpression.createExpression_GreaterThanEqual(
                            operand, parseAdditive().expression));
                case "<":
                    next();
                    return comparison(ComparisonSelectorExpression.createExpression_LessThan(
                            operand, parseAdditive().expression));
                case "<=":
                    next();
                    return comparison(ComparisonSelectorExpression.createExpression_LessThanEqual(
                            operand, parseAdditive().expression));
                default:
                    return left;
            }
        }

        if (token.isKeyword("IS")) {
            next();
            boolean isNot = accept("NOT");
            expect("NULL");
            return comparison(isNot
                    ? ComparisonSelectorExpression.createExpression_IsNotNull(operand)
                    : ComparisonSelectorExpression.createExpression_IsNull(operand));
        }

        boolean isNot = false;
        if (token.isKeyword("NOT")) {
            next();
            isNot = true;
            if (!token.isKeyword("BETWEEN") && !token.isKeyword("IN") &&
                    !token.isKeyword("LIKE") && !token.isKeyword("MATCHES"))
                throw unexpected();
        }

        if (accept("BETWEEN")) {
            SelectorExpression min = parseAdditive().expression;
            expect("AND");
            SelectorExpression max = parseAdditive().expression;
            return comparison(isNot
                    ? ComparisonSelectorExpression.createExpression_NotBetween(operand, min, max)
                    : ComparisonSelectorExpression.createExpression_Between(operand, min, max));
        }
        if (accept("IN"))
            return comparison(parseIn(operand, isNot));
        if (accept("LIKE")) {
            String literal = expectString();
            String escape = accept("ESCAPE") ? expectString() : null;
            try {
                return comparison(isNot
                        ? UnarySelectorExpression.createExpression_NOT_LIKE(operand, literal, escape)
                        : UnarySelectorExpression.createExpression_LIKE(operand, literal, escape));
            } catch (PatternSyntaxException e) {
                throw new ParseException("Invalid LIKE pattern '" + literal + "': " + e.getDescription() + ".");
            } catch (RuntimeException e) {
                throw new ParseException(e.getMessage());
            }
        }
        if (accept("MATCHES")) {
            String literal = expectString();
            try {
                return comparison(isNot
                        ? UnarySelectorExpression.createExpression_NOT_MATCHES(operand, literal)
                        : UnarySelectorExpression.createExpression_MATCHES(operand, literal));
            } catch (PatternSyntaxException e) {
                throw new ParseException("Invalid MATCHES pattern '" + literal + "': " + e.getDescription() + ".");
            }
        }
        return left;
    }

    private SelectorExpression parseIn(SelectorExpression operand, boolean isNot)
            throws ParseException {
        // IN DOMAIN name and IN RANGE name test against the data constraints of the data source.
        if (token.isKeyword("DOMAIN") || token.isKeyword("RANGE")) {
            boolean isDomain = token.isKeyword("DOMAIN");
            next();
            if (token.kind != Kind.IDENTIFIER && token.kind != Kind.STRING)
                throw unexpected();
            String constraintName = token.text;
            next();
            if (dataSource == null)
                throw new ParseException("Data constraints are not available for '" +
                        (isDomain ? "IN DOMAIN " : "IN RANGE ") + constraintName + "'.");
            return UnarySelectorExpression.createExpression_IN(
                    operand, isNot, new DataSourceInValues(dataSource), constraintName, isDomain);
        }

        Set<Object> values = new HashSet<>();
        expectOperator("(");
        values.add(expectString());
        while (token.isOperator(",")) {
            next();
            values.add(expectString());
        }
        expectOperator(")");
        return UnarySelectorExpression.createExpression_IN(operand, isNot, values);
    }

    /**
     * Reads the data constraints from the data source at evaluation time, so a selector parsed
     * before the constraints are available still sees them later; without constraints nothing
     * matches.
     */
    private static class DataSourceInValues implements SelectorInValues {
        private final SelectorExternalDataSource dataSource;

        DataSourceInValues(SelectorExternalDataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public boolean matchesDomain(String domainName, Object value) {
            SelectorInValues inValues = dataSource.getInValues();
            return inValues != null && inValues.matchesDomain(domainName, value);
        }

        @Override
        public boolean matchesRange(String rangeName, Object value) {
            SelectorInValues inValues = dataSource.getInValues();
            return inValues != null && inValues.matchesRange(rangeName, value);
        }
    }

    private Node parseAdditive() throws ParseException {
        Node left = parseMultiplicative();
        while (token.isOperator("+") || token.isOperator("-")) {
            boolean isAddition = token.isOperator("+");
            next();
            SelectorExpression right = parseMultiplicative().expression;
            left = new Node(isAddition
                    ? ArithmeticalSelectorExpression.createExpression_Addition(left.expression, right)
                    : ArithmeticalSelectorExpression.createExpression_Subtraction(left.expression, right),
                    false);
        }
        return left;
    }

    private Node parseMultiplicative() throws ParseException {
        Node left = parseUnary();
        while (token.isOperator("*") || token.isOperator("/") || token.isOperator("%")) {
            String operator = token.text;
            next();
            SelectorExpression right = parseUnary().expression;
            SelectorExpression result;
            if (operator.equals("*"))
                result = ArithmeticalSelectorExpression.createExpression_Multiplication(left.expression, right);
            else if (operator.equals("/"))
                result = ArithmeticalSelectorExpression.createExpression_Division(left.expression, right);
            else
                result = ArithmeticalSelectorExpression.createExpression_Modulo(left.expression, right);
            left = new Node(result, false);
        }
        return left;
    }

    private Node parseUnary() throws ParseException {
        if (token.isOperator("-")) {
            next();
            return new Node(UnarySelectorExpression.createExpression_Minus(parseUnary().expression), false);
        }
        if (token.isOperator("+")) {
            next();
            return parseUnary();
        }
        return parsePrimary();
    }

    private Node parsePrimary() throws ParseException {
        Token current = token;
        switch (current.kind) {
            case STRING:
                next();
                return new Node(ConstantSelectorExpression.createExpression_String(current.text), false);
            case INTEGER:
                next();
                try {
                    return new Node(ConstantSelectorExpression.createExpression_Decimal(current.text), false);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid number " + current + " at position " + current.position + ".");
                }
            case HEX:
                next();
                try {
                    return new Node(ConstantSelectorExpression.createExpression_Hex(current.text), false);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid number " + current + " at position " + current.position + ".");
                }
            case OCTAL:
                next();
                try {
                    return new Node(ConstantSelectorExpression.createExpression_Octal(current.text), false);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid number " + current + " at position " + current.position + ".");
                }
            case FLOAT:
                next();
                return new Node(ConstantSelectorExpression.createExpression_FloatingPoint(current.text), false);
            case OPERATOR:
                if (current.isOperator("(")) {
                    next();
                    Node result = parseOr();
                    expectOperator(")");
                    return result;
                }
                throw unexpected();
            case IDENTIFIER:
                return parseIdentifier();
            default:
                throw unexpected();
        }
    }

    private Node parseIdentifier() throws ParseException {
        Token current = token;
        if (current.isKeyword("TRUE")) {
            next();
            return new Node(ConstantSelectorExpression.TRUE, true);
        }
        if (current.isKeyword("FALSE")) {
            next();
            return new Node(ConstantSelectorExpression.FALSE, true);
        }
        if (current.isKeyword("NULL")) {
            next();
            return new Node(ConstantSelectorExpression.NULL, false);
        }
        if (current.isKeyword("EXISTS")) {
            next();
            boolean inParentheses = token.isOperator("(");
            if (inParentheses)
                next();
            if (token.kind != Kind.IDENTIFIER || isReserved(token))
                throw unexpected();
            SelectorExpression variable = createVariable(token.text);
            next();
            if (inParentheses)
                expectOperator(")");
            return new Node(UnarySelectorExpression.createExpression_Exists(variable), true);
        }
        if (current.isKeyword("DATETIME")) {
            next();
            // DATETIME only starts a literal when a string follows; otherwise it is a variable.
            if (token.kind == Kind.STRING) {
                String literal = token.text;
                next();
                return new Node(ConstantSelectorExpression.createExpression_DateTime(literal), false);
            }
            return new Node(createVariable(current.text), false);
        }
        if (isReserved(current))
            throw unexpected();
        next();
        return new Node(createVariable(current.text), false);
    }

    private SelectorExpression createVariable(String name) throws ParseException {
        String lowerName = name.toLowerCase();
        if (lowerName.startsWith(METASET_PREFIX) && name.length() > METASET_PREFIX.length()) {
            if (dataSource == null)
                throw new ParseException("Metaset variable '" + name + "' cannot be used without a data source.");
            return new VariableSelectorExpression(name.substring(METASET_PREFIX.length()), dataSource, true, false);
        }
        if (lowerName.startsWith(COMPLETION_PREFIX) && name.length() > COMPLETION_PREFIX.length())
            return new VariableSelectorExpression(name.substring(COMPLETION_PREFIX.length()), dataSource, false, true);
        return new VariableSelectorExpression(name, dataSource);
    }

    private static final String[] RESERVED = { "AND", "OR", "NOT", "BETWEEN", "IN", "LIKE", "ESCAPE",
            "IS", "MATCHES" };

    private static boolean isReserved(Token token) {
        for (String keyword : RESERVED)
            if (token.isKeyword(keyword))
                return true;
        return false;
    }

    // Wraps an operand that stands where a condition is expected.
    private static SelectorExpression toBoolean(Node node) {
        return node.isBoolean ? node.expression
                : UnarySelectorExpression.createExpression_ConversionToBoolean(node.expression);
    }

    private static Node comparison(SelectorExpression expression) {
        return new Node(expression, true);
    }

    //
    // Tokens
    //

    private boolean accept(String keyword) throws ParseException {
        if (token.isKeyword(keyword)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws ParseException {
        if (!accept(keyword))
            throw new ParseException("Expected " + keyword + " but found " + token +
                    " at position " + token.position + " in selector '" + selector + "'.");
    }

    private void expectOperator(String operator) throws ParseException {
        if (!token.isOperator(operator))
            throw new ParseException("Expected '" + operator + "' but found " + token +
                    " at position " + token.position + " in selector '" + selector + "'.");
        next();
    }

    private String expectString() throws ParseException {
        if (token.kind != Kind.STRING)
            throw new ParseException("Expected a string literal but found " + token +
                    " at position " + token.position + " in selector '" + selector + "'.");
        String result = token.text;
        next();
        return result;
    }

    private ParseException unexpected() {
        return new ParseException("Unexpected " + token + " at position " + token.position +
                " in selector '" + selector + "'.");
    }

    private void next() throws ParseException {
        int length = selector.length();
        while (position < length && Character.isWhitespace(selector.charAt(position)))
            position++;
        if (position >= length) {
            token = new Token(Kind.END, "", position);
            return;
        }

        int start = position;
        char ch = selector.charAt(position);

        if (ch == '\'') {
            // Two single quotes inside a string literal stand for one quote.
            StringBuilder text = new StringBuilder();
            position++;
            while (true) {
                if (position >= length)
                    throw new ParseException("Unterminated string literal at position " + start +
                            " in selector '" + selector + "'.");
                char c = selector.charAt(position++);
                if (c == '\'') {
                    if (position < length && selector.charAt(position) == '\'') {
                        text.append('\'');
                        position++;
                    }
                    else
                        break;
                }
                else
                    text.append(c);
            }
            token = new Token(Kind.STRING, text.toString(), start);
        }
        else if (Character.isJavaIdentifierStart(ch)) {
            // Identifiers may be qualified with dots, e.g. metaset.name or Schema.Domain1.
            position++;
            while (position < length) {
                char c = selector.charAt(position);
                if (Character.isJavaIdentifierPart(c) && c != '\u0000')
                    position++;
                else if (c == '.' && position + 1 < length &&
                        Character.isJavaIdentifierStart(selector.charAt(position + 1)))
                    position++;
                else
                    break;
            }
            token = new Token(Kind.IDENTIFIER, selector.substring(start, position), start);
        }
        else if (Character.isDigit(ch) ||
                (ch == '.' && position + 1 < length && Character.isDigit(selector.charAt(position + 1)))) {
            token = scanNumber(start);
        }
        else {
            String two = position + 1 < length ? selector.substring(position, position + 2) : "";
            if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") ||
                    two.equals("==") || two.equals("&&") || two.equals("||")) {
                position += 2;
                token = new Token(Kind.OPERATOR, two, start);
            }
            else if ("=<>!+-*/%(),".indexOf(ch) >= 0) {
                position++;
                token = new Token(Kind.OPERATOR, String.valueOf(ch), start);
            }
            else
                throw new ParseException("Unexpected character '" + ch + "' at position " + start +
                        " in selector '" + selector + "'.");
        }
    }

    private Token scanNumber(int start) throws ParseException {
        int length = selector.length();

        if (selector.charAt(position) == '0' && position + 1 < length &&
                (selector.charAt(position + 1) == 'x' || selector.charAt(position + 1) == 'X')) {
            position += 2;
            while (position < length && Character.digit(selector.charAt(position), 16) >= 0)
                position++;
            if (position == start + 2)
                throw new ParseException("Invalid hexadecimal literal at position " + start +
                        " in selector '" + selector + "'.");
            return new Token(Kind.HEX, selector.substring(start, position), start);
        }

        boolean isFloat = false;
        while (position < length && Character.isDigit(selector.charAt(position)))
            position++;
        if (position < length && selector.charAt(position) == '.') {
            isFloat = true;
            position++;
            while (position < length && Character.isDigit(selector.charAt(position)))
                position++;
        }
        if (position < length && (selector.charAt(position) == 'e' || selector.charAt(position) == 'E')) {
            int exponent = position + 1;
            if (exponent < length && (selector.charAt(exponent) == '+' || selector.charAt(exponent) == '-'))
                exponent++;
            if (exponent < length && Character.isDigit(selector.charAt(exponent))) {
                isFloat = true;
                position = exponent;
                while (position < length && Character.isDigit(selector.charAt(position)))
                    position++;
            }
        }
        if (position < length && "fFdD".indexOf(selector.charAt(position)) >= 0) {
            isFloat = true;
            position++;
        }
        else if (!isFloat && position < length && (selector.charAt(position) == 'l' || selector.charAt(position) == 'L')) {
            position++;
            return new Token(Kind.INTEGER, selector.substring(start, position), start);
        }

        String text = selector.substring(start, position);
        if (isFloat)
            return new Token(Kind.FLOAT, text, start);
        // A leading zero makes an octal literal, e.g. 017 is 15.
        if (text.length() > 1 && text.charAt(0) == '0') {
            for (int i = 1; i < text.length(); i++)
                if (text.charAt(i) > '7')
                    throw new ParseException("Invalid octal literal '" + text + "' at position " + start +
                            " in selector '" + selector + "'.");
            return new Token(Kind.OCTAL, text, start);
        }
        return new Token(Kind.INTEGER, text, start);
    }
}
