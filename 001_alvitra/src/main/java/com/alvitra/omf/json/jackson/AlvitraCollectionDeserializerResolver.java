/*
 * Supplies Jackson with a collection deserializer whose element handling is decided only once the
 * property context is known. createContextual looks up a polymorphic type deserializer for the
 * element type from the deserialization config. It wraps that in a CollectionDeserializer whose
 * instantiator produces an ArrayList for every JSON array. It then contextualizes that
 * deserializer so Jackson resolves the element value deserializer for the property. The class acts
 * as a factory: Jackson calls createContextual and uses the deserializer it returns.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.std.CollectionDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.ArrayList;

class AlvitraCollectionDeserializerResolver extends JsonDeserializer implements ContextualDeserializer
{
    /**
     * The full collection type, including its content type; used to find the element type
     * deserializer and as the declared type of the built CollectionDeserializer.
     */
    private final JavaType collectionType;

    public AlvitraCollectionDeserializerResolver( final JavaType collectionType)
    {
       this.collectionType = collectionType;
    }

        @Override
    public CollectionDeserializer createContextual(DeserializationContext ctxt, BeanProperty property)
            throws JsonMappingException
    {
        // find the TypeDeserializer for the element type
        TypeDeserializer elementTypeDeserializer = ctxt.getConfig().findTypeDeserializer(this.collectionType.getContentType());
            // The value deserializer is passed as null so that the createContextual call chained
            // below lets Jackson find the element deserializer for the content type. Instances
            // come only from the instantiator, so the result is always a fresh ArrayList whatever
            // collection type is declared.
            return new CollectionDeserializer(collectionType,
                                              null, elementTypeDeserializer,
                                              new ValueInstantiator() {

                                                  @Override
                                                  public String getValueTypeDesc()
                                                  {
                                                      // Names ArrayList as the type this instantiator
                                                      // produces.
                                                      return ArrayList.class.getName();
                                                  }

                                                  @Override
                                                  public boolean canInstantiate()
                                                  {
                                                      return true;
                                                  };

                                                  @Override
                                                  public boolean canCreateUsingDefault()
                                                  {
                                                      // Allows CollectionDeserializer to call
                                                      // createUsingDefault once for each JSON array it
                                                      // reads.
                                                      return true;
                                                  }

                                                  @Override
                                                  public Object createUsingDefault(DeserializationContext ctxt)
                                                          throws IOException
                                                  {
                                                      // A new list per call, so two deserialized arrays
                                                      // never share one instance.
                                                      return new ArrayList();
                                                  };

                                              }).createContextual(ctxt, property);
    }

        @Override
        public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
        {
                return null;
        }
}
