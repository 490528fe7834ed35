/*
 * Registers the "add cpu threshold" command: the shared add-threshold syntax with a limit of 100
 * percent, plus an optional INTERVAL modifier and its help. convertDslToSl builds a Definition
 * holding the threshold, key and interval, and invoke registers a CPU listener with the stats
 * monitor from those fields. An absent threshold or interval is carried as -1 and an absent key as
 * null.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IntegerParameter;

public class AddCpuThresholdOperation
    extends AbstractCpuOperation {

    public static final String NAME = "add cpu threshold";


    public AddCpuThresholdOperation() {

        super(false);

        initAddThresholdOperation(NAME, 100);
        // INTERVAL is added after initAddThresholdOperation, so it follows the key modifier in the
        // syntax.
        this.syntax.addModifier(new Modifier("INTERVAL", false).addParameter(makeIntervalParameter()));

        this.syntax.setDescription("Adds a listener that checks if a CPU load of the JVM exceeds the specified threshold (in percent).");
    }


    /**
     * Accepts any positive int; zero and negative values are out of range.
     */
    static IntegerParameter makeIntervalParameter() {

        return new IntegerParameter("Interval").setRange(1, Integer.MAX_VALUE);
    }


    @Override
    String getAddThresholdSyntaxDescription() {

        return super.getAddThresholdSyntaxDescription() + "\n" +
            "   interval - the exceeding time (in seconds) for the threshold.\n" +
            "              If the threshold is exceeded within the specified interval, the corresponding advisory will be raised.\n" +
            "              Default value is 5 seconds.";
    }


    /**
     * Five spaces make "key" as wide as "interval", so both option labels line up in the help
     * text.
     */
    @Override
    String getAddThresholdKeyIndent() {

        return "     ";
    }


    /**
     * Builds the Definition directly rather than through createAddThresholdDefinition, because the
     * interval needs a third field.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement)
        throws ParsingException {

        return new Definition(getThresholdParameter(statement), getKeyParameter(statement),
            statement.existsParameter("Interval") ? Integer.parseInt(statement.getParameter("Interval").getValue()) : -1);
    }


    @Override
    public synchronized SLResponse invoke(SLStatement statement, MFSession session, long timeout)
        throws Exception {

        Definition definition = Definition.class.cast(statement);
        // A positive interval uses the three-argument listener; -1 from an absent INTERVAL falls
        // back to the two-argument form without an interval.
        if (definition.interval > 0)
            callable.getStatsMonitor().addCpuThresholdListener(definition.threshold, definition.key, definition.interval);
        else
            callable.getStatsMonitor().addCpuThresholdListener(definition.threshold, definition.key);

        return new SLResponse();
    }


    public static class Definition
        extends AbstractStatsOperation.ThresholdDefinition {

        int interval;

        /**
         * The public constructor fixes the operation name to NAME.
         */
        public Definition(int threshold, String key, int interval) {

            this(NAME, threshold, key, interval);
        }

        
        Definition(String operationName, int threshold, String key, int interval) {

            super(operationName, threshold, key);
            this.interval = interval;
        }


        public int getThreshold() {
            return threshold;
        }


        public String getKey() {
            return key;
        }


        public int getInterval() {
            return interval;
        }
    }
}
