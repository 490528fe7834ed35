/*
 * Chooses, once the serialization context is known, the type serializers and serializers an
 * AlvitraMapSerializer will use for a map type's keys and values. Type serializers come from the
 * configuration's default typer looked up for the key type, with none for String keys. A key or
 * value serializer is resolved in advance only for collection-like, map-like or final declared
 * types other than Object. Otherwise it is left null, and AlvitraMapSerializer finds one from the
 * runtime class while writing.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.util.Map;

/**
 * Resolves key and value serializers and type serializers at contextual time, then hands off to
 * AlvitraMapSerializer; serialize here writes nothing.
 */
public class AlvitraMapSerializerResolver extends JsonSerializer<Map> implements ContextualSerializer {
  private MapType type;

  /**
   * Package-private, so only code in this package creates resolvers.
   */
  AlvitraMapSerializerResolver(MapType type) {
    this.type = type;
  }

  @Override
  public void serialize(Map value, JsonGenerator jgen, SerializerProvider provider)
      throws IOException, JsonProcessingException {
  }

  @Override
  public JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property)
      throws JsonMappingException {
    TypeResolverBuilder<?> typeResolverBuilder = provider.getConfig().getDefaultTyper(type.getKeyType());
    TypeSerializer keyTypeSerializer = null;
    TypeSerializer elementTypeSerializer = null;

    // Without a default typer neither keys nor values get type serializers, so they are written
    // without type ids.
    if (typeResolverBuilder != null) {
      if (type.getKeyType().getRawClass() != String.class) {
        keyTypeSerializer = typeResolverBuilder.buildTypeSerializer(
            provider.getConfig(),type.getKeyType(),null);
      }

      elementTypeSerializer = typeResolverBuilder.buildTypeSerializer(
          provider.getConfig(),type.getContentType(),null);
    }

    JsonSerializer elementSerializer = null;
    try {
      // A non-final declared class can hold subclasses at runtime, so only collection-like,
      // map-like and final content types get a serializer here; Map<String,String> resolves a
      // String serializer, while Map<String,Number> leaves it null.
      if ((type.getContentType() != null) &&
          (type.getContentType().getRawClass() != Object.class)) {
        boolean isSerializeFurther = false;
        if (type.getContentType().isCollectionLikeType()) {
          isSerializeFurther = true;
        } else if (type.getContentType().isMapLikeType()) {
          isSerializeFurther = true;
        } else if (type.getContentType().isFinal()) {
          isSerializeFurther = true;
        }
        if (isSerializeFurther) {
          elementSerializer = provider.findValueSerializer(type.getContentType(),property);
        }
      }
    } catch(JsonMappingException exception) {
      // A lookup failure is printed and the serializer left null, so the runtime-class lookup in
      // AlvitraMapSerializer takes over.
      exception.printStackTrace();
    }

    JsonSerializer keySerializer = null;
    try {
      // Keys follow the same rule, so a null key serializer makes the entries form look up each
      // key's serializer by its runtime class.
      if ((type.getKeyType() != null) &&
          (type.getKeyType().getRawClass() != Object.class)) {
        boolean isSerializeFurther = false;
        if (type.getKeyType().isCollectionLikeType()) {
          isSerializeFurther = true;
        } else if (type.getKeyType().isMapLikeType()) {
          isSerializeFurther = true;
        } else if (type.getKeyType().isFinal()) {
          isSerializeFurther = true;
        }
        if (isSerializeFurther) {
          keySerializer = provider.findValueSerializer(type.getKeyType(),property);
        }
      }
    } catch(JsonMappingException exception) {
      exception.printStackTrace();
    }

    return new AlvitraMapSerializer(
        type,
        keyTypeSerializer,
        keySerializer,
        elementTypeSerializer,
        elementSerializer);
  }
}
