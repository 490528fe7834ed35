/*
 * Registers the "add disk threshold" command with the shared add-threshold syntax, limited to 100
 * percent. Statements are parsed through parseAddThresholdOperation, whose factory hook here
 * yields this class's Definition. On invoke, a disk listener for the threshold and key is
 * registered with the stats monitor.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AddDiskThresholdOperation
    extends AbstractDiskOperation {

    public static final String NAME = "add disk threshold";


    public AddDiskThresholdOperation() {

        super(false);

        createDSLSyntax(NAME);
        initAddThresholdOperation(NAME, 100);

        this.syntax.setDescription("Adds a listener that checks if a disk usage exceeds the specified threshold (in percent).");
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
        callable.getStatsMonitor().addDiskThresholdListener(definition.threshold, definition.key);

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
