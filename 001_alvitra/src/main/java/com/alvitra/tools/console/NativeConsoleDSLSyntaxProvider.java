/*
 * Exposes console commands as DSL operations bound to a NativeConsole: screen clearing, monochrome
 * and colour settings, command history and recall, the line delimiter, and help. The constructor
 * registers one instance of each nested operation class and then activates the provider with the
 * console. Each operation describes its syntax in its constructor. Its convertDslToSl turns a
 * parsed DSLStatement into a small Definition statement holding the parsed arguments. Its invoke
 * casts that Definition back and acts on the inherited callable console, on the console's command
 * history, or on the shared ConsoleConfiguration.instance(). HelpConsoleOperation also reads the
 * inherited provider to list the visible operations.
 */
package com.alvitra.tools.console;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.HelpDSLOperation;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.TextParameter;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class NativeConsoleDSLSyntaxProvider extends AbstractDSLProvider<NativeConsole> {

    /**
     * Package-private, so only code in this package can build the provider. It registers all
     * twelve operations before the single activate call, so the provider is activated with its
     * full operation set already in place.
     */
    NativeConsoleDSLSyntaxProvider(NativeConsole callable) {
        super("NativeConsoleDSLSyntaxProvider", callable, SuggestionGroup.CONSOLE_OPERATIONS);
        registerOperation(new ClearOperation());
        registerOperation(new SetMonochromeOperation());
        registerOperation(new HelpSlangOperation());
        registerOperation(new HistoryOperation());
        registerOperation(new ClearHistoryOperation());
        registerOperation(new SetHistoryLimitOperation());
        registerOperation(new GetHistoryLimitOperation());
        registerOperation(new RecallOperation());
        registerOperation(new SetDelimiterOperation());
        registerOperation(new GetDelimiterOperation());
        registerOperation(new HelpConsoleOperation());
        registerOperation(new SetColorOperation());

        activate(callable);
    }

    /**
     * Handles "cls": it takes no arguments and asks the console to clear itself, then returns an
     * empty response.
     */
    static class ClearOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "cls";

        ClearOperation() {
            createDSLSyntax(NAME);
            syntax.setAction(NAME);
            syntax.setDescription("Clears the screen.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            callable.clear();
            return new SLResponse();
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new ClearOperation.Definition();
        }

        static class Definition extends AbstractSLStatement {
            Definition() {
                super(NativeConsoleDSLSyntaxProvider.ClearOperation.NAME);
            }
        }
    }

    /**
     * Public, unlike most operations here, and NAME is public too; HelpSlangOperation splices NAME
     * into its help text.
     */
    public static class SetMonochromeOperation extends AbstractDSLOperation<NativeConsole> {
        public static final String NAME = "set monochrome";

        SetMonochromeOperation() {
            createDSLSyntax(NAME);
            syntax.setAction(NAME);
            // The TRUE/FALSE choice is optional, so a bare "set monochrome" also parses.
            ChoiceModifier modifier = new ChoiceModifier().setSyntaxHint(SyntaxHint.SPACE).setRequired(false)
                    .addModifier(new Modifier("TRUE"))
                    .addModifier(new Modifier("FALSE"));
            syntax.addModifier(modifier);
            syntax.setDescription("Set monochrome console.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            // Writes to the process-wide configuration singleton, not to this console instance, so
            // the setting reaches every reader of that configuration.
            ConsoleConfiguration.instance().setMonochrome(((Definition) statement).isMonochrome);
            return new SLResponse();
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            // Only an explicit FALSE turns monochrome off. Both "set monochrome TRUE" and a bare
            // "set monochrome" fall through to true.
            if (statement.getModifier("FALSE").isPresent()) {
                return new Definition(false);
            }
            return new Definition(true);
        }

        static class Definition extends AbstractSLStatement {
            boolean isMonochrome;

            Definition(boolean isMonochrome) {
                super(NativeConsoleDSLSyntaxProvider.SetMonochromeOperation.NAME);
                this.isMonochrome = isMonochrome;
            }
        }
    }

    /**
     * Handles "help slang" (alias "? slang") by returning a fixed block of help text about editor
     * keys, the --More-- pager and the console commands.
     */
    static class HelpSlangOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "help slang";

        HelpSlangOperation() {
            createDSLSyntax(NAME);
            syntax.setAction(NAME);
            syntax.setAlias("? slang");
            syntax.setDescription("Displays help on SLANG tool.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            StringBuilder tmp = new StringBuilder();
            tmp.append("\n");
            tmp.append("SLANG CONSOLE COMMANDS\n");
            tmp.append("======================\n");
            tmp.append("\n");
            tmp.append("Special keys in commands editor\n");
            tmp.append("-------------------------------\n");
            tmp.append("\n");
            tmp.append(" up/down arrows - if input is empty or previous command from not changed not changed - history navigation\n");
            tmp.append("                  otherwise - multiline command navigation\n");
            tmp.append(" ctrl-C         - terinates SLANG applicaion\n");
            tmp.append(" ctrl-K         - interrupts current command execution\n");
            tmp.append(" ESC            - clears current line\n");
            tmp.append(" ctrl-backspace - clears last word\n");
            tmp.append(" ctrl-left      - moves cursor to the previous word\n");
            tmp.append(" ctrl-right     - moves cursor to the next word\n");
            tmp.append(" home           - moves cursor to the begin\n");
            tmp.append(" end            - moves cursor to the end\n");
            tmp.append(" del            - removes symbol on the current position\n");
            tmp.append(" tab            - completes current command\n");
            tmp.append("                  if command has only one completion then this completion is displayed\n");
            tmp.append("                  if there are more then one completion then all possible completions displayed above command line\n");
            tmp.append("                  if <tab> pressed on the completed command then slang tries to make completion for the first command parameter\n");
            tmp.append("                  for example: start acceptor <tab>, all stopped acceptors will be displayed\n");
            tmp.append("\n");
            tmp.append("\n");
            tmp.append("Special keys in --More--\n");
            tmp.append("------------------------\n");
            tmp.append("\n");
            tmp.append(" q              - exit from --More--\n");
            tmp.append(" space/tab      - next screen\n");

            tmp.append("\n");
            tmp.append("\n");
            tmp.append("Special commands\n");
            tmp.append("----------------\n");
            tmp.append("\n");
            tmp.append(" history                - Displays commands history.\n");
            tmp.append(" clear history          - Clears commands history.\n");
            tmp.append(" set history limit      - Sets commands history limit.\n");
            tmp.append(" get history limit      - Displays commands history limit.\n");
            tmp.append(" r:                     - Recalls command from history.\n");
            tmp.append(" cls                    - Clears the screen.\n");
            // The command column is aligned by hand. "set monochrome" is 14 characters, and 9
            // spaces pad it to 23, the same width as "history" (7) plus 16 spaces. Renaming any
            // spliced NAME shifts its description out of line unless the padding is adjusted.
            tmp.append(" " + NativeConsoleDSLSyntaxProvider.SetMonochromeOperation.NAME + "         - Disables colours.\n");
            tmp.append("                          Also colours can be disabled by -nocolor option of command line.\n");
            tmp.append(" " + NativeConsoleDSLSyntaxProvider.SetColorOperation.NAME + "              - Sets the color for a specific displayed entity (error, warning etc).\n");
            tmp.append(" " + NativeConsoleDSLSyntaxProvider.SetDelimiterOperation.NAME + "          - Sets line delimiter.\n");
            tmp.append(" " + NativeConsoleDSLSyntaxProvider.GetDelimiterOperation.NAME + "          - Displays line delimiter.\n");
            tmp.append(" " + NAME + "             - Displays this help.\n");
            tmp.append(" " + NativeConsoleDSLSyntaxProvider.HelpConsoleOperation.NAME + "           - Displays all console commands.\n");
            tmp.append(" " + NativeConsoleDSLSyntaxProvider.HelpConsoleOperation.NAME + " <command> - Displays help for console command.\n");
            tmp.append(" help                   - Displays help in the current context.\n");

            // The whole text goes back as one string in a single response.
            return new SLResponse(tmp.toString());
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new HelpSlangOperation.Definition();
        }

        static class Definition extends AbstractSLStatement {
            Definition() {
                super(NativeConsoleDSLSyntaxProvider.HelpSlangOperation.NAME);
            }
        }
    }

    /**
     * Handles "help console" (alias "? console"), with an optional operation name after it.
     * Without a name it lists every visible console operation. With a name it shows that
     * operation's help, or the operations whose names match it as a prefix.
     */
    static class HelpConsoleOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "help console";

        HelpConsoleOperation() {
            createDSLSyntax(NAME);
            // The parser matches the upper-case action "HELP CONSOLE", while Definition is tagged
            // with the lower-case NAME.
            syntax.setAction("HELP CONSOLE");
            // The operation text sits under a modifier with an empty name, so it is typed straight
            // after the action with only a space between them.
            syntax.addModifier(new Modifier("")
                    .addParameter(new TextParameter("operation").setRequired(false))
                    .setSyntaxHint(SyntaxHint.SPACE));
            syntax.setAlias("? console");
            syntax.addCompletionCommand(NAME);
            syntax.setDescription("help console             - Returns a list of console operations.\nhelp console <operation> - Returns a syntax and description of the specified console operation.");
            syntax.setExamples("help console\nhelp console history\n??");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            HelpConsoleOperation.Definition definition = (HelpConsoleOperation.Definition) statement;
            // The named lookup and the prefix listing both go through the inherited provider with
            // the session, so only operations visible in that session are found.
            if (definition.operation != null) {
                Operation<NativeConsole> operation = provider.getVisibleOperation(definition.operation, session);
                if (operation != null) {
                    return HelpDSLOperation.internalInvokeHelpForOperation(definition.operation, operation, session);
                }
                // no exact match, list the operations matching the given prefix
                Set<String> operations = provider.listVisibleOperations(session, definition.operation);
                if (!operations.isEmpty()) {
                    return new HelpSLResponse().setConsoleOperations(operations);
                }
                // Reached only when the name neither matches a visible operation exactly nor
                // prefixes any, e.g. "help console zzz"; the caller receives an exception instead
                // of a response.
                throw new UnsupportedRequestException("ERROR: Unsupported language request '" + definition.operation + "'.");
            }
            // The null filter lists all visible operations. Each name is followed by a newline, so
            // ["cls", "history"] becomes "cls\nhistory\n", including a trailing newline.
            Set<String> operations = provider.listVisibleOperations(session, null);
            if (!operations.isEmpty()) {
                return new SLResponse(operations.stream().map(name -> name + "\n").collect(Collectors.joining()), true);
            }
            // An empty visible set yields a message rather than an empty string.
            return new SLResponse("There are no operations.");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            // Whether the optional parameter was typed decides which Definition constructor runs;
            // an absent one leaves operation null.
            if (statement.getParameter("operation").isPresent()) {
                return new HelpConsoleOperation.Definition(statement.getParameter("operation").getValue());
            }
            return new HelpConsoleOperation.Definition();
        }

        @Override
        protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
            // Completion offers every visible operation name through the null filter, whatever the
            // user has already typed after the command.
            completions.addAll(provider.listVisibleOperations(session, null));
        }

        static class Definition extends AbstractSLStatement {
            /**
             * Null means no operation was named, which invoke treats as "list everything".
             */
            String operation = null;

            Definition() {
                this(null);
            }

            Definition(String operation) {
                super(NativeConsoleDSLSyntaxProvider.HelpConsoleOperation.NAME);
                this.operation = operation;
            }
        }
    }

    static class HistoryOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "history";

        HistoryOperation() {
            createDSLSyntax(NAME);
            syntax.setAction(NAME);

            syntax.setDescription("Displays commands history.");
        }

        /**
         * Numbers the history entries from 0 in iteration order, with a newline between them but
         * none after the last. For history [cls, history] the output is "0: cls\n1: history", and
         * an empty history gives an empty string. These are the integers that "r:" parses and
         * passes to getCommand.
         */
        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            StringBuilder tmp = new StringBuilder();

            int entity = 0;
            Iterator<String> i = callable.getCommandsHistory().getHistory().iterator();
            while (i.hasNext()) {
                tmp.append(entity++).append(": ").append(i.next());
                if (i.hasNext()) {
                    tmp.append("\n");
                }
            }
            return new SLResponse(tmp.toString());
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new HistoryOperation.Definition();
        }

        static class Definition extends AbstractSLStatement {
            Definition() {
                super(NativeConsoleDSLSyntaxProvider.HistoryOperation.NAME);
            }
        }
    }

    static class ClearHistoryOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "clear history";

        ClearHistoryOperation() {
            createDSLSyntax(NAME);
            syntax.setAction(NAME);
            syntax.setDescription("Clears command history.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            // Clears through the same history object that "history" and "r:" read, so both see an
            // empty history afterwards.
            callable.getCommandsHistory().clear();
            return new SLResponse();
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new ClearHistoryOperation.Definition();
        }

        static class Definition extends AbstractSLStatement {
            Definition() {
                super(NativeConsoleDSLSyntaxProvider.ClearHistoryOperation.NAME);
            }
        }
    }

    static class SetHistoryLimitOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "set history limit";

        SetHistoryLimitOperation() {
            createDSLSyntax(NAME);
            // The limit is an action parameter, so it follows the action directly, e.g. "set
            // history limit 50".
            syntax.setAction(NAME).addActionParameter(new NumericParameter("limit"));
            syntax.setDescription("Sets commands history limit.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            callable.getCommandsHistory().setLimitCount(((Definition) statement).limit);
            return new SLResponse();
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            // Integer.parseInt throws NumberFormatException for text that does not fit an int,
            // such as 3000000000; that exception then leaves convertDslToSl in place of a
            // Definition.
            return new SetHistoryLimitOperation.Definition(Integer.parseInt(statement.getParameter("limit").getValue()));
        }

        static class Definition extends AbstractSLStatement {
            int limit;

            Definition(int limit) {
                super(NativeConsoleDSLSyntaxProvider.SetHistoryLimitOperation.NAME);
                this.limit = limit;
            }
        }
    }

    static class GetHistoryLimitOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "get history limit";

        GetHistoryLimitOperation() {
            createDSLSyntax(NAME);
            syntax.setAction(NAME);
            syntax.setDescription("Gets commands history limit.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            return new SLResponse(Integer.toString(callable.getCommandsHistory().getLimitCount()));
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new GetHistoryLimitOperation.Definition();
        }

        static class Definition extends AbstractSLStatement {
            Definition() {
                super(NativeConsoleDSLSyntaxProvider.GetHistoryLimitOperation.NAME);
            }
        }
    }

    /**
     * Handles "r:", which recalls a history entry either by its number or by its text.
     */
    static class RecallOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "r:";

        /**
         * Offers the full history entries as completions for the recall argument and matches them
         * case-sensitively.
         */
        static class CommandsAdviser implements CompletionAdviser<NativeConsole> {

            @Override
            public List<String> getCompletions(String currentLine, String adviserInput, NativeConsole callable, MFSession session) {
                //
                // History
                //
                return callable.getCommandsHistory().getHistory();
            }

            @Override
            public boolean isCaseSensitive() {
                return true;
            }
        }

        RecallOperation() {
            createDSLSyntax(NAME);
            // No spaces follow the action, so the argument is written directly after it, as in
            // "r:3".
            syntax.setAction(new Action(NAME).setNoSpacesAfter());
            // "Command" is set as the parameter's name, and convertDslToSl reads the value back
            // under that key. The value runs to the end of the command and its quotes are ignored.
            ExpressionParameter commandParameter = new ExpressionParameter("CommandNumber or Command from history");
            commandParameter.setName("Command");
            commandParameter.setIgnoreQuotes(true);
            commandParameter.setEndDelimiterToCommandEnd();
            commandParameter.setCompletionAdviser(new CommandsAdviser());
            syntax.addActionParameter(commandParameter);

            syntax.setDescription("Recalls operation from history with specified number.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            Definition def = (Definition) statement;
            String command = def.command;
            // "r:abc" fails to parse, so "abc" is recalled unchanged. "r:3" returns whatever
            // getCommand(3) gives. If getCommand throws, the catch also swallows it and the
            // numeric text "3" itself is returned. Only a null from getCommand leads to the error
            // branch.
            try {
                // check if command is entity number in history.
                int i = Integer.parseInt(def.command);
                command = callable.getCommandsHistory().getCommand(i);
            } catch (Exception e) {
                // this is just a command
            }
            if (command != null) {
                // The recalled text travels back inside the response with the success flag set.
                return new NativeConsoleDSLSyntaxProvider.RecallResponse(command, true);
            } else {
                // The failure response echoes the original argument, not the null lookup result.
                return new NativeConsoleDSLSyntaxProvider.RecallResponse("Wrong command number: " + def.command, false);
            }
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new Definition(statement.getParameter("Command").getValue());
        }

        static class Definition extends AbstractSLStatement {
            String command;

            Definition(String command) {
                super(NativeConsoleDSLSyntaxProvider.RecallOperation.NAME);
                this.command = command;
            }
        }
    }

	/**
	 * Adds no state or behaviour to SLResponse; only its type tells a recall result apart from
	 * other responses.
	 */
	public static class RecallResponse extends SLResponse {
		public RecallResponse(String s, boolean isOK) {
			super(s, isOK);
		}
	}

    /**
     * Handles "set delimiter" with an optional delimiter expression.
     */
    static class SetDelimiterOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "set delimiter";

        SetDelimiterOperation() {
            createDSLSyntax(NAME);
            // The parser matches the upper-case action, and the delimiter is an optional
            // expression parameter that follows it.
            syntax.setAction("SET DELIMITER").addActionParameter(new ExpressionParameter("delimiter").setRequired(false));
            syntax.setDescription("Sets lines delimiter.");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            // The existing comment covers a missing argument. A given argument is trimmed, so
            // surrounding whitespace never becomes part of the delimiter: " ; " becomes ";".
            if (!statement.getParameter("delimiter").isPresent()) { // no delimiter given means new line
                return new Definition("\n");
            }
            return new Definition(statement.getParameter("delimiter").getValue().trim());
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            callable.setDelimiter(((SetDelimiterOperation.Definition) statement).delimiter);
            return new SLResponse();
        }

        static class Definition extends AbstractSLStatement {
            private String delimiter;

            Definition(String delimiter) {
                // Passes a literal string that equals NAME rather than referencing the constant.
                super("set delimiter");
                this.delimiter = delimiter;
            }
        }
    }

    static class GetDelimiterOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "get delimiter";

        GetDelimiterOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("GET DELIMITER");
            syntax.setDescription("Shows lines delimiter.");
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            // The newline delimiter is shown as the words 'new line'; anything else is shown raw,
            // e.g. "Delimiter: ';'" after "set delimiter ;".
            return new SLResponse("Delimiter: '" + (callable.getDelimiter().equals("\n") ? "new line" : callable.getDelimiter()) + "'");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new GetDelimiterOperation.Definition();
        }

        static class Definition extends AbstractSLStatement {
            Definition() {
                super("get delimiter");
            }
        }
    }

    /**
     * Handles "set <entity> color <color> [intensity]". It stores a terminal colour for the chosen
     * displayed entity in the shared ConsoleConfiguration.
     */
    static class SetColorOperation extends AbstractDSLOperation<NativeConsole> {

        private static final String NAME = "set color";

        SetColorOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("SET");
            // The entity is a predicate with an empty name and seven allowed words. convertDslToSl
            // reads it back through the "ACTION_PREDICATE" modifier.
            syntax.setPredicate(new Predicate("")
                    .addPossibleValues("RESPONSE",
                            "ERROR",
                            "WARNING",
                            "COMPLETION",
                            "BOLD",
                            "ITALIC",
                            "UNDERLINE"));
            syntax.setSubject(new Subject("COLOR").addParameter(new EnumParameter("Color", SetColorOperation.Definition.Color.class)));
            syntax.addModifier(new Modifier("INTENSITY", false).setSyntaxHintSpace());

            syntax.setDescription("Sets the color for the specified displayed entity.");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            SetColorOperation.Definition.StreamType type;
            // The token is compared case-insensitively. RESPONSE, ERROR, WARNING and COMPLETION
            // map to same-named StreamType values, while BOLD, ITALIC and UNDERLINE map to
            // HTML_TAG_B, HTML_TAG_I and HTML_TAG_U.
            String typeModifierValue = statement.getModifier("ACTION_PREDICATE").getToken();

            if (typeModifierValue.equalsIgnoreCase("RESPONSE")) {
                type = SetColorOperation.Definition.StreamType.RESPONSE;
            } else if (typeModifierValue.equalsIgnoreCase("ERROR")) {
                type = SetColorOperation.Definition.StreamType.ERROR;
            } else if (typeModifierValue.equalsIgnoreCase("WARNING")) {
                type = SetColorOperation.Definition.StreamType.WARNING;
            } else if (typeModifierValue.equalsIgnoreCase("COMPLETION")) {
                type = SetColorOperation.Definition.StreamType.COMPLETION;
            } else if (typeModifierValue.equalsIgnoreCase("BOLD")) {
                type = SetColorOperation.Definition.StreamType.HTML_TAG_B;
            } else if (typeModifierValue.equalsIgnoreCase("ITALIC")) {
                type = SetColorOperation.Definition.StreamType.HTML_TAG_I;
            } else if (typeModifierValue.equalsIgnoreCase("UNDERLINE")) {
                type = SetColorOperation.Definition.StreamType.HTML_TAG_U;
            } else {
                // Guards any token outside the seven predicate values, turning it into a
                // ParsingException.
                throw new ParsingException("Invalid StreamType!");
            }

            // The colour name is upper-cased before Enum.valueOf, so "red" works. A name not in
            // Color makes valueOf throw IllegalArgumentException rather than ParsingException.
            SetColorOperation.Definition.Color color = SetColorOperation.Definition.Color.valueOf(statement.getParameter("Color").getValue().toUpperCase());
            // existsModifier is checked before getModifier, so intensity defaults to false when
            // the modifier is absent.
            boolean isIntensity = statement.existsModifier("INTENSITY") && statement.getModifier("INTENSITY").isPresent();

            return new SetColorOperation.Definition(type, color, isIntensity);
        }

        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeoutMsecs) throws Exception {
            SetColorOperation.Definition definition = (SetColorOperation.Definition) statement;
            // INTENSITY ORs in the value 8. RED (4) becomes 12 and WHITE (7) becomes 15, while
            // GRAY is already 8 and stays 8.
            int iColor = definition.color.convertToTerminalFgColor();
            if (definition.isIntensity) {
                iColor |= 8;
            }
            com.alvitra.tools.console.terminal.Color terminalColor = new com.alvitra.tools.console.terminal.Color(iColor, -1);
            // Every one of the seven StreamType values has a case, and each stores the colour in
            // the process-wide configuration singleton.
            switch (definition.streamType) {
                case RESPONSE:
                    ConsoleConfiguration.instance().setResponseColor(terminalColor);
                    break;
                case ERROR:
                    ConsoleConfiguration.instance().setErrorColor(terminalColor);
                    break;
                case WARNING:
                    ConsoleConfiguration.instance().setWarningColor(terminalColor);
                    break;
                case COMPLETION:
                    ConsoleConfiguration.instance().setCompletionColor(terminalColor);
                    break;
                case HTML_TAG_B:
                    ConsoleConfiguration.instance().setHtmlTagBColor(terminalColor);
                    break;
                case HTML_TAG_I:
                    ConsoleConfiguration.instance().setHtmlTagIColor(terminalColor);
                    break;
                case HTML_TAG_U:
                    ConsoleConfiguration.instance().setHtmlTagUColor(terminalColor);
                    break;
            }
            return new SLResponse();
        }

        static class Definition extends AbstractSLStatement {
            SetColorOperation.Definition.StreamType streamType;
            SetColorOperation.Definition.Color color;
            boolean isIntensity;

            /**
             * One value for each entity that convertDslToSl can produce from the predicate token.
             */
            enum StreamType {
                RESPONSE,
                ERROR,
                WARNING,
                COMPLETION,
                HTML_TAG_B,
                HTML_TAG_I,
                HTML_TAG_U
            }

            enum Color {
                BLACK,
                BLUE,
                GREEN,
                RED,
                YELLOW,
                MAGENTA,
                CYAN,
                WHITE,
                GRAY;

                /**
                 * Maps each colour to a fixed integer; the values are not in declaration order,
                 * e.g. CYAN is 3 and YELLOW is 6. Every constant has its own case, so no constant
                 * reaches the default.
                 */
                int convertToTerminalFgColor() {
                    switch (this) {
                        case BLACK: return 0;
                        case BLUE: return 1;
                        case GREEN: return 2;
                        case RED: return 4;
                        case YELLOW: return 6;
                        case MAGENTA: return 5;
                        case CYAN: return 3;
                        case WHITE: return 7;
                        case GRAY: return 8;
                        default: return 0;
                    }
                }
            }

            Definition(SetColorOperation.Definition.StreamType streamType, SetColorOperation.Definition.Color color, boolean isIntensity) {
                super(NativeConsoleDSLSyntaxProvider.SetColorOperation.NAME);
                this.streamType = streamType;
                this.color = color;
                this.isIntensity = isIntensity;
            }
        }
    }
}
