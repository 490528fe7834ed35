/*
 * Adds the memory tag to the stats syntax built by memory operations and uses 900 as the example
 * threshold in their help. Completion candidates come from the stats monitor's memory thresholds,
 * which are reached through callable.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.slex.lang.OperationTag;

import java.util.List;

abstract class AbstractMemoryOperation
    extends AbstractStatsOperation {

    AbstractMemoryOperation(boolean isDiagnostic) {

        super(isDiagnostic);
    }
    

    @Override
    protected void createDSLSyntax(String name) {

        super.createDSLSyntax(name);
        this.syntax.addTag(OperationTag.memory);
    }
    
    
    @Override
    int getThresholdExamplesValue() {
        
        return 900;
    }

    
    @Override
    List<Threshold> getThresholdsForCompletion() {

        return callable.getStatsMonitor().getMemoryThresholds();
    }
}
