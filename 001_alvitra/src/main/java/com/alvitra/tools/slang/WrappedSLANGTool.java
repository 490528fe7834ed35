/*
 * Runs the SLANG command loop as a line-oriented process that another program drives through
 * standard input and output. main ignores its real arguments and always parses a fixed
 * non-prompting Java-console setup, then calls run, which reads one command line per iteration and
 * surrounds the output of each real command with start and end marker lines. Marker lines also
 * report when the tool starts and exits, so a reader of the output stream can split it into
 * per-command sections. The nested console reads plain lines from an input stream, never prompts,
 * and answers interactive reads with an empty string.
 */
package com.alvitra.tools.slang;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.tools.console.AbstractJavaConsole;
import com.alvitra.tools.console.Console;
import com.alvitra.tools.console.ConsoleConfiguration;
import com.alvitra.tools.console.terminal.ReadInterruptedException;

import java.io.BufferedReader;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.NoSuchElementException;

class WrappedSLANGTool extends SLANGTool {

    // Fake operations
    public static final String FAKE_CHECK_STATUS_OPERATION = "__FAKE_CHECK_STATUS_OPERATION__";

    /**
     * Marker strings that printDelimiter writes on a line of their own; parse maps a line back to
     * its marker.
     */
    public enum StreamDelimiter {

        NO_DELIMITER("__NO_DELIMITER__"),
        SLANG_STARTED("__SLANG_STARTED__"),
        SLANG_EXITED("__SLANG_EXITED__"),
        SLANG_OPERATION_STARTED("__SLANG_OPERATION_STARTED__"),
        SLANG_OPERATION_ENDED("__SLANG_OPERATION_ENDED__");

        private String name;

        StreamDelimiter(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }

        /**
         * Compares against the marker strings, not the constant names. Any other input, including
         * null, gives NO_DELIMITER, because equals(null) is false.
         */
        public static StreamDelimiter parse(String s) {
            for (StreamDelimiter sd : StreamDelimiter.values()) {
                if (sd.name.equals(s)) return sd;
            }

            return NO_DELIMITER;
        }
    }

    WrappedSLANGTool() throws IOException {
        super();
    }

    /**
     * Setup or run failures are logged and printed as an ERROR line rather than rethrown.
     */
    public static void main(String[] _args) throws Exception {

        try {

            ConsoleConfiguration.initializeDefault();
            ConsoleConfiguration.instance().setSaveToFile(false);
            // These fixed arguments replace whatever was passed on the command line.
            String[] args = new String[] { "-noprompt", "-java-console" };

            parseArgs(args);

            new WrappedSLANGTool().run();
        }
        catch (Exception e) {

            Trace.logException(SLANGTool.class, e, true);
            System.err.println( "ERROR: " + formatException(e) );
        }
    }

    protected void run() throws IOException {

        context = ClientContext.getInstance();

        // Report SLANG started
        printDelimiter(StreamDelimiter.SLANG_STARTED);

        isRunning = true;

        while (isRunning) {

            // Reset on each pass so the finally block prints SLANG_OPERATION_ENDED only when this
            // pass printed SLANG_OPERATION_STARTED, which keeps the markers paired even when
            // processCommand throws.
            boolean operationStarted = false;
            try {

                // Prompt and read a command line
                String command = console.readCommand(getPrompt());

                // It's null when cancelled or EOF is reached
                if (command == null) {
                    exit();
                }

                // Empty lines and the status marker skip processing and print no markers.
                if (command.length() != 0 && !command.equals(FAKE_CHECK_STATUS_OPERATION)) {

                    // Report operation started
                    printDelimiter(StreamDelimiter.SLANG_OPERATION_STARTED);
                    operationStarted = true;

                    // If the command was not processed, wait for the next input line.
                    if (!processCommand(command)) {
                        // With WrappedSLANGToolConsole this reads and discards the next input
                        // line.
                        console.waitForInterrupt(null);
                    }
                }

            } catch (ReadInterruptedException e) {
                // Ignore - do nothing. Just re-prompt.
            } catch (NoSuchElementException e) {
                // End of input stream reached
                isRunning = false;
            } catch (IOError e) {
                // IO Error. Die.
                isRunning = false;
            } catch (Throwable e) {
                // Report the error. Keep processing.

                String message = formatException(e);

                // The error is printed, the finally block still closes the operation, and the loop
                // goes on.
                printError(message);

            } finally {
                if (operationStarted) printDelimiter(StreamDelimiter.SLANG_OPERATION_ENDED);
            }
        }

        // Reached once isRunning is false, after end of input or an IOError, so SLANG_EXITED is
        // printed before shutdown.
        exit();
    }

    protected Console createConsole() {
        return new WrappedSLANGToolConsole();
    }

    /**
     * Prints the exit marker before the superclass exit runs.
     */
    public void exit() {

        // Report SLANG exited
        printDelimiter(StreamDelimiter.SLANG_EXITED);

        super.exit();
    }

    // Overwritten to avoid CCSID setup
    @Override
    public void setConsoleCCSID(Charset ccsid) throws UnsupportedEncodingException {
        // Do nothing
    }

    /**
     * The leading newline makes the marker start a fresh line even when earlier output did not end
     * with one.
     */
    protected void printDelimiter(StreamDelimiter delimiter) {
        println("\n" + delimiter.getName());
    }

    public static class WrappedSLANGToolConsole extends AbstractJavaConsole {

        private BufferedReader in;

        WrappedSLANGToolConsole() {
            this(System.in);
        }

        WrappedSLANGToolConsole( InputStream ins ) {
            in = new BufferedReader(new InputStreamReader(ins));
        }

        /**
         * The prompt is ignored. The method returns null at end of stream, and an IOException is
         * wrapped as an IOError, which run treats as fatal.
         */
        protected String readLine( String prompt ) {

            try {
                return in.readLine();
            }
            catch (IOException e) {
                throw new IOError(e);
            }
        }

        /**
         * Prints a notice and returns an empty string instead of reading input.
         */
        public String readUser( String prompt ) {

            getPrintStream().println("Interactive operations not allowed in wrapped slang tool.");
            return "";
        }

        public String readPassword( String prompt ) {

            getPrintStream().println("Interactive operations not allowed in wrapped slang tool.");
            return "";
        }

        /**
         * Always reports that no interrupt took place.
         */
        public boolean interrupt() {
            return false;
        }

        /**
         * allowedChars is ignored; the method just consumes one input line.
         */
        public void waitForInterrupt(String allowedChars) {
            readLine("");
        }
    }
}
