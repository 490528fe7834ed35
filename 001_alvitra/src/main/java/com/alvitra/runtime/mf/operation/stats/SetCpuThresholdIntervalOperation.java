/*
 * Changes the exceeding interval of an existing CPU threshold listener. The constructor builds the
 * grammar: a SET CPU THRESHOLD action with a threshold parameter, an INTERVAL subject, an unnamed
 * modifier carrying the interval parameter borrowed from AddCpuThresholdOperation, and a key
 * modifier. convertDslToSl gathers the threshold, key and interval into a Definition, and invoke
 * passes them to the stats monitor.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Subject;

public class SetCpuThresholdIntervalOperation extends AbstractCpuOperation {

    public static final String NAME = "set cpu threshold interval";

    public SetCpuThresholdIntervalOperation() {
        super(false);

        createDSLSyntax(NAME);
        syntax.setAction("SET CPU THRESHOLD");
        // The first argument is 100, the same limit the CPU remove operation uses for its percent
        // thresholds.
        syntax.addActionParameter(makeThresholdParameter(100, true, true));

        syntax.setSubject(new Subject("INTERVAL"));
        // The unnamed modifier places the interval value directly after INTERVAL, as in "interval
        // 3".
        syntax.addModifier((AbstractModifier) new Modifier("")
                .addParameter(AddCpuThresholdOperation.makeIntervalParameter())
                .setSyntaxHintSpace());
        syntax.addModifier(makeKeyModifier(false));

        syntax.setDescription("Sets the specified exceeding interval (in seconds) for the CPU threshold listener.");
        syntax.setSyntaxDescription(getAddThresholdSyntaxDescription());
        syntax.setExamples(
                "set cpu threshold 80 interval 3\n" +
                "set cpu threshold 80 interval 3 key 'Bob'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // For "set cpu threshold 80 interval 3" this yields threshold 80 and interval 3. The key
        // comes from getKeyParameter.
        return new Definition(
                getThresholdParameter(statement),
                getKeyParameter(statement),
                Integer.parseInt(statement.getParameter("Interval").getValue()));
    }

    @Override
    public synchronized SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        // The monitor locates the listener by threshold and key, and the new interval replaces its
        // current one.
        callable.getStatsMonitor().setCpuThresholdListenerInterval(
                definition.threshold,
                definition.key,
                definition.interval);
        return new SLResponse();
    }

    /**
     * Reuses the add-threshold Definition's threshold, key and interval fields under this
     * operation's NAME.
     */
    public static class Definition extends AddCpuThresholdOperation.Definition {
        public Definition(int threshold, String key, int interval) {
            super(NAME, threshold, key, interval);
        }
    }
}
