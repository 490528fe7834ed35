/*
 * Reads a JSON map into a new instance of the map's raw class, accepting two shapes: an "entries"
 * array of {"key","value"} objects whose keys go through the key deserializer, or plain object
 * fields whose names become String keys. deserialize creates the map and passes the parser to
 * readAndBind, which steps past the opening token, picks the shape from the first field name and
 * checks the closing END_OBJECT. deserializeWithType can strip a surrounding type wrapper itself
 * before calling deserialize, or else hands the whole read to the given type deserializer. Each
 * helper expects the parser's current token to be where the previous step left it.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.util.Map;

// XXX => {
//   "@type": "array",
//   "entries": [{
//     "key": KEY_TYPE_SPEC,
//     "value": VALUE_TYPE_SPEC
//   }]
// }
//
// XXX => VALUE_TYPE_SPEC or {
//   "@type": "map",
//   "XXX-key": VALUE_TYPE_SPEC
// }
public class AlvitraMapDeserializer extends JsonDeserializer<Map> {
  private final MapType                    type;
  private final TypeDeserializer           keyTypeDeserializer;
  private final JsonDeserializer<?>        keyDeserializer;
  private final TypeDeserializer           valueTypeDeserializer;
  private final JsonDeserializer<?>        valueDeserializer;
  /**
   * When true, deserializeWithType skips the type id tokens itself for the two known type
   * deserializers instead of delegating to them.
   */
  private final boolean                    isSemanticTypeAndSuppressGenericType;

  public AlvitraMapDeserializer(
      MapType type,
      TypeDeserializer keyTypeDeserializer,
      JsonDeserializer<?> keyDeserializer,
      TypeDeserializer valueTypeDeserializer,
      JsonDeserializer<?> valueDeserializer,
      boolean isSemanticTypeAndSuppressGenericType) {
    this.type = type;
    this.keyTypeDeserializer = keyTypeDeserializer;
    this.keyDeserializer = keyDeserializer;
    this.valueTypeDeserializer = valueTypeDeserializer;
    this.valueDeserializer = valueDeserializer;
    this.isSemanticTypeAndSuppressGenericType = isSemanticTypeAndSuppressGenericType;
  }

  /**
   * Reports the raw map class, which is the concrete fallback when the resolver replaced an
   * abstract type.
   */
  @Override
  public Class<?> handledType() {
    return type.getRawClass();
  }

  @Override
  public Object deserializeWithType(
      JsonParser jp,
      DeserializationContext ctxt,
      TypeDeserializer typeDeserializer)
      throws IOException, JsonProcessingException {
    if (isSemanticTypeAndSuppressGenericType) {
      if (typeDeserializer instanceof AsSemanticTypeDeserializer) {
        JsonToken t = jp.getCurrentToken();

        if (t == JsonToken.START_OBJECT) { // SEMANTIC_MAP_ID
          t = jp.nextToken();
        }

        // With an "@type" field first, the two nextToken calls step over the type id value and
        // land on the next field name or END_OBJECT, so {"@type":"map","a":1} reaches readAndBind
        // at FIELD_NAME "a".
        if ((t == JsonToken.FIELD_NAME) &&
            (jp.getCurrentName().equals("@type"))) { // SEMANTIC_MAP_ID
          t = jp.nextToken();
          t = jp.nextToken();
        }

        return deserialize(jp,ctxt);

      } else if (typeDeserializer instanceof AsTopElementDeserializer) {
        JsonToken t = jp.getCurrentToken();

        if (t == JsonToken.START_OBJECT) { // SEMANTIC_MAP_ID
          t = jp.nextToken();
        }

        // For a wrapper object whose single field holds the real map, step onto that field's value
        // and, if it opens an object, into it, leaving the parser at the inner map's first field
        // name.
        if (t == JsonToken.FIELD_NAME) {
          t = jp.nextToken(); // [{}]
          if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken(); // SEMANTIC_MAP_ID
          }
        }

        return deserialize(jp,ctxt);
      }
    }

    // Any other case, including a false flag, hands the whole read, type id included, to the given
    // type deserializer.
    return typeDeserializer.deserializeTypedFromAny(jp,ctxt);
  }

  @Override
  public Map deserialize(final JsonParser jp, final DeserializationContext ctxt)
      throws IOException {
    Map<Object,Object> result = instantiate(ctxt);

    readAndBind(jp,ctxt,result);

    return result;
  }

  protected final void readAndBind(
      JsonParser jp,
      DeserializationContext ctxt,
      Map<Object,Object> result)
      throws IOException, JsonProcessingException  {
    // Callers may leave the parser on the opening brace, already on the first field, or on
    // END_OBJECT; only START_OBJECT and VALUE_EMBEDDED_OBJECT are stepped over here.
    JsonToken t = jp.getCurrentToken(); // jp.getCurrentToken() returns START_OBJECT - SEMANTIC_MAP_VALUE
    if (t == JsonToken.START_OBJECT) {
      t = jp.nextToken(); // jp.getCurrentToken() returns FIELD_NAME - entries OR key
    } else if (t == JsonToken.VALUE_EMBEDDED_OBJECT) {
      t = jp.nextToken(); // scalar
    }

    // An immediate END_OBJECT, as in {}, leaves the new map empty.
    if (t == JsonToken.END_OBJECT) {
      return;
    }

    if (t == JsonToken.FIELD_NAME) {
      String name = jp.getCurrentName();

      // "entries" selects the array form only when its value is an array; otherwise it is an
      // ordinary key, passed on as the first key name because the parser already sits on its
      // value.
      if ("entries".equals(name)) {
        t = jp.nextToken(); // jp.getCurrentToken() returns START_ARRAY - OR the value of a plain "entries" key
        if (t == JsonToken.START_ARRAY) {
          readAndBindEntries(jp,ctxt,result);
          jp.nextToken(); // jp.getCurrentToken() returns END_OBJECT for the map
        } else {
          readAndBindNoEntries(jp,ctxt,result,name);
        }
      } else {
        readAndBindNoEntries(jp,ctxt,result,null);
      }

      // Both forms must leave the parser on the map's closing END_OBJECT; anything else, such as a
      // field after the entries array, fails here.
      if (jp.getCurrentToken() != JsonToken.END_OBJECT) {
        throw ctxt.wrongTokenException(jp,JsonToken.END_OBJECT,"");
      }

    } else {
      throw ctxt.wrongTokenException(jp,JsonToken.FIELD_NAME,"");
    }

    return;
  }

  /**
   * Reads elements of exactly {"key":K,"value":V}, in that order and with no other fields,
   * starting at START_ARRAY and returning with END_ARRAY current; an empty array returns at once.
   * A repeated key replaces the earlier value through put, so
   * [{"key":1,"value":"a"},{"key":1,"value":"b"}] yields {1=b}.
   */
  protected final void readAndBindEntries(
      JsonParser jp,
      DeserializationContext ctxt,
      Map<Object,Object> result)
      throws IOException {
    Object key;
    Object value;
    JsonToken t;

    t = jp.nextToken(); // jp.getCurrentToken() returns START_OBJECT
    if (t == JsonToken.END_ARRAY) {
      return;
    }

    for (;;) {
      // check to make sure we have START_OBJECT

      if (t != JsonToken.START_OBJECT) {
        throw ctxt.wrongTokenException(jp,JsonToken.START_OBJECT,"");
      }

      t = jp.nextToken(); // jp.getCurrentToken() returns FIELD_NAME ("key")

      if ((t != JsonToken.FIELD_NAME) || (!jp.getCurrentName().equals("key"))) {
        throw ctxt.wrongTokenException(jp,JsonToken.FIELD_NAME,"key");
      }

      t = jp.nextToken(); // jp.getCurrentToken() returns key specific start token (ex., START_ARRAY or other scalar)

      // A JSON null maps to the deserializer's null value without parsing; otherwise the type
      // deserializer, when present, reads the key's type id as well.
      if (t == JsonToken.VALUE_NULL) {
        key = keyDeserializer.getNullValue();
      } else if (keyTypeDeserializer == null) {
        key = keyDeserializer.deserialize(jp,ctxt);
      } else {
        key = keyDeserializer.deserializeWithType(jp,ctxt,keyTypeDeserializer); // leaves current position at given json token ending
      }

      t = jp.nextToken(); // jp.getCurrentToken() returns FIELD_NAME ("value")

      if ((t != JsonToken.FIELD_NAME) || (!jp.getCurrentName().equals("value"))) {
        throw ctxt.wrongTokenException(jp,JsonToken.FIELD_NAME,"valye");
      }

      t = jp.nextToken(); // jp.getCurrentToken() returns VALUE token (probably START_OBJECT - SEMANTIC_VALUE)

      if (t == JsonToken.VALUE_NULL) {
        value = valueDeserializer.getNullValue();
      } else if (valueTypeDeserializer == null) {
        value = valueDeserializer.deserialize(jp,ctxt);
      } else {
        value = valueDeserializer.deserializeWithType(jp,ctxt,valueTypeDeserializer); // leaves current position at given json token ending
      }

      result.put(key,value);

      t = jp.nextToken(); // jp.getCurrentToken() returns END_OBJECT (end of the entry)

      if (t != JsonToken.END_OBJECT) {
        throw ctxt.wrongTokenException(jp,JsonToken.END_OBJECT,"");
      }

      // After each entry the next token must start another entry or close the array; the
      // START_OBJECT check at the loop top rejects anything else.
      t = jp.nextToken(); // jp.getCurrentToken() returns START_OBJECT, or END_ARRAY (end of the dictionary)

      if (t == JsonToken.END_ARRAY) {
        return;
      } else {
        continue;
      }
    }
  }

  /**
   * Binds plain object fields, each field name used as a String key, so the key deserializer is
   * never used here. firstKeyName, when not null, names the first pair because the parser is
   * already on that pair's value. The loop ends with END_OBJECT current; any other token after a
   * value throws.
   */
  protected final void readAndBindNoEntries(
      JsonParser jp,
      DeserializationContext ctxt,
      Map<Object,Object> result,
      String firstKeyName)
      throws IOException {
    Object key;
    Object value;
    JsonToken t;

    for (;;) {
      key = null;

      t = jp.getCurrentToken(); // jp.getCurrentToken() returns some token

      if (firstKeyName != null) {
        key = firstKeyName;
        firstKeyName = null;
      } else {
        if (t == JsonToken.END_OBJECT) {
          return;
        }

        key = jp.getCurrentName();
        t = jp.nextToken(); // jp.getCurrentToken() returns value specific start token (ex., START_OBJECT or other scalar)
      }

      if (t == JsonToken.VALUE_NULL) {
        value = valueDeserializer.getNullValue();
      } else if (valueTypeDeserializer == null) {
        value = valueDeserializer.deserialize(jp,ctxt);
      } else {
        value = valueDeserializer.deserializeWithType(jp,ctxt,valueTypeDeserializer); // leaves current position at given json token ending
      }

      // A repeated field name replaces the earlier value.
      result.put(key,value);

      // END_OBJECT continues so the next pass returns at its END_OBJECT check, leaving that token
      // current for readAndBind.
      t = jp.nextToken(); // jp.getCurrentToken() returns FIELD_NAME or END_OBJECT or END_ARRAY (start of the entry or end of the dictionary)

      if ((t == JsonToken.FIELD_NAME) || (t == JsonToken.END_OBJECT)) {
        continue;
      } else {
        break;
      }
    }

    throw ctxt.wrongTokenException(jp,JsonToken.FIELD_NAME,"");
  }

  /**
   * Creates the map through the raw class's no-arg constructor, so the class must be concrete with
   * an accessible constructor; failures are rethrown as Jackson instantiation exceptions.
   */
  @SuppressWarnings("unchecked")
  private Map<Object,Object> instantiate(DeserializationContext ctxt) throws IOException {
    Map<Object,Object> result;
    try {
      result = (Map<Object,Object>)type.getRawClass().newInstance();
    } catch (InstantiationException | IllegalAccessException exception) {
      throw ctxt.instantiationException(type.getRawClass(),exception);
    }
    return result;
  }
}
