/*
 * Resolves a named variable's value from one of three sources. These are the data source's metaset
 * when flagged as metaset, an event datagram wrapped in an event value source, or an object that
 * is itself a selector value source. Any other source object yields null. The forExists and
 * completion flags are only stored and exposed; value sources receive this expression and can read
 * them.
 */
package com.alvitra.lib.selector;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.scheduler.Metaset;

public class VariableSelectorExpression extends SelectorExpression {

    private String variableName;
    private SelectorExternalDataSource dataSource;

    private boolean isMetaset = false;
    private boolean isCompletion = false;
    /**
     * Set by EXISTS evaluation and never cleared, so it stays true for all later evaluations of
     * this instance.
     */
    private boolean forExists = false;

    public VariableSelectorExpression(String variableName,
                               SelectorExternalDataSource dataSource) {
        this.variableName = variableName;
        this.dataSource = dataSource;
    }

    public VariableSelectorExpression(String variableName,
                               SelectorExternalDataSource dataSource,
                               boolean isMetaset,
                               boolean isCompletion)
    {
        this(variableName, dataSource);
        this.isMetaset = isMetaset;
        this.isCompletion = isCompletion;
    }

    public String getVariableName() {
        return variableName;
    }

    public SelectorExternalDataSource getDataSource() {
        return dataSource;
    }

    public boolean forExists() {
        return forExists;
    }

    void setForExists() {
        forExists = true;
    }

    public boolean isCompletion() {
        return isCompletion;
    }

    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        // Metaset variables ignore srcObj entirely, and a null metaset from the data source yields
        // null.
        if (isMetaset) {
            Metaset metaset = dataSource.getMetaset();
            return metaset != null ? metaset.getValue(this) : null;
        }

        // The datagram check runs before the value-source check, so a datagram that also
        // implements SelectorValueSource is resolved through the event wrapper.
        if (srcObj instanceof ImmutableEventDatagram)
            return new EventSelectorValueSource(
                    (ImmutableEventDatagram)srcObj).getValue(this);

        if (srcObj instanceof SelectorValueSource)
            return ((SelectorValueSource)srcObj).getValue(this);
        return null;
    }
}
