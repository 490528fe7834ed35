package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.parser.expression.ExecBlockExpression;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphInstanceSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KLinkTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KNodeTypeSchemaObject;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

/**
 * Parser for RPL.
 */
public abstract class ParserRPL extends ParserDML {

    // ------------------------------
    // Syntax Parsers

    /**
     * Provides a simple parse of a trigger creation statement to enable lazy parsing and compilation.
     */
    public static final class ReplicationValidateTriggerSyntaxSplitter extends ParserBase.AbstractSyntaxSplitter {

        /** (Cached) The table column references. */
        private String references;

        /** (Cached) The trigger type. */
        private String triggerType;

        public ReplicationValidateTriggerSyntaxSplitter(Session session) {
            super(session);
        }

        public ReplicationValidateTriggerSyntaxSplitter(Session session, String sql) {
            super(session,sql);
        }

        @Override
        public void reset(String sql) {
            super.reset(sql);
        }

        @Override
        public boolean split() {
            final String sql = parser.scanner.sqlString;
            boolean isCreate = true;
            if (parser.token.tokenType == 849) {
                parser.read();
            }
            int start = 0;
            int end = 0;
            start = parser.getPosition();
            if (parser.readIfThis(4)) {
                isCreate = false;
            } else {
                parser.readThis(55);
            }
            int commandLength = isCreate ? "CREATE".length() : "ALTER".length();
            if (parser.getPosition() > commandLength) {
                // The leading text is taken as the comment. The arithmetic assumes the position is
                // just past the keyword with one separator character before it. For "-- x\nCREATE"
                // the position is 11, and 11 - 6 - 1 = 4 gives "-- x". When nothing precedes the
                // keyword, the position equals the keyword length and no comment is set.
                comment = sql.substring(0, parser.getPosition() - commandLength - 1);
            }
            // TRIGGER TR_VALIDATE_PAYMENT
            parser.read();
            parser.read();
            // AFTER
            parser.read();
            // INSERT ON KHIST INNER 
            parser.read();
            parser.readThis(194);
            parser.read();
            end = parser.getPosition();
            signature = sql.substring(start, end);
            // Read everything until the parentheses which specify the (optional) references.
            start = parser.getPosition();
            parser.read();
            parser.read();
            end = parser.getPosition();
            triggerType = sql.substring(start, end);
            start = parser.getPosition();
            boolean finished = false;
            // Each reference clause here is consumed as a fixed run of four tokens. Scanning stops
            // at the first token that does not open a clause, and that position ends the
            // references text.
            while (finished == false) {
                switch (parser.token.tokenType) {
                case 179:
                case 193:
                    parser.read();
                    parser.read();
                    parser.read();
                    parser.read();
                    break;
                default:
                    finished = true;
                }
            }
            end = parser.getPosition();
            references = sql.substring(start, end);
            // A whitespace-only span means no references were given, so getReferences returns null
            // rather than a blank string.
            if (references.trim().length() == 0) {
                 references = null;
            }
            // On failure, the fields read so far keep their values and the enable clause is not
            // read.
            if (!readRpl()) {
                return false;
            }
            readEnable();
            return true;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        public String getTriggerType() {
            return triggerType;
        }

        public String getReferences() {
            return references;
        }

        @Override
        public String getRpl() {
            return rpl;
        }

    }

    /**
     * Provides a simple parse of a trigger creation statement to enable lazy parsing and compilation.
     */
    public static final class ReplicationModifyTriggerSyntaxSplitter extends ParserBase.AbstractSyntaxSplitter {

        /** (Cached) The table column references. */
        private String references;

        /** (Cached) The trigger type. */
        private String triggerType;

        
        public ReplicationModifyTriggerSyntaxSplitter(Session session) {
            super(session);
        }

        public ReplicationModifyTriggerSyntaxSplitter(Session session, String sql) {
            super(session,sql);
        }

        @Override
        public void reset(String sql) {
            super.reset(sql);
        }

        @Override
        public boolean split() {
            final String sql = parser.scanner.sqlString;
            boolean isCreate = true;
            if (parser.token.tokenType == 849) {
                parser.read();
            }
            int start = 0;
            int end = 0;
            start = parser.getPosition();
            if (parser.readIfThis(4)) {
                isCreate = false;
            } else {
                parser.readThis(55);
            }
            int commandLength = isCreate ? "CREATE".length() : "ALTER".length();
            if (parser.getPosition() > commandLength) {
                // The leading text is taken as the comment. The arithmetic assumes the position is
                // just past the keyword with one separator character before it. For "-- x\nALTER"
                // the position is 10, and 10 - 5 - 1 = 4 gives "-- x".
                comment = sql.substring(0, parser.getPosition() - commandLength - 1);
            }
            
            // TRIGGER TR_VALIDATE_PAYMENT
            parser.read();
            parser.read();
            // AFTER
            parser.read();
            // INSERT ON KHIST INNER 
            parser.read();
            parser.readThis(194);
            parser.read();
            end = parser.getPosition();
            signature = sql.substring(start, end);
            
            // Read everything until the parentheses which specify the (optional) references.
            start = parser.getPosition();
            // This form has a three-token trigger type and no body. The RPL is set to the empty
            // string rather than read, so readRpl is never called and split cannot fail here.
            if (parser.token.tokenType == 306) {
                // the trigger type spans three tokens and has no RPL body
                parser.read();
                parser.read();
                parser.read();
                end = parser.getPosition();
                triggerType = sql.substring(start, end);
                rpl = "";
                readEventScope();
            }
            else {
                // The event scope is read before the references in this branch, but after the
                // trigger type in the other branch.
                readEventScope();
                
                start = parser.getPosition();
                boolean finished = false;
                // In this splitter each reference clause is consumed as a fixed run of five
                // tokens.
                while (finished == false) {
                    switch (parser.token.tokenType) {
                    case 179:
                    case 193:
                        parser.read();
                        parser.read();
                        parser.read();
                        parser.read();
                        parser.read();
                        break;
                    default:
                        finished = true;
                    }
                }
                end = parser.getPosition();
                references = sql.substring(start, end);
                if (references.trim().length() == 0) {
                     references = null;
                }
                if (!readRpl()) {
                    return false;
                }
            }
            readEnable();
            return true;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        public String getTriggerType() {
            return triggerType;
        }

        public String getReferences() {
            return references;
        }

        @Override
        public String getRpl() {
            return rpl;
        }

    }

    /**
     * Provides a simple parse of a trigger creation statement to enable lazy parsing and compilation.
     */
    public static final class WindowTriggerSyntaxSplitter extends ParserBase.AbstractSyntaxSplitter {

        /** (Cached) The table column references. */
        private String references;

        public WindowTriggerSyntaxSplitter(Session session) {
            super(session);
        }

        public WindowTriggerSyntaxSplitter(Session session, String sql) {
            super(session,sql);
        }

        @Override
        public void reset(String sql) {
            super.reset(sql);
        }

        @Override
        public boolean split() {
            final String sql = parser.scanner.sqlString;
            boolean isCreate = true;
            if (parser.token.tokenType == 849) {
                parser.read();
            }
            int start = 0;
            int end = 0;
            start = parser.getPosition();
            if (parser.readIfThis(4)) {
                isCreate = false;
            } else {
                parser.readThis(55);
            }
            int commandLength = isCreate ? "CREATE".length() : "ALTER".length();
            if (parser.getPosition() > commandLength) {
                // The leading text is taken as the comment. The arithmetic assumes the position is
                // just past the keyword with one separator character before it. With no leading
                // text the guard fails and the comment stays unset.
                comment = sql.substring(0, parser.getPosition() - commandLength - 1);
            }
            // TRIGGER TR_VALIDATE_PAYMENT ...
            parser.read();
            parser.read();
            parser.read();
            // Only a create names the target. For an alter, the signature ends after the three
            // tokens above.
            if (isCreate) {
                // ON WIN
                parser.readThis(194);
                parser.read();
            }
            end = parser.getPosition();
            signature = sql.substring(start, end);
            // Read everything until the parentheses which specify the (optional) references.
            readEventScope();
            start = parser.getPosition();
            
            // References exist only when this leading token is present. Otherwise start equals
            // end, the substring is empty and references become null.
            if (parser.token.tokenType == 223) {
                // WHEN
                parser.read();
                boolean finished = false;
                // In this splitter each reference clause after the leading token is consumed as a
                // fixed run of three tokens.
                while (finished == false) {
                    switch (parser.token.tokenType) {
                    case 179:
                    case 193:
                        parser.read();
                        parser.read();
                        parser.read();
                        break;
                    default:
                        finished = true;
                    }
                }
            }
            end = parser.getPosition();
            references = sql.substring(start, end);
            if (references.trim().length() == 0) {
                 references = null;
            }
            if (!readRpl()) {
                return false;
            }
            readEnable();
            return true;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        public String getReferences() {
            return references;
        }

        @Override
        public String getRpl() {
            return rpl;
        }

    }

    /**
     * @return true if and only if the next tokens are [ IF NOT EXISTS ].
     */
    boolean readIfNotExists(boolean withComplete) {
        if (withComplete) {
            completeSimpleTree("if not exists");
            // With completion the first token is committed at once. After it, the remaining two
            // tokens are required.
            if (readIfThis(412)) {
                readThisTokenOrComplete(183, true, true);
                readThisTokenOrComplete(101, true, true);
                return true;
            }
            return false;
        } else {
            // Without completion this looks ahead and rewinds, so a lone first token not followed
            // by the second is left unread for the caller. Once the first two tokens match, the
            // third is mandatory.
            if (token.tokenType == 412) {
                final int position = getPosition();
                read();
                if (token.tokenType == 183) {
                    read();
                    readThisTokenOrComplete(101, true, true);
                    return true;
                }
                rewind(position);
            }
            return false;
        }
    }

    // ------------------------------
    // Statement Parsers

    /**
     * Parse an RPL PRINT statement.
     */
    Statement compilePrint(RplScript routine, StatementCompound context) {
        readThisTokenOrComplete(1155, true, true);
        readThisTokenOrComplete(786, true, true);
        final Expression expression = XreadValueExpression();
        readThisTokenOrComplete(772, true, true);
        // Inside a routine, references resolve against the routine and enclosing compound. At top
        // level, only session variables are visible.
        if (routine != null) {
            resolveOuterReferencesAndTypes(routine, context, expression);
        } else {
            resolveOuterReferencesAndTypes(session.sessionContext.sessionVariablesRange, expression);
        }
        final Object[] args = new Object[] { expression };
        return new StatementCommand(3278, args);

    }

    final Statement compileExecBlock(RplScript routine, StatementCompound context) {
        var execBlockExpression = compileExecBlockExpression();
        
        // Inside a routine, references resolve against the routine and enclosing compound. At top
        // level, only session variables are visible.
        if (routine != null) {
            resolveOuterReferencesAndTypes(routine, context, execBlockExpression);
        } else {
            resolveOuterReferencesAndTypes(session.sessionContext.sessionVariablesRange, execBlockExpression);
        }
        final Object[] args = { execBlockExpression };
        return new StatementCommand(3312, args);
    }
    
    final ExecBlockExpression compileExecBlockExpression() {
        var startPosition = scanner.tokenPosition;
        readThis(1117);
        if (readIfThis(112))
            compileContext.isSchedulerExecBlock = true;
        // The block defaults to the name "exec_block". A quoted name is read only when the next
        // token is not the one that opens the body.
        NameManager.ObjectName blocName = store.nameManager.newObjectName("exec_block", false, 32);
        if (token.tokenType != 792) 
            blocName = store.nameManager.newObjectName(readQuotedString(), false, 32);
        RangeVariable[] rangeVars;
        try {
            int currentPosition = scanner.getPosition();
            rangeVars = new RangeVariable[1];
            blocName.setSchemaIfNull(session.currentDataspace);
            var routine = compileRplRoutine(blocName, rangeVars);
            // The block text runs from the position before the routine was compiled to the end of
            // the whole SQL string, not only to the end of the routine.
            var rpl = scanner.sqlString.substring(currentPosition);
            return new ExecBlockExpression(routine, rpl);
        } finally {
            // Reset in finally so the scheduler flag set above cannot carry into later
            // compilations when the routine fails to compile.
            compileContext.isSchedulerExecBlock = false;
        }
        
    }
    
    StatementSchema compileKGraphOperation(RangeVariable[] rangeVariables) {
        readThisTokenOrComplete(1202, true, true);
        completeSchemaObject(null, Integer.valueOf(46));
        KGraphInstanceSchemaObject kgraph = (KGraphInstanceSchemaObject)readSchemaObjectName(46);
        KGraphTypeSchemaObject kgraphType = kgraph.getKgraphType();
        completeSimpleTree("link");
        if (readIfThis(972)) {
            completeSchemaObject(o -> kgraphType.getKnodes().contains(o), 
                    new Integer[]{Integer.valueOf(43)});
            SchemaObject subjectKNodeType = readSchemaObjectNameOrNull(43);
            Expression subjectKNodeKeyExpression = null;
            Expression subjectKNodeExpression = null;
            if (subjectKNodeType != null) {
                readThisTokenOrComplete(773, true, true);
                // A key starting with this token is parsed as an expression. Any other token's raw
                // text becomes a string literal and is consumed without evaluation.
                if (token.tokenType == 794) {
                    subjectKNodeKeyExpression = XreadSimpleValueExpressionPrimary();
                } else {
                    subjectKNodeKeyExpression = new ExpressionValue(token.tokenString, Type.STRING);
                    read();
                }
            } else {
                // With no node type named, the subject is given as a value expression and no key
                // is read.
                subjectKNodeExpression = XreadSimpleValueExpressionPrimary();
            }
            readThisTokenOrComplete(285, true, true);
            completeSchemaObject(o -> kgraphType.getKnodes().contains(o), 
                     new Integer[]{Integer.valueOf(43)});
            SchemaObject objectKNodeType = readSchemaObjectNameOrNull(43);
            Expression objectKNodeKeyExpression = null;
            Expression objectKNodeExpression = null;
            if (objectKNodeType != null) {
                readThisTokenOrComplete(773, true, true);
                if (token.tokenType == 794) {
                    objectKNodeKeyExpression = XreadSimpleValueExpressionPrimary();
                } else {
                    objectKNodeKeyExpression = new ExpressionValue(token.tokenString, Type.STRING);
                    read();
                }
            } else {
                objectKNodeExpression = XreadSimpleValueExpressionPrimary();
            }
            // The link facets below are optional, unlike node facets, which are required whenever
            // a node type is named.
            readThisTokenOrComplete(10, true, true);
            completeSimpleTree(":");
            readThisTokenOrComplete(773, true, false);
            // Link candidates are limited to links of this graph type with an assertion for the
            // subject and object types just read.
            completeSchemaObject(o -> kgraphType.getKlinks().contains(o) && 
                    kgraphType.getAssertions().stream()
                    .filter(a -> a.getSubjectType() == subjectKNodeType && a.getObjectType() == objectKNodeType)
                    .count() > 0, 
                     new Integer[]{Integer.valueOf(44)});
            KLinkTypeSchemaObject klinkType = (KLinkTypeSchemaObject)readSchemaObjectName(44);
            Expression klinkFacetsExpression = null;
            if (readIfThisTokenOrComplete(786, true)) {
                klinkFacetsExpression = readFacetsValue(klinkType.getColumns());
                readThisTokenOrComplete(772, true, false);
            }
            
            // These checks run on the names actually read, independently of the completion filters
            // above.
            if (subjectKNodeType != null && !kgraphType.getKnodes().contains(subjectKNodeType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KNode " + NameManager.quoteNameIfNeeded(subjectKNodeType.getObjectName().name) + ".");
            if (objectKNodeType != null && !kgraphType.getKnodes().contains(objectKNodeType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KNode " + NameManager.quoteNameIfNeeded(objectKNodeType.getObjectName().name) + ".");
            if (!kgraphType.getKlinks().contains(klinkType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KLink " + NameManager.quoteNameIfNeeded(klinkType.getObjectName().name) + ".");
            // The assertion check runs only when both ends name a node type. It is skipped when
            // either end is given as an expression.
            if (subjectKNodeType != null && objectKNodeType != null &&  
                    kgraphType.getAssertions().stream()
                        .filter(a -> a.getSubjectType() == subjectKNodeType && a.getObjectType() == objectKNodeType && a.getLinkType() == klinkType)
                        .count() == 0)
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow assertion " + NameManager.quoteNameIfNeeded(subjectKNodeType.getObjectName().name) + " -> " + 
                        NameManager.quoteNameIfNeeded(klinkType.getObjectName().name) + " -> " + 
                        NameManager.quoteNameIfNeeded(objectKNodeType.getObjectName().name) + ".");
            
            final String sql = getLastPart();
            final Object[] args = { kgraph, subjectKNodeType, subjectKNodeKeyExpression, subjectKNodeExpression, objectKNodeType, objectKNodeKeyExpression, objectKNodeExpression, klinkType, klinkFacetsExpression };
            // The statement takes write locks on the whole catalog name array.
            final NameManager.ObjectName[] writeLockNames = store.schemaManager.catalogNameArray;
    
            return new StatementSchema(sql, 3338, args, null, writeLockNames);
        } else if (readIfThis(1197)) {
            completeSchemaObject(o -> kgraphType.getKnodes().contains(o), 
                     new Integer[]{Integer.valueOf(43)});
            KNodeTypeSchemaObject kNodeType = (KNodeTypeSchemaObject)readSchemaObjectNameOrNull(43);
            Expression kNodeKeyExpression = null;
            Expression kNodeExpression = null;
            Expression facetsExpression = null;
            
            if (kNodeType != null ) {
                readThisTokenOrComplete(773, true, true);
                if (token.tokenType == 794) {
                    kNodeKeyExpression = XreadSimpleValueExpressionPrimary();
                } else {
                    kNodeKeyExpression = new ExpressionValue(token.tokenString, Type.STRING);
                    read();
                }
                
                // Facets are mandatory once a node type is named.
                readThis(786);
                facetsExpression = readFacetsValue(kNodeType.getColumns());
                readThis(772);
            } 
            else {
                kNodeExpression = XreadSimpleValueExpressionPrimary();
            }
            
            // Each expression is resolved against the given range variables. Any column reference
            // left unresolved makes checkColumnsResolved throw before types are resolved.
            if (kNodeExpression != null) {
                HsqlList unresolved =
                    kNodeExpression.resolveColumnReferences(session,
                        rangeVariables, null);

                ExpressionColumn.checkColumnsResolved(unresolved);

                kNodeExpression.resolveTypes(session, null);
            }
            
            if (facetsExpression != null) {
                HsqlList unresolved =
                    facetsExpression.resolveColumnReferences(session,
                        rangeVariables, null);

                ExpressionColumn.checkColumnsResolved(unresolved);

                facetsExpression.resolveTypes(session, null);
            }
            
            if (kNodeKeyExpression != null) {
                HsqlList unresolved =
                    kNodeKeyExpression.resolveColumnReferences(session,
                        rangeVariables, null);

                ExpressionColumn.checkColumnsResolved(unresolved);

                kNodeKeyExpression.resolveTypes(session, null);
            }
            
            if (kNodeType != null && !kgraphType.getKnodes().contains(kNodeType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KNode " + NameManager.quoteNameIfNeeded(kNodeType.getObjectName().name) + ".");
            
            final String sql = getLastPart();
            final Object[] args = { kgraph, kNodeType, kNodeKeyExpression, kNodeExpression, facetsExpression };
            final NameManager.ObjectName[] writeLockNames = store.schemaManager.catalogNameArray;
    
            return new StatementSchema(sql, 3342, args, null, writeLockNames);
        } else {
            throw unexpectedToken();
        }
    }
    
    StatementSchema compileCreateKGraphInstance() {
        NameManager.ObjectName name = readNewSchemaObjectName(46, false);
        // An unqualified name is placed in the current dataspace.
        name.setSchemaIfNull(session.getCurrentDataspaceName());
        KGraphTypeSchemaObject kgraphType = null;
        String comment = null;
        boolean ifNotExists = false;
        boolean done = false;
        completeSimpleTree("constrained by");
        // The constraining graph type is mandatory and must follow the name directly, before any
        // options.
        readThis(914);
        readThis(24);
        completeSchemaObject(null, Integer.valueOf(45));
        kgraphType = (KGraphTypeSchemaObject)readSchemaObjectName(45);
        // The options may appear in any order and may repeat. A later comment replaces an earlier
        // one. The loop ends at the first token that starts neither option.
        while (!done) {
            // Each completion hint is offered only while that option has not been given.
            if (comment == null)
                completeSimpleTree("comment");
            if (!ifNotExists) 
                completeSimpleTree("if not exists");
            if (readIfThis(412)) {
                readThis(183);
                readThis(101);
                ifNotExists = true;
            } else if (readIfThis(575)) {
                comment = readQuotedString();
            } else {
                done = true;
            }
        }
        KGraphInstanceSchemaObject schemaObject = new KGraphInstanceSchemaObject(name, kgraphType, comment);
        final String sql = getLastPart();
        final Object[] args = { schemaObject, ifNotExists };
        final NameManager.ObjectName[] writeLockNames = store.schemaManager.catalogNameArray;

        return new StatementSchema(sql, 3334, args, null, writeLockNames);
    }
}
