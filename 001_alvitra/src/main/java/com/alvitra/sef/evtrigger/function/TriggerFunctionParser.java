/*
 * Turns trigger function source text into a tree of statement objects: parse requires the whole
 * text to be one brace-enclosed block, and parseExpression reads a single expression. parseBlock
 * and readStatement call each other recursively, one level per nested block, while readVariables,
 * readSemanticTypeVariables and readAndAddAssignStatement handle declarations and expression
 * statements. Every step shares the inherited lexer's cursor, so each routine starts at the token
 * it expects and leaves the cursor on the first token it did not consume. In completion mode,
 * onComplete reruns parse so that completers along the way, or a dot completion raised from an
 * expression, can report suggestions as exceptions.
 */
package com.alvitra.sef.evtrigger.function;

import com.alvitra.Trace;
import com.alvitra.ds.parser.completion.FunctionUnitCompleter;
import com.alvitra.runtime.mf.operation.edl.parser.SdoTypeCompleter;
import com.alvitra.sdo.excp.LanguageException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.VariableAccessorExpression;
import com.alvitra.sef.evtrigger.function.expression.function.DataspaceFunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractIncrementDecrementUnaryOperationExpression;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractOperationExpression;
import com.alvitra.sef.evtrigger.function.expression.operation.AssignmentOperationExpression;
import com.alvitra.sef.evtrigger.function.fields.DotOperation;
import com.alvitra.sef.evtrigger.function.fields.NewExpression;
import com.alvitra.sef.evtrigger.function.statement.AbstractRepeatableStatement;
import com.alvitra.sef.evtrigger.function.statement.AbstractStatement;
import com.alvitra.sef.evtrigger.function.statement.AssignmentOrMethodCallStatement;
import com.alvitra.sef.evtrigger.function.statement.BreakStatement;
import com.alvitra.sef.evtrigger.function.statement.ContinueStatement;
import com.alvitra.sef.evtrigger.function.statement.ForEachStatement;
import com.alvitra.sef.evtrigger.function.statement.ForStatement;
import com.alvitra.sef.evtrigger.function.statement.IfStatement;
import com.alvitra.sef.evtrigger.function.statement.RaiseAdvisoryStatement;
import com.alvitra.sef.evtrigger.function.statement.RaiseEventStatement;
import com.alvitra.sef.evtrigger.function.statement.ReturnStatement;
import com.alvitra.sef.evtrigger.function.statement.Statement;
import com.alvitra.sef.evtrigger.function.statement.StatementBlock;
import com.alvitra.sef.evtrigger.function.statement.ThrowStatement;
import com.alvitra.sef.evtrigger.function.statement.TryCatchStatement;
import com.alvitra.sef.evtrigger.function.statement.Variable;
import com.alvitra.sef.evtrigger.function.statement.WhileStatement;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SuggestionsPrefixCompleter;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.Token;
import com.alvitra.tools.lexer.TokenType;
import com.alvitra.tools.parser.AbstractParser;
import com.alvitra.tools.parser.ParserCompletionException;
import com.alvitra.tools.parser.ParserException;
import com.alvitra.tools.parser.ParserExceptionBuilder;

/**
 * This class is responsible for parsing trigger function blocks.
 */
public class TriggerFunctionParser extends TriggerFunctionExpressionParser{
	
	//Trigger function command completer
	private static final PrefixCompleter triggerFunctionCommandCompleter = SuggestionsPrefixCompleter
			.build(new SyntaxSuggestion("transient ", "<Variable Type> <Variable Names>", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("final ", "<Variable Type> <Variable Name>", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("declare ", "<Variable Names> <Variable Type>", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("while ", "(<condition>)\n{\n <repeated statements block>\n}",SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("for ", "(<init statement>; <condition statement>; <loop statement>)\n{\n <repeated statements block>\n}",SuggestionGroup.STATEMENT),
					new TokenSuggestion("break ", SuggestionGroup.STATEMENT),
					new TokenSuggestion("continue ", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("return ", "[<statement>]", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("if ", "(<condition>)\n{\n <statements block>\n}\nelse\n{\n <statements block>\n}", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("try ", "\n{\n <statements block>\n}\ncatch(<exception variable name>)\n{\n <statements block>\n}\nfinally\n{\n <statements block>\n}", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("raise ","[advisory | event | exception] <event> [on [event id]]", SuggestionGroup.STATEMENT),
					new SyntaxSuggestion("throw ", "<exception>", SuggestionGroup.STATEMENT)
			);
	
	/**
	 * Creates a new instance of TriggerFunctionParser.
	 * @param parserContext Parser context.
	 * @throws ParserException if the parser can not be created.
	 */
	public TriggerFunctionParser(TriggerFunctionParserContext parserContext) throws ParserException {
		// The context is handed to the expression parser superclass, which provides the lexer, the
		// complete mode flag and the type and variable lookups used here.
		super(parserContext);
	}
	
	/**
	 * Parses trigger function.
	 * @param tokenString Trigger function code.
	 * @return Statement block.
	 * @throws ParserException if unexpected token, unknown expression or any other parser exception occurred.
	 */
	public Statement parse(String tokenString) throws ParserException {
		// Resetting first lets one parser instance parse many sources in turn; the root block
		// keeps the full source text.
		lexer.reset(tokenString);
		StatementBlock block = new StatementBlock(tokenString);
		try{
			// The very first token must be an opening brace, so text such as "x = 1;" without
			// braces is rejected before any statement is read.
			lexer.readToken(CommonTokenType.OPEN_CURLY_BRACKET);
			parseBlock(block);
			// parseBlock returns after the matching closing brace, so any tokens left after it,
			// for example a second block, are an error.
			if(!lexer.isCurrentToken(CommonTokenType.BUFFER_END))
				throw unexpectedToken(CommonTokenType.BUFFER_END);
							
			return block;
		}
		catch(LexerException exception){
			// Lexer failures are rethrown as parser exceptions, so callers handle only one
			// exception type.
			throw parserException(exception.getMessage());
		}
	}
	
	/**
	 * Parses trigger function expression.
	 * @param tokenString Trigger function expression code.
	 * @return Trigger function expression object.
	 * @throws ParserException if unexpected token or any other parser exception occurred.
	 */
	public AbstractExpression parseExpression(String tokenString) throws ParserException{
		// Empty input yields null rather than an error, so callers must handle a null expression.
		if(tokenString == null || tokenString.length() == 0)
			return null;
		
		lexer.reset(tokenString);
		try{
			// A throwaway block gives readExpression a statement context for variable and function
			// unit lookup; it is never returned.
			StatementBlock block = new StatementBlock(tokenString);
			// Unlike parse, no opening brace is required; the first token is simply made current.
			lexer.readToken();
			AbstractExpression expression = readExpression(block);
			
			if(!lexer.isCurrentToken(CommonTokenType.BUFFER_END))
				throw unexpectedToken(CommonTokenType.BUFFER_END);
					
			return expression;
		}
		catch(LexerException exception){
			throw parserException(exception.getMessage());
		}
	}
	
	/**
	 * Parses block of statements.
	 * @param block Statement.
	 * @throws LexerException
	 * @throws ParserException
	 */
	private void parseBlock(StatementBlock block) throws LexerException, ParserException{
		// The begin position is recorded before the optional brace is consumed, so it points at
		// the brace itself.
		block.setBeginPosition(lexer.getCurrentTokenPosition());
		
		// Callers differ: parse and try/catch leave the cursor on the opening brace, and other
		// callers arrive with it current too, so consuming it only if present serves all of them.
		lexer.readIfCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET);
		
		while(true){
			Token<TriggerFunctionTokenType> token = lexer.getCurrentToken();
			
			// Keyword tokens always begin a statement, so they go straight to readStatement
			// without the brace and semicolon checks below.
			if(!token.isCommon()){
				readStatement(block, true);
				
				continue; //continue parse
			}
				
			switch(token.getCommonType()){
				case OPEN_CURLY_BRACKET:
					// A bare nested block gets its own StatementBlock with the current one as
					// parent, so variables declared inside belong to the nested block's context.
					StatementBlock internalBlock = new StatementBlock(block); //create and add nested block
					
					block.addStatement(internalBlock);
					
					parseBlock(internalBlock); //parse block
				break;
				
				case CLOSE_CURLY_BRACKET: //exit if end of block - }
					// The end position is taken at the closing brace and then the brace is
					// consumed, so the caller resumes on the token after the block.
					block.setEndPosition(lexer.getCurrentTokenPosition());
					lexer.readToken();
					
					return;
				
				// Statements leave their terminating semicolon current; it is consumed here, which
				// also makes empty statements such as ";;" harmless.
				case SEMICOLON: //skip semicolon
					lexer.readToken();
				break;
				
				default:
					// Any other token, including end of buffer, goes to readStatement, which
					// reports an unclosed block as a missing closing brace.
					readStatement(block, true);
			}
		}
	}
	
	/**
	 * Reads statement.
	 * @param block Statement block.
	 * @param checkSemicolonAtEnd If true and there is no semicolon at the end of the statement then an unexpected token exception will be thrown.
	 * @throws ParserException
	 * @throws LexerException
	 */
	private void readStatement(StatementBlock block, boolean checkSemicolonAtEnd) throws ParserException, LexerException{
		// When completion is requested and the cursor is already at the end of input, the type,
		// function unit, keyword and variable completers are tried before anything else is parsed.
		if(isCompleteMode && lexer.isAtEnd())
			new AbstractParser.PrefixParserCompleter()
				.completers(new SdoTypeCompleter(parserContext).onlySimple(false).onlySdoTypes(false),
						new FunctionUnitCompleter(block.getStatementContext().getFunctionsUnitsManager().listFunctionUnits()),
						triggerFunctionCommandCompleter,
						new TriggerFunctionVariableCompleter(block.getStatementContext().getVariablePool()))
				.throwException(false)
				.spaceFirst(false)
				.withRead(false)
				.complete();					
		
		Token<TriggerFunctionTokenType> token = lexer.getCurrentToken();
		
		if(token.isCommon())
			switch(token.getCommonType()){
				 // A line starting with a bracket is read as an arbitrary expression statement
				 // with no restriction on its kind.
				 case OPEN_BRACKET:
				 	readAndAddAssignStatement(block, checkSemicolonAtEnd, null, null);
				 break;
				
				 case LITERAL:
					// A literal naming a known variable must form an operation (assignment, call
					// or increment); a bare variable reference such as "x;" is rejected with the
					// given message.
					if(block.getStatementContext().getVariablePool().existsVariable(parserContext, token.getValue()))
						readAndAddAssignStatement(block, checkSemicolonAtEnd, AbstractOperationExpression.class, "Unexpected expression, if line starts with variable then should be assignment, method call or increment/decrement statement.");
					else if(block.getStatementContext().getFunctionsUnitsManager().existsFunctionUnit(token.getValue()))
						readAndAddAssignStatement(block, checkSemicolonAtEnd, null, null);
					else
						if(!readSemanticTypeVariables(block, token, null))
							readAndAddAssignStatement(block, checkSemicolonAtEnd, DataspaceFunctionsUnit.DataspaceFunction.class, "Unexpected token.");
				 break;
				 
				 // A prefix "++x" or "--x" must parse to an increment or decrement expression;
				 // anything else is rejected.
				 case DOUBLE_PLUS:
				 case DOUBLE_MINUS:
				 	readAndAddAssignStatement(block, checkSemicolonAtEnd, AbstractIncrementDecrementUnaryOperationExpression.class, "Unexpected expression.");
				 break;
				 
				 case BUFFER_END:
				 	// Reaching the end of input while expecting a statement means a block was
				 	// never closed, so the closing brace is reported as the expected token.
				 	throw unexpectedToken(CommonTokenType.CLOSE_CURLY_BRACKET);
				
				 default:
					throw unexpectedToken();
			}
		else{
			String variableName = null;
			// NONE is the scope for plain declarations; only the transient and final prefixes
			// change it.
			Variable.Scope variableScope = Variable.Scope.NONE;
			
			switch(token.getCustomType()){
				// Transient and final share this path; final is distinguished afterwards, and both
				// then fall through into the declare and date checks below.
				case TRANSIENT:
				case FINAL:
					variableScope = Variable.Scope.TRANSIENT;
					
					if(token.getCustomType() == TriggerFunctionTokenType.FINAL)
						variableScope = Variable.Scope.FINAL;
					
					// The token after the modifier must be the type keyword, since the later
					// declaration code builds the type from this token.
					token = lexer.readToken();
					
					// Completion right after the modifier offers only type names.
					if(isCompleteMode && lexer.isAtEnd())
						new AbstractParser.PrefixParserCompleter()
							.completers(new SdoTypeCompleter(parserContext).onlySimple(false).onlySdoTypes(false))
							.throwException(false)
							.spaceFirst(true)
							.withRead(false)
							.complete();
					
					// A literal here is rejected, so a semantic type cannot follow transient or
					// final on this path.
					if(!token.isCustom())
						throw unexpectedToken("Data type.");
				
				case DECLARE:
					// Only a real declare keyword enters this branch; modifiers falling through
					// skip it. The form is "declare name type".
					if(token.isCustom() && token.getCustomType() == TriggerFunctionTokenType.DECLARE){
						token = lexer.readToken();
					
						if(!lexer.isCurrentToken(CommonTokenType.LITERAL))
							throw unexpectedToken("Variable name");
						else
							variableName = token.getValue();
						
						// After the name the cursor moves to the type token, which later steps use
						// to build the variable's type.
						token = lexer.readToken();
						
						if(isCompleteMode && lexer.isAtEnd())
							new AbstractParser.PrefixParserCompleter()
								.completers(new SdoTypeCompleter(parserContext).onlySimple(false).onlySdoTypes(false))
								.throwException(false)
								.spaceFirst(true)
								.withRead(false)
								.complete();
						
						// A literal type must be a semantic type; readSemanticTypeVariables then
						// declares the variable under the already-read name and the statement is
						// finished.
						if(!token.isCustom())
							if(readSemanticTypeVariables(block, token, variableName))
								return;
							else
								throw unexpectedToken("Variable type");
					}
				
				case DATE:
					// A date keyword followed by a dot begins a member access on the date type,
					// not a declaration, so it is read as an expression statement.
					if(lexer.isNextToken(CommonTokenType.DOT)){
						readAndAddAssignStatement(block, checkSemicolonAtEnd, null, null);
						
						return;
					}
				// Otherwise a date, or a modifier or declare form that fell through, proceeds to
				// the variable declaration after the switch.
				break;
				
				//Simple variables type
				case STRING:
				// All these type keywords leave the switch with the token still current, so the
				// declaration code builds the type from the keyword.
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
				case SQL_DATE:
				case SQL_TIMESTAMP:
				case EVENT:
				case OBJECT:
					//Collection Variables
				case LIST:
				case QUEUE:
				case SET:
				case COLLECTION:
				case MAP:
				case ENTRY:
					//Dataspace Variables
				case DATASPACE:
				case SERVICE:
				case RUNTIME:
					//Queue Variables
				case BLOCKING_QUEUE:
				case EVENT_QUEUE:
				case AUDIT_QUEUE:
				case MESSAGE_QUEUE:
				case PROCESS_QUEUE:
					//Table Variables
				case TABLE:
				case EVENT_TABLE:
				case FILE_TABLE:
				case VIRTUAL_TABLE:
				case DIRECTORY:
				case VIEW:
				case SOURCE_STREAM:
				case ROW:
				case ROWSET:
				case ROWARRAY:
				break;
				
				//repeated statements                                   
				case WHILE:{
					// The position is saved now because readRepeateableBlock sets the end, and the
					// begin is set once the body is parsed.
					int beginPosition = lexer.getCurrentTokenPosition();
					
					// The keyword must be followed directly by an opening bracket; the next read
					// moves onto the first token of the condition.
					lexer.readToken(CommonTokenType.OPEN_BRACKET);
					
					lexer.readToken();
					AbstractExpression expression = readExpression(block);
					
					// The closing bracket is consumed only if present; the body parse then starts
					// at the following token.
					lexer.readIfCurrentToken(CommonTokenType.CLOSE_BRACKET);					
					
					WhileStatement whileStatement = new WhileStatement(block);
					whileStatement.setCondition(expression);
					
					// The loop is added before its body is parsed, so it already sits in the
					// parent block while its body is read.
					block.addStatement(whileStatement);
					
					readRepeateableBlock(whileStatement);
					
					whileStatement.setBeginPosition(beginPosition);
					
					return;
				}
				
				case FOR:{
					int beginPosition = lexer.getCurrentTokenPosition();
					
					// The header is parsed into initBlock, a child of the enclosing block, so
					// variables declared in the header live in their own context.
					lexer.readToken(CommonTokenType.OPEN_BRACKET);
					
					lexer.readToken();				
					
					StatementBlock initBlock = new StatementBlock(block);

					if(!lexer.isCurrentToken(CommonTokenType.SEMICOLON)) 
						while(true){
							// Header declarations are separated by commas and end at a semicolon
							// (classic loop) or a colon (for-each); readVariables stops on either
							// token.
							if(lexer.isCurrentToken(CommonTokenType.SEMICOLON) || lexer.isCurrentToken(CommonTokenType.COLON))
								break;
							else if(lexer.isCurrentToken(CommonTokenType.COMMA))
								lexer.readToken();
							
							// The semicolon check is off because the header's separator is not a
							// statement terminator.
							readStatement(initBlock, false);
						}
					
					AbstractRepeatableStatement forStatement = null;
					
					if(lexer.isCurrentToken(CommonTokenType.SEMICOLON)){
						lexer.readToken();
						
						// The loop's parent is initBlock rather than the enclosing block, so the
						// condition, step and body can see the header's variables.
						forStatement = new ForStatement(initBlock);
						
						((ForStatement)forStatement).setInitBlock(initBlock);
						
						block.addStatement(forStatement);
						
						//read condition or skip if no condition
						if(!lexer.isCurrentToken(CommonTokenType.SEMICOLON)){
							// The condition is resolved in initBlock's context; the following
							// semicolon must be current and is consumed.
							AbstractExpression condition = readExpression(initBlock);
							
							((ForStatement)forStatement).setCondition(condition);
							
							lexer.readCurrentToken(CommonTokenType.SEMICOLON);
						}
						else
							lexer.readToken();
						
						// Step statements go in a separate block owned by the loop, and like the
						// header they are comma-separated and need no semicolon.
						StatementBlock loopBlock = new StatementBlock(forStatement);
						
						((ForStatement)forStatement).setLoopBlock(loopBlock);
						
						if(!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET))
							while(true){
								// The closing bracket ends the step list and is consumed before
								// the body is parsed.
								if(lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)){	
									lexer.readToken();
									break;
								}
								else if(lexer.isCurrentToken(CommonTokenType.COMMA))
									lexer.readToken();
								
								readStatement(loopBlock, false);
							}
						else
							lexer.readToken();
						
						lexer.readIfCurrentToken(CommonTokenType.CLOSE_BRACKET);
					}
					else if(lexer.isCurrentToken(CommonTokenType.COLON)){
						// For-each needs a declaration with no initializer: an initializer would
						// have added an assignment statement, for example "int i = 0 : list".
						if(initBlock.getStatementsCount() != 0)
							throw parserException("For each statement expects variable declaration befor colon, but passed the block: " + initBlock.toString());
						
						// Exactly one variable must be declared, so "int a, b : list" fails here.
						if(initBlock.getStatementContext().getVariablePool().listVariables().size() != 1)
							throw parserException("For each statement expects variable declaration befor colon.");

						// The single pool variable becomes the loop variable, for example s in
						// "for (string s : names)".
						Variable variable = (Variable)initBlock.getStatementContext().getVariablePool().listVariables().toArray()[0];
						
						lexer.readToken();
						
						// The collection expression after the colon is resolved in initBlock's
						// context.
						AbstractExpression expression = readExpression(initBlock);
						
						lexer.readIfCurrentToken(CommonTokenType.CLOSE_BRACKET);
						
						forStatement = new ForEachStatement(initBlock, variable, expression);
						
						block.addStatement(forStatement);
					}
					else throw unexpectedToken(CommonTokenType.SEMICOLON, CommonTokenType.COLON);
					
					// Both loop forms share body parsing, which also sets the statement's end
					// position.
					readRepeateableBlock(forStatement);
					
					forStatement.setBeginPosition(beginPosition);

					return;
				}
				
				//flow operations
				case BREAK:
					// The statement spans from the keyword to the lexer position; the next token
					// must be a semicolon, which stays current for parseBlock to skip.
					block.addStatement(setStatementPosition(new BreakStatement(block)));
					lexer.readToken(CommonTokenType.SEMICOLON);
				return;
				
				case CONTINUE:
					block.addStatement(setStatementPosition(new ContinueStatement(block)));
					lexer.readToken(CommonTokenType.SEMICOLON);
				return;
				
				// Return takes no value on this path: a semicolon must follow the keyword
				// directly.
				case RETURN:
					block.addStatement(setStatementPosition(new ReturnStatement(block)));
					lexer.readToken(CommonTokenType.SEMICOLON);
				return;
				
				//conditions
				case IF:{
					// One IfStatement gathers the whole "if / else if / else" chain as
					// condition-block pairs plus an optional else block.
					int beginPosition = lexer.getCurrentTokenPosition();
					
					IfStatement ifStatement = new IfStatement(block);
					
					block.addStatement(ifStatement);
					
					while(true){
						// On the first pass the current token is "if"; after "else if" it is the
						// second "if", so the same read finds the opening bracket in both cases.
						lexer.readToken(CommonTokenType.OPEN_BRACKET);
						
						lexer.readToken();
						
						// A one-element array lets readExpression report its bracket count back to
						// this code.
						int[] openBrackets = new int[]{0};
						
						AbstractExpression expression = readExpression(block, openBrackets);
						
						// When the count readExpression leaves is not negative, the closing
						// bracket of the condition must be the next token; it is then consumed
						// below.
						if(openBrackets[0] >= 0)
							lexer.readToken(CommonTokenType.CLOSE_BRACKET);
						
						lexer.readIfCurrentToken(CommonTokenType.CLOSE_BRACKET);

						//read if block
						StatementBlock ifBlock = new StatementBlock(ifStatement);
						
						// Each condition and its block are appended in source order, so the
						// statement keeps the chain's order.
						ifStatement.addConditionBlock(expression, ifBlock);
						
						if(lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET))
							parseBlock(ifBlock);
						else{
							readStatement(ifBlock, true);
							skipSemicolons();
						}
						
						if(lexer.isCurrentToken(TriggerFunctionTokenType.ELSE)){
							lexer.readToken();
							
							// An "else" followed by "if" repeats the loop to read another
							// condition on the same statement.
							if(lexer.isCurrentToken(TriggerFunctionTokenType.IF)){
								continue;
							}
							else{
								StatementBlock elseBlock = new StatementBlock(ifStatement);
								
								ifStatement.setElseBlock(elseBlock);
								
								if(lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET))
									parseBlock(elseBlock);
								else{
									readStatement(elseBlock, true);
									skipSemicolons();
								}
								
								// A plain else ends the chain; no further "else" is looked for
								// after it.
								break;
							}
						}
						else
							break;
					}
					
					// The end position is the token after the last branch.
					ifStatement.setBeginEndPositions(beginPosition, lexer.getCurrentTokenPosition());

					return;
				}
					
				case TRY:{
					TryCatchStatement tryCatchStatement = new TryCatchStatement(block);
					tryCatchStatement.setBeginPosition(lexer.getCurrentTokenPosition());
					
					block.addStatement(tryCatchStatement);
					
					//read try block
					lexer.readToken(CommonTokenType.OPEN_CURLY_BRACKET);
					// The try keyword must be followed directly by a brace; the try block belongs
					// to the statement and parseBlock consumes its braces.
					StatementBlock tryBlock = new StatementBlock(tryCatchStatement);
					tryCatchStatement.setTryBlock(tryBlock);
					
					parseBlock(tryBlock);
					
					if(lexer.isCurrentToken(TriggerFunctionTokenType.CATCH)){
						//read exception catch block
						StatementBlock catchBlock = new StatementBlock(tryCatchStatement);
						
						// The catch clause has the fixed shape "catch ( name ) {" with a single
						// literal as the exception variable.
						lexer.readToken(CommonTokenType.OPEN_BRACKET);
						String exceptionVariableName = lexer.readToken(CommonTokenType.LITERAL).getValue();
						
						tryCatchStatement.setCatchBlock(catchBlock, exceptionVariableName);
						
						try{								
							// The caught value is typed as an event wrapping LanguageException and
							// added only to the catch block's pool, so the name is visible only
							// inside the catch block.
							Variable exceptionVariable = new Variable(TypeFactory.createEventType(LanguageException.class.getSimpleName(), LanguageException.class, "exception.Language"), exceptionVariableName);
							catchBlock.getStatementContext().getVariablePool().addVariable(parserContext, exceptionVariable);
						}
						catch(Exception exception){
							// A failure to add the variable, such as a name clash, is reported as
							// a parser exception with the cause's message.
							throw parserException("Failed to add exception variable to catch block. Cause: " + exception.getMessage());
						}
						
						lexer.readToken(CommonTokenType.CLOSE_BRACKET);
						lexer.readToken(CommonTokenType.OPEN_CURLY_BRACKET);
						
						parseBlock(catchBlock);
					}
					
					// Catch and finally are each optional and checked in that order, so a finally
					// clause before a catch is not recognised.
					if(lexer.isCurrentToken(TriggerFunctionTokenType.FINALLY)){
						//read finally block
						lexer.readToken(CommonTokenType.OPEN_CURLY_BRACKET);
						StatementBlock finallyBlock = new StatementBlock(tryCatchStatement);
						
						parseBlock(finallyBlock);
						
						tryCatchStatement.setFinallyBlock(finallyBlock);
					}
					
					tryCatchStatement.setEndPosition(lexer.getCurrentTokenPosition());
					
					return;
				}
				
				case RAISE:{
					int beginPosition = lexer.getCurrentTokenPosition();
					
					lexer.readToken();
					
					// In completion mode the keywords that can follow raise are offered.
					if(isCompleteMode)
						new AbstractParser.PrefixParserCompleter()
							.completers(new PrefixCompleter(){
								@Override
								public DSLCompletion complete(String token) {
									// A new prefix tree of the three raise kinds is built on each
									// completion request; trimming is off so the trailing space
									// stays in each suggestion.
									PrefixTree<Object> prefixTree = new PrefixTree<Object>();
									prefixTree.setTrimDefinitions(false);
									
									prefixTree.add("advisory ", new Object());
									prefixTree.add("event ", new Object());
									prefixTree.add("exception ", new Object());
									
									return new PrefixTreeCompleter<Object>(prefixTree).completeDsl(token);
								}
							})
							.throwException(false)
							.spaceFirst(false)
							.withRead(false)
							.complete();
					
					AbstractStatement raiseStatement = null;
					RaiseEventStatement.EventModel eventModel = RaiseEventStatement.EventModel.NONE;
					
					// "raise advisory;" with nothing else gives an advisory statement without an
					// expression; an advisory followed by an expression falls through to a raise
					// event statement.
					if(lexer.isCurrentToken(TriggerFunctionTokenType.ADVISORY)){
						eventModel = RaiseEventStatement.EventModel.ADVISORY;
						
						lexer.readToken();
						
						if(lexer.isCurrentToken(CommonTokenType.SEMICOLON))
							raiseStatement = new RaiseAdvisoryStatement(block);
					}
					else if(lexer.isCurrentToken(TriggerFunctionTokenType.EVENT)){
						// Event and exception only set the model; with no keyword at all the model
						// stays NONE and an expression must follow directly.
						eventModel = RaiseEventStatement.EventModel.EVENT;
						
						lexer.readToken();
					}
					else if(lexer.isCurrentToken(TriggerFunctionTokenType.EXCEPTION)){
						eventModel = RaiseEventStatement.EventModel.EXCEPTION;
						
						lexer.readToken();
					}
					
					if(raiseStatement == null){
						// The expression describing what to raise is read here, resolved in the
						// current block.
						raiseStatement = new RaiseEventStatement(block, readExpression(block), eventModel);
						
						// An optional "on" clause gives an event id, read according to the model;
						// the token after it is then read.
						if(lexer.isCurrentToken(TriggerFunctionTokenType.ON)){
							lexer.readToken();
							
							((RaiseEventStatement)raiseStatement).setRaiseOnEventId(readEventId(eventModel));
							
							lexer.readToken();
						}
					}
					
					// No semicolon is required here; any that follows is skipped by the enclosing
					// parseBlock.
					raiseStatement.setBeginEndPositions(beginPosition, lexer.getCurrentTokenPosition());
					block.addStatement(raiseStatement);
					
					return;
				}
				
				case THROW:{
					int beginPosition = lexer.getCurrentTokenPosition();
					
					lexer.readToken();
					// The exception expression follows the keyword directly.
					AbstractStatement throwStatement = new ThrowStatement(block, readExpression(block));
					
					throwStatement.setBeginEndPositions(beginPosition, lexer.getCurrentTokenPosition());
					block.addStatement(throwStatement);
					
					return;
				}
				
				//dataspace query expression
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
				case EXEC:
					// Query keywords start a dataspace query, so the parsed expression must be a
					// query dataspace function.
					readAndAddAssignStatement(block, checkSemicolonAtEnd, DataspaceFunctionsUnit.QueryDataspaceFunction.class, "Unexpected expression, should be dataspace query expression.");
					
					return;
				
				default:
					throw unexpectedToken();
			}
			
			//variable declaration
			Type<?> type = TypeFactory.getType(token.getCustomType());
			
			// The keyword's base type goes through readType, and the type it returns is used for
			// every variable in the declaration list.
			type = readType(type);
			
			// variableName is set only by the declare form, which allows exactly one variable.
			readVariables(block, type, variableScope, variableName);
		}
	}
	
	/**
	 * Reads the block of code that should be run repeatedly.
	 * @param repeatableStatement Repeatable statement.
	 * @throws ParserException
	 * @throws LexerException
	 */
	private void readRepeateableBlock(AbstractRepeatableStatement repeatableStatement) throws ParserException, LexerException{
		// The body block is a child of the loop statement, so its variables live in the loop's own
		// context.
		StatementBlock repeateableBlock = new StatementBlock(repeatableStatement);
		repeatableStatement.setRepeatableBlock(repeateableBlock);
		
		if(lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET))
			parseBlock(repeateableBlock);
		else{
			// A body without braces is a single statement; following semicolons are skipped.
			readStatement(repeateableBlock, true);
			skipSemicolons();
		}

		// The loop's end position is taken from its body block.
		repeatableStatement.setEndPosition(repeateableBlock.getEndPosition());
	}
	
	/**
	 * Reads variables of semantic type, if here is any.
	 * @param block Current block.
	 * @param token Token of type.
	 * @param name Variable name if name set before type.
	 * @return If variable was read - true.
	 * @throws ParserException
	 * @throws LexerException
	 */
	private boolean readSemanticTypeVariables(StatementBlock block, Token<?> token, String name) throws ParserException, LexerException{
		// Nothing is consumed when the token is not a semantic type, which lets readStatement try
		// another reading of the same literal.
		if(parserContext.existsSemanticType(token.getValue())){
			Type<?> type = null;
			
			try{
				// Loading the semantic type's class can fail; this is reported as a parser
				// exception naming the type.
				type = TypeFactory.createSemanticTypeType(token.getValue(), parserContext);
				type = readType(type);
			}
			catch(ClassNotFoundException exception){
				throw parserException("Failed to load object of type '" + token.getValue() + "'. Cause: " + exception.getMessage());
			}
			// A null from readType means the tokens after the type name did not form a type.
			if(type == null)
				throw unexpectedToken();
			
			// Semantic type variables are always declared with scope NONE, even after the declare
			// prefix.
			readVariables(block, type, Variable.Scope.NONE, name);
			
			return true;
		}
		else return false;
	}
	
	/**
	 * Reads variables and add this variables to statement.
	 * @param block Current block.
	 * @param type Variables type.
	 * @param variableScope Variables scope.
	 * @param name Name of variable if set before type.
	 * @throws ParserException
	 * @throws LexerException
	 */
	private void readVariables(StatementBlock block, Type<?> type, Variable.Scope variableScope, String name) throws ParserException, LexerException{
		// Without a preset name the current token must be a literal; a keyword here, such as "int
		// while;", is reported as a reserved word.
		if(name == null && lexer.isCurrentToken(CommonTokenType.LITERAL) == false)
			throw ParserExceptionBuilder.parserException(lexer, "Invalid variable name '" + lexer.getCurrentToken().getValue() + "'. This token is reserved word.");
		
		// nameWasNull stays true only when names follow the type, which allows a comma-separated
		// list; a preset name clears it and ends the loop after one pass.
		boolean nameWasNull = true;
		
		while(nameWasNull){
			if(name == null)
				name = lexer.getCurrentToken().getValue();
			else
				nameWasNull = false;
			
			// Names that are reserved words or function unit names are rejected, since either
			// would make later statements that start with the name ambiguous.
			if(lexer.isReservedWord(name))
				throw parserException("Invalid variable name '" + name + "'. This token is reserved word.");
			
			if(block.getStatementContext().getFunctionsUnitsManager().existsFunctionUnit(name))
				throw parserException("Invalid variable name '" + name + "'. This token is reserved for function unit.");
			
			// The name's position becomes the begin position of any initializer statement and is
			// the rewind target below.
			int beginPosition = lexer.getCurrentTokenPosition();		
			
			lexer.readToken();
			
			if(lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)){
				lexer.readToken();
				
				AbstractExpression initExpression = null;
				
				// "name[]" declares an array without a size; the array is initialized only when
				// "=" and an expression follow.
				if(lexer.isCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET)){
					lexer.readToken();
					
					if(lexer.isCurrentToken(CommonTokenType.ASSIGNMENT_OPERAND)){
						lexer.readToken();
						initExpression = readExpression(block);
					}
				}
				else{
					// "name[size]" reads the size expression and builds an implicit new-array
					// expression as the initializer.
					AbstractExpression arraySizeExpression = readExpression(block);
					
					lexer.readIfCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET);
					
					NewExpression newExpression = new NewExpression(type.getName());
					newExpression.setArraySizeExpression(arraySizeExpression);
					newExpression.setBeginEndPositions(beginPosition, lexer.getCurrentPosition());
					newExpression.setParentBlock(block);
					
					initExpression = newExpression;
				}
				
				// The variable's type is an array of the declared type.
				Variable variable = new Variable(TypeFactory.createArrayType(type), name);
				
				try{
					block.getVariablePool().addVariable(parserContext, variable);
				} catch(Exception e){
					throw parserException(e.getMessage());
				}
				
				if(initExpression != null){
					// The initializer is stored as an assignment flagged as an initialization,
					// added to the block like any other assignment.
					AssignmentOperationExpression assignmentOperation = new AssignmentOperationExpression(variable, initExpression, beginPosition);
					assignmentOperation.setInitializationAssignment(true);
					
					addAssignStatement(block, beginPosition, assignmentOperation);
				}
			}
			else{
				// Rewinding and reading again makes the name the current token, so readExpression
				// below parses "name = value" as one assignment.
				lexer.rewind(beginPosition);
				
				lexer.readToken();
				
				Variable variable = new Variable(type, name, variableScope);
				
				try{
					// The variable is added before its initializer is read, so the assignment can
					// resolve the name; pool errors such as duplicates become parser exceptions.
					block.getVariablePool().addVariable(parserContext, variable);
				} catch(Exception e){
					throw parserException(e.getMessage());
				}
	
				if(nameWasNull){ //name follows the type, so an initialization may follow
					// For "int a = 5" the result is an assignment; for "int a" it is a bare
					// variable access; anything else, such as "int a + 1", is rejected.
					AbstractExpression expression = readExpression(block);
					
					if(expression instanceof AssignmentOperationExpression){
						((AssignmentOperationExpression)expression).setInitializationAssignment(true);
						
						addAssignStatement(block, beginPosition, (AbstractOperationExpression)expression);
					}
					else if(!(expression instanceof VariableAccessorExpression))
						throw parserException(beginPosition, "Unexpected expression here.");
					
					// A final variable must have an initializer, so "final int a;" fails here.
					if(variable.isFinal() && !variable.isInitialized())
						throw parserException(beginPosition, "Final variable should be initialized during declaration.");
				}
			}
			
			// The declare form must end with a semicolon; it cannot take a comma list.
			if(nameWasNull == false && !lexer.isCurrentToken(CommonTokenType.SEMICOLON))
				throw unexpectedToken(CommonTokenType.SEMICOLON);
			
			if(lexer.isCurrentToken(CommonTokenType.SEMICOLON))
				return;
			else if(lexer.isCurrentToken(CommonTokenType.COLON))
				return;
			else if(!lexer.isCurrentToken(CommonTokenType.COMMA))
				throw unexpectedToken(CommonTokenType.SEMICOLON, CommonTokenType.COMMA);
			
			// After a comma the next token must be a literal, which becomes the next name once
			// name is cleared; for example "int a = 1, b;" declares a, then b.
			lexer.readToken(CommonTokenType.LITERAL);
			
			name = null;
		}
	}
	
	/**
	 * Reads expression and add it as assignation/declaration statement to block.
	 * @param block Current statement block.
	 * @param checkSemicolonAtEnd If need to checkSemicolonAtEnd.
	 * @param parentExpressionClass Parent expression class.
	 * @param errorMessage Error message if parent expression is not instance of parentExpressionClass.
	 * @throws ParserException
	 * @throws LexerException
	 */
	private void readAndAddAssignStatement(StatementBlock block, boolean checkSemicolonAtEnd, Class<?> parentExpressionClass, String errorMessage) throws ParserException, LexerException{
		// The begin position is taken before the expression is read so the statement covers its
		// whole text.
		int beginPosition = lexer.getCurrentTokenPosition();
		
		AbstractExpression expression = readExpression(block);
		
		// A null class means any expression kind is allowed; otherwise the expression must be of
		// that class or a subclass.
		if(parentExpressionClass != null && !parentExpressionClass.isAssignableFrom(expression.getClass()))
			throw parserException(beginPosition, errorMessage);
		
		addAssignStatement(block, beginPosition, expression);
		
		// The semicolon is checked but not consumed; parseBlock skips it afterwards.
		if(checkSemicolonAtEnd && !lexer.isCurrentToken(CommonTokenType.SEMICOLON))
			throw unexpectedToken(CommonTokenType.SEMICOLON);
	}
	
	private void addAssignStatement(StatementBlock block, int beginPosition,
			AbstractExpression expression) {
		// Every expression statement, whether an assignment, a call or a query, is wrapped the
		// same way and spans from beginPosition to the lexer's current position.
		AbstractStatement statement = new AssignmentOrMethodCallStatement(block, expression);
		statement.setBeginEndPositions(beginPosition, lexer.getCurrentPosition());
		// The expression is linked to its block, which onComplete relies on when walking from an
		// expression up to the root statement.
		expression.setParentBlock(block);
		
		block.addStatement(statement);
	}
	
	/**
	 * Sets position of statement in line.
	 * @param statement Statement.
	 * @return Input statement.
	 */
	private AbstractStatement setStatementPosition(AbstractStatement statement){
		// The span runs from the start of the current token to the lexer's current position.
		statement.setBeginEndPositions(lexer.getCurrentTokenPosition(), lexer.getCurrentPosition());
		
		return statement;		
	}
	
	@Override
	protected void onComplete(String tokenString) throws ParserException {
		// Completion needs the richer context type because compile, validate and complete below
		// take it.
		if(!(getParserContext() instanceof TriggerFunctionContext)){
			Trace.logError(this, "Trigger function completion expects TriggerFunctionContext.");
			
			return;
		}
		
		//set complete mode
    	getParserContext().setCompleteMode(true);
    	
    	// In complete mode, parse is expected to end in an exception that carries the suggestions,
    	// not in a normal return.
    	try {
			parse(tokenString);
		} catch (ParserDotCompletionException exception) {
			// A dot completion carries the member access being completed; suggestions depend on
			// the types it resolves to.
			DotOperation operation = exception.getOperation();
			
			AbstractStatement parent = operation.getParentBlock();
			
			// The walk climbs parent links to the outermost statement so the whole function is
			// compiled, not only the fragment holding the dot.
			while(parent != null){
				if(parent.getParent() == null)
					break;
				
				parent = parent.getParent();
			}
			
			if(parent == null)
				Trace.logError(this, "Failed to get parent of " + exception.getOperation().toString());
			
			try{
				// Compiling and validating from the root resolves variable and expression types
				// before the operation's completion is computed.
				parent.compile((TriggerFunctionContext)getParserContext());					
				parent.validate((TriggerFunctionContext)getParserContext());
				
				DSLCompletion completion = operation.complete((TriggerFunctionContext)getParserContext());
				
				// The completion result travels to the caller as an exception, like the
				// suggestions thrown elsewhere.
				throw new ParserCompletionException(completion);
			}
			catch(TriggerFunctionException e){
				// Trigger function errors are copied into a parser exception with their line text,
				// position in line and line number.
				ParserException parserException = new ParserException(null, e.getErrorMessage());
				parserException.setLine(e.getLine());
				parserException.setPositionInLine(e.getPositionInLine());
				parserException.setLineNumber(e.getLineNumber());
				
				throw parserException;
			}
			catch(ExpressionExecutionException e){
				// Expression execution errors keep only their message.
				throw parserException(e.getMessage());
			}
		}
	}
	
}
