/*
 * Common base for JOB statements. It tags the syntax as a job operation, builds the 'ACTION JOB
 * name' action with optional name completion, and formats repeat counts for display.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Base operation implementation for JOB statements.
 */
abstract class AbstractJobOperation extends AbstractSchedulerOperation {
    /**
     * Creates the operation syntax and tags it as a job operation.
     *
     * @param name Operation name.
     */
    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.job);
    }

    protected IdentifierParameter setAction(String action) {
        IdentifierParameter result = createJobNameParameter();
        syntax.setAction(action + " JOB").addActionParameter(result);
        return result;
    }

    /**
     * The states passed through go to the name completion adviser, for example ENABLED, DISABLED
     * and FINISHED from COPY.
     */
    protected void setAction(String action, JobState ... state) {
        setAction(action).
            setCompletionAdviser(new JobNameCompletionAdviser(state));
    }

    /**
     * Null is handed to skipNull. A count of 10 gives "10", while 0 or any negative count gives
     * "infinite".
     */
    protected static String formatRepeatCount(Integer repeatCount) {
        if (repeatCount == null) {
            return skipNull(repeatCount);
        }
        return repeatCount > 0 ? Integer.toString(repeatCount) : "infinite";
    }
}
