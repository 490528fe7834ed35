package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorValueSource;

import java.util.Date;

public interface Execution
    extends SelectorValueSource
{
    public Date getStartTime();

    public Date getEndTime();

    //returns true if this execution matches the condition specified by selector expression
    public boolean matchesCondition( SelectorExpression selectorExpression );
}
