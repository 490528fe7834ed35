/*
 * Provides repository.lookup, which fetches an object from the repository by namespace and name.
 * The shared base class takes the RepositoryAccessor from the dataspace manager context on each
 * call and passes it to doGetResult, so subclasses receive the accessor instead of locating it
 * themselves.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.expression.function.RepositoryFunctionsUnit;

/**
 * Repository functions collection.
 */
class RepositoryFunctionUnit extends FunctionUnit {

  RepositoryFunctionUnit() {
    super(FunctionsUnitType.REPOSITORY);
    addEntry(new LookupEntry());
  }

  abstract class AbstractRepositoryFunctionUnitEntry extends AbstractFunctionUnitEntry {

    @Override
    public Object getResult(Session session, Object[] args, Expression[] nodes) {
      // The accessor is looked up again on each evaluation and is not kept in the entry.
      RepositoryAccessor repository = DataspaceManager.getContext().getRepositoryAccessor();
      return doGetResult(session, args, nodes, repository);
    }

    abstract Object doGetResult(Session session, Object[] args, Expression[] nodes, RepositoryAccessor repository);

  }

  /**
   * Implements lookup function.
   */
  class LookupEntry extends AbstractRepositoryFunctionUnitEntry {

    @Override
    public FunctionMetaData getMetaData() {
      return RepositoryFunctionsUnit.LookupFunction.metadata;
    }

    @Override
    public String getName() {
      return "lookup";
    }

    @Override
    public short[] getParameters() {
      return new short[]{786, 788, 774, 788, 772};
    }

    @Override
    public Type resolveReturnDataType(Session session, Expression[] params) {
      // Uses the SQL parameter type for Object, since the looked-up instance can be of any class.
      return Types.getParameterSQLType(session, Object.class);
    }

    @Override
    Object doGetResult(Session session, Object[] args, Expression[] nodes, RepositoryAccessor repository) {
      // Argument 0 is the namespace and argument 1 the name, both read as strings through
      // checkArgumentType.
      String namespace = checkArgumentType(args, 0, String.class);
      String name = checkArgumentType(args, 1, String.class);
      Object instance = null;
      try {
        instance = repository.lookupObject(namespace, name);
      } catch (Exception error) {
        throw new DataspaceException("Unable to lookup object '" + name + "' from '" + namespace + "' namespace.", error);
      }
      return instance;
    }

  }

}
