/*
 * Adds line-by-line command reading to the console base, using a readLine method that the subclass
 * supplies. It also intercepts two built-in commands, set delimiter and get delimiter, before a
 * command is returned. readCommand gathers trimmed lines into a buffer until the delimiter ends
 * it. For each line it first asks isLocalConsoleCommand whether the buffered text plus that line
 * is a built-in command. The nested JavaConsoleDSLSyntaxProvider parses and runs these commands,
 * and its operations change or report the delimiter through this console, which in turn stores it
 * in ConsoleConfiguration.
 */
package com.alvitra.tools.console;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.io.PrintStream;

public abstract class AbstractJavaConsole extends AbstractConsole implements SLCallable {
    /**
     * Created with this console as its callable while the object is still being constructed,
     * before any subclass constructor body runs.
     */
    private JavaConsoleDSLSyntaxProvider internalCommandsProvider = new JavaConsoleDSLSyntaxProvider(this);

    public AbstractJavaConsole() {
        internalCommandsProvider.activate(this);
    }

    /**
     * Returns one line read after showing the given prompt; readCommand treats null as end of
     * input.
     */
    protected abstract String readLine(String pr);

    @Override
    public String readCommand(String delimiter) {

        StringBuilder multiline = new StringBuilder();
        String pr = getPrompt();
        boolean isEnd = false;

        for (; ; ) {
            String s = readLine(pr);
            // At end of input the buffered text is returned untrimmed, or null if nothing was
            // buffered.
            if (s == null) return multiline.length() > 0 ? multiline.toString() : null;
            s = s.trim();

            // If this is start of command, comment string is just ignored and we continue reading
            if (s.startsWith("//") && multiline.toString().trim().length() == 0) continue;

            // The buffer and this line are joined without a newline and tested together. A match
            // discards the buffer, so the built-in command never reaches the caller.
            if (isLocalConsoleCommand(multiline.toString() + s)) {
                multiline = new StringBuilder();
                // The delimiter and prompt are read again because set delimiter may have just
                // changed them.
                delimiter = getDelimiter();
                pr = getPrompt();
                continue;
            }

            // If delimiter is not new line char, check it in the end of line
            if (!delimiter.isEmpty() && !delimiter.equals("\n") && s.endsWith(delimiter)) {
                // With delimiter ";", the line "from t;" becomes "from t" and marks the end of the
                // command.
                s = s.substring(0, s.length() - delimiter.length());
                isEnd = true;
            }

            // Add new line char before current line, if previous line doesn't end with it and current line is not empty
            if (multiline.length() > 0 && multiline.charAt(multiline.length() - 1) != '\n' && !s.isEmpty()) {
                // Blank lines add nothing, so the lines "select *", "" and "from t;" yield "select
                // *\nfrom t".
                multiline.append('\n');
            }

            // Append to multiline buffer text of current line
            multiline.append(s);

            // Detect end of the command
            if (isEnd
                    || delimiter.isEmpty()
                    // For new line delimiter we've already found the end of command
                    || delimiter.equals("\n")) {
                // With an empty or newline delimiter, every line is a complete command.
                return multiline.toString().trim();
            }

            if (multiline.length() > 0) {
                // The continuation prompt is used only once something is buffered, so leading
                // blank lines keep the main prompt.
                pr = getPrompt1();
            }
        }
    }

    /**
     * Returns true whenever the text was taken as a built-in command. This covers success, a
     * ParsingException (whose message is printed) and any other exception, which is dropped
     * without output. Only a null line or a null parse result lets the text go on into the normal
     * buffer.
     */
    boolean isLocalConsoleCommand(String line) {
        if (line == null) return false;

        try {
            DSLStatement dsl = internalCommandsProvider.parseDsl(line, null);
            if (dsl == null) return false;

            SLResponse resp = internalCommandsProvider.invoke(dsl, null);
            if (resp != null && resp.isOK()) {
                // Output goes to the less stream in the configured response color. It is either
                // the response text framed by blank lines, or "OK" when there is no text. A failed
                // or null response prints nothing but still counts as handled.
                PrintStream out = getPrintStreamLess(ConsoleConfiguration.instance().getResponseColor());
                if (resp.getText() != null) {
                    out.println();
                    out.println(resp.getText());
                    out.println();
                } else {
                    out.println("\nOK\n");
                }
            }
            return true;
        } catch (ParsingException e) {
            getErrorPrintStream().println();
            getErrorPrintStream().println(e.getMessage());
            getErrorPrintStream().println();
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Registers the two delimiter operations, and their invoke methods act on this console as the
     * callable.
     */
    public static class JavaConsoleDSLSyntaxProvider extends AbstractDSLProvider<AbstractJavaConsole> {
        JavaConsoleDSLSyntaxProvider(AbstractJavaConsole callable) {
            super("JavaConsoleDSLSyntaxProvider", callable);
            registerOperation(new SetDelimiterOperation());
            registerOperation(new GetDelimiterOperation());
        }

        /*
         * Operation SET DELIMITER
         * set delimiter <delimiter>
         */
        static class SetDelimiterOperation extends AbstractDSLOperation<AbstractJavaConsole> {
            private static final String NAME = "set delimiter";

            SetDelimiterOperation() {
                createDSLSyntax(NAME);
                syntax.setAction("SET DELIMITER")
                        .addActionParameter((SyntaxParameter) new ExpressionParameter("delimiter").setRequired(false));
                syntax.setDescription("Sets lines delimiter.");
            }

            @Override
            public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
                // A missing argument resets the delimiter to newline, so "set delimiter" alone
                // makes every line a command. A given value is trimmed, so "set delimiter  ; "
                // stores ";".
                if (!dsl.getParameter("delimiter").isPresent()) return new Definition("\n");
                return new Definition(dsl.getParameter("delimiter").getValue().trim());
            }

            @Override
            public SLResponse invoke(SLStatement s, MFSession session, long timeout) throws Exception {
                // Goes through the console's setDelimiter, which stores the value in
                // ConsoleConfiguration.
                callable.setDelimiter(((Definition) s).delimiter);
                return new SLResponse();
            }

            static class Definition extends AbstractSLStatement {
                private String delimiter;

                Definition(String delimiter) {
                    super(NAME);
                    this.delimiter = delimiter;
                }
            }
        }

        /*
         * Operation GET DELIMITER
         * get delimiter
         */
        static class GetDelimiterOperation extends AbstractDSLOperation<AbstractJavaConsole> {
            private static final String NAME = "get delimiter";

            GetDelimiterOperation() {
                createDSLSyntax(NAME);
                syntax.setAction("GET DELIMITER");
                syntax.setDescription("Shows lines delimiter.");
            }

            @Override
            public SLResponse invoke(SLStatement s, MFSession session, long timeout) throws Exception {
                // A newline delimiter is shown as "new line" rather than as a raw line break
                // inside the quotes.
                return new SLResponse("Delimiter: '" + (callable.getDelimiter().equals("\n") ? "new line" : callable.getDelimiter()) + "'");
            }

            @Override
            public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
                return new Definition();
            }

            static class Definition extends AbstractSLStatement {
                Definition() {
                    super(NAME);
                }
            }
        }
    }

//----------------------------------------------------------------------------
//	SLCallable interface implementation
//----------------------------------------------------------------------------
    @Override
    public boolean isNativeContext(MFSession session) {
        // Reports a native context for every session.
        return true;
    }
}
