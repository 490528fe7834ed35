/*
 * Registers the "add memory threshold" command with the shared add-threshold syntax, measured in
 * megabytes. Statements are parsed through parseAddThresholdOperation, whose factory hook here
 * yields this class's Definition. On invoke, a memory listener for the threshold and key is
 * registered with the stats monitor.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AddMemoryThresholdOperation
    extends AbstractMemoryOperation {

    public static final String NAME = "add memory threshold";


    public AddMemoryThresholdOperation() {

        super(false);

        // The threshold range runs from 1 up to Integer.MAX_VALUE megabytes.
        initAddThresholdOperation(NAME, Integer.MAX_VALUE);

        this.syntax.setDescription("Adds a listener that checks if a memory usage of the JVM exceeds the specified threshold (in megabytes).");
    }


    @Override
    public SLStatement convertDslToSl(DSLStatement statement)
        throws ParsingException {

        return parseAddThresholdOperation(statement);
    }


    @Override
    public synchronized SLResponse invoke(SLStatement statement, MFSession session, long timeout)
        throws Exception {

        // The cast expects the Definition that convertDslToSl produced.
        Definition definition = Definition.class.cast(statement);
        callable.getStatsMonitor().addMemoryThresholdListener(definition.threshold, definition.key);

        return new SLResponse();
    }


    /**
     * Supplies the statement object for parseAddThresholdOperation, named NAME.
     */
    @Override
    ThresholdDefinition createAddThresholdDefinition(int threshold, String key) {

        return new Definition(threshold, key);
    }


    public static class Definition
        extends AbstractStatsOperation.ThresholdDefinition {

        public Definition(int threshold, String key) {

            super(NAME, threshold, key);
        }


        public int getThreshold() {
            return threshold;
        }


        public String getKey() {
            return key;
        }
    }
}
