/*
 * Adds the disk tag to the stats syntax built by disk operations and uses 50 as the example
 * threshold in their help. Completion candidates come from the stats monitor's disk thresholds,
 * which are reached through callable.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.slex.lang.OperationTag;

import java.util.List;

abstract class AbstractDiskOperation
    extends AbstractStatsOperation {

    AbstractDiskOperation(boolean isDiagnostic) {

        super(isDiagnostic);
    }
    

    @Override
    protected void createDSLSyntax(String name) {

        super.createDSLSyntax(name);
        this.syntax.addTag(OperationTag.disk);
    }
    
    
    @Override
    int getThresholdExamplesValue() {
        
        return 50;
    }
    
    
    @Override
    List<Threshold> getThresholdsForCompletion() {

        return callable.getStatsMonitor().getDiskThresholds();
    }
}
