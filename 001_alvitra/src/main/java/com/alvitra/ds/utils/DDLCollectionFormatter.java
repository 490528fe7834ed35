package com.alvitra.ds.utils;

import com.alvitra.ds.NameManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the DDL statements of a collection as one readable script: each statement ends with
 * a semicolon and starts a new line, and in the first one, the create statement of the
 * collection, the element list that follows the collection name (columns and constraints) is
 * put one element per line.
 */
public class DDLCollectionFormatter {

    private static final String INDENT = "    ";

    private final NameManager.ObjectName collectionName;

    public DDLCollectionFormatter(NameManager.ObjectName collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * Formats the statements in the given order.
     */
    public String format(List<String> statements) {
        StringBuilder script = new StringBuilder();
        for (String statement : statements) {
            if (statement == null || statement.trim().isEmpty()) {
                continue;
            }
            if (script.length() > 0) {
                script.append('\n').append(statement.trim());
            } else {
                script.append(formatCreateStatement(statement.trim()));
            }
            script.append(';');
        }
        return script.toString();
    }

    /**
     * Breaks the parenthesized list right after the collection name, if the statement has one;
     * else the statement is kept as it is.
     */
    private String formatCreateStatement(String statement) {
        int nameEnd = findNameEnd(statement);
        if (nameEnd < 0) {
            return statement;
        }
        int open = skipWhitespace(statement, nameEnd);
        List<String> elements = new ArrayList<>();
        int close = splitParenthesized(statement, open, elements);
        if (close < 0) {
            return statement;
        }
        StringBuilder result = new StringBuilder(statement.substring(0, nameEnd).trim());
        result.append(" (\n");
        for (int i = 0; i < elements.size(); i++) {
            result.append(INDENT).append(elements.get(i).trim());
            result.append(i < elements.size() - 1 ? ",\n" : "\n");
        }
        result.append(')');
        String rest = statement.substring(close + 1).trim();
        if (!rest.isEmpty()) {
            result.append('\n').append(rest);
        }
        return result.toString();
    }

    /**
     * Returns the position after the first occurrence of the collection name, written with or
     * without its dataspace, that a parenthesis follows, or -1.
     */
    private int findNameEnd(String statement) {
        String[] names = {collectionName.getSchemaQualifiedStatementName(), collectionName.getStatementName()};
        for (String name : names) {
            for (int index = statement.indexOf(name); index >= 0; index = statement.indexOf(name, index + 1)) {
                int end = index + name.length();
                int next = skipWhitespace(statement, end);
                if (next < statement.length() && statement.charAt(next) == '(') {
                    return end;
                }
            }
        }
        return -1;
    }

    private static int skipWhitespace(String text, int position) {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        return position;
    }

    /**
     * Splits the list in the parentheses that open at the given position at its top-level commas,
     * skipping quoted text and bracketed names, and returns the position of the closing
     * parenthesis, or -1.
     */
    private static int splitParenthesized(String text, int open, List<String> elements) {
        int depth = 0;
        int start = open + 1;
        char quote = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[') {
                quote = ']';
            } else if (c == '(') {
                depth++;
            } else if (c == ',' && depth == 1) {
                elements.add(text.substring(start, i));
                start = i + 1;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    elements.add(text.substring(start, i));
                    return i;
                }
            }
        }
        return -1;
    }
}
