package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.completion.FunctionSQLCompleter;
import com.alvitra.ds.parser.completion.SchemaObjectCompleter;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ParserRPL extends ParserDML {

    /**
     * Return a new ColumnSchema with data read from the current
     * parse position.
     */
    final ColumnSchema readRoutineParameter(RplScript routine, boolean isParam) {

        NameManager.ObjectName hsqlName = null;
        Type typeObject;
        // Mode 1 is the default, 133 gives 2 and 199 gives 4. The mode is stored on the column
        // only when isParam is true.
        byte parameterMode = 1;
        boolean sqlFormatUsed = true;

        if (isParam) {
            switch (token.tokenType) {

                case 130 : {
                    read();

                    break;
                }
                case 133 : {
                    if (routine.getObjectType() != 18 && !routine.isAggregate()) {
                    }
                    read();

                    parameterMode = 2;

                    break;
                }
                case 199 : {
                    // Mode 4 is accepted only for routines of object type 18.
                    if (routine.getObjectType() != 18) {
                        throw unexpectedToken();
                    }

                    read();

                    parameterMode = 4;

                    break;
                }
                default :
                    // No mode keyword was consumed, which allows the type-first order below.
                    sqlFormatUsed = false;
            }
        }

        // Without a parameter mode the type may come before the name
        if (!sqlFormatUsed && isTypeToken(true)) {
            completeTypes(true, false);

            typeObject = readTypeDefinition(false, true);

            // In type-first order, a reserved word in the name position is an error unless its
            // text is empty or null. In that case the parameter stays unnamed.
            if (!isReservedKey()) {
                hsqlName = readNewDependentSchemaObjectName(
                    routine.getObjectName(), 24);
            } else {
                if (token.tokenString!=null) {
                    if (token.tokenString.length()>0) {
                        throw initPositions(new DataspaceException("Unexpected reserved word '"+token.tokenString+"' encountered at position."));
                    }
                }
            }
        }
        else {
            // In name-first order, a reserved word is not taken as a name. It is left for the type
            // reader, and the name stays null.
            if (!isReservedKey()) {
                hsqlName = readNewDependentSchemaObjectName(
                    routine.getObjectName(), 24);
            }

            completeTypes(true, false);

            typeObject = readTypeDefinition(false, true);
        }

        // FLOB parameters are loaded lazily
        if (typeObject instanceof FlobType) {
          ((FlobType)typeObject).setLazy(true);
        }
        
        // hsqlName may be null here, since both branches can skip the name.
        ColumnSchema column = new ColumnSchema(hsqlName, typeObject, true,
                                               false, null);

        if (isParam) {
            column.setParameterMode(parameterMode);
        }

        return column;
    }

    final Expression XreadAllTypesCommonValueExpressionAndResolve() {
        // The position is saved so that a failed parse rewinds before rethrowing, letting the
        // caller retry the same tokens another way.
        final int pos = getPosition();
        try {
            Expression result = XreadAllTypesCommonValueExpression(false);
            // A null expression is returned without resolution.
            if (result!=null) {
                RangeVariable[] vars=null;
                // Inside a compound statement, names resolve only against that statement's
                // variables. Outside one, they resolve against the session variables.
                if (session.sessionContext.compoundStatementContext!=null) {
                    // Get variables of the current compound statement
                    vars=session.sessionContext.compoundStatementContext.getRangeVariables();
                } else {
                    // Get variables from the global session
                    vars=session.sessionContext.sessionVariablesRange;
                }
                resolveOuterReferencesAndTypes(vars, result);
            }
            return result;
        } catch (DataspaceException ex) {
            rewind(pos);
            throw ex;
        }
    }

    final void completeCallStatement() {
    	// Completion runs only in complete mode. It offers functions and schema objects of type 17
    	// from the current dataspace.
    	if (isCompleteMode()) {
    		new PrefixDataspaceCompleter()
	    		.completers(
	    				new FunctionSQLCompleter(), 
	    				new SchemaObjectCompleter(session.dataspaceStore, session.currentDataspace.name, 17)
	    		).withRead(true)
	    		.spaceFirst(true)
	    		.throwException(true)
	    		.complete();
    	}
	}	

    /**
     * Splits a CREATE or ALTER statement of a routine into comment,
     * signature and RPL body.
     */
    public static final class FunctionSyntaxSplitter extends AbstractSyntaxSplitter { 

    	public FunctionSyntaxSplitter(Session session) { super(session); }
    	public FunctionSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		public void reset(String sql) {
			super.reset(sql);
		}
		
    	/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
    	 *  failed and the other forms should be discarded.
		 */
		public boolean split() {
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);
			}			
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				// The comment is the text in front of the command keyword, found by stepping back
				// the keyword length plus one character from the current position. For example,
				// position 15 after CREATE gives sql[0, 8). A statement that starts with the
				// keyword leaves comment untouched.
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			if (isCreate) {
				boolean isFunction = true;
				// Token 215 marks a routine without a return type, so the return clause is not
				// read.
				if (parser.readIfThis(215)) {
					isFunction = false;
				}
				// parameter list
				if (!scanNextBlock(786, 772)) {
					return false;
				}
				parser.read();
				if (isFunction) {
					// return type
					parser.readThis(238);
					// Return types 278, 436 and 908 may carry a parenthesised block after them.
					// Any other return type is taken as a single token.
					if (parser.token.tokenType!=278 && parser.token.tokenType!=436 && parser.token.tokenType!=908) {
						parser.read();
					} else {
						parser.read();
						if (parser.token.tokenType==786) {
							if (!scanNextBlock(786, 772)) {
								return false;
							}
							parser.read();
						}
					}
				}
				// The remaining signature tokens are skipped up to token 10. Reaching 848 first
				// fails the split.
				while (parser.token.tokenType != 10 && parser.token.tokenType != 848) {
					parser.read();
				}
				if (parser.token.tokenType != 10) {
					return false;
				}
			} else {
				parser.read();
				parser.read();
				// The ALTER signature is two tokens, plus two more when token 1015 follows.
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}
			}
			end = parser.getPosition();
			signature = sql.substring(start, end);
			/*
			 * RPL body
			 */
			start = parser.getPosition();
			// start is taken before the optional token 10, so rpl includes its text. Token 945 at
			// this point means an empty body, stored as "" rather than null.
			if (parser.token.tokenType==10) {
				parser.read();
			}
			if (parser.token.tokenType==945) {
				rpl = "";
			} else {
				if (!scanNextBlock(792, 793)) {
					return false;
				}
				parser.read();
				end = parser.getPosition();
				rpl = sql.substring(start, end);
			}
			return true;
		}
    }
    
    /**
     * Uses its own ParserBase and Scanner, so it never moves another parser's position.
     */
    public static final class FunctionCallSplitter {
    	
    	private ParserBase parser;
    	
		public FunctionCallSplitter(Session session) {
			this.parser = new ParserBase(session, new Scanner());
		}

    	public FunctionCallSplitter(Session session, String sql) {
			this(session);
			parser.reset(sql);
		}
    	
		public void reset(String sql) {
			parser.reset(sql);
		}
		/**
    	 * If this sql is a CALL statement, return the function name.
    	 * Return null if the expected token is not found.
    	 */
		public String getFunctionName() {
			// The first token is consumed, then token 25 must follow. The name is the text of the
			// next token, which is not consumed. Call reset before asking again, because each call
			// continues from the current position.
			parser.read();
			if (!parser.readIfThis(25)) {
				return null;
			} else {
				return parser.token.tokenString;
			}			
		}
    }    

    public static final class ActorSyntaxSplitter extends AbstractSyntaxSplitter { 

    	String async;
    	String events;
    	String eventSetType;
    	String window;
    	String parallelWorkers;
    	String depth;
    	
    	public ActorSyntaxSplitter(Session session) { super(session); }
    	public ActorSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		/**
		 * All parts are cleared so values from a previous statement cannot carry into the next
		 * split. Parts absent from the new statement stay null.
		 */
		public void reset(String sql) {
			super.reset(sql);
			async = null;
			events = null;
			eventSetType = null;
			window = null;
			parallelWorkers = null;
			depth = null;
		}
		
    	/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
    	 *  failed.
		 */
		public boolean split() {
			return split(null);
		}
		
    	/**
		 * Splits the statement into its parts, forcing the given
		 * async mode into the signature when it is not null.
		 * 
		 * If the return result is false, then parsing
    	 *  failed.
		 */
		public boolean split(Boolean async) {
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);				
			}
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			/* Requested async mode matches the statement */
			if ((async!=null) && async && parser.token.tokenType==944) {
				// With async requested and token 944 present, the signature joins the text before
				// and after 944, so the 944 keyword itself is cut out.
				end = parser.getPosition();
				signature = sql.substring(start, end);				
				
				parser.readThis(944);
				start = parser.getPosition();
				parser.read();
				parser.read();
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}				
				end = parser.getPosition();
				signature = signature + sql.substring(start, end);
			} else if ((async!=null) && !async && parser.token.tokenType!=944) {
				// With sync requested and no 944, " sync " is inserted right after the command
				// keyword. The prefix is trimmed so exactly one space comes before it.
				end = parser.getPosition();
				signature = sql.substring(start, end).trim() + " sync ";
				start = parser.getPosition();
				parser.read();
				parser.read();
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}				
				end = parser.getPosition();
				signature = signature + sql.substring(start, end);
			} else {
				/* Optional async keyword */
				parser.readIfThis(944);

				// Otherwise the signature is kept as written, including any 944 keyword. This also
				// covers a requested mode that conflicts with the text.
				parser.read();
				parser.read();
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}				
				end = parser.getPosition();
				signature = sql.substring(start, end);
			}
			/*
			 * Events, joined by token 774
			 */			
			if (parser.token.tokenType==194) {
				start = parser.getPosition();
				parser.read();
				while(true) {
					parser.read();
					boolean finished = false;
					boolean whenSet = false;
					boolean aliasSet = false;
					// Within one event item, an alias (token 10 plus one token) and a condition
					// (314 plus a parenthesised block) may each appear once, in either order. A
					// repeat ends the item instead of failing.
					while(!finished) {				
						switch(parser.token.tokenType) {
						case 10:
							if (aliasSet) {
								finished = true;
							} else {
								parser.read();
								parser.read();
								aliasSet = true;
							}
							break;
						case 314:
							if (whenSet) {
								finished = true;
							} else {
								parser.read();
								if (scanNextBlock(786, 772)) {
									parser.read();									
								} else {
									return false;
								}
								whenSet = true;
							}
							break;
						default:
							finished = true;
						}
					}
					// Any token other than 774 ends the list. events spans from token 194 through
					// the last item.
					if (parser.token.tokenType != 774) {
						end = parser.getPosition();
						events = sql.substring(start, end);
						break;
					}
					parser.read();
				}
			}
			/*
			 * Event set type and window
			 */
			if (parser.token.tokenType==112) {
				start = parser.getPosition();
				parser.read();
				// Token 6 takes one more token. Otherwise an optional leading token, absent when
				// 586 is current, is followed by two tokens.
				if (parser.token.tokenType==6) {
					parser.read();
					parser.read();					
					end = parser.getPosition();
					eventSetType  = sql.substring(start, end);
				} else {
					if (parser.token.tokenType!=586) {
						parser.read();
					}
					parser.read();
					parser.read();					
					end = parser.getPosition();
					eventSetType  = sql.substring(start, end);
					switch(parser.token.tokenType) {	
					// A 281 window is two tokens, a long and an optional time unit. A 1032 window
					// is two tokens and a long with no unit.
					case 281:
						start = parser.getPosition();
						parser.read();
						parser.read();
						parser.readLong();					
						// optional time unit
						switch(parser.token.tokenType) {
						case 168:
						case 675:
						case 969:
						case 970:
						case 982:
							parser.read();
							break;
						default:						
						}
						end = parser.getPosition();
						window  = sql.substring(start, end);
						break;
					case 1032:
						start = parser.getPosition();
						parser.read();						
						parser.read();					
						parser.readLong();						
						end = parser.getPosition();
						window  = sql.substring(start, end);
						break;
					default:
					}	
				}
			}
			readEventScope();
			/*
			 * Parallel workers
			 */
			if (parser.token.tokenType==89
				|| parser.token.tokenType==1045
				|| parser.token.tokenType==986				
			) {
				start = parser.getPosition();
				// Token 986 starts the clause directly, while 89 and 1045 carry one extra leading
				// token. An IllegalArgumentException from reading that token is ignored.
				if (parser.token.tokenType!=986) {
					try {
						parser.read(); 
					} catch (IllegalArgumentException ie) {
						
					}
				}			
				parser.read();
				parser.read();
				parser.readLong();
				// A 1047 suffix spans three tokens.
				if (parser.token.tokenType==1047) {
        				parser.read();				
        				parser.read();
        				parser.read();				
				}
				end = parser.getPosition();
				parallelWorkers  = sql.substring(start, end);
			}			
			/*
			 * Depth
			 */
			if (parser.token.tokenType==387) {
				start = parser.getPosition();				
				parser.readThis(387);
				parser.readInteger();
				end = parser.getPosition();
				depth  = sql.substring(start, end);
			}
			/*
			 * RPL body
			 */
			if (parser.token.tokenType==10) {
				// rpl starts at token 10, so its text is part of the body.
				start = parser.getPosition();				
				parser.read();

				if (!scanNextBlock(792, 793)) {
					return false;
				} else {
					parser.read();
				}
				end = parser.getPosition();
				rpl = sql.substring(start, end);
			}
			
			if (parser.token.tokenType==948) {
				start = parser.getPosition();
				parser.read();
				end = parser.getPosition();
				enable  = sql.substring(start, end);
			}
			return true;
		}
		
		public String getEvents() {
			return events;
		}
		
		public String getEventSetType() {
			return eventSetType;
		}
		
		public String getWindow() {
			return window;
		}

		public String getParallelWorkers() {
			return parallelWorkers;
		}
		
		public String getDepth() {
			return depth;
		}
	}

    public static final class EventTriggerSyntaxSplitter extends AbstractSyntaxSplitter { 

    	String triggerType;    	
    	String forEachType;
    	String references;
    	String whenClause;
    	String order;
    	
    	public EventTriggerSyntaxSplitter(Session session) { super(session); }
    	public EventTriggerSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		public void reset(String sql) {
			super.reset(sql);
			eventScope = null;
			triggerType = null;
			forEachType = null;
			references = null;
			whenClause = null;
			order = null;
		}
		
    	/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
    	 *  failed and the other forms should be discarded.
		 */
		public boolean split() {
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);
			}			
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			/*
			 * Signature
			 */	
			parser.read();
			// The signature is five tokens, with 194 as the fourth.
			parser.read();
			parser.read();
			parser.readThis(194);
			parser.read();
			end = parser.getPosition();
			signature = sql.substring(start, end);

			readEventScope();
			
			/*
			 * Trigger type
			 */
			start = parser.getPosition();
			boolean insteadTrigger = false;
			switch(parser.token.tokenType) {
			case 194:
			case 343:
				parser.read();
				break;
			case 336:
				parser.read();
				if (parser.token.tokenType==44) {
					parser.read();
				}
				if (parser.token.tokenType==1093) {
					parser.read();
				}
				break;
			case 422:					
				parser.read();
				// Token 422 requires 191 and marks an instead trigger, which changes the column
				// list and when-clause handling below.
				parser.readThis(191);
				insteadTrigger = true;
				break;
			default:
				return false;
			}
			switch(parser.token.tokenType) {
			case 79:
			case 135:
			case 295:
			case 334:
			case 378:
			case 550:
			case 928:
			case 974:
				parser.read();
				break;
			case 303:
				parser.read();
				// column list of an instead trigger
				if (parser.token.tokenType==191 && insteadTrigger) {
					parser.read();
					do {
						parser.read();
					} while (parser.readIfThis(774));					
				}
				break;
			default:
				return false;
			}
			end = parser.getPosition();
			triggerType = sql.substring(start, end);			
			/*
			 * For each type
			 */
			boolean forEachRow = true;
			if (parser.token.tokenType==112) {
				start = parser.getPosition();
				parser.read();
				parser.readThis(90);
				// Only 243 is accepted after 112 and 90. Any other token fails the split.
				switch(parser.token.tokenType) {
				case 243:
					if (Boolean.FALSE.equals(forEachRow)) {
						return false;
					}
					forEachRow = Boolean.TRUE;
					break;
				case 517:
					return false;
				default:
					return false;
				}
				parser.read();
				end = parser.getPosition();
				forEachType = sql.substring(start, end);
			}
			/*
			 * References
			 */
			boolean finished = false;
			start = parser.getPosition();
			while (!finished) {
				switch(parser.token.tokenType) {
				case 179: 
				case 193:
					parser.read();
					if (parser.token.tokenType == 907) {
						parser.read();
						parser.read();
						parser.read();
					} else {
						parser.read();
						parser.read();
						parser.read();
					}
					break;
				case 223:
					parser.read();
					break;
				// Token 1054 must be followed by 586 and 10, then one name.
				case 1054: 
					parser.read();
					parser.readThis(586);
					parser.readThis(10);
					parser.read();
					break;
				default:
					finished = true;
				}
			}
			end = parser.getPosition();
			references = sql.substring(start, end);			
			// An empty references section is stored as null, not as a blank string.
			if (references.trim().length()==0) {
				references = null;
			}
			/*
			 * When clause
			 */
			if (parser.token.tokenType==314 && !insteadTrigger) {
				start = parser.getPosition();
				parser.read();
				if (scanNextBlock(786, 772)) {
					parser.read();
				} else {
					return false;
				}
				end = parser.getPosition();
				whenClause = sql.substring(start, end);
			}			
			/*
			 * Order
			 */
			if (parser.token.tokenType==198) {
				// The order clause is token 198 plus one value token.
				start = parser.getPosition();
				parser.read();
				parser.read();
				
				end = parser.getPosition();
				order = sql.substring(start, end);
			}
			if (!readRpl()) {
				return false;
			}
			readEnable();
			
			return true;
		}
		
		public String getComment() {
			return comment;
		}
		
		public String getTriggerType() {
			return triggerType;
		}
		
		public String getForEachType() {
			return forEachType;
		}
		
		public String getReferences() {
			return references;
		}
		
		public String getWhenClause() {
			return whenClause;
		}
		
		public String getOrder() {
			return order;
		}
		
	    private static String orderRegexp = "(?i)(order\\s*)(\\d+|first|last)([\\s\\S]*?AS[\\s\\S]*?\\{)";
	    private static Pattern orderPattern= Pattern.compile(orderRegexp);
	    
	    /**
	     * Replaces the value after the first case-insensitive ORDER (digits, FIRST or LAST) that
	     * is later followed by AS and an opening brace. For example, "ORDER 5 ... AS {" with
	     * "last" becomes "ORDER last ... AS {". Without a match sql comes back unchanged.
	     * appendReplacement treats '$' and '\' in the replacement, which includes the matched
	     * tail, as group references and escapes.
	     */
	    public static synchronized String replaceOrder(String sql, String newOrder) {
	    		Matcher matcher = orderPattern.matcher(sql);
	    		StringBuffer sb = new StringBuffer();
	    		if (matcher.find()) {
	    			String replacedBlock = matcher.group(1) + newOrder + matcher.group(3);
	    			matcher.appendReplacement(sb, replacedBlock);
	    		}
	    		matcher.appendTail(sb);
	    		return sb.toString();
	    }
	    
	}

    public static final class ReplicationEventTriggerSyntaxSplitter extends AbstractSyntaxSplitter { 

    	private String triggerType;    	
    	private String references;
    	
    	public ReplicationEventTriggerSyntaxSplitter(Session session) { super(session); }
    	public ReplicationEventTriggerSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		public void reset(String sql) {
			super.reset(sql);
		}
		
		/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
		 *  failed and the other forms should be discarded.
		 */
		public boolean split() {
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);
			}			
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			/*
			 * Signature
			 */	
			parser.read();
			// The signature is six tokens, with 194 as the fourth.
			parser.read();
			parser.read();
			parser.readThis(194);
			parser.read();
			parser.read();
			end = parser.getPosition();
			signature = sql.substring(start, end);

			/*
			 * Trigger type
			 */
			start = parser.getPosition();			
			// Token 336 or 194 each take one more token. Anything else leaves triggerType as an
			// empty string.
			if (parser.token.tokenType==336) {
				parser.read();
				parser.read();
			} else if (parser.token.tokenType==194) {
				parser.read();
				parser.read();
			}
			end = parser.getPosition();
			triggerType = sql.substring(start, end);		
			readEventScope();
			/*
			 * References
			 */
			boolean finished = false;
			start = parser.getPosition();
			while (!finished) {
				// Tokens 179, 193 and 1081 each span four tokens. Token 397 must be followed by 10
				// and one name.
				switch(parser.token.tokenType) {
				case 179: 
				case 193: 
				case 1081:
					parser.read();
					parser.read();
					parser.read();
					parser.read();
					break;				
				case 397:
					parser.read();
					parser.readThis(10);
					parser.read();
					break;				
				default:
					finished = true;
				}
			}
			end = parser.getPosition();
			references = sql.substring(start, end);			
			if (references.trim().length()==0) {
				references = null;
			}
			if (!readRpl()) {
				return false;
			}
			readEnable();
			
			return true;
		}
		
		public String getComment() {
			return comment;
		}
		
		public String getSignature() {
			return signature;
		}
		
		public String getTriggerType() {
			return triggerType;
		}
		
		public String getReferences() {
			return references;
		}
		
		public String getRpl() {
			return rpl;
		}
		
	}
}
