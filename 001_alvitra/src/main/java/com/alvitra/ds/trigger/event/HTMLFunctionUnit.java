/*
 * Registers a single HTML function, getParser, which takes no arguments and returns the HTMLParser
 * instance obtained from HTMLParser.getInstance(). Its metadata declares a semantic type for
 * HTMLParser, while type resolution reports an OtherType named "HTMLParser" that wraps the same
 * class.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.html.HTMLParser;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * Functions unit implementation to access HTML infrastructure.
 */
public class HTMLFunctionUnit extends FunctionUnit {

  HTMLFunctionUnit() {
    super(FunctionsUnitType.HTML);
    addEntry(new GetParserUnitEntry());
  }

  /**
   * Implements getParser function for accessing HTML parser.
   */
  static class GetParserUnitEntry extends AbstractFunctionUnitEntry {

    /**
     * Builds a new metadata object on every call, with an empty argument list.
     */
    @Override
    public FunctionMetaData getMetaData() {
      return new FunctionMetaData("getParser",
        TypeFactory.createSemanticTypeType(HTMLParser.class),
         FunctionMetaData.Arguments.builder().build(),
                "Returns HTML Parser instance.");
    }

    @Override
    public String getName() {
      return "getParser";
    }

    @Override
    public Type resolveReturnDataType(Session session, Expression[] params) {
      return new OtherType("HTMLParser", HTMLParser.class);
    }

    /**
     * Arguments and nodes are ignored; each call returns whatever HTMLParser.getInstance() yields.
     */
    @Override
    public Object getResult(Session session, Object[] args, Expression[] nodes) {
      return HTMLParser.getInstance();
    }

    /**
     * Fixed parameter code sequence for this entry.
     */
    @Override
    public short[] getParameters() {
      return new short[] {786, 772};
    }

  }

}
