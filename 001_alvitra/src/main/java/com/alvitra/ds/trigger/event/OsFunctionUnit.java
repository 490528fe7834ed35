/*
 * Exposes os.exec, which runs a command through the OsFunctionsUnit command executor and returns
 * its ExecResult. The command is required. An environment array and a home directory may follow as
 * optional second and third arguments.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.sef.evtrigger.function.expression.function.ExecResult;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.expression.function.OsFunctionsUnit;

public class OsFunctionUnit extends FunctionUnit {

  OsFunctionUnit() {
    super(FunctionsUnitType.OS);
    addEntry(new ExecEntry());
  }

  class ExecEntry extends AbstractFunctionUnitEntry {

    @Override
    public FunctionMetaData getMetaData() {
      return OsFunctionsUnit.ExecFunction.metadata;
    }

    @Override
    public String getName() {
      return OsFunctionsUnit.ExecFunction.NAME;
    }

    @Override
    public short[] getParameters() {
      return new short[]{786, 788, 842, 6, 774, 788, 842, 2, 774, 788, 772};
    }

    @Override
    public Type resolveReturnDataType(Session session, Expression[] params) {
      return Types.getParameterSQLType(session, ExecResult.class);
    }

    @Override
    public Object getResult(Session session, Object[] args, Expression[] nodes) {
      // When optional arguments are missing, env and homeDirectory stay null and are passed to the
      // builder as null.
      String command = checkArgumentType(args, 0, String.class);
      String[] env = null;
      if (args.length > 1) {
        env = checkArgumentType(args, 1, String[].class);
      }
      String homeDirectory = null;
      if (args.length > 2) {
        homeDirectory = checkArgumentType(args, 2, String.class);
      }
      // A null command is rejected with DataspaceException before any executor is built.
      if (command == null) {
        throw new DataspaceException("First argument should be not null in exec command.");
      }
      OsFunctionsUnit.OsCommandExecutor.Builder executorBuilder = OsFunctionsUnit.OsCommandExecutor.builder();
      executorBuilder.command(command);
      executorBuilder.env(env);
      executorBuilder.homeDirectory(homeDirectory);
      // Returns whatever the executor's execute call produces; resolveReturnDataType types it for
      // SQL as ExecResult.
      return executorBuilder.build().execute();
    }

  }

}
