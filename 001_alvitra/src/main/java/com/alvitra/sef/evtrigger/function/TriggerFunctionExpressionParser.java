/*
 * Parses trigger-function expressions from the token stream into expression trees, using an
 * operand stack and an operator stack with priority-driven reduction. readExpression loops over
 * the current token. It turns literals, constants, variables, function calls, new-expressions and
 * raw SQL text into operands and operator tokens into operator nodes, and returns at the first
 * token that cannot continue the expression, leaving that token current. Helper readers for
 * function arguments, types, event ids and embedded SQL recurse into readExpression or scan
 * tokens, and leave the lexer on their closing token so the main loop's trailing read steps past
 * it. In completion mode, reaching the end of input at several points hands candidates to the base
 * parser's completer or throws a completion exception.
 */
package com.alvitra.sef.evtrigger.function;

import com.alvitra.ds.parser.completion.FunctionUnitCompleter;
import com.alvitra.runtime.mf.operation.edl.parser.EventIdCompleter;
import com.alvitra.runtime.mf.operation.edl.parser.SdoTypeCompleter;
import com.alvitra.sef.evtrigger.function.arrays.ArrayElementAccessOperation;
import com.alvitra.sef.evtrigger.function.condition.AbstractBinaryCondition;
import com.alvitra.sef.evtrigger.function.condition.AndCondition;
import com.alvitra.sef.evtrigger.function.condition.EqualsCondition;
import com.alvitra.sef.evtrigger.function.condition.GreaterThanCondition;
import com.alvitra.sef.evtrigger.function.condition.GreaterThanOrEqualsCondition;
import com.alvitra.sef.evtrigger.function.condition.InstanceofCondition;
import com.alvitra.sef.evtrigger.function.condition.LessThanCondition;
import com.alvitra.sef.evtrigger.function.condition.LessThanOrEqualsCondition;
import com.alvitra.sef.evtrigger.function.condition.NotCondition;
import com.alvitra.sef.evtrigger.function.condition.NotEqualsCondition;
import com.alvitra.sef.evtrigger.function.condition.OrCondition;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.ConstantExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionArgumentsException;
import com.alvitra.sef.evtrigger.function.expression.OpenBracketExpression;
import com.alvitra.sef.evtrigger.function.expression.VariableAccessorExpression;
import com.alvitra.sef.evtrigger.function.expression.function.AbstractFunctionExpression;
import com.alvitra.sef.evtrigger.function.expression.function.DataspaceFunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractOperationExpression;
import com.alvitra.sef.evtrigger.function.expression.operation.AssignmentOperationExpression;
import com.alvitra.sef.evtrigger.function.expression.operation.CastOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.DecrementOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.DegreeOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.DivOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.IncrementOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.MinusOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.MulOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.NegativeOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.PrefixDecrementOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.PrefixIncrementOperation;
import com.alvitra.sef.evtrigger.function.expression.operation.SumOperation;
import com.alvitra.sef.evtrigger.function.fields.DotOperation;
import com.alvitra.sef.evtrigger.function.fields.EnumExpression;
import com.alvitra.sef.evtrigger.function.fields.EnumValueAccessorExpression;
import com.alvitra.sef.evtrigger.function.fields.FieldMethodAccessExpression;
import com.alvitra.sef.evtrigger.function.fields.NewEventExpression;
import com.alvitra.sef.evtrigger.function.fields.NewExpression;
import com.alvitra.sef.evtrigger.function.statement.RaiseEventStatement;
import com.alvitra.sef.evtrigger.function.statement.StatementBlock;
import com.alvitra.sef.evtrigger.function.types.EnumType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.tools.lexer.BufferUtils;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.Token;
import com.alvitra.tools.lexer.TokenType;
import com.alvitra.tools.parser.AbstractParser;
import com.alvitra.tools.parser.ParserCompletionException;
import com.alvitra.tools.parser.ParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Abstract base that holds the expression-level parsing; concrete parsers extend it and share one
 * parser context for semantic type, variable, function and event lookups.
 */
public abstract class TriggerFunctionExpressionParser extends AbstractParser<TriggerFunctionTokenType> {

    /**
     * Consulted for semantic type names and variable lookups, and handed to completers and
     * function lookups.
     */
    protected TriggerFunctionParserContext parserContext;

    /**
     * Registers the token type enum with the base parser and keeps the context; the constructor is
     * package-private, so only code in this package can create parsers.
     */
    TriggerFunctionExpressionParser(TriggerFunctionParserContext parserContext) throws ParserException {
        super(TriggerFunctionTokenType.class);
        this.parserContext = parserContext;
    }

    public TriggerFunctionParserContext getParserContext() {
        return parserContext;
    }

    /**
     * Advances past a run of consecutive semicolons, which may be empty; the first other token
     * stays current.
     */
    public void skipSemicolons() throws LexerException {
        // skip semicolons
        while (lexer.isCurrentToken(CommonTokenType.SEMICOLON)) {
            lexer.readToken();
        }
    }

    /**
     * Working state of one readExpression call: operands and pending operators are kept on
     * separate stacks, and every item pushed gets the enclosing block as its parent.
     */
    private static class ExpressionsStack {

        private Stack<AbstractExpression> operandsStack = new Stack<AbstractExpression>();

        private Stack<AbstractOperationExpression> expressionsStack = new Stack<AbstractOperationExpression>();

        /**
         * Most recent item pushed on either stack, or null before the first push; readExpression
         * uses it to tell unary from binary minus, postfix from prefix increment, casts from plain
         * brackets, and member names after a dot.
         */
        private AbstractExpression lastAdded = null;

        private StatementBlock parentBlock;

        ExpressionsStack(StatementBlock parentBlock) {
            this.parentBlock = parentBlock;
        }

        /**
         * Pushes an operator without resolving any pending ones; readExpression uses this for
         * bracket markers, casts and the assignment half of a compound assignment.
         */
        public void pushExpression(AbstractOperationExpression expression) {
            expressionsStack.add(expression);
            expression.setParentBlock(parentBlock);
            lastAdded = expression;
        }

        public void pushOperand(AbstractExpression expression) {
            operandsStack.add(expression);
            expression.setParentBlock(parentBlock);
            lastAdded = expression;
        }

        /**
         * Peeks at the top operator, returning null instead of throwing when the stack is empty.
         */
        public AbstractOperationExpression getLastExpression() {
            if (expressionsStack.size() > 0) {
                return expressionsStack.get(expressionsStack.size() - 1);
            } else {
                return null;
            }
        }

        /**
         * Peeks at the top operand, returning null when there is none.
         */
        public AbstractExpression getLastOperand() {
            if (operandsStack.size() > 0) {
                return operandsStack.get(operandsStack.size() - 1);
            } else {
                return null;
            }
        }

        /**
         * Unlike the peek methods, this throws EmptyStackException from java.util.Stack when
         * nothing is left to pop.
         */
        public AbstractOperationExpression popExpression() {
            return expressionsStack.pop();
        }

        public AbstractExpression popOperand() {
            return operandsStack.pop();
        }

        /**
         * Returns the live stack, not a copy; buildExpression tests its size directly.
         */
        public Stack<AbstractOperationExpression> getExpressions() {
            return expressionsStack;
        }

        /**
         * Also the live stack: operators receive it through setArguments to take their arguments
         * from it.
         */
        public Stack<AbstractExpression> getOperands() {
            return operandsStack;
        }

        public AbstractExpression getLastAdded() {
            return lastAdded;
        }

        /**
         * Resolves pending operators before pushing a new one. Each popped operator is given the
         * live operand stack to take its arguments from, then goes back as a single operand. Equal
         * priorities are resolved too, so operators of one level are reduced in the order they
         * were read.
         */
        public void pushExpressionWithResolvingPrevious(AbstractOperationExpression expression) throws ExpressionArgumentsException {
            // resolve previous operations whose priority is not lower than the new one
            while (getLastExpression() != null) {
                AbstractOperationExpression previousExpression = getLastExpression();
                // The loop stops at a priority value of -1, the kind buildExpression reports as an
                // unexpected open bracket, so a group's operators stay apart from those outside
                // it; it also stops at PRIORITY0, which waits for a close bracket or
                // buildExpression, and at any strictly lower priority.
                if (previousExpression.getPriority().getValue() == -1 ||
                        previousExpression.getPriority().getValue() < expression.getPriority().getValue() ||
                        previousExpression.getPriority() == Priority.PRIORITY0) {
                    break;
                }
                // The reduced operator replaces its arguments with itself as one operand, so the
                // operators read later see it as a single argument.
                popExpression();
                previousExpression.setArguments(getOperands());
                pushOperand(previousExpression);
            }
            pushExpression(expression);
        }
    }

    /**
     * Callback that may throw LexerException; readSqlQueryExpression runs it to consume a prelude
     * before scanning the query body.
     */
    interface RunnableWithExpcetion {
        void run() throws LexerException;
    }

    /**
     * Reads an expression starting at the current token.
     *
     * @param block
     * @return
     * @throws ParserException
     * @throws LexerException
     */
    public AbstractExpression readExpression(StatementBlock block) throws ParserException, LexerException {
        // Starts a fresh bracket counter at zero, so a close bracket this expression did not open
        // ends it.
        return readExpression(block, new int[]{0});
    }

    /**
     * Reads an expression starting at the current token, tracking the number of opened brackets.
     *
     * @param block
     * @param openedBrackets
     * @return
     * @throws ParserException
     * @throws LexerException
     */
    public AbstractExpression readExpression(StatementBlock block, int[] openedBrackets) throws ParserException, LexerException {
        // If the cursor is already at the end of input in completion mode, function unit names and
        // variables are offered before anything is parsed; unlike the later completion calls, this
        // one passes throwException(false).
        if (isCompleteMode && lexer.isAtEnd()) {
            new AbstractParser.PrefixParserCompleter()
                    .completers(new FunctionUnitCompleter(block.getStatementContext().getFunctionsUnitsManager().listFunctionUnits()),
                            new TriggerFunctionVariableCompleter(block.getStatementContext().getVariablePool()))
                    .throwException(false)
                    .spaceFirst(false)
                    .withRead(false)
                    .complete();
        }

        // The bracket counter is a one-element array, so the cast and close-bracket branches can
        // change it in place and a caller passing its own array sees the count afterwards. Each
        // branch leaves the lexer on the last token it used and the read at the bottom of the loop
        // advances; branches that return skip that read, so the token that ended the expression
        // stays current for the caller.
        ExpressionsStack stack = new ExpressionsStack(block);
        try {
            while (true) {
                Token<TriggerFunctionTokenType> token = lexer.getCurrentToken();
                // Input ends right after an operator other than a dot, which has member completion
                // of its own, so the next operand can only be a function unit or a variable; those
                // are offered.
                if (isCompleteMode && lexer.isAtEnd() && stack.getLastAdded() instanceof AbstractOperationExpression &&
                        !(stack.getLastAdded() instanceof DotOperation)) {
                    new AbstractParser.PrefixParserCompleter()
                            .completers(new FunctionUnitCompleter(block.getStatementContext().getFunctionsUnitsManager().listFunctionUnits()),
                                    new TriggerFunctionVariableCompleter(block.getStatementContext().getVariablePool()))
                            .throwException(true)
                            .spaceFirst(false)
                            .withRead(false)
                            .complete();
                }
                // Common tokens are punctuation and operators; the else branch handles this
                // grammar's own keywords.
                if (token.isCommon()) {
                    switch (token.getCommonType()) {
                        case PLUS_ASSIGN:
                        case MINUS_ASSIGN:
                        case ASTERISK_ASSIGN:
                        case DIVIDE_ASSIGN:
                        case PLUS:
                        case MINUS:
                        case ASTERISK:
                        case DIVIDE:
                        case CIRCUMFLEX:
                        case EQUALS:
                        case NOT_EQUALS:
                        case LESS_THAN:
                        case GREATER_THAN:
                        case LESS_THAN_OR_EQUALS:
                        case GREATER_THAN_OR_EQUALS:
                        case DOUBLE_OR:
                        case DOUBLE_AND:
                        case NOT_OPERAND:
                        case ASSIGNMENT_OPERAND:
                        case DOUBLE_PLUS:
                        case DOUBLE_MINUS:
                            // Completion is attempted when the operator is the last token. There
                            // is no break after this block, so every operator listed above falls
                            // through into the DOT case to build its node.
                            if (isCompleteMode && lexer.isAtEnd()) {
                                new AbstractParser.PrefixParserCompleter()
                                        .completers(new FunctionUnitCompleter(block.getStatementContext().getFunctionsUnitsManager().listFunctionUnits()),
                                                new TriggerFunctionVariableCompleter(block.getStatementContext().getVariablePool()))
                                        .throwException(true)
                                        .spaceFirst(false)
                                        .withRead(true)
                                        .complete();
                            }
                        case DOT: {
                            // processExpression
                            AbstractOperationExpression expression = null;
                            switch (token.getCommonType()) {
                                case PLUS_ASSIGN:
                                case MINUS_ASSIGN:
                                case ASTERISK_ASSIGN:
                                case DIVIDE_ASSIGN:
                                    // A compound assignment needs an assignable left side as the
                                    // item just read; anything else rejects the token.
                                    if (!(stack.getLastAdded() instanceof AssignableExpression)) {
                                        throw unexpectedToken();
                                    }
                                    // The same target object is pushed a second time, so the stack
                                    // holds it once for the assignment and once as the left
                                    // operand of the arithmetic node chosen below; a += b is thus
                                    // built with the shape of a = a + b.
                                    stack.pushOperand(stack.getLastAdded());

                                    // assignment
                                    expression = new AssignmentOperationExpression();
                                    setExpressionPosition(expression);
                                    // The assignment node goes on without resolution, and the
                                    // arithmetic node chosen next is pushed with resolution after
                                    // the outer switch.
                                    stack.pushExpression(expression);

                                    switch (token.getCommonType()) {
                                        case PLUS_ASSIGN:
                                            expression = new SumOperation();
                                            break;
                                        case MINUS_ASSIGN:
                                            expression = new MinusOperation();
                                            break;
                                        case ASTERISK_ASSIGN:
                                            expression = new MulOperation();
                                            break;
                                        case DIVIDE_ASSIGN:
                                            expression = new DivOperation();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case PLUS:
                                    expression = new SumOperation();
                                    break;
                                case MINUS:
                                    // Minus is unary when no operand can precede it: at the start,
                                    // after an assignment, after an open bracket or after a binary
                                    // condition. For example, x = -y yields NegativeOperation,
                                    // while x - y yields MinusOperation.
                                    if (stack.getLastAdded() == null || stack.getLastAdded() instanceof AssignmentOperationExpression ||
                                            stack.getLastAdded() instanceof OpenBracketExpression ||
                                            stack.getLastAdded() instanceof AbstractBinaryCondition) {
                                        expression = new NegativeOperation();
                                    } else {
                                        expression = new MinusOperation();
                                    }
                                    break;
                                case ASTERISK:
                                    expression = new MulOperation();
                                    break;
                                case DIVIDE:
                                    expression = new DivOperation();
                                    break;
                                case CIRCUMFLEX:
                                    expression = new DegreeOperation();
                                    break;
                                case EQUALS:
                                    expression = new EqualsCondition();
                                    break;
                                case NOT_EQUALS:
                                    expression = new NotEqualsCondition();
                                    break;
                                case LESS_THAN:
                                    expression = new LessThanCondition();
                                    break;
                                case GREATER_THAN:
                                    expression = new GreaterThanCondition();
                                    break;
                                case LESS_THAN_OR_EQUALS:
                                    expression = new LessThanOrEqualsCondition();
                                    break;
                                case GREATER_THAN_OR_EQUALS:
                                    expression = new GreaterThanOrEqualsCondition();
                                    break;
                                case DOUBLE_OR:
                                    expression = new OrCondition();
                                    break;
                                case DOUBLE_AND:
                                    expression = new AndCondition();
                                    break;
                                case NOT_OPERAND:
                                    expression = new NotCondition();
                                    break;
                                case ASSIGNMENT_OPERAND:
                                    expression = new AssignmentOperationExpression();
                                    break;
                                case DOUBLE_PLUS:
                                    // After an assignable operand, such as a variable in i++, ++
                                    // is postfix; anywhere else it is taken as prefix and applies
                                    // to the operand that follows, as in ++i.
                                    if (stack.getLastAdded() instanceof AssignableExpression) {
                                        expression = new IncrementOperation();
                                    } else {
                                        expression = new PrefixIncrementOperation();
                                    }
                                    break;
                                case DOUBLE_MINUS:
                                    if (stack.getLastAdded() instanceof AssignableExpression) {
                                        expression = new DecrementOperation();
                                    } else {
                                        expression = new PrefixDecrementOperation();
                                    }
                                    break;
                                case DOT:
                                    expression = new DotOperation();
                                    // if we in completion, we add some field to completer
                                    if (isCompleteMode && lexer.isAtEnd()) {
                                        setExpressionPosition(expression);
                                        stack.pushExpressionWithResolvingPrevious(expression);
                                        stack.pushOperand(setExpressionPosition(new FieldMethodAccessExpression("")));
                                        DotOperation dotOperation = (DotOperation)expression;
                                        dotOperation.setArguments(stack.getOperands());
                                        dotOperation.setParentBlock(block);
                                        throw new ParserDotCompletionException(dotOperation);
                                    }
                                // A dot outside completion mode arrives here and is pushed like
                                // any other operator.
                                default:
                                    break;
                            }
                            // For compound assignments this is the arithmetic node; its position
                            // is the operator token.
                            setExpressionPosition(expression);
                            stack.pushExpressionWithResolvingPrevious(expression);
                            break;
                        }
                        case LITERAL: {
                            // cast to a semantic type: "(" TypeName [ "[]" ] ")"
                            if (stack.getLastAdded() instanceof OpenBracketExpression &&
                                    stack.getLastExpression() instanceof OpenBracketExpression &&
                                    parserContext.existsSemanticType(token.getValue())) {
                                // The bracket just pushed belongs to the cast, not to a group, so
                                // the counter is lowered to undo its earlier increment. The cast
                                // node later replaces the bracket marker on the operator stack.
                                openedBrackets[0]--;
                                boolean isArray = false;
                                lexer.readToken();
                                // An optional [] right after the type name marks an array cast, as
                                // in (Order[]) x; the [ must be followed at once by ].
                                if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) {
                                    lexer.readToken(CommonTokenType.CLOSE_SQUARE_BRACKET);
                                    lexer.readToken();
                                    isArray = true;
                                }
                                // The cast must close right after the type; the read at the bottom
                                // of the loop steps past this bracket.
                                if (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                                    throw unexpectedToken(new TokenType[]{CommonTokenType.CLOSE_BRACKET});
                                }

                                // Removing the bracket marker here means this close bracket never
                                // reaches the CLOSE_BRACKET branch. The cast spans from the marker
                                // to the current position and is pushed without resolution, so it
                                // waits on the stack for the operand that follows.
                                AbstractOperationExpression openBracket = stack.popExpression();
                                AbstractOperationExpression expression = new CastOperation(token.getValue(), isArray);
                                expression.setBeginEndPositions(openBracket.getBeginPosition(), lexer.getCurrentPosition());
                                stack.pushExpression(expression);
                            } else if (!processExpressionLiteral(block, stack, token.getValue())) {
                                return buildExpression(stack, true);
                            }
                            break;
                        }
                        case STRING_LITERAL: {
                            stack.pushOperand(setExpressionPosition(new ConstantExpression(token.getValue(), TypeFactory.STRING)));
                            break;
                        }
                        case OPEN_BRACKET: {
                            // A bracket right after a member name makes it a method call. Its
                            // arguments are read up to the closing bracket, with raw SQL accepted
                            // for a member named query, and the loop-end read moves past that
                            // bracket.
                            if (stack.getLastAdded() instanceof FieldMethodAccessExpression) {
                                FieldMethodAccessExpression e = (FieldMethodAccessExpression) stack.getLastAdded();
                                e.setArguments(readFunctionArguments(block, e.getFieldName().equals("query")));
                            } else {
                                // Otherwise the bracket opens a group: a marker goes on the
                                // operator stack and the counter records one more bracket that
                                // this expression must close.
                                stack.pushExpression((AbstractOperationExpression) setExpressionPosition(new OpenBracketExpression()));
                                openedBrackets[0]++;
                            }
                            break;
                        }
                        case OPEN_SQUARE_BRACKET: {
                            // Index access such as a[i + 1]: the index is parsed by a nested call
                            // with its own bracket counter. That call stops at the closing square
                            // bracket as a terminator and leaves it current for the loop-end read.
                            int beginPosition = lexer.getCurrentTokenPosition();
                            lexer.readToken();

                            AbstractExpression indexExpression = readExpression(block);
                            lexer.readIfCurrentToken(CommonTokenType.CLOSE_CURLY_BRACKET);
                            ArrayElementAccessOperation arrayElementAccessOperation = new ArrayElementAccessOperation();

                            arrayElementAccessOperation.setBeginEndPositions(beginPosition, lexer.getCurrentTokenPosition());

                            // Pending operators that are not of lower priority are resolved before
                            // the index operand is pushed, so they take their arguments from what
                            // was read before the bracket. The index then sits on top of the
                            // operand stack for the access node.
                            stack.pushExpressionWithResolvingPrevious(arrayElementAccessOperation);
                            stack.pushOperand(indexExpression);

                            break;
                        }
                        case CLOSE_BRACKET: {
                            // A count below zero means this bracket was opened outside this
                            // expression, for example the one closing a function's argument list,
                            // so it is left current for the caller.
                            openedBrackets[0]--;
                            if (openedBrackets[0] < 0) {
                                return buildExpression(stack, true);
                            }

                            AbstractOperationExpression expression = null;
                            boolean processed = false;
                            // Reduces every operator of non-negative priority down to the first
                            // one with a negative priority, the group's open bracket marker, which
                            // is popped and dropped.
                            while ((expression = stack.popExpression()).getPriority().getValue() >= 0) {
                                processed = true;
                                expression.setArguments(stack.getOperands());
                                stack.pushOperand(expression);
                            }
                            // Only a group that reduced at least one operator is marked. In (a +
                            // b) the sum is marked as bracketed, while in (a) nothing is reduced
                            // and a stays unmarked.
                            if (processed) {
                                stack.getLastOperand().setInBrackets(true);
                            }
                            break;
                        }
                        // These tokens always end an expression without being consumed, so
                        // argument lists and index access can act on them.
                        case COMMA:
                        case SEMICOLON:
                        case CLOSE_SQUARE_BRACKET:
                        case COLON:
                            return buildExpression(stack, true);
                        // Any other common token also ends the expression and stays current.
                        default:
                            return buildExpression(stack, true);
                    }
                } else {
                    switch (token.getCustomType()) {
                        case STRING:
                        case INT:
                        case INTEGER:
                        case SHORT:
                        case LONG:
                        case FLOAT:
                        case DOUBLE:
                        case BIGDECIMAL:
                        case BIGINT:
                        case BIGINTEGER:
                        case BOOLEAN:
                        case CHAR:
                        case BYTE:
                        case DATE:
                        case SQL_DATE:
                        case SQL_TIMESTAMP:
                        case EVENT:
                        case OBJECT:
                        case LIST:
                        case SET:
                        case COLLECTION:
                        case MAP:
                        case ENTRY:
                        case DATASPACE:
                        case SERVICE:
                        case RUNTIME:
                        case BLOCKING_QUEUE:
                        case EVENT_QUEUE:
                        case AUDIT_QUEUE:
                        case MESSAGE_QUEUE:
                        case PROCESS_QUEUE:
                        case TABLE:
                        case EVENT_TABLE:
                        case FILE_TABLE:
                        case VIRTUAL_TABLE:
                        case DIRECTORY:
                        case VIEW:
                        case SOURCE_STREAM:
                        case ROW:
                        case ROWSET:
                        case ROWARRAY: {
                            // A built-in type keyword directly after an open bracket is a cast, as
                            // in (int) x. As with semantic-type casts, the bracket counter is
                            // lowered and the marker is replaced by the cast node.
                            if ((stack.getLastAdded() instanceof OpenBracketExpression && stack.getLastExpression() instanceof OpenBracketExpression)) {
                                openedBrackets[0]--;
                                Type<?> type = TypeFactory.getType(token.getCustomType());
                                // readType steps past the type name, an optional BigDecimal
                                // precision and an optional [], and leaves the lexer on the token
                                // after them, which must be the close bracket.
                                type = readType(type);
                                AbstractOperationExpression openBracket = null;
                                if (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                                    throw unexpectedToken(new TokenType[]{CommonTokenType.CLOSE_BRACKET});
                                }

                                // The cast is pushed without resolution, so it waits on the stack
                                // for its operand.
                                openBracket = stack.popExpression();
                                AbstractOperationExpression expression = new CastOperation(type);
                                expression.setBeginEndPositions(openBracket.getBeginPosition(), lexer.getCurrentPosition());
                                stack.pushExpression(expression);
                                break;
                            }
                            // Outside a cast, a type keyword is accepted only if
                            // processExpressionLiteral can resolve it, for example as a member
                            // name after a dot; otherwise it is an error here.
                            if (processExpressionLiteral(block, stack, token.getValue())) {
                                break;
                            }
                            throw unexpectedToken();
                        }
                        case TRUE:
                        case FALSE: {
                            // The constant keeps the keyword text as its value, typed boolean.
                            stack.pushOperand(setExpressionPosition(new ConstantExpression(token.getValue(), TypeFactory.BOOLEAN)));
                            break;
                        }
                        case NULL:
                            stack.pushOperand(setExpressionPosition(new ConstantExpression(null, TypeFactory.NULLTYPE)));
                            break;
                        case NEW:
                            // readNewExpression leaves the lexer on the closing bracket or square
                            // bracket of the new expression, which the loop-end read consumes.
                            stack.pushOperand(readNewExpression(block));
                            break;
                        case INSTANCEOF: {
                            InstanceofCondition expression = new InstanceofCondition();
                            setExpressionPosition(expression);
                            // Pushed as an operator; the name that follows is accepted by
                            // processExpressionLiteral's instanceof branch only if it is a known
                            // semantic type.
                            stack.pushExpressionWithResolvingPrevious(expression);
                            break;
                        }

                        case EXEC: {
                            // An exec block is taken as raw text. The prelude consumes exec,
                            // block, an optional for, an optional string literal and the opening
                            // brace, and the scan stops at the matching close brace. The captured
                            // text starts at exec and is closed with the appended }.
                            stack.pushOperand(
                                    readSqlQueryExpression(block, '}', () -> {
                                                lexer.readCurrentToken(TriggerFunctionTokenType.EXEC);
                                                lexer.readCurrentToken("block");
                                                lexer.readIfCurrentToken("for");
                                                lexer.readIfCurrentToken(CommonTokenType.STRING_LITERAL);
                                                lexer.readCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET);
                                            },
                                            "}"));
                            // The query reader rewinds to the closing brace's position, so the
                            // brace is read again here as a required token, and the loop-end read
                            // moves past it.
                            lexer.readToken(CommonTokenType.CLOSE_CURLY_BRACKET);
                            break;
                        }

                        case SELECT:
                        case INSERT:
                        case UPDATE:
                        case DELETE:
                        case CREATE:
                        case DROP:
                        case CALL:
                        case START:
                        case COMMIT:
                        case ROLLBACK:
                        case SAVEPOINT:
                            // After a dot these keywords are member names, as in x.select;
                            // anywhere else they begin an SQL statement.
                            if (stack.getLastAdded() instanceof DotOperation) {
                                if (!processExpressionLiteral(block, stack, token.getValue())) {
                                    return buildExpression(stack, true);
                                }
                            } else {
                                // Inside brackets the statement ends at the unmatched close
                                // bracket; otherwise it ends at a semicolon, and an unmatched
                                // close bracket is an error. The whole statement becomes a call to
                                // the default dataspace's query function.
                                stack.pushOperand(
                                        readSqlQueryExpression(
                                                block,
                                                stack.getLastAdded() instanceof OpenBracketExpression ? ')' : '\0',
                                                null,
                                                ""));

                            }
                            break;

                        default:
                            // Identifiers and other keyword tokens are resolved as literals;
                            // anything that cannot be resolved ends the expression.
                            if (!processExpressionLiteral(block, stack, token.getValue())) {
                                return buildExpression(stack, true);
                            }
                    }
                }
                // Advances to the next token for the next iteration.
                lexer.readToken();
            }
        } catch (ExpressionArgumentsException ex) {
            // Argument errors raised while operators take their operands are reported at the start
            // of the faulty expression, with a one-based column within its line.
            int pos = ex.getExpression().getBeginPosition();
            String message = ex.getMessage() + " At position " + (lexer.getPositionInLine(pos) + 1) + ".";
            throw parserException(pos, message);
        }
    }

    /**
     * Reduces every remaining operator in stack order and requires exactly one operand to be left,
     * which is the finished expression tree. A bracket marker still on the stack means an unclosed
     * group, as in (a + b followed by a semicolon.
     */
    private AbstractExpression buildExpression(ExpressionsStack stack, boolean throwUnexpectedToken)
            throws ParserException, ExpressionArgumentsException {
        AbstractOperationExpression expression = null;
        while (stack.getExpressions().size() > 0) {
            expression = stack.popExpression();
            if (expression.getPriority().getValue() == -1) {
                throw parserException(
                        expression.getBeginPosition(), "Failed to parse expression, unexpected open bracket.");
            }
            expression.setArguments(stack.getOperands());
            stack.pushOperand(expression);
        }
        // Zero operands, such as the empty second argument in f(a,), or several, such as two
        // variables with no operator between them, fail here. Every call in this class passes
        // true, which gives an unexpected-token error.
        if (stack.getOperands().size() != 1) {
            if (throwUnexpectedToken) {
                throw unexpectedToken();
            } else {
                throw parserException(
                        stack.getLastOperand().getBeginPosition(),
                        "Failed to parse expression, stack size is " + stack.getOperands().size());
            }
        }
        return stack.popOperand();
    }

    /**
     * Resolves an identifier into an operand and reports whether it could. Branches are tried in
     * order: a preceding dot or instanceof first, then variables, function units, semantic types,
     * enum constants, numbers and last default-dataspace function calls. So a variable hides a
     * function unit of the same name. On false the lexer is left on the literal's token, so the
     * caller can end the expression there.
     */
    private boolean processExpressionLiteral(StatementBlock block, ExpressionsStack stack, String literal)
            throws ParserException, LexerException, ExpressionArgumentsException {
        Type<?> type = null;
        if (stack.getLastAdded() instanceof DotOperation) {
            stack.pushOperand(setExpressionPosition(new FieldMethodAccessExpression(literal)));
            // While completing, a member name that runs to the end of input with no trailing space
            // is treated as a partial name: the dot takes its operands and is thrown for member
            // completion.
            if (isCompleteMode && lexer.isAtEnd() && !BufferUtils.isSpace(lexer.getLastChar())) {
                DotOperation dotOperation = (DotOperation) stack.getLastExpression();
                dotOperation.setArguments(stack.getOperands());
                dotOperation.setParentBlock(block);
                throw new ParserDotCompletionException(dotOperation);
            }
        } else if (stack.getLastAdded() instanceof InstanceofCondition) {
            // After instanceof, only a known semantic type name can follow; any other name ends
            // the expression.
            if (!parserContext.existsSemanticType(literal)) {
                return false;
            }
            // The type name becomes a string constant operand of the instanceof condition.
            stack.pushOperand(new ConstantExpression(literal, TypeFactory.STRING));
        } else if (block.getVariablePool().existsVariable(parserContext, literal)) {
            stack.pushOperand(setExpressionPosition(
                    VariableAccessorExpression.create(block.getVariablePool().getVariable(parserContext, literal))));
        } else if (block.getStatementContext().getFunctionsUnitsManager().existsFunctionUnit(literal)) {
            stack.pushOperand(readFunctionInUnit(block, literal));
        } else if (parserContext.existsSemanticType(literal)) {
            stack.pushOperand(setExpressionPosition(new EnumExpression(literal)));
        } else if (stack.getLastOperand() != null &&
                stack.getLastOperand().getResultType() instanceof EnumType &&
                (stack.getLastAdded() instanceof AssignmentOperationExpression ||
                        stack.getLastAdded() instanceof EqualsCondition ||
                        stack.getLastAdded() instanceof NotEqualsCondition)) {
            // A bare name assigned to or compared with an enum-typed operand is read as one of
            // that enum's values, as in state == OPEN when state has an enum type.
            stack.pushOperand(setExpressionPosition(
                    new EnumValueAccessorExpression(stack.getLastOperand().getResultType(), literal)));
        } else if ((type = TypeFactory.defineNumberType(literal)) != null) {
            // Numeric text gets the numeric type that TypeFactory derives from it.
            stack.pushOperand(setExpressionPosition(new ConstantExpression(literal, type)));
        } else {
            // As a last resort the name may be a function of the default dataspace called without
            // a unit prefix, as in name(...). The positions are saved so the lexer can be rewound
            // if no bracket follows.
            int currentPosition = lexer.getCurrentPosition();
            int currentTokenPosition = lexer.getCurrentTokenPosition();
            lexer.readToken();
            // check function for default dataspace
            if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                AbstractFunctionExpression functionExpression = block.getStatementContext().getDefaultDataspaceFunctionsUnit()
                        .createDataspaceFunction(literal);
                functionExpression.setArguments(readFunctionArguments(block, literal.equals("query")));
                // The span ends at the end of the name, captured before the lookahead read.
                functionExpression.setBeginEndPositions(currentTokenPosition, currentPosition);
                stack.pushOperand(functionExpression);
            } else {
                // go back
                lexer.rewind(currentTokenPosition);
                lexer.readToken();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads an event id written as [id] and returns its text, leaving the lexer on the closing
     * square bracket. In completion mode at end of input, a failing read of the id is tolerated
     * and candidate ids are offered, filtered by the event model: all ids for null, otherwise only
     * events, advisories or exceptions.
     */
    protected String readEventId(RaiseEventStatement.EventModel eventModel) throws LexerException, ParserException {

        if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) {
            try {
                lexer.readToken(CommonTokenType.EVENT_ID);
            } catch (LexerException e) {
                // Outside completion mode, or before the end of input, a malformed id is rethrown
                // unchanged.
                if (!lexer.isAtEnd() || !isCompleteMode) {
                    throw e;
                }
            }
            if (lexer.isAtEnd() && isCompleteMode) {
                EventIdCompleter completer = new EventIdCompleter(parserContext).inBrackets(true);
                if (eventModel == null) {
                    completer.withAll();
                } else {
                    if (eventModel == RaiseEventStatement.EventModel.EVENT) {
                        completer.onlyEvents();
                    } else if (eventModel == RaiseEventStatement.EventModel.ADVISORY) {
                        completer.onlyAdvisories();
                    } else if (eventModel == RaiseEventStatement.EventModel.EXCEPTION) {
                        completer.onlyExceptions();
                    }
                }
                // The completion prefix is the bracket plus the partial id; if the completer does
                // not throw, an unexpected-token error names the expected form.
                new AbstractParser.PrefixParserCompleter().completers(completer).throwException(true)
                        .spaceFirst(false).withRead(false).complete("[" + lexer.getCurrentToken().getValue());
                throw unexpectedToken("<existing event id>");
            }
            String eventId = lexer.getCurrentToken().getValue();

            // The id text is taken before the closing bracket is required.
            lexer.readToken(CommonTokenType.CLOSE_SQUARE_BRACKET);
            return eventId;
        }
        // Anything other than an opening square bracket is rejected with that bracket as the
        // expected token.
        throw unexpectedToken(new TokenType[]{CommonTokenType.OPEN_SQUARE_BRACKET});
    }

    /**
     * Parses the three forms of new: new [eventId] for an event, new Type(args) for an object and
     * new Type[size] for an array. It starts on the new keyword and leaves the lexer on the final
     * ] or ), and the expression spans from new to there.
     */
    private AbstractExpression readNewExpression(StatementBlock block) throws ParserException, LexerException {
        // read event type or class name
        // NEW [ event_id ] || NEW type ( parameters ) || NEW type [ expression ]
        int beginPosition = lexer.getCurrentTokenPosition();
        AbstractExpression newExpression = null;
        // Nothing follows new: completion offers type names and bracketed event ids, and in either
        // mode the missing part is an error.
        if (lexer.isAtEnd()) {
            if (isCompleteMode) {
                new AbstractParser.PrefixParserCompleter()
                        .completers(
                                new SdoTypeCompleter(parserContext).onlySimple(false).onlySdoTypes(true),
                                new EventIdCompleter(parserContext).inBrackets(true).onlyEvents())
                        .throwException(true)
                        .spaceFirst(false)
                        .withRead(true)
                        .complete();
                throw unexpectedToken(
                        "<data type>", "<eventId>");
            } else {
                throw unexpectedToken(
                        "<data type>", "<eventId>");
            }
        } else {
            lexer.readToken();
            if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) { // event id instantiation
                newExpression = new NewEventExpression(readEventId(RaiseEventStatement.EventModel.EVENT));
            } else { // sdo or array instantiation
                // With the type name as the last token, completion is offered from type names
                // only.
                if (lexer.isAtEnd() && isCompleteMode) {
                    new AbstractParser.PrefixParserCompleter()
                            .completers(
                                    new SdoTypeCompleter(parserContext).onlySimple(false).onlySdoTypes(true))
                            .throwException(true)
                            .spaceFirst(false)
                            .withRead(false)
                            .complete();
                }
                newExpression = new NewExpression(lexer.getCurrentToken().getValue());
                lexer.readToken();
                // Constructor arguments are read as ordinary expressions, never as raw SQL, and
                // the lexer stays on the closing bracket.
                if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) { // standard instantiation
                    ((NewExpression) newExpression).setArguments(readFunctionArguments(block, false));
                } else if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) { // array instantiation
                    lexer.readToken();
                    // The size is a full expression, as in new int[n * 2]; the nested read stops
                    // at the ] and leaves it current.
                    AbstractExpression arraySizeExpression = readExpression(block);
                    if (!lexer.isCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET)) {
                        throw unexpectedToken(new TokenType[]{
                                CommonTokenType.CLOSE_SQUARE_BRACKET
                        });
                    }
                    ((NewExpression) newExpression).setArraySizeExpression(arraySizeExpression);
                } else {
                    throw unexpectedToken(new TokenType[]{
                            CommonTokenType.OPEN_BRACKET,
                            CommonTokenType.OPEN_SQUARE_BRACKET
                    });
                }
            }
        }
        if (newExpression != null) {
            newExpression.setBeginEndPositions(beginPosition, lexer.getCurrentPosition());
        }
        return newExpression;
    }

    /**
     * Captures raw SQL text from the current token up to a terminator chosen by closeWithBracket:
     * ')' ends at the first unmatched close bracket, '}' at the first unmatched close brace, and
     * '\0' at the first semicolon. The start is taken before beforeParser runs, so a prelude it
     * consumes is part of the text. The text, with tail appended, becomes the single string
     * argument of the default dataspace's query function.
     */
    private AbstractExpression readSqlQueryExpression(StatementBlock block, char closeWithBracket, RunnableWithExpcetion beforeParser, String tail) throws LexerException, ParserException {
        int beginPosition = lexer.getCurrentTokenPosition();
        int openBrackets = 0;
        int openCurlyBrackets = 0;
        // read till the end of the query
        boolean isEnd = false;
        if (beforeParser != null) {
            beforeParser.run();
        }
        while (!isEnd) {
            // Each pass reads the next token, so the token current at entry, such as the leading
            // SQL keyword, is never counted.
            Token<TriggerFunctionTokenType> token = lexer.readToken();
            if (token.isCommon()) {
                switch (token.getCommonType()) {
                    case OPEN_BRACKET:
                        openBrackets++;
                        break;
                    case CLOSE_BRACKET:
                        // Only in ')' mode does an unmatched close bracket end the query; in the
                        // other modes it drives the count negative and is rejected.
                        if (openBrackets == 0 && closeWithBracket == ')') {
                            isEnd = true;
                        } else {
                            openBrackets--;
                        }
                        if (openBrackets < 0) {
                            throw unexpectedToken();
                        }
                        break;
                    case SEMICOLON:
                        // A semicolon ends a plain statement, is kept as text inside an exec
                        // block, and is rejected inside brackets.
                        if (closeWithBracket == 0 || closeWithBracket == '}') {
                            if (closeWithBracket != '}') {
                                isEnd = true;
                            }
                        } else {
                            throw unexpectedToken();
                        }
                        break;
                    case OPEN_CURLY_BRACKET:
                        openCurlyBrackets++;
                        break;
                    case CLOSE_CURLY_BRACKET:
                        // Only in '}' mode does an unmatched close brace end the query; otherwise
                        // it is rejected like an unmatched bracket.
                        if (openCurlyBrackets == 0 && closeWithBracket == '}') {
                            isEnd = true;
                        } else {
                            openCurlyBrackets--;
                        }
                        if (openCurlyBrackets < 0) {
                            throw unexpectedToken();
                        }
                        break;
                    // Running out of input before the terminator is an error.
                    case BUFFER_END:
                        throw unexpectedToken();
                    default:
                        break;
                }
            }
        }

        // The text runs from the start up to but not including the terminator, so select a from t;
        // yields select a from t followed by the tail.
        ConstantExpression queryExpression =
                new ConstantExpression(
                        lexer.substring(beginPosition, lexer.getCurrentTokenPosition()) + tail,
                        TypeFactory.STRING);
        queryExpression.setBeginEndPositions(beginPosition, lexer.getCurrentPosition());

        AbstractFunctionExpression queryFunctionExpression = block.getStatementContext().getDefaultDataspaceFunctionsUnit().
                lookupFunction(DataspaceFunctionsUnit.QueryDataspaceFunction.NAME, parserContext);

        queryFunctionExpression.setBeginEndPositions(beginPosition, lexer.getCurrentPosition());
        queryFunctionExpression.setArguments(queryExpression);

        // Rewinds so the terminator is read again: readExpression ends the expression at ; or ),
        // and the exec branch reads the } itself.
        lexer.rewind(lexer.getCurrentTokenPosition());

        return queryFunctionExpression;
    }

    /**
     * Refines a type already chosen from its keyword, with the keyword as the current token.
     * bigdecimal may be followed by (precision) or (precision, n), and any type by [] to make an
     * array type. It returns with the lexer on the first token after the type; for example,
     * bigdecimal(10, 2)[] yields an array type of a BigDecimal type built from 10 and 2.
     */
    protected Type<?> readType(Type<?> type) throws LexerException, ParserException {
        // the current token is the type name
        lexer.readToken();

        if (type.getType() == Types.BIGDECIMAL && lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
            // After the first number, the next token decides between the one-number and two-number
            // forms; any other token is rejected.
            int precision = readInt();
            lexer.readToken();
            if (lexer.isCurrentToken(CommonTokenType.COMMA)) {
                type = TypeFactory.createBigDecimalType(precision, readInt());
                lexer.readToken(CommonTokenType.CLOSE_BRACKET);
            } else if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                type = TypeFactory.createBigDecimalType(precision);
            } else {
                throw unexpectedToken(new TokenType[]{CommonTokenType.COMMA,
                        CommonTokenType.CLOSE_BRACKET});
            }
            lexer.readToken();
        }

        // A [ here must be followed at once by ]; both are consumed before the array type is
        // returned.
        if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) {
            lexer.readToken(CommonTokenType.CLOSE_SQUARE_BRACKET);
            lexer.readToken();
            return TypeFactory.createArrayType(type);
        }
        return type;
    }

    /**
     * Parses unit.function(args) with the unit name as the current token; unknown units and
     * functions are parser errors. Functions of a DS unit may omit the argument list, while other
     * units require it. It returns on the closing bracket, or rewound to the end of the function
     * name when the list is omitted, so the caller's next read yields the token after it.
     */
    protected AbstractFunctionExpression readFunctionInUnit(StatementBlock block, String unitName) throws ParserException, LexerException {
        FunctionsUnit unit = block.getStatementContext().getFunctionsUnitsManager().lookupFunctionUnit(unitName);
        if (unit == null) {
            throw parserException("Unknown function unit '" + unitName + "'.");
        }
        lexer.readToken();
        if (!lexer.isCurrentToken(CommonTokenType.DOT)) {
            throw parserException("After functions unit '" + unitName + "' should be dot and function name with parameters.");
        }
        lexer.readToken();
        // Input ending after the dot raises a completion exception listing the unit's completions
        // for the partial name, or for an empty prefix at buffer end.
        if (lexer.isAtEnd() || lexer.isCurrentToken(CommonTokenType.BUFFER_END)) {
            throw new ParserCompletionException(
                    unit.complete(parserContext, lexer.isCurrentToken(CommonTokenType.BUFFER_END) ? "" : lexer.getCurrentToken().getValue()));
        }
        AbstractFunctionExpression function = unit.lookupFunction(lexer.getCurrentToken().getValue(), parserContext);
        if (function == null) {
            throw parserException("Function '" + lexer.getCurrentToken().getValue() + "' doesn't exist in unit '" + unitName + "'.");
        }
        setExpressionPosition(function);
        if (unit.getType() == FunctionsUnitType.DS) {
            int beginPosition = lexer.getCurrentPosition();
            lexer.readToken();
            if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                // A DS function named query reads its argument as raw SQL unless it starts with a
                // string literal.
                function.setArguments(
                        readFunctionArguments(block, function.getFunctionName().equals("query")));
            } else {
                lexer.rewind(beginPosition);
            }
            // in case of data space functions may be without arguments
        } else {
            lexer.readToken(CommonTokenType.OPEN_BRACKET);
            function.setArguments(readFunctionArguments(block, false));
        }
        return function;
    }

    /**
     * Collects raw tokens from the current one up to the first close bracket not matched inside
     * the text, and returns the text before it; that bracket stays current. The argument list's
     * opening bracket is already consumed, so in query(select x from t where y in (1, 2)) the
     * inner pair balances and the outer bracket ends the text. Reaching end of input first is an
     * error.
     */
    private String readSqlQuery() throws ParserException, LexerException {
        int startPosition = lexer.getCurrentTokenPosition();
        int openBrackets = 0;
        boolean isEnd = false;
        while (!isEnd) {
            if (lexer.isAtEnd()) {
                throw unexpectedToken();
            }
            if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                openBrackets++;
            } else if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                openBrackets--;
                if (openBrackets < 0) {
                    isEnd = true;
                }
            }
            if (!isEnd) {
                lexer.readToken();
            }
        }
        return lexer.substring(startPosition, lexer.getCurrentTokenPosition());
    }

    /**
     * Reads function arguments up to the closing bracket.
     *
     * @param block
     * @param isDataspaceQuery
     * @throws ParserException
     * @throws LexerException
     */
    private List<AbstractExpression> readFunctionArguments(StatementBlock block, boolean isDataspaceQuery) throws ParserException, LexerException {
        List<AbstractExpression> arguments = new ArrayList<AbstractExpression>();
        // Steps past the opening bracket if it is current.
        lexer.readIfCurrentToken(CommonTokenType.OPEN_BRACKET);
        // if query we should read value as sql query
        if (isDataspaceQuery && !lexer.isCurrentToken(CommonTokenType.STRING_LITERAL)) {
            String query = readSqlQuery();
            arguments.add(new ConstantExpression(query, TypeFactory.STRING));
        } else {
            // Each argument is parsed by readExpression, which stops at a comma, or at the closing
            // bracket because that bracket drives its fresh counter below zero. f() yields an
            // empty list, a comma before the first argument is rejected, and the lexer ends on the
            // closing bracket.
            while (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                if (lexer.isCurrentToken(CommonTokenType.COMMA)) {
                    if (arguments.size() == 0) {
                        throw unexpectedToken();
                    }
                    lexer.readToken();
                }
                arguments.add(readExpression(block));
            }
        }
        return arguments;
    }


    /**
     * Spans the expression over the current token and returns the same object, so it can be used
     * inline in push calls.
     */
    private AbstractExpression setExpressionPosition(AbstractExpression expression) {
        expression.setBeginEndPositions(lexer.getCurrentTokenPosition(), lexer.getCurrentPosition());
        return expression;
    }

}
