package com.alvitra.slex.lang.value;

/**
 * Named value of a parsed statement; it is present and printable until set otherwise.
 */
public abstract class AbstractStatementValue implements StatementValue {

    private String name;

    private boolean present = true;

    private boolean printable = true;

    protected AbstractStatementValue(String name) {
        this.name = name;
    }

    protected AbstractStatementValue(String name, boolean present) {
        this.name = name;
        this.present = present;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    /**
     * Shallow copy: a list value shares its entries with the clone.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
