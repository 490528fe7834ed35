/*
 * Adds the cpu tag to the stats syntax built by CPU operations and uses 80 as the example
 * threshold in their help. Completion candidates come from the stats monitor's CPU thresholds,
 * which are reached through callable.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.slex.lang.OperationTag;

import java.util.List;

abstract class AbstractCpuOperation
    extends AbstractStatsOperation {

    AbstractCpuOperation(boolean isDiagnostic) {

        super(isDiagnostic);
    }
    

    @Override
    protected void createDSLSyntax(String name) {

        super.createDSLSyntax(name);
        this.syntax.addTag(OperationTag.cpu);
    }
    
    
    @Override
    int getThresholdExamplesValue() {
        
        return 80;
    }

    
    @Override
    List<? extends Threshold> getThresholdsForCompletion() {

        return callable.getStatsMonitor().getCpuThresholds();
    }
}
