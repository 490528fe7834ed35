package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.io.CharTypes;
import com.fasterxml.jackson.core.util.VersionUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is a JsonParser implementation that parses its source from a Map
 * rather than text or binary stream.
 */
public class MapJsonParser extends JsonParser
{
  protected MapJsonReadContext _context;
  private Map _map;
  private ObjectCodec _codec;
  private JsonToken _token = null;
  private JsonToken _lastClearedToken = null;

  /**
   * Primary constructor, which takes a Map as its source of data
   * @param map The Map from which values are parsed
   */
  public MapJsonParser(Map map)
  {
    this._map = map;
    this._context = MapJsonReadContext.createRootContext();
  }
  /**
   * Method for accessing the object codec associated with the parser.
   */
  @Override
  public ObjectCodec getCodec() {
    return this._codec;
  }

  @Override
  public void setCodec(ObjectCodec ctxt) {
    this._codec = ctxt;
  }

  @Override
  public Version version() {
    return VersionUtil.versionFor(getClass());
  }

  /**
   * No-op; there is no underlying input source to close.
   */
  @Override
  public void close() throws IOException
  {
    // Nothing to do here
  }

  @Override
  public boolean isClosed() {
    return false;
  }

  /**
   * Main iteration method, which advances to the next token of the
   * source Map. If the Map is null, NOT_AVAILABLE is returned.
   */
  @Override
  public JsonToken nextToken() throws IOException, JsonParseException
  {
    // Once the map was found to be null, keep returning the NOT_AVAILABLE token
    if ( this._token == JsonToken.NOT_AVAILABLE )
    {
      return this._token;
    }
    // If we're in the root context, either mark the data as not available (if the Map is null)
    // or return the START_OBJECT token
    else if ( this._context.inRoot() )
    {
      // If the map is null, nothing is available
      if ( this._map == null )
      {
        this._token = JsonToken.NOT_AVAILABLE;
      }
      // Otherwise start the top-level object
      else
      {
        // Add an object context
        this._token = JsonToken.START_OBJECT;
        this._context = this._context.createChildObjectContext();
        this._context.entryIterator = this._map.entrySet().iterator();
        this._context.currentEntry = null;
      }
    }
    // Otherwise, we're currently in an object context
    else if ( this._context.inObject() )
    {
      // If the current entry is null, return the FIELD_NAME token of the next entry,
      // or END_OBJECT if there are no more entries
      if ( this._context.currentEntry == null )
      {
        if ( this._context.entryIterator.hasNext() )
        {
          this._token = JsonToken.FIELD_NAME;
          this._context.currentEntry = this._context.entryIterator.next();
          this._context.currentName = (String)this._context.currentEntry.getKey();
        }
        else
        {
          this._token = JsonToken.END_OBJECT;
          this._context = this._context.parent;
          this._context.currentEntry = null;
          this._context.currentValue = null;
          this._context.currentName = null;
        }
      }
      // Otherwise, handle the next value in the entry
      else
      {
        // Grab the value from the entry, clear out the current entry,
        // and determine what its token type is
        this._context.currentValue = this._context.currentEntry.getValue();
        this._context.currentEntry = null;
        this._token = determineTokenType(this._context.currentValue);
        // If it's a map or collection, go one level deeper into the source map
        if ( this._token == JsonToken.START_ARRAY )
        {
          // Add an array context
          this._context = this._context.createChildArrayContext();
          if ( this._context.parent.currentValue instanceof List )
          {
            this._context.arrayIterator = ((List)this._context.parent.currentValue).iterator();
          }
          else if ( this._context.parent.currentValue instanceof Object[] )
          {
            this._context.arrayIterator = Arrays.asList((Object[])this._context.parent.currentValue).iterator();
          }
        }
        else if ( this._token == JsonToken.START_OBJECT )
        {
          // Add an object context
          this._context = this._context.createChildObjectContext();
          this._context.entryIterator = ((Map)this._context.parent.currentValue).entrySet().iterator();
        }
      }
    }
    // Otherwise, we're currently in an array context
    else
    {
      // Return the token of the next element, or END_ARRAY if there are no more elements
      if ( this._context.arrayIterator.hasNext() )
      {
        this._context.currentValue = this._context.arrayIterator.next();
        this._token = determineTokenType(this._context.currentValue);
        if ( this._token == JsonToken.START_ARRAY )
        {
          // Add an array context
          this._context = this._context.createChildArrayContext();
          if ( this._context.parent.currentValue instanceof List )
          {
            this._context.arrayIterator = ((List)this._context.parent.currentValue).iterator();
          }
          else if ( this._context.parent.currentValue instanceof Object[] )
          {
            this._context.arrayIterator = Arrays.asList((Object[])this._context.parent.currentValue).iterator();
          }
        }
        else if ( this._token == JsonToken.START_OBJECT )
        {
          // Add an object context
          this._context = this._context.createChildObjectContext();
          this._context.entryIterator = ((Map)this._context.parent.currentValue).entrySet().iterator();
        }
      }
      else
      {
        this._token = JsonToken.END_ARRAY;
        this._context = this._context.parent;
        this._context.currentValue = null;
        this._context.currentName = null;
      }
    }
    return this._token;
  }


  /**
   * A private method for determining a JSON token type given a field value
   */
  private JsonToken determineTokenType(Object value)
  {
    if ( value == null )
    {
      return JsonToken.VALUE_NULL;
    }
    else if ( value instanceof String )
    {
      return JsonToken.VALUE_STRING;
    }
    else if ( value instanceof Number )
    {
      if ( value instanceof Byte
           || value instanceof Short
           || value instanceof Integer
           || value instanceof Long
           || value instanceof BigInteger )
      {
        return JsonToken.VALUE_NUMBER_INT;
      }
      return JsonToken.VALUE_NUMBER_FLOAT;
    }
    else if ( value == Boolean.TRUE )
    {
      return JsonToken.VALUE_TRUE;
    }
    else if ( value == Boolean.FALSE )
    {
      return JsonToken.VALUE_FALSE;
    }
    else if ( value instanceof Map )
    {
      return JsonToken.START_OBJECT;
    }
    else if ( value instanceof List || ( value.getClass().isArray() && value.getClass() != byte[].class && value.getClass() != Byte[].class ) )
    {
      // byte arrays are not treated as arrays, they are passed on as embedded objects
      return JsonToken.START_ARRAY;
    }
    return JsonToken.VALUE_EMBEDDED_OBJECT; // any other type of object is represented as an embedded object
  }


  /**
   * Advances until the next {@link JsonToken#FIELD_NAME} and returns the
   * token of the value that follows it. Returns null if no data is available.
   */
  @Override
  public JsonToken nextValue() throws IOException, JsonParseException
  {
    do
    {
      nextToken();
      if ( this._token == JsonToken.NOT_AVAILABLE || this._token == null )
      {
        return null;
      }
    }
    while ( this._token != JsonToken.FIELD_NAME );
    return nextToken();
  }


  /**
   * Method that will skip all child tokens of an array or
   * object token that the parser currently points to,
   * iff stream points to
   * {@link JsonToken#START_OBJECT} or {@link JsonToken#START_ARRAY}.
   * If not, it will do nothing.
   * After skipping, stream will point to <b>matching</b>
   * {@link JsonToken#END_OBJECT} or {@link JsonToken#END_ARRAY}.
   * The idea is that after calling this method, application
   * will call {@link #nextToken} to point to the next
   * available token, if any.
   */
  @Override
  public JsonParser skipChildren() throws IOException, JsonParseException
  {
    if ( this._token == JsonToken.START_OBJECT )
    {
      this._token = JsonToken.END_OBJECT;
      this._context = this._context.parent;
      this._context.currentEntry = null;
      this._context.currentValue = null;
      this._context.currentName = null;
    }
    else if ( this._token == JsonToken.START_ARRAY )
    {
      this._token = JsonToken.END_ARRAY;
      this._context = this._context.parent;
      this._context.currentValue = null;
      this._context.currentName = null;
    }
    return this;
  }


  /**
   * Accessor to find which token parser currently points to, if any:
   */
  @Override
  public JsonToken getCurrentToken()
  {
    return this._token;
  }


  @Override
  public int getCurrentTokenId()
  {
    return this._token != null ? this._token.id() : 0;
  }


  @Override
  public boolean hasCurrentToken()
  {
    return this._token != null;
  }


  @Override
  public boolean hasTokenId(int id)
  {
    return currentTokenId() == id;
  }


  @Override
  public boolean hasToken(JsonToken t)
  {
    return currentToken() == t;
  }


  /**
   * Method that can be called to get the name associated with
   * the current event; for {@link JsonToken#START_OBJECT} and
   * {@link JsonToken#START_ARRAY} this is the name of the field
   * holding the object or array.
   */
  @Override
  public String getCurrentName() throws IOException
  {
    if ( this._token == JsonToken.START_OBJECT || this._token == JsonToken.START_ARRAY )
    {
      return this._context.parent.currentName;
    }
    else
    {
      return this._context.currentName;
    }
  }


  @Override
  public JsonStreamContext getParsingContext()
  {
    return this._context;
  }


  @Override
  public JsonLocation getTokenLocation()
  {
    return JsonLocation.NA;
  }


  @Override
  public JsonLocation getCurrentLocation()
  {
    return JsonLocation.NA;
  }


  @Override
  public void clearCurrentToken()
  {
    this._lastClearedToken = this._token;
    this._token = null;
  }


  @Override
  public JsonToken getLastClearedToken()
  {
    return this._lastClearedToken;
  }


  /**
   * This is a no-op in this implementation
   */
  @Override
  public void overrideCurrentName(String name) {}

  /**
   * Returns textual representation of the current event: the token's own text
   * for structural, boolean and null tokens, the field name for
   * {@link JsonToken#FIELD_NAME}, and the string form of the value for value tokens.
   *
   * @return Textual representation of the event; null if there is no current token.
   */
  @Override
  public String getText() throws IOException
  {
    if ( this._token == null )
    {
      return null;
    }
    switch ( this._token )
    {
      case NOT_AVAILABLE:
      case START_OBJECT:
      case END_OBJECT:
      case START_ARRAY:
      case END_ARRAY:
      case VALUE_TRUE:
      case VALUE_FALSE:
      case VALUE_NULL:
      {
        return this._token.asString();
      }
      case FIELD_NAME:
      {
        return (String)this._context.currentEntry.getKey();
      }
      case VALUE_STRING:
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      case VALUE_EMBEDDED_OBJECT:
      {
        return String.valueOf(this._context.currentValue);
      }
    }
    return null;
  }


  /**
   * Returns the text of {@link #getText} as a new character array,
   * or null if there is no text.
   */
  @Override
  public char[] getTextCharacters() throws IOException
  {
    String text = getText();
    return text != null ? text.toCharArray() : null;
  }


  /**
   * Returns the length of the text of {@link #getText}, or 0 if there is no text.
   */
  @Override
  public int getTextLength() throws IOException
  {
    String text = getText();
    return text != null ? text.length() : 0;
  }


  /**
   * The buffer returned by {@link #getTextCharacters} always starts at offset 0.
   */
  @Override
  public int getTextOffset() throws IOException
  {
    return 0;
  }


  /**
   * There is no shared text buffer; {@link #getTextCharacters} always copies.
   */
  @Override
  public boolean hasTextCharacters()
  {
    return false;
  }


  /**
   * Returns the current value as a Number.
   *
   * @throws IOException if there is no current token, or the current token is not
   *                     a numeric token holding a Number
   */
  @Override
  public Number getNumberValue() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof Number )
        {
          return (Number)this._context.currentValue;
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to number");
  }


  /**
   * If current token is of type
   * {@link JsonToken#VALUE_NUMBER_INT} or
   * {@link JsonToken#VALUE_NUMBER_FLOAT}, returns
   * one of {@link com.fasterxml.jackson.core.JsonParser.NumberType} constants;
   * unknown Number types are reported as INT.
   *
   * @throws IOException if the current token is not a numeric token
   */
  @Override
  public NumberType getNumberType() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof Number )
        {
          if ( this._context.currentValue instanceof Integer )
            return NumberType.INT;
          else if ( this._context.currentValue instanceof Long )
            return NumberType.LONG;
          else if ( this._context.currentValue instanceof Float )
            return NumberType.FLOAT;
          else if ( this._context.currentValue instanceof Double )
            return NumberType.DOUBLE;
          else if ( this._context.currentValue instanceof BigDecimal )
            return NumberType.BIG_DECIMAL;
          else if ( this._context.currentValue instanceof BigInteger )
            return NumberType.BIG_INTEGER;
          else
            return NumberType.INT;
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to number.");
  }


  /**
   * Returns the current numeric value converted with {@link Number#intValue()}.
   *
   * @throws IOException if the current token is not a numeric token
   */
  @Override
  public int getIntValue() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof Number )
        {
          return ((Number)this._context.currentValue).intValue();
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to int.");
  }


  @Override
  public long getLongValue() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof Number )
        {
          return ((Number)this._context.currentValue).longValue();
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to long.");
  }


  @Override
  public long getValueAsLong(long def) throws IOException
  {
    return getLongValue();
  }


  @Override
  public BigInteger getBigIntegerValue() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof BigInteger )
        {
          return (BigInteger)this._context.currentValue;
        }
        else if ( this._context.currentValue instanceof Number )
        {
          return BigInteger.valueOf(((Number)this._context.currentValue).longValue());
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to big integer.");
  }


  @Override
  public float getFloatValue() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof Number )
        {
          return ((Number)this._context.currentValue).floatValue();
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to float.");
  }


  @Override
  public double getDoubleValue() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof Number )
        {
          return ((Number)this._context.currentValue).doubleValue();
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to double.");
  }


  @Override
  public BigDecimal getDecimalValue() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
      {
        if ( this._context.currentValue instanceof BigDecimal )
        {
          return (BigDecimal)this._context.currentValue;
        }
        else if ( this._context.currentValue instanceof Number )
        {
          return BigDecimal.valueOf(((Number)this._context.currentValue).doubleValue());
        }
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to decimal value.");
  }


  /**
   * Returns the current value of a {@link JsonToken#VALUE_EMBEDDED_OBJECT} token,
   * passed through {@link #convertEmbeddedObjectValue}.
   */
  @Override
  public Object getEmbeddedObject() throws IOException
  {
    if ( this._token == null )
    {
      throw new IOException("Token is null.");
    }
    switch ( this._token )
    {
      case VALUE_EMBEDDED_OBJECT:
      {
        return convertEmbeddedObjectValue(this._context.currentValue);
      }
    }
    throw new IOException("Cannot convert token '" + this._token + "' to embedded object.");
  }


  protected Object convertEmbeddedObjectValue(Object value)
  {
    return value;
  }


  @Override
  public byte[] getBinaryValue(Base64Variant b64variant) throws IOException
  {
    return new byte[0];
  }


  @Override
  public String getValueAsString(String def) throws IOException
  {
    return getText();
  }

  /**
   * Read context class used by MapJsonParser
   */
  public static class MapJsonReadContext extends JsonStreamContext
  {
    protected final MapJsonReadContext parent;
    protected MapJsonReadContext child = null;
    protected String currentName;
    private Iterator<Map.Entry<String, Object>> entryIterator;
    private Map.Entry<String, Object> currentEntry;
    private Iterator<Object> arrayIterator;
    private Object currentValue;

    public MapJsonReadContext(MapJsonReadContext parent, int type)
    {
      super();
      this.parent = parent;
      _type = type;
      _index = -1;
    }

    protected void reset(int type)
    {
      _type = type;
      _index = -1;
      this.currentName = null;
      this.entryIterator = null;
      this.currentEntry = null;
      this.arrayIterator = null;
      this.currentValue = null;
    }

    public static MapJsonReadContext createRootContext()
    {
      return new MapJsonReadContext(null, TYPE_ROOT);
    }

    public MapJsonReadContext createChildArrayContext()
    {
      MapJsonReadContext ctxt = this.child;
      if ( ctxt == null )
      {
        this.child = (ctxt = new MapJsonReadContext(this, TYPE_ARRAY));
      }
      else
      {
        ctxt.reset(TYPE_ARRAY);
      }
      return ctxt;
    }

    public MapJsonReadContext createChildObjectContext()
    {
      MapJsonReadContext ctxt = this.child;
      if ( ctxt == null )
      {
        this.child = (ctxt = new MapJsonReadContext(this, TYPE_OBJECT));
      }
      else
      {
        ctxt.reset(TYPE_OBJECT);
      }
      return ctxt;
    }

    /**
     * Returns the name of the current field within this context, if any.
     */
    @Override
    public String getCurrentName()
    {
      return this.currentName;
    }

    @Override
    public MapJsonReadContext getParent()
    {
      return this.parent;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder(64);

      switch ( _type )
      {
        case TYPE_ROOT:
        {
          sb.append("/");
          break;
        }
        case TYPE_ARRAY:
        {
          sb.append('[');
          sb.append(getCurrentIndex());
          sb.append(']');
          break;
        }
        case TYPE_OBJECT:
        {
          sb.append('{');
          if ( this.currentName != null )
          {
            sb.append('"');
            CharTypes.appendQuoted(sb, this.currentName);
            sb.append('"');
          }
          else
          {
            sb.append('?');
          }
          sb.append('}');
          break;
        }
      }
      return sb.toString();
    }
  }
}
