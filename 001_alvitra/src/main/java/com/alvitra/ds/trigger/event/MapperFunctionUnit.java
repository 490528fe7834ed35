/*
 * Offers mapper.lookup, which loads a semantic map by name through the repository utilities and
 * returns a semantic mapper built for the session's current dataspace schema. The metadata
 * declares one string argument and an object return type, while type resolution maps SemanticMap
 * to its SQL parameter type. Every failure in lookup, construction or initialization reaches the
 * caller as a DataspaceException that carries the map name.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.omf.mapper.SemanticMapperImpl;
import com.alvitra.omf.mapper.parser.LocalSemanticMapperContext;
import com.alvitra.omf.mapper.parser.SemanticMapperContext;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * Collection of mapper functions.
 */
class MapperFunctionUnit extends FunctionUnit {

  MapperFunctionUnit() {
    super(FunctionsUnitType.MAPPER);
    addEntry(new LookupEntry());
  }

  /**
   * Base class for mapper function entries.
   */
  abstract class AbstractMapperFunctionUnitEntry extends AbstractFunctionUnitEntry {
  }

  /**
   * Implements lookup function.
   */
  class LookupEntry extends AbstractMapperFunctionUnitEntry {

    /**
     * Built once per entry instance and returned unchanged by getMetaData.
     */
    private final FunctionMetaData metadata = new FunctionMetaData("lookup",
            TypeFactory.createObjectType(),
            FunctionMetaData.Arguments.builder().add("name", TypeFactory.STRING, "name of the mapper.").build(),
            "Finds and returns reference to the mapper with specified name.");

    @Override
    public FunctionMetaData getMetaData() {
      return metadata;
    }

    @Override
    public String getName() {
      return "lookup";
    }

    @Override
    public short[] getParameters() {
      return new short[]{786, 788, 772};
    }

    @Override
    public Type resolveReturnDataType(Session session, Expression[] params) {
      return Types.getParameterSQLType(session, SemanticMap.class);
    }

    @Override
    public Object getResult(Session session, Object[] args, Expression[] nodes) {
      // The map name is read from argument 0 as a String through checkArgumentType.
      String name = checkArgumentType(args, 0, String.class);
      Object instance = null;
      try {
        Object map = SemanticMapRepositoryUtils.lookupSemanticMap(name);
        // Any result that is not a SemanticMap, null included, leads to an
        // IllegalArgumentException, which the outer catch wraps.
        if (map instanceof SemanticMap) {
          try {
            DataspaceSchema ds = session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.name);
            if (ds != null) {
              // The mapper context is bound to the current dataspace schema, and the map must be
              // set before init is called.
              SemanticMapperContext ctx = new LocalSemanticMapperContext(null, ds);
              SemanticMapperImpl mapper = new SemanticMapperImpl(ctx);
              mapper.setSemanticMap((SemanticMap) map);
              mapper.init();
              instance = mapper;
            } else {
              // The inner catch catches this exception and rewraps it with the map name, so the
              // caller sees "Unable to initialize semantic mapper" with this exception as the
              // cause.
              throw new DataspaceException("Unable to init semantic mapper.");
            }
          } catch (Exception error) {
            throw new DataspaceException("Unable to initialize semantic mapper '" + name + "'. Cause: " + error.getMessage(), error);
          }
        } else {
          throw new IllegalArgumentException("Unable to load specified semantic map '" + name + "'.");
        }
      } catch (Exception error) {
        // DataspaceExceptions from the inner block pass through unchanged; any other exception is
        // wrapped once here.
        if (error instanceof DataspaceException) {
          throw (DataspaceException) error;
        } else {
          throw new DataspaceException("Unable to initialize semantic mapper '" + name + "'. Cause: " + error.getMessage(), error);
        }
      }
      return instance;
    }

  }

}
