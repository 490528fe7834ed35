package com.alvitra.ds.parser;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.AbstractReplicationEventTrigger;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.SystemEventTrigger;
import com.alvitra.ds.trigger.SystemEventTriggerType;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sef.enums.EventScope;

/**
 * Parser layer for event trigger definitions, built on the DML parser.
 */
public abstract class ParserRPL extends ParserDML {

  /**
   * Parses CREATE or ALTER EVENT TRIGGER, either on a collection or on the materialize or persist
   * system event. It validates timing and operation against the collection and dataspace kind,
   * compiles the body, and returns the schema statement.
   */
  final StatementSchema compileCreateAlterEventTrigger(
      boolean alter) {

    // type and operation stay -1 and forEachRow is unused by a system event trigger, which only
    // carries seventType, routine and scope.
    Collection trgCollection = null;
    Boolean forEachRow = null;
    int type = -1;
    int operation = -1;
    NameManager.ObjectName otherName = null;
    OrderedHashSet colNames = null;
    int[] columnList = null;
    EventScope scope = EventScope.INHERITED;
    String conditionSQL = null;
    Expression condition = null;
    SystemEventTriggerType seventType = null;

    read();

    boolean existed = false;
    NameManager.ObjectName triggerName;

    if (alter) {
      completeSchemaObject(object -> (object instanceof EventTriggerDefSQL)
          && !(object instanceof AbstractReplicationEventTrigger), new Integer[]{9});

      EventTriggerDefSQL td = (EventTriggerDefSQL) readSchemaObjectName(9);
      triggerName = td.getObjectName();
    } else {
      // The if-not-exists clause is accepted before or after the name, and either one sets
      // existed.
      existed = readIfNotExists(false);
      triggerName = readNewSchemaObjectName(9, true);
      existed = readIfNotExists(true) || existed;
    }

    checkThatRuntimeOperationIsNotInSDS(triggerName,
        (alter ? "alter" : "create") + " event trigger");

    completeSimpleTree("on materialize ", "on persist ",
        "on ");

    readThisTokenOrComplete(194, true, true);
    completeSimpleTree("materialize ", "persist ");

    switch (token.tokenType) {

      case 997:
        seventType = SystemEventTriggerType.MATERIALIZE;
        read();
        break;

      case 1072:
        seventType = SystemEventTriggerType.PERSIST;
        read();
        break;

      // Anything other than materialize or persist names the collection the trigger is attached
      // to. Only this path leaves seventType null.
      default:
        completeCollection();
        trgCollection = (Collection) readSchemaObjectName(4);

        if (trgCollection == null) {
          throw new DataspaceException(
              "Specified collection '" + token.tokenString
                  + "' does not exist.");
        }
        break;
    }

    completeSimpleTree("event scope", "instead of",
        "before", "after", "after commit", "on");

    if (token.tokenType == 586) {
      scope = readEventScope();
    }

    // Always false for a system event trigger, because instanceof fails on a null trgCollection.
    boolean fileTable = trgCollection instanceof FileTableCollection;

    if (trgCollection != null) {
      // timing: 5 before, 6 after, 7 instead of, 8 on, 9 after commit
      switch (token.tokenType) {

        case 194:
          type = 8;
          read();
          break;

        case 336:
          read();
          type = 6;

          // An after timing followed by this token becomes after commit (9).
          if (token.tokenType == 44) {
            type = 9;
            read();
          }

          break;

        case 343:
          type = 5;
          read();
          break;

        case 422:
          type = 7;
          read();
          readThis(191);
          break;

        default:
          throw unexpectedToken();
      }

      completeSimpleTree("insert", "delete", "put", "add",
          "remove", "take", "truncate", "update",
          "malformed data");

      switch (token.tokenType) {

        case 79:
          operation = 19;
          read();
          break;

        case 135:
          operation = 50;
          read();
          break;

        case 295:
          operation = 1205;
          read();
          break;

        case 303:
          operation = 82;
          read();

          // A column list after this operation is read only when timing is not 7.
          if (token.tokenType == 191
              && type != 7) {
            read();
            colNames = new OrderedHashSet();
            readColumnNameList(colNames, null, false);
          }
          break;

        case 334:
          operation = 3031;
          read();
          break;

        case 550:
          operation = 3032;
          read();
          break;

        case 928:
          operation = 3032;
          read();
          break;

        case 974:
          operation = 3001;
          read();
          break;

        case 1093:
          if (!fileTable) {
            throw new DataspaceException(
                "After Malformed Data trigger can be created on file table only.");
          }

          read();
          readThis(378);
          operation = 1206;
          break;

        default:
          throw unexpectedToken();
      }
    }

    // The journal check runs first, so the append-only rule below applies only to other file
    // tables. After commit (9) is folded into after (6) before validation, so it is accepted
    // wherever after is.
    if (trgCollection instanceof JournalFileTableCollection) {
      if (type == 9) {
        type = 6;
      }

      // && binds tighter than ||, so operation 1205 passes with any timing, and every other listed
      // operation passes only with timing 6; anything else fails.
      if ((type != 6
          || operation != 50
          && operation != 1206
          && operation != 82
          && operation != 19)
          && operation != 1205) {
        throw new DataspaceException(
            "After Insert, After Update, After Delete, After Malformed Data "
                + "and Truncate triggers are only supported for journal file table.");
      }
    } else if (fileTable) {
      if (((FileTableCollection) trgCollection)
          .getFileTable().isForAppend()) {
        if (type == 9) {
          type = 6;
        }

        // Same precedence as above: 1205 with any timing, 50 or 1206 only with timing 6.
        if ((type != 6
            || operation != 50
            && operation != 1206)
            && operation != 1205) {
          throw new DataspaceException(
              "File Table is for Append. "
                  + "After Insert, After Malformed Data"
                  + " and Truncate triggers are only supported.");
        }
      }
    }

    // An unqualified name takes the collection's schema, or the current dataspace for a system
    // event trigger. This has to happen before the authorisation check, which reads the schema.
    if (trgCollection != null) {
      triggerName.setSchemaIfNull(
          trgCollection.getSchemaName());
    } else {
      triggerName.setSchemaIfNull(
          session.currentDataspace);
    }

    checkSchemaUpdateAuthorisation(triggerName.schema);

    if (trgCollection != null) {
      DataspaceSchema schema = store.schemaManager
        .findSchema(triggerName.schema.name);

      if (schema == null) {
        throw new DataspaceException("Unable to resolve dataspace for "
          + "new trigger.");
      }

      // Operation 3031 is refused in TSPACE and FSPACE dataspaces, and operations 50 and 19 are
      // refused in QSPACE.
      if (schema
          .getDataspaceType()
          == DataspaceType.TSPACE
          || schema.getDataspaceType()
              == DataspaceType.FSPACE) {
        if (operation == 3031) {
          throw unexpectedToken("Unsupported trigger type '"
              + TriggerDef.getTimingString(type) + " "
              + TriggerDef
              .getEventTypeString(operation)
              + "' for the specified collection.");
        }
      } else if (schema
          .getDataspaceType()
          == DataspaceType.QSPACE) {
        if (operation == 50
            || operation == 19) {
          throw unexpectedToken("Unsupported trigger type '"
              + TriggerDef.getTimingString(type) + " "
              + TriggerDef
              .getEventTypeString(operation)
              + "' for the specified collection.");
        }

      }

      // Timing 7 is allowed only on a view whose check option is not 2, and every other timing is
      // refused on a view.
      if (type == 7) {
        if (!trgCollection.getBaseTable().isView() || ((View) trgCollection
            .getBaseTable())
            .getCheckOption() == 2) {
          throw com.alvitra.ds.error.Error.error(5538,
              triggerName.schema.name);
        }
      } else if (trgCollection.getBaseTable().isView()) {
        throw com.alvitra.ds.error.Error.error(5538,
            triggerName.schema.name);
      }

      // Schema names are compared by reference, so a trigger name qualified with any schema other
      // than the collection's own is rejected.
      if (triggerName.schema != trgCollection.getSchemaName()) {
        throw com.alvitra.ds.error.Error.error(5505,
            triggerName.schema.name);
      }

      triggerName.parent = trgCollection
        .getBaseTable()
        .getObjectName();
    }

    // The duplicate-name check is skipped on alter and when if-not-exists was given.
    if (!alter && !existed) {
      store.schemaManager.checkSchemaObjectNotExists(
          triggerName);
    }

    if (trgCollection != null && colNames != null) {
      columnList = trgCollection.getBaseTable().getColumnIndexes(
          colNames);

      for (int i = 0; i < columnList.length; i++) {

        // -1 marks a column missing from the base table. The error names the column at the same
        // position in colNames.
        if (columnList[i] == -1) {
          throw com.alvitra.ds.error.Error.error(5544,
              (String) colNames.get(i));
        }
      }
    }

    if (trgCollection != null
        && token.tokenType == 112) {
      read();
      readThis(90);

      if (token.tokenType == 243) {
        if (Boolean.FALSE.equals(forEachRow)) {
          throw unexpectedToken();
        }

        forEachRow = Boolean.TRUE;

        read();
      } else {
        if (token.tokenType == 517) {
          throw unsupportedFeature();
        }

        throw unexpectedToken();
      }
    }

    // With no referencing clause and no FOR EACH, the trigger defaults to row-level.
    if (forEachRow == null) {
      forEachRow = Boolean.TRUE;
    }

    String oldTableName = null;
    String newTableName = null;
    NameManager.SimpleName oldRowName = null;
    NameManager.SimpleName newRowName = null;
    // slots: 0 old row, 1 new row, 2 old table, 3 new table, 4 bound event
    Table[] transitionTables = new Table[5];
    RangeVariable[] ranges = new RangeVariable[5];
    String triggerEventId = null;

    if (trgCollection != null) {
      triggerEventId = trgCollection.getTriggerEventId(type,
          operation);

      boolean end = false;

      while (!end) {
        switch (token.tokenType) {

          // Old-row and new-row names may not reuse any other transition name, and each slot is
          // filled at most once.
          case 179: {
            if (operation == 19) {
              throw unexpectedToken();
            }

            read();

            if (token.tokenType == 907) {
              // A transition table is accepted only when no row name has made the trigger
              // row-level, no table of this kind is set yet, and timing is not before (5). Taking
              // it switches the trigger to statement level.
              if (!Boolean.TRUE.equals(forEachRow)
                  && newTableName == null
                  && type != 5) {
                read();
                readIfThis(10);
                checkIsSimpleName();
                newTableName = token.tokenString;
                read();
                forEachRow = Boolean.FALSE;
                String name = newTableName;

                if (name.equals(oldTableName)
                    || name.equals(oldRowName)
                    || name.equals(newRowName)) {
                  throw unexpectedToken();
                }

                NameManager.ObjectName tableName =
                    store.nameManager
                      .newHsqlName(
                          trgCollection
                              .getSchemaName(),
                          name, isDelimitedIdentifier(),
                          11);
                Table table =
                    new Table(
                        trgCollection
                            .getBaseTable(),
                        tableName);
                RangeVariable variable =
                    new RangeVariable(table,
                        null, null, null,
                        compileContext);

                transitionTables[3] =
                    table;
                ranges[3] =
                    variable;

                break;
              }

              throw unexpectedToken();
            }

            // A row name is refused once a transition table has made the trigger statement-level,
            // or if one was already given. Taking it makes the trigger row-level.
            if (Boolean.FALSE.equals(forEachRow)
                || newRowName != null) {
              throw unexpectedToken();
            }

            readThis(378);
            readThis(10);
            checkIsSimpleName();

            newRowName = NameManager.getSimpleName(token.tokenString,
                token.isDelimitedIdentifier);
            read();

            String name = newRowName.name;

            if (name.equals(oldTableName)
                || name.equals(newTableName)
                || name.equals(oldRowName)) {
              throw unexpectedToken();
            }

            forEachRow = Boolean.TRUE;

            RangeVariable variable = new RangeVariable(
                trgCollection
                    .getBaseTable().columnList,
                newRowName, false,
                2);

            // rangePosition matches the slot index.
            variable.rangePosition = 1;
            transitionTables[1] = null;
            ranges[1] = variable;

            break;
          }
          // Binds the event data as a single parameter-mode column in slot 4. Its type comes from
          // triggerEventId, which is why that id is resolved before this loop.
          case 1054: {
            read();
            readThis(586);
            readThis(10);
            checkIsSimpleName();

            NameManager.ObjectName name =
                readNewSchemaObjectName(23,
                    false);

            Type varType =
                SqlUtils.getEventDataType(session,
                    triggerEventId);

            ColumnSchema column =
                new ColumnSchema(name,
                    varType, true, false, null);

            column.setParameterMode((byte) 1);

            HashMappedList boundVariables =
                new HashMappedList();

            boundVariables.add(name.name, column);

            ranges[4] =
                new RangeVariable(boundVariables,
                    null, false,
                    3);

            break;
          }
          case 193: {
            if (operation == 50) {
              throw unexpectedToken();
            }

            read();

            if (token.tokenType == 907) {
              if (!Boolean.TRUE.equals(forEachRow)
                  && oldTableName == null
                  && type != 5) {
                read();
                readIfThis(10);
                checkIsSimpleName();

                oldTableName = token.tokenString;
                read();

                String name = oldTableName;

                if (name.equals(newTableName)
                    || name.equals(oldRowName)
                    || name.equals(newRowName)) {
                  throw unexpectedToken();
                }

                forEachRow = Boolean.FALSE;

                NameManager.ObjectName tableName =
                    store.nameManager
                      .newHsqlName(
                          trgCollection
                              .getSchemaName(),
                          name, isDelimitedIdentifier(),
                          11);
                Table table =
                    new Table(
                        trgCollection
                            .getBaseTable(),
                        tableName);
                RangeVariable variable =
                    new RangeVariable(table,
                        null, null, null,
                        compileContext);

                transitionTables[2] =
                    table;
                ranges[2] =
                    variable;

                break;
              }

              throw unexpectedToken();
            }

            if (Boolean.FALSE.equals(forEachRow)
                || oldRowName != null) {
              throw unexpectedToken();
            }

            readThis(378);
            readThis(10);
            checkIsSimpleName();

            oldRowName = NameManager.getSimpleName(token.tokenString,
                token.isDelimitedIdentifier);
            read();

            String name = oldRowName.name;

            if (name.equals(newTableName)
                || name.equals(oldTableName)
                || name.equals(newRowName)) {
              throw unexpectedToken();
            }

            forEachRow = Boolean.TRUE;

            RangeVariable variable = new RangeVariable(
                trgCollection
                    .getBaseTable().columnList,
                oldRowName, false,
                2);

            variable.rangePosition = 0;
            transitionTables[0] = null;
            ranges[0] = variable;

            break;
          }

          // Separator between referencing items.
          case 223:
            read();
            break;

          default:
            end = true;
            break;
        }
      }

      // A WHEN-style condition is not read for timing 7. It resolves against the transition and
      // bound-event ranges and must type as SQL_BOOLEAN.
      if (token.tokenType == 314
          && type != 7) {
        read();
        readThis(786);

        int pos = getPosition();

        isCheckOrTriggerCondition = true;
        condition = XreadBooleanValueExpression();
        conditionSQL = getLastPart(pos);
        isCheckOrTriggerCondition = false;

        readThis(772);

        HsqlList unresolved =
            condition.resolveColumnReferences(session, ranges, null);

        ExpressionColumn.checkColumnsResolved(unresolved);

        condition.resolveTypes(session, null);

        if (condition.getDataType() != Type.SQL_BOOLEAN) {
          throw com.alvitra.ds.error.Error.error(5568);
        }
      }
    }


    // 0 means no order was given. The two keywords map to Integer.MIN_VALUE and Integer.MAX_VALUE,
    // and an explicit order must be at least 1, so it never equals the default.
    int trgIdx = 0;
    if (readIfThis(198)) {
      if (readIfThis(401)) {
        trgIdx = Integer.MIN_VALUE;
      } else if (readIfThis(430)) {
        trgIdx = Integer.MAX_VALUE;
      } else {
        trgIdx = readInteger();
        if (trgIdx < 1) {
          throw new DataspaceException(
              "Trigger order should be greater or equal to 1.");
        }
      }
    }


    readThis(10);

    Exception error = null;
    String rpl = null;
    RplScript routine = null;
    // Position before the body, so the stored rpl text is exactly the body as written.
    int pos = scanner.getPosition();

    try {
      if (trgCollection != null) {
        // The event id is visible in the session only while the body compiles.
        session.sessionContext.triggerEventId = triggerEventId;
        routine = compileTriggerRoutine(triggerName,
            trgCollection.getBaseTable(), ranges,
            true);
        session.sessionContext.triggerEventId = null;
      } else {
        routine = compileRplRoutine(triggerName, ranges);
      }
      rpl = scanner.sqlString.substring(pos);
    } catch (DataspaceException e) {
      // While replaying a log or recovery log, a body that fails to compile does not abort the
      // statement. The trigger is still built and marked suspect with the error, and its body text
      // is kept through getRplAndRewind. Outside replay the error is rethrown.
      if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
        error = e;
        rpl = getRplAndRewind(pos);
      } else {
        throw e;
      }
    }

    boolean autoEnable = false;

    // The auto-enable keyword is read after the body.
    if (token.tokenType == 948) {
      read();
      autoEnable = true;
    }

    EventTriggerDefSQL trigger;


    if (trgCollection != null) {
      trigger = new EventTriggerDefSQL(triggerName, type, operation,
          forEachRow.booleanValue(), trgCollection, transitionTables, ranges,
          condition, conditionSQL, columnList, routine, scope);
    } else {
      trigger = new SystemEventTrigger(triggerName, seventType, routine, scope);
    }
    if (autoEnable) {
      trigger.setAutoEnable(autoEnable);
    }

    if (error != null) {
      trigger.getStateHolder()
          .setSuspectState(DataspaceStateHolder.syntax, error);
    }
    if (rpl != null) {
      trigger.setRpl(rpl);
    }

    String sql = getLastPart();
    // Argument layout expected by the create and alter statement: trigger, otherName (always null
    // here), existed flag, order.
    Object[] args = new Object[]{trigger, otherName, existed, trgIdx};

    // A collection trigger lists its collection as a referenced object, while a system event
    // trigger lists none.
    if (trgCollection != null) {
      return new StatementSchema(sql, alter ? 3026
          : 3022, args, null,
          new NameManager.ObjectName[]{trgCollection.getObjectName()});
    } else {
      return new StatementSchema(sql, alter ? 3026
          : 3022, args, null, new NameManager.ObjectName[0]);
    }
  }
}
