/*
 * Exposes the public methods of a given class as function entries whose working part is
 * descriptive metadata. The constructor records the class, scans its methods through a completion
 * filter, and wraps each accepted method in an entry. Each entry resolves its parameter and return
 * types and builds its description from cached method info, once, when it is constructed. The
 * entries report an empty parameter code list, and their type-resolution and evaluation methods
 * throw DataspaceException, so callers can use them only through getName and getMetaData.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.procedure.FunctionUnitCall;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCacheImpl;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.fields.FieldsMethodsAllowedForCompletion;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.stream.Collectors;

/**
 * Abstraction of functions unit based on type's methods.
 */
public class FunctionUnitBasedOnType extends FunctionUnit {

  /**
   * Class whose public methods become entries; initEntries reads it.
   */
  private final Class clazz;

  public FunctionUnitBasedOnType(FunctionsUnitType type, Class clazz) {
    super(type);
    this.clazz = clazz;
    // Must run after the field is assigned, because the scan reads clazz.
    initEntries();
  }

  /**
   * Fills entries using the type's allowed methods.
   */
  private void initEntries() {
    // getMethods yields public methods, inherited ones included; the filter, called with false as
    // its third argument, decides which methods become entries.
    for (Method method : clazz.getMethods()) {
      // A failure on one method is logged and skipped, so the remaining methods are still added.
      try {
        if (FieldsMethodsAllowedForCompletion.isMethodAllowed(clazz, method, false)) {
          addEntry(new FunctionUnitEntryBasedOnMethod(method));
        }
      } catch (Exception error) {
        Trace.logError(FunctionUnitBasedOnType.class,
                "Failed to initialize method " + method + " on class " + clazz + ": " + error);
      }
    }
  }

  /**
   * Implements function based on a method.
   */
  public static class FunctionUnitEntryBasedOnMethod implements FunctionUnitEntry {

    private final Method method;
    private final FunctionMetaData metaData;

    public FunctionUnitEntryBasedOnMethod(Method method) {
      this.method = method;
      // One parser context, built from the dataspace manager context, resolves every parameter
      // type and the return type.
      TriggerFunctionParserContextImpl context = new TriggerFunctionParserContextImpl(DataspaceManager.getContext());
      // Parameter descriptions are left empty.
      FunctionMetaData.Arguments.Builder args = FunctionMetaData.Arguments.builder();
      // Arguments keep the reflected parameter order and names, each with its type resolved by
      // TypeFactory.
      for (Parameter param : method.getParameters()) {
        args.add(param.getName(), TypeFactory.resolveType(param.getType(), context), "");
      }
      // When cached info exists, its description is used and any samples are appended one per
      // line. For a description "Adds" with samples "a()" and "b()", the result is
      // "Adds\nSamples:\n\na()\nb()". With no info the description stays empty, and a null or
      // empty sample list adds nothing.
      RPLMethodsCache.RPLMethodInfo info = RPLMethodsCacheImpl.getRPLMethodInfo(method);
      String methodDescription = "";
      if (info != null) {
        methodDescription = info.description();
        if (info.samples() != null && info.samples().size() > 0) {
          methodDescription += "\nSamples:\n\n" + info.samples().stream().collect(Collectors.joining("\n"));
        }
      }
      metaData = new FunctionMetaData(method.getName(),
              TypeFactory.resolveType(method.getReturnType(), context),
              args.build(),
              methodDescription);

    }

    @Override
    public String getName() {
      return method.getName();
    }

    /**
     * Entries built from methods report no parameter codes.
     */
    @Override
    public short[] getParameters() {
      return new short[0];
    }

    /**
     * This method and both getResult overloads throw DataspaceException on every call.
     */
    @Override
    public Type resolveReturnDataType(Session session, Expression[] params) {
      throw new DataspaceException("resolveReturnDataType not supported for this functon unit");
    }

    @Override
    public Object getResult(Session session, Object[] args, Expression[] nodes) {
      throw new DataspaceException("getResult not supported for this functon unit");
    }

    @Override
    public Object getResult(Session session, FunctionUnitCall parent, Object[] args, Expression[] nodes) {
      throw new DataspaceException("getResult not supported for this functon unit");
    }

    @Override
    public FunctionMetaData getMetaData() {
      return metaData;
    }

  }

}
