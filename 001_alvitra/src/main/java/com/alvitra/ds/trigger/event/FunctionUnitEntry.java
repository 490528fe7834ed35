package com.alvitra.ds.trigger.event;

import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.procedure.FunctionUnitCall;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;

public interface FunctionUnitEntry {

  /**
   * Name of the function.
   */
  String getName();

  /**
   * Gets the parameter signature of the function as a sequence of codes.
   */
  short[] getParameters();

  /**
   * Resolves return types for the specified parameters.
   */
  Type resolveReturnDataType(Session session, Expression[] params);

  /**
   * Computes result of the function for specified arguments.
   */
  Object getResult(Session session, Object[] args, Expression[] nodes);

  /**
   * Computes result of the function for specified arguments using specified parent call.
   */
  Object getResult(Session session, FunctionUnitCall parent, Object[] args, Expression[] nodes);

  FunctionMetaData getMetaData();

}
