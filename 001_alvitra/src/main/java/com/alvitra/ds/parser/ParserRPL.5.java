package com.alvitra.ds.parser;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.LongDeque;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.expression.QuerySpecification;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementDMQL;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.parser.statement.StatementSet;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.procedure.FunctionCustom;
import com.alvitra.ds.schema.procedure.FunctionSQL;
import com.alvitra.ds.schema.procedure.FunctionUnitCall;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.trigger.event.SysFunctionUnit;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.DropboxType;
import com.alvitra.ds.types.EventType;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.RuntimeType;
import com.alvitra.ds.types.ServerType;
import com.alvitra.ds.types.ServiceType;
import com.alvitra.ds.types.Type;
import com.alvitra.sdo.rowset.RowSet;

public abstract class ParserRPL extends ParserDML {

    /**
     * Reads the value of a DEFAULT clause for an item of the given type.
     */

    Expression readDefaultClause(
            Type dataType) {

        Expression e = null;

        boolean minus = false;

        // This token yields a default value of null with the declared type.
        if (token.tokenType == 186) {
            read();

            return new ExpressionValue(null, dataType);
        }

        if (dataType.isDateTimeType() || dataType.isIntervalType()) {
            switch (token.tokenType) {

                case 72 :
                case 140 :
                case 281 :
                case 282 :
                    e = readDateTimeIntervalLiteral();

                    // A date/time or interval literal must have exactly the declared type code. A
                    // matching comparison group is not enough.
                    if (e.dataType.typeCode != dataType.typeCode) {
                        throw unexpectedToken();
                    }

                    Object defaultValue = e.getValue(session, dataType);

                    return new ExpressionValue(defaultValue, dataType);

                // This case falls through to the token-value handling at the end of the method.
                case 845 :
                    break;

                default :
                    // If no date/time function is found, e stays null and the token-value path is
                    // tried.
                    e = XreadDateTimeValueFunctionOrNull();

                    if (e == null) {
                        break;
                    }

                    e = XreadModifier(e);
            }
        } else if (dataType.isNumberType()) {
            // A leading sign token is consumed here. The negation is applied only after the value
            // has been converted.
            if (token.tokenType == 784) {
                read();

                minus = true;
            }
        } else if (dataType.isCharacterType()) {
            switch (token.tokenType) {

                case 60 :
                case 63 :
                case 64 :
                case 65 :
                case 69 :
                case 253 :
                case 277 :
                case 305 :
                case 555 :
                    FunctionSQL function =
                        FunctionSQL.newSQLFunction(token.tokenString,
                                                   compileContext);

                    e = readSQLFunction(function);
                    break;

                default :
            }
        } else if (dataType.isBooleanType()) {
            switch (token.tokenType) {

                case 106 :
                    read();

                    return Expression.EXPR_FALSE;

                case 294 :
                    read();

                    return Expression.EXPR_TRUE;

                default :
            }
        } else if (dataType.isBitType()) {
            switch (token.tokenType) {

                case 106 :
                    read();

                    return new ExpressionValue(BinaryData.singleBitZero,
                                               dataType);

                case 294 :
                    read();

                    return new ExpressionValue(BinaryData.singleBitOne,
                                               dataType);

                default :
            }
        } else if (dataType.isArrayType()) {
            // An array default must be an empty collection, and it takes the declared array type.
            e = readCollection(19);

            if (e.nodes.length > 0) {
                throw com.alvitra.ds.error.Error.error(5562);
            }

            e.dataType = dataType;

            return e;
        }

        // A function default must resolve into the same comparison group as the declared type, or
        // error 5562 is raised.
        if (e != null) {
            e.resolveTypes(session, null);

            if (dataType.typeComparisonGroup
                    != e.getDataType().typeComparisonGroup) {
                throw com.alvitra.ds.error.Error.error(5562);
            }

            return e;
        }

        if (token.tokenType == 845) {
            // The token's value and type are taken before read() advances past it.
            Object value        = token.tokenValue;
            Type   valueType    = token.dataType;
            Type   convertType  = dataType;

            // For type codes 40 and 30, the value is converted through another type with the same
            // precision. The returned ExpressionValue carries that conversion type, not dataType.
            if (dataType.typeCode == 40) {
                convertType = Type.getType(12, null,
                                           store.collation, dataType.precision,
                                           0);
            } else if (dataType.typeCode == 30) {
                convertType = Type.getType(61, null, null,
                                           dataType.precision, 0);
            }

            value = convertType.convertToType(session, value, valueType);

            read();

            if (minus) {
                value = dataType.negate(value);
            }

            return new ExpressionValue(value, convertType);
        }

        // Any other token cannot start a default for this type.
        throw unexpectedToken();
    }

    private static RoutineCommandsCompleter routineCommandsCompleter =
        new RoutineCommandsCompleter();

    Statement compileOpenCursorStatement(
            StatementCompound context) {

        readThis(196);
        checkIsSimpleName();

        String name = token.tokenString;

        read();

        // The first cursor whose name matches exactly is returned. Error 4680 is raised when none
        // matches.
        for (int i = 0; i < context.cursors.length; i++) {
            if (context.cursors[i].getCursorName().name.equals(name)) {
                return context.cursors[i];
            }
        }

        throw com.alvitra.ds.error.Error.error(4680);
    }

    /**
     * Compiles an SQL SELECT ... INTO statement followed by the target
     * variables.
     */
    Statement compileSelectSingleRowStatement(
            RangeVariable[] rangeVars) {

        OrderedHashSet variableNames   = new OrderedHashSet();
        QuerySpecification select          = new QuerySpecification(compileContext);

        XreadSelect(select, 251);

        LongDeque   colIndexList = new LongDeque();

        // The INTO targets come between the select list and the table expression.
        readThis(141);
        readTargetSpecificationList(variableNames, rangeVars, colIndexList);
        XreadTableExpression(select);

        select.setReturningResult();

        int[]        columnMap   = new int[colIndexList.size()];
        Expression[] variables   = new Expression[variableNames.size()];

        colIndexList.toArray(columnMap);
        variableNames.toArray(variables);

        Type[] targetTypes = new Type[variables.length];

        // Target types are collected so that resolve can type the select columns against them.
        for (int i = 0; i < variables.length; i++) {
            if (variables[i].getColumn().getParameterMode() == 1) {
                throw com.alvitra.ds.error.Error.error(2500);
            }

            targetTypes[i] = variables[i].getDataType();
        }

        select.setReturningResult();
        select.resolve(session, rangeVars, targetTypes);

        // The select must produce exactly one column per INTO variable.
        if (select.getColumnCount() != variables.length) {
            throw com.alvitra.ds.error.Error.error(5564, "INTO");
        }

        Statement statement = new StatementSet(session, variables, select,
                columnMap, compileContext);

        return statement;
    }

    /**
     * Compiles an SQL SET statement followed by the target variables.
     */
    final Statement compileSetStatement(
            RangeVariable[] rangeVars) {
        return compileSetStatement(rangeVars, true, false);
    }

    final Statement compileSetStatement(
            RangeVariable[] rangeVars, boolean readSetKeyword,
            boolean isDeclaration) {

        if (readSetKeyword) {
            read();
        }

        OrderedHashSet targetSet = new OrderedHashSet();
        HsqlArrayList exprList  = new HsqlArrayList();
        LongDeque   colIndexList = new LongDeque();

        readSetClauseList(rangeVars, targetSet, colIndexList, exprList,
                          isDeclaration);

        // An empty SET list yields null, and callers must handle that.
        if (exprList.size() == 0) {
            return null;
        }

        // With several sources the counts must match, and source i is type-checked against target
        // i.
        if (exprList.size() > 1) {
            if (exprList.size() != targetSet.size()) {
                throw com.alvitra.ds.error.Error.error(5546, "SET");
            }

            int[] columnMap = new int[colIndexList.size()];

            colIndexList.toArray(columnMap);

            Expression[] targets = new Expression[targetSet.size()];

            targetSet.toArray(targets);

            for (int i = 0; i < targets.length; i++) {
                resolveOuterReferencesAndTypes(rangeVars, targets[i]);
            }

            Expression[] sources = new Expression[exprList.size()];

            exprList.toArray(sources);

            for (int i = 0; i < sources.length; i++) {
                resolveOuterReferencesAndTypes(rangeVars, sources[i]);
            }

            for (int i = 0; i < targets.length; i++) {
                verifySourceTargetTypes(targets[i], sources[i].getDataType());
            }

            return new StatementSet(session, targets, sources, columnMap,
                                    compileContext);
        }

        Expression expression = (Expression) exprList.get(0);

        // A single expression whose degree differs from the number of targets is allowed only when
        // its type is 22, there is exactly one target, and that target is an OtherType whose
        // internal class is RowSet.
        if (expression.getDegree() != targetSet.size()) {
            if (expression.getType() != 22
                    || targetSet.size() != 1) {
                throw com.alvitra.ds.error.Error.error(5546, "SET");
            }

            Expression expr = (Expression) targetSet.get(0);

            if (!(expr.getDataType() instanceof OtherType)
                    || ((OtherType) expr.getDataType()).getInternalClass(session) != RowSet.class) {
                throw com.alvitra.ds.error.Error.error(5546, "SET");
            }
        }

        int[] columnMap = new int[colIndexList.size()];

        colIndexList.toArray(columnMap);

        Expression[] targets = new Expression[targetSet.size()];

        targetSet.toArray(targets);

        for (int i = 0; i < targets.length; i++) {
            resolveOuterReferencesAndTypes(rangeVars, targets[i]);
        }

        if (expression.subQuery != null && expression.subQuery.queryExpression instanceof QuerySpecification) {
            ExpressionColumn.addParentQuerySpecification((QuerySpecification)expression.subQuery.queryExpression);
        }

        // Pushed before resolution and popped in the finally block, so the parent-query stack
        // stays balanced even when resolving the expression throws.
        try {
            resolveOuterReferencesAndTypes(rangeVars, expression);
        }
        finally {
            if (expression.subQuery != null && expression.subQuery.queryExpression instanceof QuerySpecification) {
                ExpressionColumn.removeParentQuerySpecificationLast();
            }
        }

        // Some custom functions take their result type from the first target, and this happens
        // before the FLOB handling below.
        if (targets.length > 0 && targets[0].getDataType() != null && expression instanceof FunctionCustom) {

            if (((FunctionCustom)expression).funcType == 162
                || ((FunctionCustom)expression).funcType == 161) {

                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 106) {
                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 231) {
                expression.setDataType(session, targets[0].getDataType());
            }
        }
        // FLOB targets are marked as variables, and their laziness is settled before
        // resolveFlobExpression uses the target type. FunctionCustom types 106, 231, 182 and 183
        // make the target lazy. A variable FLOB source passes on its own laziness. Anything else
        // clears it.
        for (int i = 0; i < targets.length; i++) {
            if (targets[i].getDataType() instanceof FlobType) {
                ((FlobType) targets[i].getDataType()).setVariable(true);

                if (expression instanceof FunctionCustom
                        && (((FunctionCustom) expression).funcType == 106
                                || ((FunctionCustom) expression).funcType == 231
                                || ((FunctionCustom) expression).funcType == 182
                                || ((FunctionCustom) expression).funcType == 183)) {
                    ((FlobType) targets[i].getDataType()).setLazy(true);
                } else if (expression.getDataType() instanceof FlobType
                        && ((FlobType) expression.getDataType()).isVariable()) {
                    ((FlobType) targets[i].getDataType()).setLazy(((FlobType) expression.getDataType()).isLazy());
                } else {
                    ((FlobType) targets[i].getDataType()).setLazy(false);
                }

                resolveFlobExpression(session, expression, targets[i].getDataType());
            }

            // Each target is checked against the matching node of the single source. For example,
            // with two targets and a two-column row, target 1 is checked against node 1.
            verifySourceTargetTypes(targets[i], expression.getNodeDataType(i));
        }

        // For a lookup call, the result type is a new instance of the target's type family. A
        // ServiceType target also gets its column type replaced by a ServiceType bound to this
        // call.
        if (targets.length > 0 && targets[0].getDataType() != null && expression instanceof FunctionUnitCall) {
            if (((FunctionUnitCall)expression).getEntry() instanceof SysFunctionUnit.LookupEntry) {
                if (targets[0].getDataType() instanceof com.alvitra.ds.types.DataspaceType) {
                    ((FunctionUnitCall)expression).dataType = new com.alvitra.ds.types.DataspaceType();
                }
                else if (targets[0].getDataType() instanceof ServiceType) {
                    ((FunctionUnitCall)expression).dataType = new ServiceType();

                    targets[0].getColumn().dataType = new ServiceType((FunctionUnitCall)expression);
                }
                else if (targets[0].getDataType() instanceof RuntimeType) {
                    ((FunctionUnitCall)expression).dataType = new RuntimeType();
                }
                else if (targets[0].getDataType() instanceof ServerType) {
                    ((FunctionUnitCall)expression).dataType = new ServerType();
                }
                else if (targets[0].getDataType() instanceof DropboxType) {
                    ((FunctionUnitCall)expression).dataType = new DropboxType();
                }
            }
            else if (((FunctionUnitCall)expression).getEntry() instanceof SysFunctionUnit.GetEntry) {
                ((FunctionUnitCall)expression).dataType = targets[0].getDataType();
            }
        }

        if (targets.length > 0 && targets[0].getDataType() != null && expression instanceof FunctionCustom) {
            if (((FunctionCustom)expression).funcType == 162) {
                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 106) {
                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 231) {
                expression.setDataType(session, targets[0].getDataType());
            }
        }

        StatementSet cs = new StatementSet(session, targets, expression,
                                           columnMap, compileContext);

        return cs;
    }

    final void verifySourceTargetTypes(Expression target,
                                               Type sourceType) {

        Type targetType = target.getDataType();

        // Targets with parameter mode 1 cannot be assigned.
        if (target.getColumn().getParameterMode() == 1) {
            throw com.alvitra.ds.error.Error.error(2500);
        }

        // Object types on either side are accepted as well.
        if (!targetType.canBeAssignedFrom(sourceType)
                && (!targetType.isArrayType() || !sourceType.isArrayType() ||
                    !sourceType.collectionBaseType().isObjectType()) &&
                !(sourceType instanceof OtherType) &&
                !(targetType instanceof OtherType)) {
            throw com.alvitra.ds.error.Error.error(
                5561, " source type: " + sourceType.getTypeDefinition() +
                                        ", target type: " +
                                        targetType.getTypeDefinition());
        }

        // The source EventId always replaces the target's. A different existing target id is only
        // logged and does not stop the assignment.
        if (sourceType instanceof EventType
                && targetType instanceof EventType
                && ((EventType) sourceType).getEventId() != null) {
            if (((EventType) targetType).getEventId() != null
                    && !((EventType) targetType).getEventId().equals(
                        ((EventType) sourceType).getEventId())) {
                Trace.logError(this, "Attempted to overwrite event type EventId ["+((EventType) targetType).getEventId()+"] with ["+((EventType) sourceType).getEventId()+"].");
            }

            ((EventType) targetType).setEventId(((EventType) sourceType).getEventId());

            if (targetType.userTypeModifier == null && ((OtherType) targetType).getInternalClass(session) == Object.class) {
               targetType.userTypeModifier = sourceType.userTypeModifier;
            }
        }

        // A new OtherType is built here instead of changing targetType, and it carries the
        // source's user type modifier. This happens only when the target has no modifier and its
        // internal class is Object.
        if (sourceType instanceof OtherType && sourceType.userTypeModifier != null &&
            targetType instanceof OtherType) {
            if (targetType.userTypeModifier == null && ((OtherType) targetType).getInternalClass(session) == Object.class) {
                target.dataType = new OtherType();
                target.dataType.userTypeModifier = sourceType.userTypeModifier;
            }
        }

        // A target whose internal class is Object gets a new OtherType narrowed to the source's
        // internal class.
        if (sourceType instanceof OtherType && sourceType.getInternalClass(session) != null &&
            targetType instanceof OtherType) {
            if (((OtherType) targetType).getInternalClass(session) == Object.class) {
                target.dataType = new OtherType();
                ((OtherType) target.dataType).setInternalClass(session, sourceType.getInternalClass(session));
            }
        }

        // When the target's maximum cardinality is not -1, it is replaced with the source's.
        if (sourceType instanceof ArrayType && targetType instanceof ArrayType &&
            ((ArrayType) targetType).maxCardinality != -1) {
            ((ArrayType) targetType).setMaxCardinality(((ArrayType) sourceType).maxCardinality);
        }
    }

    /**
     * Compiles an SQL SET statement for use in trigger definitions.
     */
    StatementDMQL compileTriggerSetStatement(
            Table table, RangeVariable[] rangeVars) {

        read();

        OrderedHashSet targetSet   = new OrderedHashSet();
        HsqlArrayList exprList    = new HsqlArrayList();

        // Set targets are resolved only against the second range variable.
        RangeVariable[] targetRangeVars =
            { rangeVars[1] };
        LongDeque colIndexList        = new LongDeque();

        readSetClauseList(targetRangeVars, targetSet, colIndexList, exprList,
                          false);

        int[]          columnMap = new int[colIndexList.size()];

        colIndexList.toArray(columnMap);

        Expression[] targets = new Expression[targetSet.size()];

        targetSet.toArray(targets);

        // Targets are resolved with no outer range variables.
        for (int i = 0; i < targets.length; i++) {
            resolveOuterReferencesAndTypes(RangeVariable.emptyArray,
                                           targets[i]);
        }

        Expression[]   updateExpressions = new Expression[exprList.size()];

        exprList.toArray(updateExpressions);

        StatementDMQL cs;

        if (rangeVars[1] != null) {
            resolveUpdateExpressions(table, rangeVars, columnMap,
                                     updateExpressions,
                                     RangeVariable.emptyArray);

            cs = new StatementSet(session, targets, table, rangeVars,
                                     columnMap, updateExpressions,
                                     compileContext);

            return cs;
        }

        cs = new StatementSet(session, targets, table, rangeVars,
                                   columnMap, updateExpressions, compileContext);

        return cs;
    }

    /**
     * Retrieves an ALTER ROUTINE or ALTER SPECIFIC ROUTINE statement
     *
     */
    StatementSchema compileAlterSpecificRoutine() {

        boolean          restrict  = false;

        readThisNameTokenForCompleteMode(117);
        completeSchemaObject(null, ParserDQL.CompleteSchemaObjectParams.create().withSystem(false).onlyNames(true), Integer.valueOf(25));

        RplScript routine = (RplScript) readSchemaObjectName(25);

        // All changes below go to the object returned by duplicate(), and that object is what the
        // resulting statement carries.
        routine = routine.duplicate();

        // Parameters of a function cannot be altered.
        if (token.tokenType == 786) {
            throw new DataspaceException("Parameters of the function could not be altered.");
        }

        if (!readIfThis(10)) {
            // When the optional type-10 keyword is absent, "AS " is inserted so the
            // characteristics and body are parsed as if it had been written.
            scanner.insertBeforeCurrentToken("AS ");
        }

        readRoutineCharacteristics(routine);

        restrict = readIfThis(485);

        // With the type-485 keyword present, any existing reference to the routine blocks the
        // alteration with error 5502.
        if (restrict) {
            OrderedHashSet set =
                store.schemaManager.getReferencesTo(routine.getSpecificName());

            if (!set.isEmpty()) {
                throw com.alvitra.ds.error.Error.error(5502);
            }
        }

        // These optional tokens are consumed and otherwise ignored.
        if (token.tokenType == 567) {
            read();
        } else if (token.tokenType == 445) {
            read();
        }

        // The body is parsed into a fresh variable map. On a DataspaceException the previous map
        // is put back, so a failed ALTER leaves the routine's old scope variables in place.
        HashMappedList currentVariables = routine.scopeVariables;

        try {
            routine.scopeVariables = new HashMappedList();

            readFunctionBody(routine, 17);
        } catch (DataspaceException error) {
            routine.scopeVariables = currentVariables;

            throw error;
        }

        routine.resolve(session);

        Object[] args     = new Object[] {
            routine
        };
        String statement = getLastPart();
        StatementSchema cs = new StatementSchema(statement,
            17, args, null,
            store.schemaManager.getCatalogNameArray());

        return cs;
    }


}
