/*
 * Implements the "show log" command, which returns lines of the trace log as a one-column row set.
 * convertDslToSl rejects "first" or "last" given without a count, then builds a Definition from
 * the FULL flag, the direction and the line count, using null and -1 for what was not given.
 * invoke resolves the file through the overridable getLogFile and reports when it is missing.
 * Otherwise it reads the whole file, the first N lines, or the last N lines, the last of these
 * defaulting to 1000. Subclasses can change the description, the example and the file source
 * through the protected hooks.
 */
package com.alvitra.runtime.mf.operation.trace.log;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IntegerParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.ReversedLinesFileReader;

/**
 * 'show log' operation implementation.
 */
public class ShowLogOperation<T extends SLCallable> extends AbstractLogOperation<T> {
    private static final String NAME = "show log";

    /**
     * Used when the statement names neither FULL nor a direction with a count.
     */
    private static final int DEFAULT_LINES_NUMBER = 1000;

    /**
     * Chooses whether a line count is taken from the start or the end of the file.
     */
    public enum Direction {
        FIRST, LAST
    }

    /**
     * Operation statement definition.
     */
    public static class Definition extends AbstractSLStatement {
        /**
         * Set when FULL was given; it forces reading the whole file whatever the other fields
         * hold.
         */
        private boolean full;
        private Direction direction;
        /**
         * Holds -1 when no count was given, which getLines(File, ...) treats as unset.
         */
        private int lines;

        public Definition(boolean full, Direction direction, int lines) {
            super(NAME);
            this.full = full;
            this.direction = direction;
            this.lines = lines;
        }

        public boolean isFull() {
            return this.full;
        }

        public Direction getDirection() {
            return this.direction;
        }

        public int getLines() {
            return this.lines;
        }
    }

    public ShowLogOperation(boolean isMnode) {
        super(isMnode);
        createDSLSyntax(NAME);
        this.syntax.setAction("SHOW LOG");

        addNodeModifier();

        // Either FULL, or FIRST/LAST followed by a count of at least 1. The whole group is
        // optional, and the compact syntax shows this form.
        this.syntax.addModifier(
            (AbstractModifier)((ChoiceModifier)new ChoiceModifier(false).addModifier(new Modifier("FULL"))).addModifier(
                new CompoundModifier("LinesModifier").addModifier(
                    new ChoiceModifier().addPossibleValues("FIRST", "LAST")).addModifier(
                        (AbstractModifier)new Modifier().addParameter(
                            new IntegerParameter("Lines").setRange(1, Integer.MAX_VALUE)))).
                                setCompactSyntax("[{full | {{first | last} <Lines>}}]").
                                setSyntaxHint(SyntaxHint.SPACE));

        this.syntax.setDescription(getNodeDescription());
        this.syntax.setSyntaxDescription(
            "Parameters:\n\n" +
                "   full          - Shows the full log file (this can be long and expensive operation " +
                    "in the case of a large file).\n" +
                "   first <Lines> - Shows the first <Lines> lines of the log file.\n" +
                "   last <Lines>  - Shows the last <Lines> lines of the log file.");
        this.syntax.setExamples(
            "show log\n" +
                "show log full\n" +
                "show log first 100\n" +
                "show log last 100" +
                getNodeExample());

        this.syntax.addTag(OperationTag.trace);
        this.syntax.addTag(OperationTag.log);
    }

    /**
     * Appends the default behaviour to the subclass-supplied text from doGetNodeDescription.
     */
    protected String getNodeDescription() {
        return doGetNodeDescription() +
            "\nBy default the command shows 1000 last lines of the log.";
    }

    protected String doGetNodeDescription() {
        return "Shows the log file from the current node.";
    }

    /**
     * Returns no extra example here, so the examples end with "show log last 100" unless a
     * subclass overrides this.
     */
    protected String getNodeExample() {
        return "";
    }

    protected void checkSyntax(DSLStatement statement) throws ParsingException {
        // Compares the whole trimmed statement, ignoring case, so "show log LAST" is rejected
        // while "show log last 50" passes.
        String originalStatement = statement.getOriginalStatement().trim();
        if(originalStatement.equalsIgnoreCase("show log first") ||
            originalStatement.equalsIgnoreCase("show log last")) {
            throw new ParsingException(getSyntaxErrorMessage("Lines should be specified."));
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        checkSyntax(statement);
        return new Definition(
            statement.existsModifier("FULL"),
            getDirection(statement),
            getLines(statement));
    }

    protected Direction getDirection(DSLStatement statement) {
        // FIRST is checked first. null means that neither was given.
        return statement.existsModifier("FIRST") ? Direction.FIRST :
            (statement.existsModifier("LAST") ? Direction.LAST : null);
    }

    protected int getLines(DSLStatement statement) {
        // -1 marks a missing count. The declared range keeps given counts at 1 or more.
        return statement.existsParameter("Lines") ?
            Integer.parseInt(statement.getParameter("Lines").getValue()) : -1;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
            throws Exception {
        Definition definition = (Definition)statement;

        // The file comes from an overridable hook, so subclasses can point it elsewhere.
        File logFile = getLogFile(definition);
        if(logFile == null || !logFile.exists()) {
            // A missing file yields a response with a message and false rather than an exception.
            return new SLResponse("Log file not found.", false);
        }
        else {
            return new SLResponse(getLines(
                logFile,
                definition.full,
                definition.direction,
                definition.lines));
        }
    }

    /**
     * Returns log file.
     */
    protected File getLogFile(Definition definition) throws Exception {
        return TraceConfigurator.getInstance().getLogFile();
    }

    private RowSet getLines(File logFile, boolean full, Direction direction, int nLines)
            throws Exception {
        RowSet result = new RowSet(createResultDescriptor());

        // Only the fully bare form gets the default, so "show log" becomes the last 1000 lines.
        if(!full && direction == null && nLines == -1) {
            direction = Direction.LAST;
            nLines = DEFAULT_LINES_NUMBER;
        }

        // Both a direction and a count are needed here. Any other combination, including FULL,
        // falls through to reading the whole file.
        if(!full && (direction != null) && (nLines != -1)) { // we have only defined number of lines
            if(direction == Direction.FIRST) {
                try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                    // ready() turns false at end of file, so a 40-line file asked for "first 100"
                    // yields 40 rows.
                    for(int i = 0; i < nLines && reader.ready(); i++) {
                        result.addToRowSet(new Object[] {reader.readLine()});
                    }
                }
            }
            else {
                try (ReversedLinesFileReader reader = new ReversedLinesFileReader(logFile)) {
                    List<String> lines = new ArrayList<String>(nLines);
                    for(int i = 0; i < nLines; i++) {
                        String line = reader.readLine();
                        // A null line means the start of the file was reached, so shorter files
                        // yield all their lines.
                        if(line == null) {
                            break;
                        }
                        lines.add(line);
                    }
                    for(int i = lines.size() - 1; i >= 0; i--) {
                        result.addToRowSet(new Object[] {lines.get(i)});
                    }
                }
            }
        }
        else { // show the full file
            try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                // Reads until ready() is false, one row per line, so large files produce large row
                // sets.
                while(reader.ready()) {
                    result.addToRowSet(new Object[] {reader.readLine()});
                }
            }
        }

        return result;
    }

    /**
     * A single column, matching the one-element arrays added in getLines.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();

        addColumn(result, "Trace Log");

        return result;
    }
}
