/*
 * A modifier that also owns a list of lines, each a StatementValueList, and prints as its token
 * followed by the lines in parentheses.
 */
package com.alvitra.slex.lang.value;

import java.util.ArrayList;
import java.util.List;

public class StatementBlockValue extends StatementModifierValue {

    /**
     * Lines keep insertion order, and getLines returns this same list.
     */
    List<StatementValueList> values = new ArrayList<StatementValueList>();

    public StatementBlockValue(String name, String token) {
        super(name, token);
    }

    public void addStatementValueList(StatementValueList list) {
        values.add(list);
    }

    public int getLinesCount() {
        return values.size();
    }

    public StatementValueList getLineByIndex(int index) {
        return values.get(index);
    }

    public List<StatementValueList> getLines() {
        return values;
    }

    @Override
    public void print(StringBuilder sb) {
        if (!isPresent()) {
            return;
        }

        if (!isPrintable()) {
            return;
        }

        // A block with no lines prints nothing, not even its token. With token "with" and lines
        // "a" and "b" the output is "with(a, b) ", trailing space included.
        if (values.size()>0) {
            // block name
            super.print(sb);

            sb.append("(");

            for (int i=0; i<values.size(); i++) {
                if (i!=0) {
                    sb.append(", ");
                }

                values.get(i).print(sb);
            }

            sb.append(")").append(" ");

        }
    }
}
