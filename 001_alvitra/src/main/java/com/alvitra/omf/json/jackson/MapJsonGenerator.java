package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This class is a JsonGenerator implementation that writes its output into Maps and Lists rather
 * than text, the counterpart of MapJsonParser. Objects become maps and arrays lists, both made by
 * the given suppliers; scalars keep their Java values.
 */
public class MapJsonGenerator extends TokenBuffer
{
  private final Supplier<? extends Map<String, Object>> mapSupplier;
  private final Supplier<? extends List<Object>> listSupplier;

  public MapJsonGenerator(Supplier<? extends Map<String, Object>> mapSupplier, Supplier<? extends List<Object>> listSupplier)
  {
    super(null, false);
    this.mapSupplier = mapSupplier;
    this.listSupplier = listSupplier;
  }

  /**
   * Returns the value written so far: a Map, a List, a scalar, or null if nothing was written.
   */
  public Object getDocument() throws IOException
  {
    JsonParser parser = asParser();
    return parser.nextToken() != null ? readValue(parser) : null;
  }

  private Object readValue(JsonParser parser) throws IOException
  {
    switch ( parser.currentToken() )
    {
      case START_OBJECT:
      {
        Map<String, Object> map = this.mapSupplier.get();
        while ( parser.nextToken() == JsonToken.FIELD_NAME )
        {
          String name = parser.getCurrentName();
          parser.nextToken();
          map.put(name, readValue(parser));
        }
        return map;
      }
      case START_ARRAY:
      {
        List<Object> list = this.listSupplier.get();
        while ( parser.nextToken() != JsonToken.END_ARRAY )
        {
          list.add(readValue(parser));
        }
        return list;
      }
      case VALUE_STRING:
        return parser.getText();
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        return parser.getNumberValue();
      case VALUE_TRUE:
        return Boolean.TRUE;
      case VALUE_FALSE:
        return Boolean.FALSE;
      case VALUE_NULL:
        return null;
      default:
        return parser.getEmbeddedObject();
    }
  }
}
