/*
 * Writes a map as a JSON object whose body takes one of two forms: plain fields named by each
 * key's toString, or a single "entries" array of {"key":K,"value":V} objects when keys are not
 * plain strings. serialize and serializeWithType both write the enclosing braces, the latter
 * through the type serializer's prefix and suffix, and call serializeFieldsWithSort for a
 * non-empty map. That method may swap in a key-sorted copy before serializeFields picks the form
 * and writes each entry. Where no serializer was resolved in advance, one is found from the
 * runtime class.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AlvitraMapSerializer extends JsonSerializer<Map> {
  private MapType type;
  private TypeSerializer keyTypeSerializer;
  private JsonSerializer keySerializer;
  private TypeSerializer elementTypeSerializer;
  private JsonSerializer elementSerializer;
  /**
   * Even when false, entries are ordered if the provider enables ORDER_MAP_ENTRIES_BY_KEYS.
   */
  private boolean sortKeys = false;
  /**
   * When true, entries with a non-null key and a null value are left out; an entry with a null key
   * is still written.
   */
  private boolean skipNulls = false;

  public AlvitraMapSerializer(
      MapType type,
      TypeSerializer keyTypeSerializer,
      JsonSerializer keySerializer,
      TypeSerializer elementTypeSerializer,
      JsonSerializer elementSerializer) {
    this.type = type;
    this.keyTypeSerializer = keyTypeSerializer;
    this.keySerializer = keySerializer;
    this.elementTypeSerializer = elementTypeSerializer;
    this.elementSerializer = elementSerializer;
  }

  @Override
  public void serializeWithType(
      Map value,
      JsonGenerator jgen,
      SerializerProvider provider,
      TypeSerializer typeSer)
      throws IOException, JsonGenerationException {
    // The type serializer writes the opening brace with the type id and later the closing brace,
    // so an empty map still yields a typed empty object.
    WritableTypeId typeId = typeSer.typeId(value,JsonToken.START_OBJECT);

    typeSer.writeTypePrefix(jgen, typeId); // {

    if (!value.isEmpty()) {
      serializeFieldsWithSort(value,jgen,provider);
    }

    typeSer.writeTypeSuffix(jgen, typeId); // }
  }

  @Override
  public void serialize(Map value, JsonGenerator jgen, SerializerProvider provider)
      throws IOException, JsonProcessingException {
    jgen.writeStartObject(); // {

    if (!value.isEmpty()) {
      serializeFieldsWithSort(value,jgen,provider);
    }

    jgen.writeEndObject(); // }
  }

  private void serializeFieldsWithSort(
      Map<?,?> value,
      JsonGenerator jgen,
      SerializerProvider provider) throws IOException {
    // A LinkedHashMap keeps its insertion order even when sorting is enabled.
    if (!(value instanceof LinkedHashMap)) {
      if (sortKeys || provider.isEnabled(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)) {
        boolean containsNullKey = false;
        try {
          // A map holding a null key is written unsorted, since a naturally ordered TreeMap
          // rejects null keys; containsKey may throw for maps that forbid null, which counts as no
          // null key.
          containsNullKey = value.containsKey(null);
        } catch (Exception exception) { // Even though this is optional operation -
          // some implementations do not allow null keys
        }
        if (!containsNullKey) {
          value = orderEntries(value);
        }
      }
    }

    serializeFields(value, jgen, provider);
  }

  private void serializeFields(
      Map<?,?> value,
      JsonGenerator jgen,
      SerializerProvider provider) throws IOException {
    // Wrapping is chosen when keys carry type ids or the declared key class is not String; e.g.
    // Map<Integer,String> {1="a"} with no type serializers becomes
    // {"entries":[{"key":1,"value":"a"}]}, while Map<String,String> {a="b"} becomes {"a":"b"}.
    boolean wrapInEntries = ((keyTypeSerializer != null) || (type.getKeyType().getRawClass() != String.class));

    // With declared Object keys only the first entry is inspected: a String first key, or an empty
    // map, switches to plain fields, and any later non-String keys are then written by toString.
    if ((wrapInEntries) && (type.getKeyType().getRawClass() == Object.class)) {
      Iterator<? extends Map.Entry<?,?>> iterator = value.entrySet().iterator();
      if (iterator.hasNext()) {
        Object key = iterator.next().getKey();
        if ((key != null) && (key.getClass() == String.class)) {
          wrapInEntries = false;
        }
      } else {
        wrapInEntries = false;
      }
    }

    if (wrapInEntries) {
      jgen.writeFieldName("entries"); // entries:
      jgen.writeStartArray(); // [
    }

    for (Map.Entry<?,?> entry : value.entrySet()) {
      Object keyElem = entry.getKey();
      Object valueElem = entry.getValue();

      // A null key becomes "key":null inside an entry object; the skipNulls check below applies
      // only to non-null keys.
      if (keyElem == null) {
        if (wrapInEntries) {
          jgen.writeStartObject(); // {
          jgen.writeFieldName("key"); // key:
          jgen.writeString((String) null); // null
        } else {
          // Null key written as the field name "null"
          jgen.writeFieldName("null"); // null:
        }
      } else {
        if ((skipNulls) && (valueElem == null)) { // skip
          continue;
        }

        if (wrapInEntries) {
          JsonSerializer<Object> serializer = keySerializer;
          // Without a resolved key serializer, one is found per entry from the key's runtime class
          // through an empty PropertySerializerMap.
          if (serializer == null) {
            serializer = PropertySerializerMap.emptyForProperties()
                .findAndAddSecondarySerializer(keyElem.getClass(),provider,null).serializer;
          }

          jgen.writeStartObject(); // {
          jgen.writeFieldName("key"); // key:

          serialize(serializer,keyElem,jgen,provider,keyTypeSerializer); // K
        } else {
          jgen.writeFieldName(keyElem.toString());
        }
      }

      // value == null
      if (valueElem == null) {
        // A null value closes the entry with "value":null in the entries form, or is written by
        // the provider's null serializer in the plain form.
        if (wrapInEntries) {
          jgen.writeFieldName("value"); // value:
          jgen.writeString((String) null); // null
          jgen.writeEndObject(); // }
        } else {
          provider.defaultSerializeNull(jgen); // null
        }

      // value != null
      } else {
        // As with keys, a missing element serializer is looked up from the value's runtime class,
        // and the element type serializer, when set, adds type ids.
        JsonSerializer<Object> serializer = elementSerializer;
        if (serializer == null) {
          serializer = PropertySerializerMap.emptyForProperties()
              .findAndAddSecondarySerializer(valueElem.getClass(),provider,null).serializer;
        }

        if (wrapInEntries) {
          jgen.writeFieldName("value"); // value:
          serialize(serializer,valueElem,jgen,provider,elementTypeSerializer); // V
          jgen.writeEndObject(); // }
        } else {
          try {
            serialize(serializer,valueElem,jgen,provider,elementTypeSerializer); // V
          } catch (Exception exception) {
            throw exception;
          }
        }
      }
    }

    if (wrapInEntries) {
      jgen.writeEndArray(); // ]
    }
  }

  /**
   * Uses the typed write whenever a type serializer is given, so keys and values carry type ids
   * only when the resolver built one.
   */
  private void serialize(
      JsonSerializer serializer,
      Object valueElem,
      JsonGenerator jgen,
      SerializerProvider provider,
      TypeSerializer typeSerializer) throws IOException {
    if (typeSerializer != null) {
      serializer.serializeWithType(valueElem,jgen,provider,typeSerializer); // V
    } else {
      serializer.serialize(valueElem,jgen,provider); // V
    }
  }

  /**
   * Method called to order entries of a Map, in cases where
   * ordering is required.
   * Default implementation will check if input is a {@link SortedMap}, and if not,
   * will construct a {@link TreeMap} and copy entries.
   *
   * @param input Map to order
   * @return Ordered Map, if sorting succeeded; or input map if not
   */
  protected Map<?,?> orderEntries(Map<?,?> input) {
    // Ok: entries passed must be sorted for us to trust order...
    if (input instanceof SortedMap<?,?>) {
      return input;
    }
    // A TreeMap copy orders keys naturally and throws ClassCastException for keys that are not
    // Comparable.
    return new TreeMap<Object,Object>(input);
  }
}
