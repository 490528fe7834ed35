/*
 * Contract for every statement value: a name, presence and printable flags, and printing into a
 * StringBuilder.
 */
package com.alvitra.slex.lang.value;

import com.alvitra.sdo.CloneableObject;

public interface StatementValue extends CloneableObject {

    public String getName();

    public void setName(String name);

    public boolean isPresent();

    public void setPresent(boolean present);

    public void print(StringBuilder sb);

    public void setPrintable(boolean printable);

    boolean isPrintable();
}
