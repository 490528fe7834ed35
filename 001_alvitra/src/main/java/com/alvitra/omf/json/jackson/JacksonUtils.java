/*
 * Customizes Jackson object mapping in three ways: map and collection serializer and deserializer
 * lookups, an annotation introspector, and scalar codecs with mix-ins. The introspector reads
 * SemanticType and SemanticType1 to narrow container key and element types and to pick the Alvitra
 * collection and map resolvers, and it builds objects that lack a no-arg constructor. Scalar
 * serializers and deserializers handle Address, InetAddress and URL, and mix-in classes rename or
 * hide members of event, throwable and row-set types. The InetAddress and URL deserializers share
 * readParserToValueField, so each accepts a bare string or an object whose "value" field holds it.
 * An escaping table makes JSON output safe to embed in HTML.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.cfg.PackageVersion;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.Serializers;
import com.fasterxml.jackson.databind.ser.std.CollectionSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType1;
import com.alvitra.sdo.rowset.DataRow;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.Address;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sun.reflect.ReflectionFactory;

public class JacksonUtils {
  
  /**
   * Lookups match the exact class only, so Integer and int are found but a subclass such as
   * AtomicInteger, or a Date subclass not listed here, is not.
   */
  private static HashSet<Class<?>> primitives = new HashSet<Class<?>>();

  static {
    primitives.add(boolean.class);
    primitives.add(Boolean.class);
    primitives.add(byte.class);
    primitives.add(Byte.class);
    primitives.add(short.class);
    primitives.add(Short.class);
    primitives.add(int.class);
    primitives.add(Integer.class);
    primitives.add(long.class);
    primitives.add(Long.class);
    primitives.add(float.class);
    primitives.add(Float.class);
    primitives.add(double.class);
    primitives.add(Double.class);
    primitives.add(BigInteger.class);
    primitives.add(BigDecimal.class);
    primitives.add(char.class);
    primitives.add(Character.class);
    primitives.add(String.class);
    primitives.add(Date.class);
    primitives.add(java.sql.Date.class);
    primitives.add(Time.class);
    primitives.add(Timestamp.class);
  }
  
  /**
   * Uses set membership, not assignability, so a null argument simply returns false.
   */
  public static boolean isPrimitive(Class<?> clazz) {
    return primitives.contains(clazz);
  }

  /**
   * Enum.class itself is accepted besides real enum types; an enum constant declared with a body
   * has an anonymous subclass whose isEnum() is false, so it is not matched by its runtime class.
   */
  public static boolean isEnum(Class<?> clazz) {
    return clazz.isEnum() || clazz == Enum.class;
  }  

  /**
   * A value is scalar when non-null and its runtime class is an enum or one of the listed
   * primitive-like classes; for example 5 (boxed Integer) is scalar, a List is not.
   */
  public static boolean isScalar(Object object) {
    return object != null && (isEnum(object.getClass()) || isPrimitive(object.getClass()));
  }
  
  /**
   * Collection lookups get a serializer that chooses per-element serializers at runtime; every map
   * lookup is handed to AlvitraMapSerializerResolver with the map's declared type.
   */
  public static class ContainerAdditionalSerializers extends Serializers.Base {
    @Override
    public JsonSerializer<?> findCollectionSerializer(
        SerializationConfig config,
        CollectionType type,
        BeanDescription beanDesc,
        TypeSerializer elementTypeSerializer,
        JsonSerializer<Object> elementValueSerializer
    ) {
      // Static typing is off, so the declared element type does not fix which serializer writes
      // each element.
      return new CollectionSerializer(type.getContentType(), false, elementTypeSerializer, elementValueSerializer) {
        @Override
        public CollectionSerializer withResolved(BeanProperty property, TypeSerializer vts, JsonSerializer<?> elementSerializer, Boolean unwrapSingle) {
          if (elementSerializer != null 
              && !_elementType.isCollectionLikeType()
              && !_elementType.isMapLikeType()
              && !_elementType.isFinal()) 
          {
            // non-final element types get no fixed element serializer, so each element is resolved by its runtime type.
            elementSerializer = null;
          }
          // Builds the resolved copy from this instance; the possibly cleared element serializer
          // means a List<Animal> holding a Dog writes the Dog's own properties.
          return new CollectionSerializer(this, property, vts, elementSerializer, null);
        }
      };
    }

    @Override
    public JsonSerializer<?> findMapSerializer(
        SerializationConfig config,
        MapType type,
        BeanDescription beanDesc,
        JsonSerializer<Object> keySerializer,
        TypeSerializer elementTypeSerializer,
        JsonSerializer<Object> elementValueSerializer
    ) {
      return new AlvitraMapSerializerResolver(type);
    }

  }

  /**
   * Every map type Jackson asks about is deserialized by AlvitraMapDeserializerResolver, which
   * receives the key, type and element deserializers Jackson already found.
   */
  public static class ContainerAdditionalDeserializers extends Deserializers.Base {
    @Override
    public JsonDeserializer<?> findMapDeserializer(
        MapType type,
        DeserializationConfig config,
        BeanDescription beanDesc,
        KeyDeserializer keyDeserializer,
        TypeDeserializer elementTypeDeserializer,
        JsonDeserializer<?> elementDeserializer) throws JsonMappingException {
      return new AlvitraMapDeserializerResolver(type, beanDesc, keyDeserializer, elementTypeDeserializer, elementDeserializer);
    }
}

  /**
   * Consulted by Jackson for each class and member: it supplies instantiators for classes lacking
   * a default constructor, narrows container types from SemanticType annotations, chooses
   * container serializers and deserializers, and picks null serializers unless skipNulls is set.
   */
  public static class AlvitraAnnotationInterceptor extends AnnotationIntrospector {
    
    /**
     * Loader used to resolve class names written in SemanticType annotations; typeFactory builds
     * the JavaTypes those classes become.
     */
    private ClassLoader classLoader;
    private boolean skipNulls;
    private TypeFactory typeFactory;
    
    /**
     * Reflective handles on Throwable's private cause and stackTrace fields, opened once so
     * pathThrowable can repair exceptions built without running a constructor.
     */
    private static final Field CAUSE_FILED;
    private static final Field STACK_TRACE_FIELD;
    static {
      try {
        CAUSE_FILED = Throwable.class.getDeclaredField("cause");
        CAUSE_FILED.setAccessible(true);
        STACK_TRACE_FIELD = Throwable.class.getDeclaredField("stackTrace");
        STACK_TRACE_FIELD.setAccessible(true);
      } catch (NoSuchFieldException e) {
        // A missing field means the class cannot be initialized at all, rather than failing later
        // per object.
        throw new RuntimeException(e);
      }
    }

    
    public AlvitraAnnotationInterceptor(ClassLoader classLoader, boolean skipNulls, TypeFactory typeFactory) {
      this.classLoader = classLoader;
      this.skipNulls = skipNulls;
      this.typeFactory = typeFactory;
    }

    @Override
    public Object findValueInstantiator(AnnotatedClass ac) {
      // Only classes without a default constructor get this instantiator; returning null lets
      // Jackson use its normal creator detection.
      if (ac.getDefaultConstructor() == null) {
        return new ValueInstantiator() {
          @Override
          public String getValueTypeDesc() {
            return ac.getRawType().getName();
          }
          @Override 
          public boolean canInstantiate() { 
            return true; 
          }
          @Override 
          public boolean canCreateUsingDefault() { 
            return true; 
          }
          @Override
          public Object createUsingDefault(DeserializationContext ctxt) throws IOException {
            try {
              Class<?> aClass = ac.getRawType();
              // ReflectionFactory builds a constructor that allocates aClass but runs only
              // Object's no-arg constructor, so none of the class's own constructors or field
              // initializers run.
              ReflectionFactory factory = ReflectionFactory.getReflectionFactory();
              Constructor<Object> objectConstructor = Object.class.getDeclaredConstructor();
              Constructor<?> intConstructor = factory.newConstructorForSerialization(aClass, objectConstructor);
              Object object = aClass.cast(intConstructor.newInstance());
              // Throwable field initializers are skipped by that allocation, so the fields
              // Throwable code relies on must be set here.
              pathThrowable(object);
              return object;
            } catch (Exception e) {
              // Any reflection or construction failure surfaces as an IOException naming the raw
              // class.
              throw new IOException("Failed to instantiate object of " + ac.getRawType());
            }
          }          

          private void pathThrowable(Object object) {
            if (object instanceof Throwable) {
              try {
                Object cause = CAUSE_FILED.get(object);
                if (cause == null) {
                  // A cause equal to the throwable itself is Throwable's own marker for "not yet
                  // set", so getCause still returns null and a later initCause call is allowed.
                  CAUSE_FILED.set(object, object);
                }
                Object stackTrace = STACK_TRACE_FIELD.get(object);
                if (stackTrace == null) {
                  // An empty array replaces null so later calls that read the stack trace have an
                  // array to work with.
                  STACK_TRACE_FIELD.set(object, new StackTraceElement[0]);
                }
              } catch (IllegalAccessException exception) {
                exception.printStackTrace();
              }
            }
          }
        };
      } else {
        return null;
      }
    }
    
    /**
     * Returns the class named by SemanticType.type, or null when there is no annotation, the name
     * is "java.lang.Object", or loading fails.
     */
    private Class<?> findSemanticTypeTypeType(Annotated am) {
      SemanticType semType = am.getAnnotation(SemanticType.class);
      if (semType != null && !Object.class.getName().equals(semType.type())) {
        return loadClass(semType.type());
      }
      return null;
    }
    
    /**
     * Same as above for SemanticType.type1, which for maps names the value class; a null type1 is
     * also treated as absent.
     */
    private Class<?> findSemanticTypeTypeType1(Annotated am) {
      SemanticType semType = am.getAnnotation(SemanticType.class);
      if (semType != null && semType.type1() != null && !Object.class.getName().equals(semType.type1())) {
        return loadClass(semType.type1());
      }
      return null;
    }

    /**
     * Builds the full JavaType for SemanticType.type, which for a collection member is its element
     * type and for a map member its key type.
     */
    private JavaType buildTypeForField(Annotated am) {
       SemanticType semType = am.getAnnotation(SemanticType.class);
       if (semType != null) {
         return buildTypeLevel1ForField(semType.type(), am);
       }
       return null;
    }
    
    /**
     * Builds the JavaType for SemanticType.type1, the value type of a map member.
     */
    private JavaType buildType1ForField(Annotated am) {
       SemanticType semType = am.getAnnotation(SemanticType.class);
       if (semType != null) {
         return buildTypeLevel1ForField(semType.type1(), am);
       }
       return null;
    }
    

    /**
     * Turns a class name into a JavaType and, when that class is itself a container, narrows its
     * inner types from SemanticType1. Example: type "java.util.List" with SemanticType1 type "Foo"
     * gives List<Foo>, so a member annotated that way holds a list of lists of Foo.
     */
    private JavaType buildTypeLevel1ForField(String semanticTypeName, Annotated am) {
      if (semanticTypeName == null) return null;

      Class<?> typeClass = loadClass(semanticTypeName);
      // Unloadable names and Object both mean "no declared type", letting callers fall back to
      // Jackson's defaults.
      if (typeClass == null || typeClass == Object.class) return null;
      
      // Constructing from a raw class gives Object for any type parameters, which the branches
      // below replace.
      JavaType typeType = typeFactory.constructType(typeClass);

      if (typeType.isCollectionLikeType()) {
        SemanticType1 semType1 = am.getAnnotation(SemanticType1.class);
        if (semType1 != null) {
          Class<?> contentTypeClass1 = loadClass(semType1.type());
          if (contentTypeClass1 != null && contentTypeClass1 != typeType.getContentType().getRawClass()) {
            typeType = typeType.withContentType(typeType.getContentType().forcedNarrowBy(contentTypeClass1));
          }
        }

      } else if (typeType.isMapLikeType()) {
        // For a map-valued semantic type, SemanticType1.type names the key class and type1 the
        // value class.
        SemanticType1 semType1 = am.getAnnotation(SemanticType1.class);
        if (semType1 != null) {
          Class<?> keyClass = loadClass(semType1.type());
          Class<?> contentClass = loadClass(semType1.type1());

          // Missing names default to Object so only the side that was actually named is narrowed;
          // if both are Object the map type is left untouched.
          if (keyClass == null) keyClass = Object.class;
          if (contentClass == null) contentClass = Object.class;
          
          if (keyClass != Object.class || contentClass != Object.class) {
            if (keyClass != ((MapType)typeType).getKeyType().getRawClass()) {
              typeType = ((MapType)typeType).withKeyType(((MapType)typeType).getKeyType().forcedNarrowBy(keyClass));
            }

            if (contentClass != ((MapType)typeType).getContentType().getRawClass()) {
              typeType = ((MapType)typeType).withContentType(((MapType)typeType).getContentType().forcedNarrowBy(contentClass));
            }
          }
        }
      }
      return typeType;
    }
    


    /**
     * Collections take their element class from SemanticType.type; every other member, maps
     * included, takes it from type1, matching the key/value split used for maps.
     */
    public Class<?> findSerializationContentType(Annotated am, JavaType baseType) {
      if (Collection.class.isAssignableFrom(am.getRawType())) {
        return findSemanticTypeTypeType(am);
      } else {
        return findSemanticTypeTypeType1(am);
      }
    }

    /**
     * Only map members have a key class; it comes from SemanticType.type.
     */
    public Class<?> findSerializationKeyType(Annotated am, JavaType baseType) {
      if (Map.class.isAssignableFrom(am.getRawType())) {
        return findSemanticTypeTypeType(am);
      } else {
        return null;
      }
    }

    /**
     * Jackson asks for the key and content types of a member here; they are narrowed to the
     * classes the member's SemanticType annotation names.
     */
    @Override
    public JavaType refineSerializationType(MapperConfig<?> config, Annotated am, JavaType baseType) {
      // Example: a Map<Object,Object> member annotated with type "java.lang.String" and type1
      // "Foo" is refined to Map<String,Foo>; members without the annotation keep baseType.
      return refineContainerType(baseType, findSerializationKeyType(am, baseType), findSerializationContentType(am, baseType));
    }

    @Override
    public JavaType refineDeserializationType(MapperConfig<?> config, Annotated am, JavaType baseType) {
      // Uses the same annotation lookups as serialization, so both directions agree on the refined
      // type.
      return refineContainerType(baseType, findDeserializationKeyType(am, baseType), findDeserializationContentType(am, baseType));
    }

    /**
     * Each side is narrowed only when a class was found, the type has that side, and the class
     * differs; forcedNarrowBy replaces the raw class without checking it is a subtype.
     */
    private JavaType refineContainerType(JavaType type, Class<?> keyClass, Class<?> contentClass) {
      if (keyClass != null && type.isMapLikeType() && keyClass != type.getKeyType().getRawClass()) {
        type = ((MapLikeType)type).withKeyType(type.getKeyType().forcedNarrowBy(keyClass));
      }
      if (contentClass != null && type.isContainerType() && contentClass != type.getContentType().getRawClass()) {
        type = type.withContentType(type.getContentType().forcedNarrowBy(contentClass));
      }
      return type;
    }

    @Override
    public Object findNullSerializer(Annotated am) {
      // With skipNulls, returning null leaves Jackson's default null handling in place instead of
      // a type-specific one.
      if (skipNulls) {
        return null;
      }
      // Otherwise the null serializer is chosen from the member's declared raw class.
      return JacksonBoxerDefaultNullSerializers.lookup(am.getRawType());
    }

    /**
     * Deserialization key and content classes are the serialization ones.
     */
    public Class<?> findDeserializationKeyType(Annotated am, JavaType baseKeyType) {
      return findSerializationKeyType(am, baseKeyType);
    }

    public Class<?> findDeserializationContentType(Annotated am, JavaType baseContentType) {
      return findSerializationContentType(am, baseContentType);
    }    
    
    /*
     * The SemanticType annotation supplies the declared container content (and key) types
     * used to build the serializer for a collection or map member.
     */
    @Override
    public Object findSerializer(Annotated am) {
      // The element type is built with buildTypeForField, so nested container element types
      // declared through SemanticType1 are kept.
      if (Collection.class.isAssignableFrom(am.getRawType())) {
        JavaType contentType = buildTypeForField(am);
        if (contentType != null) {
          return new AlvitraCollectionSerializerResolver(contentType);
        }
      } else if (Map.class.isAssignableFrom(am.getRawType())) {
        JavaType keyType = buildTypeForField(am);
        JavaType valueType = buildType1ForField(am);
        if (keyType != null || valueType != null) {
          // A missing value type becomes Object; the key type passes through as built.
          MapType mapType = typeFactory.constructMapType(Map.class, keyType, valueType == null ? typeFactory.constructType(Object.class) : valueType);
          return new AlvitraMapSerializerResolver(mapType);
        }
      }
      return null;
    }


    /*
     * The SemanticType annotation supplies the declared container content (and key) types
     * used to build the deserializer for a collection or map member.
     */
    @Override
    public Object findDeserializer(Annotated am) {
      // Collections are declared as List of the annotated element type, whatever the member's own
      // collection class.
      if (Collection.class.isAssignableFrom(am.getRawType())) {
        JavaType contentType = buildTypeForField(am);
        if (contentType != null) {
          // Example: a Collection member with SemanticType type "Foo" gets a List<Foo>
          // deserializer.
          CollectionType collectionType = typeFactory.constructCollectionType(List.class, contentType);
          return new AlvitraCollectionDeserializerResolver(collectionType);
        }
      } else if (Map.class.isAssignableFrom(am.getRawType())) {
        JavaType keyType = buildTypeForField(am);
        JavaType contentType = buildType1ForField(am);
        if (keyType != null || contentType != null) {
          MapType mapType = typeFactory.constructMapType(Map.class, keyType, contentType == null ? typeFactory.constructType(Object.class)  : contentType);
          return new AlvitraMapDeserializerResolver(mapType, null, null, null, null);
        } else if (am.getType() instanceof MapType) {
          // Map members without usable annotations still go through the map resolver when Jackson
          // already knows their type as a MapType.
          return new AlvitraMapDeserializerResolver((MapType)am.getType(), null, null, null, null);
        }
      }
      // Anything else falls back to the base introspector's choice.
      return super.findDeserializer(am);
    }
    
    
    /**
     * Loading failures are logged and turned into null, so an unloadable annotated class behaves
     * as if the annotation named no type.
     */
    private Class<?> loadClass(String name) {
      try {
        return ClassUtils.loadClass( name, classLoader );
      } catch ( Exception e ) {
        Trace.logError(AlvitraAnnotationInterceptor.class, "Failed to load semantic type class: " + e.toString());
        return null;
      }
    }

    @Override
    public Version version() {
      // Reports the Jackson databind package version as this introspector's version.
      return PackageVersion.VERSION;
    }

  }
  

  /**
   * Writes any value as the JSON string of its toString().
   */
  @SuppressWarnings("unchecked")
  public static class ToStringSerializer <T> extends StdScalarSerializer<T> {
    
    public ToStringSerializer(Class<T> clazz) {
      super(clazz);
    }

    @Override
    public void serialize(T value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
      jgen.writeString(value.toString());
    }
  }
  
  /**
   * Writes an Address as its toString() text, the same form AddressDeserializer reads back from a
   * string.
   */
  public static class AddressSerializer extends StdScalarSerializer<Address> {

    public AddressSerializer() {
      super(Address.class);
    }

    @Override
    public void serialize(Address value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
      jgen.writeString(value.toString());
    }
    
    @Override
    public void serializeWithType(Address value, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer) throws IOException, JsonGenerationException {
      // Declaring VALUE_STRING as the shape lets the type serializer wrap the plain string with
      // its type id, and the suffix closes whatever the prefix opened.
      WritableTypeId typeId = typeSer.typeId(value, JsonToken.VALUE_STRING);
      typeId = typeSer.writeTypePrefix(jgen, typeId);
      serialize(value, jgen, provider);
      typeSer.writeTypeSuffix(jgen, typeId);
    }
    
  }
  
  
  /**
   * Accepts three shapes: a bare string, a parser already on a "value" field name, or an object
   * whose first or second field is "value".
   */
  public static class AddressDeserializer extends StdScalarDeserializer<Address> {

    public AddressDeserializer() {
      super(Address.class);
    }
    
    @Override
    public Address deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      try {
        // A bare string is the form AddressSerializer writes.
        if (jp.currentToken() == JsonToken.VALUE_STRING) {
          return new Address(jp.getValueAsString());
        } else if (jp.currentToken() == JsonToken.FIELD_NAME) {
          // A field name other than "value" falls through to the final wrong-token error.
          if ("value".equals(jp.getCurrentName())) {
            if (jp.nextToken() == JsonToken.VALUE_STRING) {
              return new Address(jp.getValueAsString());
            } else {
              throw ctxt.wrongTokenException(jp, JsonToken.VALUE_STRING, "value");
            }
          }
        } else if (jp.currentToken() == JsonToken.START_OBJECT) {
          // Counts the objects whose END_OBJECT tokens must be consumed after the value so the
          // parser ends on the outermost closing brace.
          int closes = 1;
          if (jp.nextToken() == JsonToken.FIELD_NAME) {
            // One leading field is skipped; if its value is an object, that object's END_OBJECT is
            // counted too and the parser steps into it.
            if (!"value".equals(jp.getCurrentName())) {
              if (jp.nextToken() == JsonToken.START_OBJECT) {
                closes++;
              }
              // Moves to the next field name: the one after a scalar leading field, or the first
              // inside a nested object.
              jp.nextToken();
            }
            // Example: {"type":"x","value":"a"} skips "type" and reads "a"; {"x":{"value":"a"}}
            // reads the inner field with closes = 2.
            if ("value".equals(jp.getCurrentName())) {
              if (jp.nextToken() == JsonToken.VALUE_STRING) {
                Address address = new Address(jp.getValueAsString());
                // Advances once per counted object, leaving the parser on the last END_OBJECT as
                // Jackson expects after a deserializer returns.
                while (closes-- > 0) {
                  jp.nextToken();
                }
                return address;
              } else {
                throw ctxt.wrongTokenException(jp, JsonToken.VALUE_STRING, "value");
              }
            }
          }
        }
        // Reached for any other token, an unexpected first field name, or a "value" field not
        // found in the first two positions.
        throw ctxt.wrongTokenException(jp, JsonToken.VALUE_STRING, "value");
      } catch (FabricException exception) {
        // FabricException from the Address constructor becomes a Jackson mapping error carrying
        // its message.
        throw ctxt.mappingException(exception.getMessage());
      }
    }

    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
      return super.deserializeWithType(p, ctxt, typeDeserializer);
    }

  }

  public static class InetAddressDeserializer <T extends InetAddress> extends StdScalarDeserializer<T> {

    public InetAddressDeserializer(Class<? extends InetAddress> address) {
      super(address);
    }

    public InetAddressDeserializer() {
      this(InetAddress.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      // Positions the parser on the value token whether the input is a bare string or {"value":
      // "..."}.
      readParserToValueField(jp, ctxt);
      if ( jp.getCurrentToken() == JsonToken.VALUE_STRING ) {
        try {
          // The unchecked cast relies on the subclass chosen here; the concrete InetAddress
          // subclass comes from getByName.
          return (T)InetAddress.getByName( jp.getValueAsString() );
        } catch (UnknownHostException exception) {
          throw ctxt.mappingException( exception.getMessage() );
        }
      } else {
        throw ctxt.wrongTokenException( jp, JsonToken.VALUE_STRING, "value" );
      }
    }

  }

  /**
   * Binds the shared InetAddress deserializer to Inet4Address; Inet6AddressDeserializer below does
   * the same for Inet6Address.
   */
  public static class Inet4AddressDeserializer extends InetAddressDeserializer<Inet4Address> {
    public Inet4AddressDeserializer() {
      super(Inet4Address.class);
    }
  }

  public static class Inet6AddressDeserializer extends InetAddressDeserializer<Inet6Address> {
    public Inet6AddressDeserializer() {
      super(Inet6Address.class);
    }
  }

  /**
   * Reads a URL from a bare string or from {"value": "..."}; a malformed string becomes a mapping
   * error.
   */
  public static class URLDeserializer extends StdScalarDeserializer<URL> {

    public URLDeserializer() {
      super(URL.class);
    }

    @Override
    public URL deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      readParserToValueField(jp, ctxt);
      if ( jp.getCurrentToken() == JsonToken.VALUE_STRING ) {
        try {
          URL url = new URL(jp.getValueAsString());
          // Advances one token after reading the string; for the object form this lands on the
          // closing brace.
          jp.nextToken();
          return url;
        } catch ( Exception exception) {
          throw ctxt.mappingException( exception.getMessage() );
        }
      } else {
        throw ctxt.wrongTokenException( jp, JsonToken.VALUE_STRING, "value" );
      }
    }

  }

  /**
   * Only advances: START_OBJECT is stepped over and a "value" field name is stepped onto its
   * value; any other field name is rejected, and callers check the resulting current token
   * themselves.
   */
  private static void readParserToValueField( JsonParser jp, DeserializationContext ctxt ) throws IOException {
    JsonToken token = jp.getCurrentToken();
    if (token == JsonToken.START_OBJECT) token = jp.nextToken();
    if (token == JsonToken.FIELD_NAME) {
      // Example: for {"value":"x"} the parser moves START_OBJECT, FIELD_NAME, then VALUE_STRING
      // "x".
      if ("value".equals( jp.getCurrentName() )) token = jp.nextToken();
      else throw ctxt.wrongTokenException( jp, JsonToken.FIELD_NAME, "value");
    }
  }


  /**
   * When registered as a mix-in, hides the raw eventProperties field and maps the property
   * "eventProperties" to the getter and setter instead, so the value goes through those methods.
   */
  public abstract class IAbstractDataEventMixIn  {
    @JsonIgnore
    protected HashMap<String, Object> eventProperties;

    @JsonGetter("eventProperties")
    protected abstract HashMap<String, Object> getEventProperties();

    @JsonSetter("eventProperties")
    protected abstract void setEventProperties(HashMap<String, Object> properties);
  }

  /**
   * Same pattern for "data": the field is ignored and reads use getData while writes use
   * setDataFromJackson.
   */
  public abstract class DataEventMixIn {
    @JsonIgnore
    protected Object data;

    @JsonGetter("data")
    protected abstract Object getData();

    @JsonSetter("data")
    protected abstract void setDataFromJackson(Object data);
  }


  /**
   * Hides Throwable's private fields so only the getters define its JSON; suppressed exceptions
   * are never written, and cause is omitted when null.
   */
  public abstract class ThrowableMixIn {
    @JsonIgnore
    private Throwable cause;

    @JsonIgnore
    private List<Throwable> suppressedExceptions;

    @JsonIgnore
    private StackTraceElement[] stackTrace;

    @JsonGetter("cause")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract Throwable getCause();

    @JsonGetter("stackTrace")
    public abstract StackTraceElement[] getStackTrace();
  }

  /**
   * Directs the "rows" property to setRows when read.
   */
  public abstract class RowSetMixIn {
    @JsonSetter("rows")
    public abstract void setRows(List<Row> rows);
  }

  /**
   * Directs the "rowArray" property to setRowArray, which takes rows keyed in insertion order.
   */
  public abstract class RowArrayMixIn {
    @JsonSetter("rowArray")
    public abstract void setRowArray(LinkedHashMap<Object, DataRow> rowArray);
  }

  public static class HtmlCharacterEscapes extends CharacterEscapes {
    private final int[] _asciiEscapes;

    public HtmlCharacterEscapes() {
      // start with set of characters known to require escaping (double-quote, backslash etc)
      int[] esc = CharacterEscapes.standardAsciiEscapesForJSON();
      // and force escaping of a few others:
      esc['/'] = '/';
      esc['<'] = CharacterEscapes.ESCAPE_STANDARD;
      esc['>'] = CharacterEscapes.ESCAPE_STANDARD;
      esc['&'] = CharacterEscapes.ESCAPE_STANDARD;
      esc['='] = CharacterEscapes.ESCAPE_STANDARD;

      // The table is built once per instance and the same array is returned on every call.
      _asciiEscapes = esc;
    }

    // this method gets called for character codes 0 - 127
    @Override
    public int[] getEscapeCodesForAscii() {
      return _asciiEscapes;
    }

    // and this for others; we don't need anything special here
    @Override
    public SerializableString getEscapeSequence(int ch) {
      // Returning null means characters above 127 get no custom escape.
      return null;
    }
  }
}
