/*
 * Builds the real map deserializer for a declared map type once Jackson supplies the context.
 * createContextual replaces an interface or abstract map type with a concrete class from
 * mapFallbacks, finds key and value type deserializers and deserializers through the
 * configuration's default typer, and returns a new AlvitraMapDeserializer carrying them.
 * createContextual writes the concrete type and any value handling it finds back into the fields,
 * so a later call on the same instance starts from those.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.deser.AbstractDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Picks the concrete map class and key and value deserializers at contextual time, then hands off
 * to AlvitraMapDeserializer; deserialize is never meant to be used on this instance itself.
 */
public class AlvitraMapDeserializerResolver extends JsonDeserializer<Map> implements ContextualDeserializer {
  private MapType type;
  private BeanDescription beanDesc;
  private KeyDeserializer keyDeserializer;
  private TypeDeserializer elementTypeDeserializer;
  private JsonDeserializer<?> elementDeserializer;
  /**
   * Maps an interface's fully qualified name to the concrete class instantiated for it, such as
   * java.util.SortedMap to TreeMap; it is public, static and mutable, so an addition changes
   * lookups for every resolver.
   */
  public static final HashMap<String,Class<? extends Map>> mapFallbacks
      = new HashMap<String,Class<? extends Map>>();

  static {
    mapFallbacks.put(Map.class.getName(), HashMap.class);
    mapFallbacks.put(ConcurrentMap.class.getName(), ConcurrentHashMap.class);
    mapFallbacks.put(SortedMap.class.getName(), TreeMap.class);
    mapFallbacks.put("java.util.NavigableMap", TreeMap.class);
    // A failure registering the concurrent navigable pair is printed to standard error and
    // ignored, leaving that entry out.
    try {
      Class<?> key = ConcurrentNavigableMap.class;
      Class<?> value = ConcurrentSkipListMap.class;

      @SuppressWarnings("unchecked")
      Class<? extends Map<?, ?>> mapValue = (Class<? extends Map<?, ?>>) value;

      mapFallbacks.put(key.getName(), mapValue);
    } catch (Throwable e) { // ok to miss it
      System.err.println("Problems with (optional) types: "+e);
    }
  }

  public AlvitraMapDeserializerResolver(
      MapType type,
      BeanDescription beanDesc,
      KeyDeserializer keyDeserializer,
      TypeDeserializer elementTypeDeserializer,
      JsonDeserializer<?> elementDeserializer) {
    this.type = type;
    this.beanDesc = beanDesc;
    this.elementTypeDeserializer = elementTypeDeserializer;
    this.elementDeserializer = elementDeserializer;
  }

  @Override
  public Map deserialize(JsonParser jp, DeserializationContext ctxt)
      throws IOException, JsonProcessingException {
    return null;
  }

  @Override
  public JsonDeserializer<?> createContextual(
      DeserializationContext context,
      BeanProperty property)
      throws JsonMappingException {
    if (type.isInterface() || type.isAbstract()) {
      Class<?> mapClass = type.getRawClass();
      Class<? extends Map> fallback = mapFallbacks.get(mapClass.getName());
      // For an abstract type with no fallback, a type handler lets Jackson's abstract deserializer
      // for the bean description take over; without a type handler the type cannot be read and
      // this throws.
      if (fallback == null) {
        if (type.getTypeHandler() == null) {
          throw new IllegalArgumentException("Can not find a deserializer for non-concrete Map type "+type);
        } else {
          if (beanDesc != null) {
            return AbstractDeserializer.constructForNonPOJO(beanDesc);
          } else {
            return null;
          }
        }
      }
      mapClass = fallback;
      // Rebuild the map type around the fallback class, keeping bindings, supertypes and key and
      // content types, so instantiate can call a constructor.
      type = MapType.construct(mapClass,
          type.getBindings(),
          type.getSuperClass(),
          type.getInterfaces().toArray(new JavaType[0]),
          type.getKeyType(),
          type.getContentType());
    }

    TypeDeserializer keyTypeDeserializer = null;
    JsonDeserializer keyDeserializer = null;

    // The default typer is looked up for the key type and reused for the values; when none is
    // configured, the key type deserializer and key deserializer both stay null.
    TypeResolverBuilder<?> typeResolverBuilder = context.getConfig().getDefaultTyper(type.getKeyType());
    if (typeResolverBuilder != null) {
      // String keys get no type deserializer, matching AlvitraMapSerializerResolver, which builds
      // no key type serializer for String keys either.
      if (type.getKeyType().getRawClass() != String.class) {
        keyTypeDeserializer = typeResolverBuilder.buildTypeDeserializer(context.getConfig(),type.getKeyType(),null);
      }
      // Value handling given to the constructor is kept; only missing pieces are filled in and
      // stored in the fields.
      if (this.elementTypeDeserializer == null) {
        this.elementTypeDeserializer = typeResolverBuilder.buildTypeDeserializer(context.getConfig(),type.getContentType(),null);
      }
      if (this.elementDeserializer == null) {
        this.elementDeserializer = context.findContextualValueDeserializer(type.getContentType(),property);
      }
      keyDeserializer = context.findContextualValueDeserializer(type.getKeyType(),property);
    }

    // A null bean description turns on the semantic-type handling in deserializeWithType.
    return new AlvitraMapDeserializer(type,
        keyTypeDeserializer,
        keyDeserializer,
        elementTypeDeserializer,
        elementDeserializer,
        beanDesc == null);
  }
}
