/*
 * A parameter value whose content is a list of elements, each a StatementValueList; its inherited
 * text value stays null.
 */
package com.alvitra.slex.lang.value;

import java.util.ArrayList;
import java.util.List;

public class StatementSetValue extends StatementParameterValue {

    List<StatementValueList> values = new ArrayList<StatementValueList>();

    private Object elements;

    public StatementSetValue(String name) {
        super(name, null);
    }

    /**
     * Returns its argument so the caller can fill the element after adding it.
     */
    public StatementValueList addElement(StatementValueList valueList) {
        values.add(valueList);
        return valueList;
    }

    public int size() {
        return values.size();
    }

    /**
     * An invalid index throws IndexOutOfBoundsException from the list.
     */
    public StatementValueList getElement(int index) {
        return values.get(index);
    }

    @Override
    public void print(StringBuilder sb) {
        if (!isPresent()) {
            return;
        }

        if (!isPrintable()) {
            return;
        }

        // An empty set prints nothing. Two elements "a" and "b" print "(a, b)" with no trailing
        // space, unlike a block.
        if (values.size()>0) {

            sb.append("(");

            for (int i=0; i<values.size(); i++) {
                if (i!=0) {
                    sb.append(", ");
                }

                values.get(i).print(sb);
            }

            sb.append(")");

        }
    }

    public List<StatementValueList> getElements() {
        return values;
    }

}
