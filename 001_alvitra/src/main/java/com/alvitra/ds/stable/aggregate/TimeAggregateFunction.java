package com.alvitra.ds.stable.aggregate;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnType;

public abstract class TimeAggregateFunction extends AggregateFunction {

    public TimeAggregateFunction(String functionLabel) {
        super(functionLabel);
    }

    @Override
    public abstract double summarize(Column column);

    @Override
    public String syntax() {
        return "<Time Column>";
    }

    @Override
    public boolean isCompatibleWith(ColumnType columnType) {
        return (columnType.equals(ColumnType.LOCAL_TIME));
    }
}
