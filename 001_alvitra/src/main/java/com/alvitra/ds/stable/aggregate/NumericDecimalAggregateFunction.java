/*
 * Numeric aggregate base that also implements DecimalAggregateFunction, which lets Summarizer keep
 * decimal results for decimal source columns.
 */
package com.alvitra.ds.stable.aggregate;

public abstract class NumericDecimalAggregateFunction extends NumericAggregateFunction implements DecimalAggregateFunction {

    public NumericDecimalAggregateFunction(String functionLabel) {
        super(functionLabel);
    }

}
