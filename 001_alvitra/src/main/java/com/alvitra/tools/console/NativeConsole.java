/*
 * Runs an interactive terminal console that reads commands keystroke by keystroke and handles line
 * editing, history navigation and tab completion. readCommand runs commands that
 * NativeConsoleDSLSyntaxProvider can parse and keeps reading, and returns any other non-empty
 * command to the caller without its delimiter. A successful recall command leaves its text in
 * commandToRecall, which the read loop then replays as if it had been typed. Keystrokes that
 * waitForCtrlKC reads but does not consume are queued and replayed before new terminal input.
 * Output streams follow the monochrome and color settings from ConsoleConfiguration, and most of
 * them page their output through PrintStreamLess with a "--More--" prompt.
 */
package com.alvitra.tools.console;

import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SuggestionType;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.tools.console.autocompletion.AbstractAutoCompletionConsole;
import com.alvitra.tools.console.terminal.Color;
import com.alvitra.tools.console.terminal.InputCharacter;
import com.alvitra.tools.console.terminal.Keys;
import com.alvitra.tools.console.terminal.PrintStreamDecorator;
import com.alvitra.tools.console.terminal.ReadInterruptedException;
import com.alvitra.tools.console.terminal.Terminal;
import com.alvitra.tools.parser.ParserPositionalException;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * NativeConsole (generic console)
 */
public class NativeConsole extends AbstractAutoCompletionConsole implements SLCallable {

    /**
     * Source of every keystroke and the base of every output stream this console builds.
     */
    private Terminal terminal;
    /**
     * Obtained from the ConsoleConfiguration singleton rather than created here; UP/DOWN
     * navigation and executed commands both use it.
     */
    private CommandsHistory<String> history;
    private NativeConsoleDSLSyntaxProvider internalCommandsProvider;
    /**
     * Set by isLocalConsoleCommand when a recall command succeeds, then consumed and cleared by
     * readCommand(String, boolean) in the same loop iteration.
     */
    private String commandToRecall;
    /**
     * Keystrokes that waitForCtrlKC read but that were not Ctrl+K or Ctrl+C; readInterruptable
     * drains this queue before reading the terminal again.
     */
    private Queue<InputCharacter> notProcessedCharacters = new ArrayDeque<>();

    public NativeConsole(Terminal terminal) {
        super(terminal.getPrintStream());
        this.terminal = terminal;
        this.history = ConsoleConfiguration.instance().getCommandsHistory();
        // Resets the history iterator so the first UP press starts from the history's current end
        // rather than a position left by an earlier console.
        this.history.resetIterator();
        this.internalCommandsProvider = new NativeConsoleDSLSyntaxProvider(this);
        // Registering the provider as a completer lets TAB complete the console's own commands as
        // well as regular ones.
        addCompleter(internalCommandsProvider);
    }

    @Override
    public void destroy() {
        terminal.destroy();
    }

    @Override
    public String readCommand(String delimiter) throws ReadInterruptedException {
        return readCommand(delimiter, true);
    }

    /**
     * Loops over full multi-line reads until it gets a non-empty command that the console does not
     * handle itself. Returns null when readCommand(CommandReader, ...) reports Ctrl+C or a failed
     * terminal read.
     */
    protected String readCommand(String delimiter, boolean addToHistory) throws ReadInterruptedException {
        MultilineCommandReader command = new MultilineCommandReader(terminal);
        // Snapshot of the configured delimiter, used to notice when a local "set delimiter"
        // command has changed it.
        String globalDelimiter = ConsoleConfiguration.instance().getDelimiter();
        String commandWithDelimiter;
        String commandWithoutDelimiter;
        while (readCommand(command, delimiter, true)) {
            commandWithDelimiter = command.toStringWithDelimiter();
            commandWithoutDelimiter = command.toStringWithoutDelimiter(delimiter);
            // For a "set delimiter" command the whole text is kept, delimiter included, so the new
            // delimiter given as its argument is not stripped.
            if (isCommand(command, "set delimiter", true))
                commandWithoutDelimiter = commandWithDelimiter;
            // The reader is emptied before the command is handled, so the next loop pass starts on
            // a fresh line.
            command.reset();
            if (commandWithoutDelimiter == null || commandWithoutDelimiter.trim().length() == 0)
                continue;
            if (isLocalConsoleCommand(commandWithoutDelimiter, commandWithDelimiter)) {
                if(commandToRecall == null) {
                    // When a local command has changed the configured delimiter, both the snapshot
                    // and this call's delimiter take the new value, so the rest of the loop ends
                    // commands with it.
                    if (!globalDelimiter.equals(ConsoleConfiguration.instance().getDelimiter())) { // reset local delimiter
                        globalDelimiter = delimiter = ConsoleConfiguration.instance().getDelimiter();
                    }
                    continue;
                }
                // A recalled command replaces the typed recall command and goes through the same
                // checks as typed input.
                commandWithoutDelimiter = commandWithDelimiter = commandToRecall; // for recall command
                commandToRecall = null;
                // command was recalled
                if (commandWithoutDelimiter.endsWith(delimiter)) {
                    // Strips a trailing delimiter from the recalled text; e.g. "select 1;" with
                    // ";" gives pos 8 and "select 1". Text that is only the delimiter gives pos 0
                    // and is left unchanged.
                    int pos = commandWithoutDelimiter.length() - delimiter.length();
                    if (pos > 0)
                        commandWithoutDelimiter = commandWithoutDelimiter.substring(0, pos);
                }
                // Echoes the recalled text after the prompt, because the user did not type it.
                getPrintStream().println(getPrompt() + commandWithDelimiter);
                // A recalled command can itself be a local command; it runs here and the loop
                // reads again.
                if(isLocalConsoleCommand(commandWithoutDelimiter, commandWithDelimiter)) {
                    continue;
                }
            }
            // History stores the text with its delimiter, so recalling it later gives a complete
            // command.
            if (addToHistory) history.addCommand(commandWithDelimiter);
            return commandWithoutDelimiter;
        }
        return null;
    }

    /**
     * Returns true if the command was handled by the console itself.
     */
    boolean isLocalConsoleCommand(String commandWithoutDelimiter, String commandWithDelimiter) {
        // A null command is never treated as local.
        if (commandWithoutDelimiter == null)
            return false;
        try {
            // A null statement means the text is not a console command, so the caller handles it
            // as a regular command.
            DSLStatement statement = internalCommandsProvider.parseDsl(commandWithoutDelimiter, null);
            if (statement == null)
                return false;
            SLResponse response = internalCommandsProvider.invoke(statement, null);
            // An unsupported request carried in the response is rethrown so the catch block below
            // prints its message.
            if (response.getException() instanceof UnsupportedRequestException) {
                throw (UnsupportedRequestException) response.getException();
            }
            // Recall responses are never added to history. On success only the text is stored for
            // the caller to replay; on failure the message is printed.
            if (response instanceof NativeConsoleDSLSyntaxProvider.RecallResponse) {
                if (response.isOK()) {
                    commandToRecall = response.getText();
                } else {
                    getErrorPrintStream().println();
                    printWithTags(getErrorPrintStream(), response.getText());
                    getErrorPrintStream().println();
                }
            } else {
                // Every other local command goes to history, except "history" itself, so listing
                // the history does not add an entry.
                if (!commandWithoutDelimiter.trim().equalsIgnoreCase("history"))
                    history.addCommand(commandWithDelimiter);
                if (response != null && response.isOK()) {
                    PrintStream printStream = getPrintStreamLess(ConsoleConfiguration.instance().getResponseColor());
                    if (response.getText() != null) {
                        printStream.println();
                        printWithTags(printStream, response.getText());
                        // Passing "\n" to println ends the output with a blank line.
                        printStream.println("\n");
                    } else if (response instanceof HelpSLResponse) {
                        // A help response with no text is converted, and its row set is printed as
                        // a table through the paged stream.
                        response = ((HelpSLResponse) response).convertToUserResponse();
                        if (response.getRowSet() != null) {
                            printStream.println();
                            RowSetPrinter rowSetPrinter = new RowSetPrinter();
                            rowSetPrinter.setPrintStream(printStream);
                            rowSetPrinter.print(response.getRowSet());
                            printStream.println();
                        }
                    } else {
                        // "cls" prints no "OK", so the cleared screen stays empty.
                        if (!statement.getAction().getToken().equalsIgnoreCase("cls"))
                            printStream.println("\nOK\n");
                    }
                }
            }
            return true;
        } catch (ParsingException pe) {
            getErrorPrintStream().println();
            printWithTags(getErrorPrintStream(), pe.getMessage());
            getErrorPrintStream().println();
            history.addCommand(commandWithDelimiter);
            return true;
        } catch (UnsupportedRequestException urex) {
            getErrorPrintStream().println();
            getErrorPrintStream().println(urex.getMessage());
            getErrorPrintStream().println();
            history.addCommand(commandWithDelimiter);
            return true;
        } catch (Exception ex) {
            // Any other failure is recorded in history and reported as handled, with nothing
            // printed.
            history.addCommand(commandWithDelimiter);
            return true;
        }
    }

    @Override
    public SLResponse invokeConsoleCommand(String command) {
        try {
            DSLStatement statement = internalCommandsProvider.parseDsl(command, null);
            if (statement == null)
                return null;
            return internalCommandsProvider.invoke(statement, null);
        } catch (Throwable throwable) {
            return null;
        }
    }

    protected void clear() {
        terminal.clear();
    }

    public CommandsHistory<String> getCommandsHistory() {
        return history;
    }

    /**
     * Reads keystrokes into the given reader until Enter completes the input. Returns true then,
     * and false on Ctrl+C or when the terminal yields no character. When withTabAndHistory is
     * false (readUser, readPassword), TAB and the UP/DOWN/PAGE keys are read and ignored.
     */
    protected boolean readCommand(CommandReader command, String delimiter, boolean withTabAndHistory) throws ReadInterruptedException {
        InputCharacter c;
        // Set once a regular character is typed. It keeps the history position when a recalled
        // command is submitted unedited, so the next UP continues from there.
        boolean needToResetHistory = false;
        getPrintStream().print(getPrompt());
        while ((c = readInterruptable()) != null) {
            // processing special characters.
            if (c.isSpecialCharacter()) {
                if (c.getSpecialKey() == Keys.CTRL_C) {
                    return false;
                } else if (c.getSpecialKey() == Keys.ESCAPE) {
                    // ESC discards the whole command being typed and redraws an empty prompt line.
                    command.clearCommandLastLine(getPrompt());
                    command.reset();
                    history.storeCurrentElement();
                } else if (c.getSpecialKey() == Keys.BACKSPACE) {
                    command.backspace(getPrompt1());
                } else if (c.getSpecialKey() == Keys.CTRL_BACKSPACE) {
                    command.ctrlbackspace();
                } else if (c.getSpecialKey() == Keys.LEFT) {
                    command.back(getPrompt(), getPrompt1());
                } else if (c.getSpecialKey() == Keys.CTRL_LEFT) {
                    command.ctrlback(getPrompt(), getPrompt1());
                } else if (c.getSpecialKey() == Keys.RIGHT) {
                    command.forward(getPrompt(), getPrompt1());
                } else if (c.getSpecialKey() == Keys.CTRL_RIGHT) {
                    command.ctrlforward(getPrompt(), getPrompt1());
                } else if (c.getSpecialKey() == Keys.CTRL_HOME || c.getSpecialKey() == Keys.HOME) {
                    command.ctrlhome();
                } else if (c.getSpecialKey() == Keys.CTRL_END || c.getSpecialKey() == Keys.END) {
                    command.ctrlend();
                } else if (c.getSpecialKey() == Keys.DEL) {
                    command.del();
                } else if (c.getSpecialKey() == Keys.TAB &&  withTabAndHistory) {
                    // Completion only looks at the text before the cursor.
                    DSLCompletion completion = completeDsl(command.getToCurrentPosition());
                    if (completion != null) {
                        // A completion error is printed between blank lines, then the command is
                        // redrawn so editing can go on.
                        if (completion.getException() != null) {
                            // write error
                            command.clearCommandTillTheEnd(getPrompt());
                            getPrintStream().println();
                            getPrintStream().println();
                            PrintStream errorStream = getPrintStream(ConsoleConfiguration.instance().getErrorColor());
                            if (completion.getException() instanceof ParserPositionalException) {
                                // The line-and-position prefix is printed only for positive line
                                // numbers.
                                if (((ParserPositionalException) completion.getException()).getLineNumber() > 0)
                                    errorStream.print(((ParserPositionalException) completion.getException()).getLineAndPositionMessage());
                                printWithTags(errorStream, ((ParserPositionalException) completion.getException()).getErrorMessage());
                            } else {
                                printWithTags(errorStream, Utils.formatExceptionWithUnrepeatedCauses(completion.getException(), "\n"));
                            }
                            getPrintStream().println();
                            getPrintStream().println();
                            command.display(getPrompt(), getPrompt1());
                            continue;
                        }
                        // change position
                        if (completion.getCompletion() != null) {
                            // The part of the single match still missing after the cursor is typed
                            // into the command.
                            String completeToken = completion.getCompletion().getTokenFromOffset();
                            if (completeToken != null && completeToken.length() > 0)
                                command.append(getPrompt1(), completeToken);
                            // When nothing could be appended, or the match does not start with a
                            // plain TOKEN, its display string, description and samples are shown
                            // as help and the command is redrawn.
                            if (completeToken == null || completeToken.length() == 0
                                    || completion.getCompletion().asSequence().get(0).getType() != SuggestionType.TOKEN) {
                                command.clearCommandTillTheEnd(getPrompt());
                                getPrintStream().println();
                                getPrintStream().println();
                                PrintStream printStream = getPrintStreamLess(ConsoleConfiguration.instance().getCompletionColor());
                                printWithTags(printStream, completion.getCompletion().getDisplayString());
                                printStream.println();
                                printStream.println();
                                printDescriptionSamples(printStream, completion.getCompletion(), 0);
                                command.display(getPrompt(), getPrompt1());
                                continue;
                            }
                        } else {
                            // Several possible completions are listed grouped instead of being
                            // inserted.
                            printSuggestions(completion, command);
                        }
                    }
                } else if (c.getSpecialKey() == Keys.UP &&  withTabAndHistory) {
                    // UP walks history only while the cursor has not been moved inside the
                    // command; otherwise it moves up a line in the multi-line text.
                    if (!command.isPositionChanged()) {
                        String h;
                        if ((h = history.previousCommand()) != null) {
                            // The unfinished command is saved as the last command on the first
                            // history step only.
                            if (history.getLastCommand() == null)
                                history.setLastCommand(command.toStringWithDelimiter());
                            command.clearCommandLastLine(getPrompt());
                            command.append(getPrompt1(), h);
                            // The recalled text counts as unmoved, so pressing UP again keeps
                            // walking history.
                            command.positionChanged(false);
                        }
                    } else
                        command.altup(getPrompt(), getPrompt1());
                } else if (c.getSpecialKey() == Keys.DOWN &&  withTabAndHistory) {
                    if (!command.isPositionChanged()) {
                        String h;
                        if ((h = history.nextCommand()) != null) {
                            command.clearCommandLastLine(getPrompt());
                            command.append(getPrompt1(), h);
                            command.positionChanged(false);
                        }
                    } else
                        command.altdown(getPrompt(), getPrompt1());
                } else if (c.getSpecialKey() == Keys.ALT_UP &&  withTabAndHistory) {
                    command.altup(getPrompt(), getPrompt1());
                } else if (c.getSpecialKey() == Keys.ALT_DOWN &&  withTabAndHistory) {
                    command.altdown(getPrompt(), getPrompt1());
                } else if ((c.getSpecialKey() == Keys.PAGEUP &&  withTabAndHistory) || (c.getSpecialKey() == Keys.PAGEDOWN &&  withTabAndHistory)) {
                }
            // processing regular characters.
            } else if (c.getCode() != 13) {
                command.append(getPrompt(), c.getCharacter());
                needToResetHistory = true;
            } else if (isCommand(command, "set delimiter", true) || isCommand(command, "get delimiter", false) || command.newline(getPrompt1(), delimiter)) {
                // Moves the cursor to the end first, so the next output starts below the whole
                // command.
                command.ctrlend();
                getPrintStream().println();
                if (needToResetHistory)
                    history.resetIterator();
                break;
            }
        }
        // The loop only exits with null when the terminal returned no character, so this is
        // reported as a read failure.
        if (c == null) {
            System.out.println("\nERROR: Reading from terminal failed.");
            return false;
        }
        return true;
    }

    /**
     * Queued keystrokes from waitForCtrlKC come first, in the order they were typed.
     */
    private InputCharacter readInterruptable() throws ReadInterruptedException {
        if (notProcessedCharacters.size() > 0) {
            return notProcessedCharacters.poll();
        } else {
            return terminal.readInterruptable();
        }
    }

    private void printDescriptionSamples(PrintStream stream, Suggestion suggestion, int indent) {
        boolean printed = false;
        if (suggestion.getDescription() != null && suggestion.getDescription().length() > 0) {
            stream.print(buildIndent(indent));
            stream.println(indent(suggestion.getDescription(), indent));
            printed = true;
        }
        if (suggestion.getSamples() != null && suggestion.getSamples().size() > 0) {
            stream.println();
            stream.print(buildIndent(indent));
            stream.println("Samples:");
            int samplesIndent = indent + 3;
            for (String sample : suggestion.getSamples()) {
                stream.print(buildIndent(samplesIndent));
                stream.println(indent(sample, samplesIndent+1));
            }
            printed = true;
        }
        if (printed)
            stream.println();
    }

    /**
     * Groups suggestions by the group of their first sequence element and prints the groups in a
     * fixed order. Groups not in that order follow in HashMap iteration order, and ungrouped
     * suggestions come last without a header.
     */
    private void printSuggestions(DSLCompletion completion, CommandReader command) {
        if (completion.getSuggestions().size() == 0)
            return;
        // was suggestions.
        command.clearCommandTillTheEnd(getPrompt());
        Map<SuggestionGroup, List<Suggestion>> groups = new HashMap<>();
        SuggestionGroup group;
        List<Suggestion> seq;
        for (Suggestion suggestion : completion.getSuggestions()) {
            group = suggestion.asSequence().get(0).getGroup();
            if ((seq = groups.get(group)) == null) {
                seq = new ArrayList<>();
                groups.put(group, seq);
            }
            seq.add(suggestion);
        }
        getPrintStream().println();
        getPrintStream().println();
        PrintStream lessStream = getPrintStreamLess(ConsoleConfiguration.instance().getCompletionColor());
        // Copied into an ArrayList because the fixed-size list from Arrays.asList rejects the
        // remove and add below.
        List<SuggestionGroup> groupsOrder = new ArrayList<>(
                Arrays.asList(SuggestionGroup.RUNTIME_OPERATION, SuggestionGroup.SERVICE_OPERATION, SuggestionGroup.DATASPACE_OPERATION, SuggestionGroup.EVENT_PROPERTY,
                              SuggestionGroup.ELEMENT, SuggestionGroup.METHOD, SuggestionGroup.COLLECTION, SuggestionGroup.FUNCTION_UNIT, SuggestionGroup.VARIABLE,
                              SuggestionGroup.ROUTINE, SuggestionGroup.FUNCTION, SuggestionGroup.OPERATION));
        // When dataspace operations appear without service operations, OPERATION moves to the
        // front of the order.
        if (groups.containsKey(SuggestionGroup.DATASPACE_OPERATION) && ! groups.containsKey(SuggestionGroup.SERVICE_OPERATION)) {
            groupsOrder.remove(SuggestionGroup.OPERATION);
            groupsOrder.add(0, SuggestionGroup.OPERATION);
        }
        // Tracks whether a group has already been printed, so the next group is preceded by a
        // blank line.
        boolean nedNewLine = false;
        for (SuggestionGroup suggestionGroup : groupsOrder) {
            nedNewLine = printSuggestions(lessStream, completion, suggestionGroup, groups, nedNewLine);
        }
        // Ungrouped suggestions are taken out before the remaining groups are iterated, so they
        // print once and at the end.
        List<Suggestion> noName = groups.remove(null);
        for (Map.Entry<SuggestionGroup, List<Suggestion>> entry : groups.entrySet()) {
            nedNewLine = printSuggestions(lessStream, completion, entry.getKey(), entry.getValue(), nedNewLine);
        }
        nedNewLine = printSuggestions(lessStream, completion, null, noName, nedNewLine);
        lessStream.println();
        command.display(getPrompt(), getPrompt1());
    }

    private boolean printSuggestions(PrintStream stream, DSLCompletion completion, SuggestionGroup groupName, Map<SuggestionGroup, List<Suggestion>> groups, boolean needNewLine) {
        // Removing the group from the map keeps the later pass over leftover groups from printing
        // it twice.
        List<Suggestion> group = groups.remove(groupName);
        if (group != null)
            needNewLine = printSuggestions(stream, completion, groupName, group, needNewLine);
        return needNewLine;
    }

    /**
     * Prints an optional tree-style header, then each suggestion prefixed by 2 spaces, or 8 when
     * under a named group. That width becomes the indent for wrapped lines, descriptions and
     * samples. Returns true once any non-empty list has been printed.
     */
    private boolean printSuggestions(PrintStream stream, DSLCompletion completion, SuggestionGroup name, List<Suggestion> suggestions, boolean needNewLine) {
        if (suggestions == null)
            return needNewLine;
        if (suggestions.size() > 0) {
            if (needNewLine)
                stream.println();
            if (name != null) {
                stream.print("  +-- ");
                stream.print(name.getGroupName());
                stream.println(" ---");
                stream.println("     |");
            }
            needNewLine = true;
        }
        int indent;
        String displayString;
        for (Suggestion suggestion : suggestions) {
            indent = print(stream, "  ");
            if (name != null) {
                indent += print(stream, "   +- ");
            }
            displayString = suggestion.getDisplayString();
            // Syntax suggestions under a named group are flattened onto one line of the tree.
            if (suggestion instanceof SyntaxSuggestion && suggestions.size() > 0 && name != null) {
                displayString = displayString.replace("\n", "");
            }
            printWithTags(stream, indent(displayString, indent));
            stream.println();
            printDescriptionSamples(stream, suggestion, indent);
        }
        return needNewLine;
    }

    /**
     * Returns the printed width so callers can add up indentation.
     */
    private int print(PrintStream stream, String s) {
        stream.print(s);
        return s.length();
    }

    /**
     * Prefixes every line after the first with indent spaces, keeping the line breaks. E.g. "a\nb"
     * with indent 2 gives "a\n  b". A trailing newline gets no indent after it, and single-line
     * text or indent 0 is returned unchanged.
     */
    private String indent(String s, int indent) {
        if (indent == 0)
            return s;
        if (s.indexOf('\n') == -1)
            return s;
        String sindent = buildIndent(indent);
        StringBuilder builder = new StringBuilder();
        int pos = 0, newLine;
        do {
            // newLine is moved past the '\n' so the break stays with its line and the next line
            // starts right after it.
            if ((newLine = s.indexOf('\n', pos)) == -1)
                newLine = s.length();
            else
                newLine++;
            if (builder.length() > 0)
                 builder.append(sindent);
            builder.append(s.substring(pos, newLine));
            pos = newLine;
        } while (pos != s.length());
        return builder.toString();
    }

    /**
     * Zero or negative counts give an empty string.
     */
    private String buildIndent(int indent) {
        StringBuilder indentBuilder = new StringBuilder();
        while (indent-- > 0) {
            indentBuilder.append(' ');
        }
        return indentBuilder.toString();
    }

    @Override
    public String readUser(String prompt) throws ReadInterruptedException {
        String oldPrompt = getPrompt();
        try {
            setPrompt(prompt);
            CommandReader user = new MultilineCommandReader(terminal);
            if (!readCommand(user, "\n", false))
                return null;
            else
                return user.toString();
        } finally {
            setPrompt(oldPrompt);
        }
    }

    @Override
    public String readPassword(String prompt) throws ReadInterruptedException {
        String oldPrompt = getPrompt();
        try {
            setPrompt(prompt);
            PasswordReader password = new PasswordReader(terminal);
            if (!readCommand(password, "\n", false))
                return null;
            else
                return password.toString();
        } finally {
            setPrompt(oldPrompt);
        }
    }

    @Override
    public PrintStream getPrintStreamLess() {
        return new PrintStreamLess(getPrintStream());
    }

    @Override
    public PrintStream getPrintStream(Color color) {
        if (ConsoleConfiguration.instance().isMonochrome()) {
            return terminal.getPrintStream();
        } else
            return terminal.getPrintStream(color);
    }

    @Override
    public PrintStream getPrintStreamLess(Color color) {
        if (ConsoleConfiguration.instance().isMonochrome()) {
            return new PrintStreamLess(terminal.getPrintStream());
        } else
            return new PrintStreamLess(terminal.getPrintStream(color));
    }

    @Override
    public PrintStream getErrorPrintStream() {
        if (ConsoleConfiguration.instance().isMonochrome()) {
            return new PrintStreamLess(terminal.getPrintStream());
        } else {
            return new PrintStreamLess(terminal.getPrintStream(ConsoleConfiguration.instance().getErrorColor()));
        }
    }

    @Override
    public PrintStream getWarningPrintStream() {
        if (ConsoleConfiguration.instance().isMonochrome()) {
            return new PrintStreamLess(terminal.getPrintStream());
        } else {
            return new PrintStreamLess(terminal.getPrintStream(ConsoleConfiguration.instance().getWarningColor()));
        }
    }

    /**
     * Pages output written through it. Once lines reach one less than the terminal height it shows
     * "--More--" and waits for a key. Quitting sets interrupted, which is never cleared, so every
     * later write through this instance is dropped.
     */
    public class PrintStreamLess extends PrintStreamDecorator implements InterruptableStream {
        private static final String suggestion = "--More--";
        private int linesCount = 0;
        private int charsCount = 0;
        /**
         * When false, quit keys and a missing key only continue to the next page instead of
         * stopping output.
         */
        private boolean withExit = true;
        private boolean interrupted = false;

        PrintStreamLess(PrintStream out) {
            super(out);
        }

        PrintStreamLess(PrintStream out, boolean withExit) {
            super(out);
            this.withExit = withExit;
        }

        @Override
        protected void onPrint(String s) {
            if (isInterrupted())
                return;
            // Terminal size is read on each call and again after each pause, so a resized terminal
            // takes effect on the next page.
            int height = terminal.getHeight();
            int width = terminal.getWidth();
            StringBuilder bufferBuilder = null;
            InputCharacter c;
            for (int index = 0; index < s.length(); index++) {
                // Text buffered so far is flushed before the pause, so the prompt appears after
                // everything already counted.
                if (linesCount == height - 1 || charsCount == width) {
                    if (bufferBuilder != null) {
                        super.onPrint(bufferBuilder.toString());
                        bufferBuilder = null;
                    }
                    try {
                        // In this path only space, lowercase q and tab end the pause.
                        c = waitForChar(suggestion, " q\t");
                        if (withExit && (c == null || c.getCharacter() == 'q')) {
                            interrupted = true;
                            return;
                        }
                    } catch (ReadInterruptedException ignore) {
                        interrupted = true;
                        return;
                    }
                    height = terminal.getHeight();
                    width = terminal.getWidth();
                    linesCount = 0;
                    charsCount = 0;
                }
                if (s.charAt(index) == '\n') {
                    linesCount++;
                    charsCount = 0;
                } else
                    charsCount++;
                // A character that fills the width counts as a wrapped line; e.g. 80 characters on
                // an 80-column terminal add one line without any '\n'.
                if (charsCount == width) {
                    linesCount++;
                    charsCount = 0;
                }
                if (bufferBuilder == null)
                    bufferBuilder = new StringBuilder();
                bufferBuilder.append(s.charAt(index));
            }
            if (bufferBuilder != null)
                super.onPrint(bufferBuilder.toString());
        }

        @Override
        protected void onNewLine() {
            if (isInterrupted())
                return;
            int height = terminal.getHeight();
            // Pauses before the new line when it would push past the page; here uppercase Q also
            // quits.
            if (linesCount == height - 1) {
                try {
                    InputCharacter c = waitForChar(suggestion, " Qq\t");
                    if (withExit && (c == null || Character.toLowerCase(c.getCharacter()) == 'q')) {
                        interrupted = true;
                        return;
                    }
                } catch (ReadInterruptedException ignore) {
                    interrupted = true;
                    return;
                }
                linesCount = 0;
            }
            super.onNewLine();
            linesCount++;
            charsCount = 0;
        }

        @Override
        public boolean isInterrupted() {
            return interrupted;
        }
    }

    @Override
    public boolean interrupt() {
        terminal.interrupt();
        return true;
    }

    @Override
    public void waitForInterrupt(String allowedChars) {
        InputCharacter c;
        while (true) {
            try {
                c = terminal.readInterruptable();
            } catch (ReadInterruptedException ignore) {
                break;
            }
            if (c == null)
                break;
            else if (c.isSpecialCharacter() && c.getSpecialKey() == Keys.CTRL_C)
                break;
            else if (!c.isSpecialCharacter() && allowedChars != null && allowedChars.indexOf(c.getCharacter()) != -1)
                break;
        }
    }

    @Override
    public Keys waitForCtrlKC(long timeout) {
        InputCharacter c;
        while (true) {
            try {
                c = terminal.readInterruptable(timeout);
            } catch (ReadInterruptedException ignore) {
                return null;
            }
            if (c == null)
                return null;
            else if (c.isSpecialCharacter() && (c.getSpecialKey() == Keys.CTRL_K || c.getSpecialKey() == Keys.CTRL_C)) {
                notProcessedCharacters.clear();
                return c.getSpecialKey();
            } else
                notProcessedCharacters.add(c);
        }
    }

    /**
     * Shows the prompt text, reads until a character from chars or no character arrives, then
     * erases the prompt by backspacing over its length.
     */
    protected InputCharacter waitForChar(String suggestion, String chars) throws ReadInterruptedException {
        getPrintStream().print(suggestion);
        InputCharacter c;
        do {
            c = terminal.readInterruptable();
        } while (c != null && chars.indexOf(c.getCharacter()) == -1);
        terminal.backspace(suggestion.length());
        return c;
    }

    /**
     * Compares commands case-insensitively token by token, so extra spaces do not matter. With
     * startWith true, text that begins with all of otherCommand's tokens matches; e.g. "SET
     * Delimiter //" matches "set delimiter", but "set" alone does not.
     */
    private boolean isCommand(CommandReader command, String otherCommand, boolean startWith) {
        String text = command.toOneLineString().trim().toLowerCase();
        otherCommand = otherCommand.toLowerCase();
        if (text.equals(otherCommand))
            return true;
        StringTokenizer textTokens = new StringTokenizer(text);
        StringTokenizer otherTokens = new StringTokenizer(otherCommand);
        do {
            if (textTokens.hasMoreTokens() != otherTokens.hasMoreTokens()) {
                if (startWith) {
                    // Text that ran out of tokens first is shorter than otherCommand and never
                    // matches.
                    return ! otherTokens.hasMoreTokens();
                }
                return false;
            }
            if (! textTokens.hasMoreTokens())
                return true;
            if (! textTokens.nextToken().equals(otherTokens.nextToken()))
                return false;
        } while (true);
    }

    @Override
    public boolean isNativeContext(MFSession mfSession) {
        return true;
    }

    @Override
    public void setEncoding(Charset charset) throws UnsupportedEncodingException {
        terminal.setEncoding(charset);
    }

}
