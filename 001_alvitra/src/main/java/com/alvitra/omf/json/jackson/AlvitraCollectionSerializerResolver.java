/*
 * Provides Jackson with a collection serializer built per property once the serializer provider is
 * known. createContextual resolves an element value serializer in advance only for some element
 * types, builds a type serializer from the config's default typer, and returns an anonymous
 * CollectionSerializer. That subclass overrides withResolved so later resolution keeps the same
 * element-serializer rule and the element type held by the enclosing resolver.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.CollectionSerializer;

import java.io.IOException;
import java.util.Map;

public class AlvitraCollectionSerializerResolver
   extends JsonSerializer<Map>
   implements ContextualSerializer
{
   /**
    * The type of each element, not of the collection; passed to every CollectionSerializer built
    * here as its element type.
    */
   private JavaType elementType;

   public AlvitraCollectionSerializerResolver(JavaType ct)
   {
      this.elementType = ct;
   }

   @Override
   public JsonSerializer<?> createContextual(SerializerProvider prov,
         final BeanProperty property)
   {

      JsonSerializer elementSer = null;
      // Collection-like, map-like or final element types get a serializer looked up now. For the
      // others elementSer stays null, and CollectionSerializer then finds a serializer from each
      // element's runtime class.
      if (this.elementType.isCollectionLikeType() || this.elementType.isMapLikeType() || this.elementType.isFinal())
      {
         try
         {
            elementSer = prov.findValueSerializer(this.elementType, property);
         }
         catch (JsonMappingException e)
         {
            e.printStackTrace();
         }
      }

      TypeSerializer elementTypeSerializer = null;
      // No subtypes are passed (null), so element values are written with type information as the
      // mapper's default typing decides.
      elementTypeSerializer = prov.getConfig().getDefaultTyper(elementType)
         .buildTypeSerializer(prov.getConfig(), elementType, null);
      // The false argument turns static typing off, so elements are serialized by their runtime
      // class unless a fixed element serializer is set.
      return new CollectionSerializer(this.elementType, false, elementTypeSerializer, elementSer)
      {

         @Override
         public CollectionSerializer withResolved(BeanProperty property,
            TypeSerializer vts, JsonSerializer<?> elementSerializer, Boolean unwrapSingle)
         {
            // keep the element serializer only for collection, map or final element types
            if ( elementSerializer != null && (!this._elementType.isCollectionLikeType() &&
               !this._elementType.isMapLikeType() &&
               !this._elementType.isFinal() ))
            {
               elementSerializer = null;
            }
            // Rebuilds from the enclosing resolver's element type with static typing off and the
            // resolved type serializer.
            return new CollectionSerializer(AlvitraCollectionSerializerResolver.this.elementType, false, vts,
               (JsonSerializer<Object>) elementSerializer);
         }
      };
   }

   @Override
   public void serialize(final Map value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException, JsonProcessingException
   {
      // writes nothing; the serializer from createContextual does the work
   }
}
