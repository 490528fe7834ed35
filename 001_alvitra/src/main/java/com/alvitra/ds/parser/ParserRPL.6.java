package com.alvitra.ds.parser;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.OrderedIntHashSet;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementExpression;
import com.alvitra.ds.parser.statement.StatementHandler;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.FunctionSQL;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parses routine definitions (functions and actors) and the local declarations inside their
 * bodies, on top of the DML parser; every method reads from the shared token stream and some
 * rewind it.
 */
public abstract class ParserRPL extends ParserDML {

   /**
    * Creates an Actor or Function
    *
    * @return the create statement
    */
   final StatementSchema compileCreateFunction()
   {
      boolean isAggregate   = false;
      int     routineType;

      // actors cannot be created from an interactive session
      if (token.tokenType == 215 && session.isInteractive())
      {
         throw unexpectedToken();
      }

      if (token.tokenType == 559)
      {
         isAggregate = true;

         read();

         // Token 215 cannot follow 559, so the aggregate flag only ever applies to routine type
         // 17.
         if (token.tokenType == 215)
         {
            throw super.unexpectedToken();
         }
      }

      routineType = token.tokenType == 215 ? 18
                                           : 17;

      read();

      boolean                boolIfNotExists = false;
      boolean                ifNotExists = readIfNotExists( false);
      NameManager.ObjectName name        = readNewSchemaObjectName(routineType,
         true);

      checkThatRuntimeOperationIsNotInSDS(name, "create function");

      if (FunctionSQL.listFunctions().contains(name.name))
      {
         throw new DataspaceException("Failed to create user function with specified name. System function with the same name exists.");
      }

      name.setSchemaIfNull(session.getCurrentDataspaceName());

      RplScript routine = new RplScript(store, name, routineType);

      routine.setAggregate(isAggregate);
      readThis(786);

      ColumnSchema newcolumn;

      if (token.tokenType != 772)
      {
         while (true)
         {
            newcolumn = readRoutineParameter(routine, true);

            routine.addParameter(newcolumn);

            if (token.tokenType != 774)
            {
               break;
            }

            read();
         }

         readThis(772);
      }
      else
      {
         read();
      }

      // The phrase may come before the name or after the parameter list; either one sets the flag.
      // The call must stay on the left of || so its tokens are always read.
      ifNotExists = readIfNotExists( true) || ifNotExists;

      // end of parameters. Should be followed by the return type.
      if (routineType != 18)
      {
         completeSimpleTree("returns");
         readThis(238);
         completeSimpleTree("table", "map", "queue");
         completeTypes(true, false);

         if (token.tokenType == 278)
         {
            read();

            NameManager.ObjectName tableName;

            tableName              = NameManager.newInfoSchemaObjectName("return_table", false,
               4);
            tableName.schema       = SqlInvariants.MODULE_NAME;

            TableCollection   collection = new TableCollection(store, tableName, MemoryModel.MEMORY, 12);
            Table table = collection.getBaseTable();

            readTableDefinition(routine, table);
            routine.setReturnCollection(collection);
         }
         else if(token.tokenType == 436)
         {
            // One-token lookahead: 436 or 908 followed by 786 declares a returned map or queue.
            // Otherwise the scan rewinds and the word is read as an ordinary type.
            int    pos = super.getPosition();

            read();
            if (token.tokenType != 786)
            {
               rewind(pos);
               completeTypes(true, false);

               Type type =
                  readTypeDefinition(false, true);

               routine.setReturnType(type);
            }
            else
            {
               NameManager.ObjectName mapName;

               mapName              = NameManager.newInfoSchemaObjectName("return_map", false,
                  4);
               mapName.schema       = SqlInvariants.MODULE_NAME;

               readThis(786);
               completeTypes(true, false);

               Type keyType =
                  readTypeDefinition(false, true);
               readThis(774);
               completeTypes(true, false);

               Type valueType =
                  readTypeDefinition(false, true);
               readThis(772);

               MapCollection map;

               map = new MapCollection(session.dataspaceStore, mapName, MemoryModel.MEMORY);
               map.defineKeyColumn(keyType, keyType.getNameString());
               map.defineValueColumn(valueType, valueType.getNameString());
               map.compile(session, null);
               routine.setReturnCollection(map);
            }
         }
         else if(token.tokenType == 908)
         {
            int    pos = super.getPosition();

            read();
            if (token.tokenType != 786)
            {
               rewind(pos);
               completeTypes(true, false);

               Type type =
                  readTypeDefinition(false, true);

               routine.setReturnType(type);
            }
            else
            {
               NameManager.ObjectName queueName;

               queueName              = NameManager.newInfoSchemaObjectName("return_queue", false,
                  4);
               queueName.schema       = SqlInvariants.MODULE_NAME;

               readThis(786);
               completeTypes(true, false);

               Type queueObjectType = readTypeDefinition(false, true);
               readThis(772);

               BlockingQueueCollection queue;

               queue = new BlockingQueueCollection(session.dataspaceStore, queueName, MemoryModel.MEMORY);
               queue.setConstraint(queueObjectType);
               queue.compile(session, null);
               routine.setReturnCollection(queue);
            }
         }
         else
         {
            Type type =
               readTypeDefinition(false, true);
            routine.setReturnType(type);
         }
      }

      // Parameter names and returned column names share one namespace. The set is seeded with
      // parameter names, so a clash with a parameter, or a repeated column name, makes add return
      // false.
      if (routine.returnCollection != null)
      {
         Set<String> names = new HashSet<String>();

         for (int i = 0; i < routine.getParameterCount(); i++)
         {
            names.add(routine.getParameter(i).getObjectName().name);
         }

         for (int i = 0; i < routine.returnCollection.getBaseTable().getColumnCount(); i++)
         {
            if (!names.add(
                     routine.returnCollection.getBaseTable().getColumn(i).getObjectName().name))
            {
               throw new DataspaceException("Returned table column names can not match function parameter names.");
            }
         }
      }

      // optional
      if (token.tokenType == 259)
      {
         read();

         NameManager.ObjectName specificName = readNewSchemaObjectName(
            25, false);

         routine.setSpecificName(specificName);
      }

      // default \ language java \ data access etc.
      readRoutineCharacteristics(routine);

      // When token 10 is absent, "AS " is inserted before the current token, so the text that
      // follows reads as if it had been written.
      if (!readIfThis(10))
      {
         scanner.insertBeforeCurrentToken("AS ");
      }

      try
      {
         readFunctionBody(routine, routineType);
      }
      catch (Exception e)
      {
         // With dependencies ignored, a missing object does not stop creation. The raw body text
         // is kept in an empty compound statement and the routine is marked suspect so that it can
         // be fixed later. Every other failure propagates.
         if (isObjectNotFoundException(e) && session.sessionData.isIgnoreDependencies())
         {
            int    currentPosition = scanner.getPosition();
            String bodySql = getRplAndRewind(currentPosition);

            StatementCompound cs;

            cs = new StatementCompound(12, null);

            cs.setSQL(bodySql);
            routine.setProcedure(cs);
            routine.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, e,
               "Try to alter or check the function/actor or re-enable.");
         }
         else
         {
            throw e;
         }
      }

      Object[] args = new Object[]{ routine, ifNotExists};

      String                  sql = getLastPart();
      StatementSchema cs = new StatementSchema(sql, 14,
         args, null, store.schemaManager.getCatalogNameArray());

      return cs;
   }

   /**
    * Reads a bracketed column list into the table and creates its primary key.
    */
   final void readTableDefinition(RplScript routine, Table table) throws DataspaceException
   {
      // At least one column is required, and every column needs a name. The primary key is created
      // only after all columns are added.
      readThis(786);

      while (true)
      {
         ColumnSchema newcolumn = readRoutineParameter(routine, false);

         if (newcolumn.getObjectName() == null)
         {
            throw super.unexpectedToken();
         }

         table.addColumn(newcolumn);

         if (token.tokenType != 774)
         {
            break;
         }

         read();
      }

      readThis(772);
      table.createPrimaryKey();
   }

   final void readRoutineCharacteristics(RplScript routine)
   {
      OrderedIntHashSet set        = new OrderedIntHashSet();
      boolean           end        = false;

      // Characteristics may come in any order, each at most once; the loop stops at the first
      // token that is not one of them.
      while (!end)
      {
         switch (token.tokenType)
         {
            case 83 :
               if (!set.add(83))
               {
                  throw unexpectedToken();
               }

               read();
               routine.setDeterministic(true);

               break;

            case 183 :
               // Shares key 83 with the case above, so the two deterministic settings cannot both
               // appear.
               if (!set.add(83))
               {
                  throw unexpectedToken();
               }

               read();
               readThis(83);
               routine.setDeterministic(false);

               break;

            case 146 :
               if (!set.add(146))
               {
                  throw unexpectedToken();
               }

               read();
               read();
               break;

            case 179 :
               if (routine.getObjectType() == 17
                   || !set.add(246))
               {
                  throw unexpectedToken();
               }

               read();
               readThis(246);
               readThis(432);
               routine.setNewSavepointLevel(true);
               break;

            case 193 :
               // Shares key 246 with case 179, so only one savepoint-level clause is allowed; this
               // one is rejected as unsupported after its tokens are read.
               if (routine.getObjectType() == 17
                   || !set.add(246))
               {
                  throw unexpectedToken();
               }

               read();
               readThis(246);
               readThis(432);
               routine.setNewSavepointLevel(false);
               throw super.unsupportedFeature("OLD");

            case 237 :
               if (set.add(186) && !routine.isProcedure())
               {
                  if (routine.isAggregate())
                  {
                     throw com.alvitra.ds.error.Error.error(5604, token.tokenString);
                  }

                  read();
                  readThis(194);
                  readThis(186);
               }
               else
               {
                  throw unexpectedToken();
               }
               break;

            case 89 :
               if (set.add(236) && !routine.isFunction())
               {
                  read();
                  readThis(236);
                  readThis(510);

                  int results = readInteger();
                  // Allowed range is 0 to 16 inclusive; 17 or a negative value raises error 5604.
                  if (results >= 0 && results <= 16)
                  {
                     routine.setMaxDynamicResults(results);
                  }
                  else
                  {
                     throw com.alvitra.ds.error.Error.error(5604, String.valueOf(results));
                  }
               }
               else
               {
                  throw unexpectedToken();
               }
               break;

            case 25 :
               // Shares key 186 with case 237, so only one of the two is allowed, and neither is
               // allowed for a procedure.
               if (set.add(186) && !routine.isProcedure())
               {
                  read();
                  readThis(194);
                  readThis(186);
               }
               else
               {
                  throw unexpectedToken();
               }
               break;

            default :
               end = true;
         }
      }
   }

   void readFunctionBody(RplScript routine, int routineType)
   {
      Statement       statement       = null;
      Exception       lastException   = null;
      String          rpl             = null;
      int             currentPosition = scanner.getPosition();

      try
      {
         statement = compileSQLProcedureStatementOrNull(routine, null);

         rpl = scanner.sqlString.substring(currentPosition);

      }
      catch (DataspaceException error)
      {
         // When replaying a log, a body that fails to compile is still stored as text and the
         // routine is marked suspect, so replay can go on; in any other case the error propagates.
         if (session.isProcessingLog() || session.isProcessingRecoveryLog())
         {
            lastException = error;
            rpl           = getRplAndRewind(currentPosition);
         }
         else
         {
            throw error;
         }
      }

      // The return-statement check runs only for routine type 17 created interactively; -1 is an
      // error, 1 is only a warning.
      if (routineType == 17 && session.isInteractive())
      {
         int result = verifyReturnStatement(statement, 0);

         if (result == -1)
         {
            throw new DataspaceException("Function [" + routine.getObjectName().name
                                      + "] definition does not have 'return' statement.");
         }
         else if (result == 1)
         {
            Trace.logInfo(this, "WARNING: function [" + routine.getObjectName().name
                                + "] possibly does not return value, please check the logic.");
         }
      }

      if (lastException != null)
      {
         routine.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastException,
            "Try to alter or check function.");
      }
      else
      {
         routine.getStateHolder().resetSuspectState(DataspaceStateHolder.syntax);
      }

      if (rpl != null)
      {
         routine.setRpl(rpl);
      }

      if (lastException == null && statement != null)
      {
         int    end = scanner.getPosition();
         // Statement text runs from the start of the body to the current position, whereas rpl
         // above runs to the end of the input.
         String sql = scanner.sqlString.substring(currentPosition, end);

         statement.setSQL(sql);
      }

      routine.setProcedure(statement);
   }

   /**
    * Returns 0 when a return statement is surely reached, 1 when one is only possibly reached, and
    * -1 when none is found. A statement of type 58 counts as a return; any non-compound statement
    * of another type gives -1. At level 0 a child giving 0 ends the search. Below level 0, the
    * first child giving 0 or 1 decides, and a return inside a compound of type 88, 3177 or 86
    * counts only as 1. Example: a top-level block whose only child is a type 88 compound holding a
    * return gives 1, which produces the warning, not the error.
    */
   int verifyReturnStatement(Statement stat, int level)
   {
      if ((stat instanceof StatementExpression) && stat.type == 58)
      {
         return 0;
      }

      int             result = -1;
      StatementCompound compoundStatement;

      if (stat instanceof StatementCompound)
      {
         compoundStatement = (StatementCompound) stat;
      }
      else
      {
         return result;
      }

      for (Statement temp : compoundStatement.getStatements())
      {
         int currentResult = verifyReturnStatement(temp, level + 1);

         if (level == 0)
         {
            if (currentResult == 0)
            {
               return 0;
            }
         }

         if (currentResult >= 0)
         {
            if (compoundStatement.type == 88
                || compoundStatement.type == 3177
                || compoundStatement.type == 86)
            {
               currentResult = 1;

               if (result < 0)
               {
                  result = 1;
               }
            }

            if (result < 0)
            {
               result = currentResult;
            }
         }
      }

      return result;
   }

   // PL1 sequence: table - var(s) / cond(s) - cursor decl(s) - handler(s)
   final Object[] readLocalDeclarationList(RplScript routine, StatementCompound context)
   {
      HsqlArrayList  list = new HsqlArrayList();
      Object         var  = null;
      final int      table   = 0;
      final int      variableOrCondition = 1;
      final int      cursor  = 2;
      final int      handler = 3;
      int            objectType = 0;
      RangeVariable[] rangeVariables = context == null
                                        ? routine.getParameterRangeVariables()
                                        : context.getRangeVariables();

      while (token.tokenType == 77)
      {
         var = null;

         switch (objectType)
         {

            case table :
               var = readLocalTableVariableDeclarationOrNull(routine);

               if (var == null)
               {
                  objectType = variableOrCondition;

                  continue;
               }

               list.add(var);
               readThis(791);

               break;

            case variableOrCondition :
               var = readLocalVariableDeclarationOrNull(true);

               if (var == null)
               {
                  objectType = cursor;

                  continue;
               }

               list.addAll((Object[]) var);
               break;

            case cursor :
               var = compileDeclareCursor(true, rangeVariables);

               if (var == null)
               {
                  objectType = handler;

                  continue;
               }

               list.add(var);
               readThis(791);

               break;

            case handler :
               var = compileLocalHandlerDeclaration(routine, context);

               list.add(var);
               break;
         }
      }

      Object[] declarations = new Object[list.size()];

      list.toArray(declarations);

      return declarations;
   }

   Collection readLocalTableVariableDeclarationOrNull(RplScript routine)
   {
      int position = super.getPosition();

      // Consumes 77 to look at the next token; if it is not 278, the scan rewinds so the caller
      // can try the next declaration kind.
      readThis(77);

      if (token.tokenType == 278)
      {
         read();
         //declare variable table
         NameManager.ObjectName tableName = super.readNewSchemaObjectName(
            3, false);

         tableName.schema = SqlInvariants.MODULE_NAME;

         TableCollection   collection = new TableCollection(store, tableName, MemoryModel.MEMORY, 12);
         Table table = collection.getBaseTable();

         readTableDefinition(routine, table);

         return collection;
      }
      else
      {
         rewind(position);

         return null;
      }
   }

   ColumnSchema[] readLocalVariableDeclarationOrNull(boolean withSemicolon)
   {
      int         position = super.getPosition();
      NameManager.ObjectName[]  names    = NameManager.ObjectName.emptyArray;
      Type        type;
      Expression  def      = null;
      ColumnSchema[] variable;

      try
      {
         readThis(77);

         // After 77, a reserved key cannot start a variable, so the declaration is left for the
         // cursor or handler readers.
         if (isReservedKey())
         {
            rewind(position);

            return (null);
         }

         while (true)
         {
            names    = (NameManager.ObjectName[]) ArrayUtil.resizeArray(names, names.length + 1);
            names[names.length - 1] = super.readNewSchemaObjectName(
               23, false);

            if (token.tokenType == 774)
            {
               read();

               continue;
            }

            break;
         }

         type = readTypeDefinition(false, true);
      }
      catch (Exception e)
      {
         rewind(position);

         return (null);
      }

      if (token.tokenType == 78)
      {
         read();

         def = readDefaultClause(type);
      }

      variable = new ColumnSchema[names.length];

      for (int i = 0; i < names.length; i++)
      {
         // All names in one declaration share the type and the same default expression object.
         variable[i] = new ColumnSchema(names[i], type, true, false, def);

         variable[i].setParameterMode((byte) 2);
      }

      if (withSemicolon)
      {
         readThis(791);
      }
      else
      {
         readIfThis(791);
      }

      return variable;
   }

   NameManager.ObjectName[] readLocalVariableDeclarationAndAddJavaStyle(StatementCompound context, boolean transientVar)
   {
      int         position = super.getPosition();
      NameManager.ObjectName[]  names    = NameManager.ObjectName.emptyArray;
      Type        type;
      Expression[] defaults = new Expression[0];
      Map<String, Expression> transientVarsInitials = new HashMap<String, Expression>();

      String tokenPrefix = readTokenPrefixName();
      // A prefix naming no known schema means this is not a declaration; the empty array with the
      // scan rewound tells the caller to parse the tokens another way.
      if (tokenPrefix != null)
      {
         if (store.schemaManager.findSchema(tokenPrefix) == null)
         {
            rewind(position);

            return names;
         }
      }

      try
      {
         String typeName = token.tokenString;

         try
         {
            // The flag is reset in finally so a failed type read cannot leave the scanner
            // expecting a bracket.
            scanner.mightExpectBracket = true;
            type = readTypeDefinition(false, true);
         }
         finally
         {
            scanner.mightExpectBracket = false;
         }

         if (type == null)
         {
            throw unexpectedToken();
         }

         // A byte type read as binary counts as an array, like a declared array type, when array
         // dimensions after each name are read.
         boolean originalTypeIsArray = type.isArrayType() ||
               ("byte".equalsIgnoreCase(typeName) && type.isBinaryType());

         if (isReservedKey())
         {
            String reservedKey = scanner.token.tokenString;

            rewind(position);

            throw new DataspaceException(
               "Identifier '" + reservedKey + "' is a reserved keyword and can't be used.");
         }

         // From here on, a failure rewinds only to the start of the names, not back to the type.
         position = getPosition();
         while (true)
         {
            try
            {
               scanner.mightExpectBracket = true;
               names = (NameManager.ObjectName[]) ArrayUtil.resizeArray(names, names.length + 1);
               names[names.length - 1] = super.readNewSchemaObjectName(transientVar? 33: 23, false);
            }
            finally
            {
               scanner.mightExpectBracket = false;
            }
            type = readArrayType(type, 0, typeName, false, originalTypeIsArray);
            defaults = (Expression[]) ArrayUtil.resizeArray(defaults, defaults.length + 1);
            defaults[defaults.length - 1] = createArrayDefaults(type);

            if (token.tokenType == 396)
            {
               read();
               if (token.tokenType == 251) {
                  XreadSubqueryBody(RangeVariable.emptyArray, 22);
               } else {
                  completeSelectStatement(false, token.tokenType == 794);
                  Expression expression = XreadValueExpressionWithContext();
                  if (transientVar) {
                     transientVarsInitials.put(names[names.length - 1].name, expression);
                  }
               }
            }

            if (token.tokenType == 774)
            {
               read();

               continue;
            }

            break;
         }
      }
      catch (Exception e)
      {
         rewind(position);

         throw e;
      }

      if (!transientVar) {
         // A non-transient declaration only collects names here: the scan returns to just after
         // the type, so the names and initializers are read again by the caller. A transient
         // declaration keeps its position past the initializers.
         rewind(position);
      }

      for (int i = 0; i < names.length; i++)
      {
         ColumnSchema variable = new ColumnSchema(names[i], type, true, false, defaults[i]);

         variable.setParameterMode((byte) 2);

         if (context != null)
         {
            if (transientVar) {
               Object initialValue = null;
               Expression expr = transientVarsInitials.get(names[i].name);
               if (expr != null) {
                  expr.resolveTypes(session, null);
                  // A transient variable's initializer is resolved and evaluated once, now, in
                  // this session, and its value is stored with the variable.
                  initialValue = expr.getValue(session);
               }
               context.addTransientVariable(variable, initialValue);
            } else {
               context.addLocalVariable(variable);
            }
         }
         else
         {
            // With no enclosing compound statement, the variable belongs to the session rather
            // than to a block.
            session.sessionContext.addSessionVariable(variable);
         }
      }

      return names;
   }

   final StatementHandler compileLocalHandlerDeclaration(RplScript routine, StatementCompound context)
   {
      readThis(77);

      int handlerType;

      switch (token.tokenType)
      {

         case 102 :
            read();

            handlerType = 6;
            break;

         case 297 :
            read();

            handlerType = 7;
            break;

         case 376 :
            read();

            handlerType = 5;
            break;

         default :
            throw unexpectedToken();
      }

      readThis(124);
      readThis(112);

      StatementHandler handler   = new StatementHandler(handlerType);
      boolean          end       = false;
      boolean          separator = true;

      // Conditions are separated by 774. A leading, doubled or trailing separator, two conditions
      // with no separator, or an empty list all raise an unexpected-token error.
      while (!end)
      {
         int conditionType = 0;

         switch (token.tokenType)
         {

            case 183 :
               break;

            // Deliberate fall-through: 263 gives 4, 262 gives 1, 264 gives 2, and 183 is left at 0
            // and becomes 3, which must be followed by 404.
            case 263 :
               conditionType = 4;
            case 262 :
               if (conditionType == 0)
               {
                  conditionType = 1;
               }
            case 264 :
               if (conditionType == 0)
               {
                  conditionType = 2;
               }
               break;

            case 774 :
               if (separator)
               {
                  throw unexpectedToken();
               }

               read();

               separator = true;
               continue;

            default :
               if (separator)
               {
                  throw unexpectedToken();
               }

               end = true;
               continue;
         }

         if (conditionType == 0)
         {
            conditionType = 3;
         }

         if (!separator)
         {
            throw unexpectedToken();
         }

         separator = false;

         read();

         if (conditionType == 3)
         {
            readThis(404);
         }
         else if (conditionType == 4)
         {
            // State conditions are recorded by their five-character value and skip the type record
            // below.
            String sqlState = parseSQLStateValue();

            handler.addConditionState(sqlState);

            continue;
         }

         // other condition kinds are recorded by type
         handler.addConditionType(conditionType);
      }

      // The handler body is either a lone 791 (no statement) or exactly one statement followed by
      // 791.
      if (token.tokenType == 791)
      {
         read();
      }
      else
      {
         Statement e = compileSQLProcedureStatementOrNull(routine, context);

         if (e == null)
         {
            throw unexpectedToken();
         }

         readThis(791);
         handler.addStatement(e);
      }

      return handler;
   }

   String parseSQLStateValue()
   {
      readIfThis(307);
      checkIsValue(1);

      String sqlState = token.tokenString;

      // The state value must have exactly five characters: "45000" passes and "4500" raises error
      // 5607. The check runs before read, so the error is reported at this token.
      if (token.tokenString.length() != 5)
      {
         throw com.alvitra.ds.error.Error.error(5607);
      }

      read();

      return sqlState;
   }
}
