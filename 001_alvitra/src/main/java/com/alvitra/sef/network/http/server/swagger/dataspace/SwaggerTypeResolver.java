/*
 * Builds Swagger definitions and properties from Java types, SQL column types, semantic type names
 * and event prototypes, and supplies Jackson date and time serializers and deserializers. A
 * Resolver maps simple types straight to Swagger properties. It turns complex classes into named
 * definitions by walking their direct fields in a TypeGraph and resolving each field with a new
 * Resolver that shares the list of types in progress. Definitions go into the one shared Swagger
 * object, which is checked first so an existing type is referenced instead of rebuilt. A
 * TraverseStrategy can skip a field or supply its property, which is how event prototypes get
 * their special fields.
 */
package com.alvitra.sef.network.http.server.swagger.dataspace;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.alvitra.Trace;
import com.alvitra.lib.analyzer.EventAnalyzer;
import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.analyzer.TypeGraph;
import com.alvitra.lib.analyzer.TypeGraphVisitor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.network.http.server.servlet.ExchangeServletHelper;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.swagger.eventwrapper.EventWrapper;
import com.alvitra.sef.network.http.server.swagger.eventwrapper.EventWrapperFactory;

import io.swagger.models.ModelImpl;
import io.swagger.models.RefModel;
import io.swagger.models.Swagger;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ByteArrayProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.util.PrimitiveType;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class allows to create swagger definitions (types) for Java classes.
 * In fact there are two categories:
 * 1) Java simple types that map directly to swagger types. For example Java String -> Swagger String; Java Timestamp -> Swagger Date Time.
 * 2) Java complex types that map to swagger complex type (Ref or Object). For example com.alvitra.Configuration -> definitions.Configuration.
 */
public class SwaggerTypeResolver {
	/**
	 * The single Swagger document that every resolver reads definitions from and adds definitions
	 * to; anything registered here is reused by later lookups by name.
	 */
	private Swagger swagger;
    /**
     * Maps semantic type names to loadable classes and holds the cache used to turn class names
     * back into semantic type names.
     */
    private SemanticTypeResolver semanticTypeResolver;
	
	/**
     * Constructor for this class.
	 */
	public SwaggerTypeResolver(Swagger swagger, SemanticTypeResolver semanticTypeResolver) {		
		this.swagger = swagger;
        this.semanticTypeResolver = semanticTypeResolver;
	}
	
	public SemanticTypeResolver getSemanticTypeResolver() {
		return semanticTypeResolver;
	}
	
	public Resolver createResolver() {
		return new Resolver();
	}
	
	/**
	 * The list is shared with the new resolver by reference, not copied, so nested resolvers see
	 * and change the same set of types in progress; cycle detection in
	 * addDefinitionOrCreateObjectProperty relies on this.
	 */
	public Resolver createResolver(List<String> processedTypes) {
		return new Resolver(processedTypes);
	}
	
    /**
     * Carries the settings for one resolution: names of complex types being built higher up the
     * call chain, an optional prefix and postfix for definition names, and the strategy applied to
     * fields. Settings stay in effect for later calls on the same instance.
     */
    public class Resolver {
    	/**
    	 * A name is added before a field is resolved and the last entry is removed afterwards, so
    	 * a name still present during resolution means the type is nested inside itself.
    	 */
    	private List<String> processedTypes = new ArrayList<>();
    	private String propertyNamePostfix = null;
    	private String propertyNamePrefix = null;
    	/**
    	 * The default strategy neither skips fields nor supplies properties, so each field is
    	 * resolved from its Java type.
    	 */
    	private TraverseStrategy strategy = new DefaultTraverseStrategy();
    	
    	public Resolver() {}
    	
    	public Resolver(List<String> processedTypes) {
    		this.processedTypes = processedTypes;
    	}
    	
    	/**
    	 * Replaces the strategy for all later calls on this resolver, not just the next one.
    	 */
    	private Resolver setStrategy(EventTraverseStrategy strategy) {
    		this.strategy = strategy;
    		return this;
    	}
    	
    	/**
    	 * The postfix is appended with an underscore to names built by buildPropertyTypeName, so
    	 * the same class can be registered under separate definition names.
    	 */
    	public Resolver setPostfix(String propertyNamePostfix) {
    		this.propertyNamePostfix = propertyNamePostfix;
    		return this;
    	}
    	
    	/**
    	 * The prefix is only read by getAndAddEventWrapperTypeOrThrowException, where it is put in
    	 * front of the event model name.
    	 */
    	public Resolver setPrefix(String propertyNamePrefix) {
    		this.propertyNamePrefix = propertyNamePrefix;
    		return this;
    	}
    	
    	/**
    	 * Array item types are always expanded from semantic placeholders into references or
    	 * inline objects. The top-level property is expanded only when addDefinitionForComplex is
    	 * true; otherwise it is returned as the SQL mapping produced it. Any failure, including
    	 * unchecked ones, is rethrown with the column name.
    	 */
    	public Property getAndAddJdbcTypeOrThrowException(JdbcModel.JdbcColumn column, boolean addDefinitionForComplex) throws SwaggerBuilderException {
    		try {
    			Property property = SqlTypeToSwaggerMapping.getOrThrowException(column.columnType, column.columnTypeName);
    			
    			if (property instanceof ArrayProperty) {
    				((ArrayProperty) property).setItems(convertSemanticTypeProperty(((ArrayProperty) property).getItems()));
    			}
    			if (addDefinitionForComplex) {
    				property = convertSemanticTypeProperty(property);
    			}
    			return property;
    		}
    		catch(Exception exception) {
    			throw new SwaggerBuilderException(
    						"Failed to create swagger type for column '" + column.columnName + "'.", exception);
    		}
    	}
    	
		/**
		 * Resolves the semantic name to a class and hands it to the Type overload; a class that
		 * cannot be loaded is logged and rethrown as SwaggerBuilderException.
		 */
		public Property getAndAddJavaTypeOrThrowException(String semanticTypeName) throws SwaggerBuilderException {
			try {
				return getAndAddJavaTypeOrThrowException(SwaggerTypeResolver.this.getSemanticTypeResolver()
					.resolveSemanticType(semanticTypeName));
			}
			catch(ClassNotFoundException exception) {
				Trace.logError(this, "Failed to resolve and load class for complex type " + semanticTypeName);
				Trace.logException(this, exception, false);
				throw new SwaggerBuilderException(
						"Failed to resolve and load class for complex type " + semanticTypeName + ".", exception);
			}
		}
		
    	/**
    	 * Installs an EventTraverseStrategy built from the prototype and sample event, then
    	 * resolves the prototype's model name like any semantic type. Fields such as eventId,
    	 * eventProperties and the payload fields therefore get event-specific properties, and the
    	 * strategy stays installed afterwards.
    	 */
    	public Property getAndAddEventTypeOrThrowException(String eventId) throws SwaggerBuilderException {
			// Create event prototype.
            Pair<Prototype, ImmutableEventDatagram> pair = null;
            try {
				pair = ExchangeServletHelper.createEventPrototype(eventId);
			}
			catch(DatagramFactoryException exception) {
				throw new SwaggerBuilderException("Event prototype [" + eventId + "] doesn't exist.");
			}
			
			setStrategy(new EventTraverseStrategy(pair.first, pair.second));
			return getAndAddJavaTypeOrThrowException(pair.first.getModelName());
		}
		
		/**
		 * Builds the definition from the fields the EventWrapper reports for the sample event
		 * instead of walking the class. eventId is left out. eventProperties becomes a reference
		 * to a separate definition only when the event has at least one property, and is omitted
		 * otherwise. Each other field is resolved from its Java class.
		 */
		public Property getAndAddEventWrapperTypeOrThrowException(String eventId) throws SwaggerBuilderException {
			// Create event prototype.
            Pair<Prototype, ImmutableEventDatagram> pair = null;
            try {
				pair = ExchangeServletHelper.createEventPrototype(eventId);
			}
			catch(DatagramFactoryException exception) {
				throw new SwaggerBuilderException("Event prototype [" + eventId + "] doesn't exist.");
			}

			// With prefix Api, postfix v1 and model name Order, the definition name becomes
			// ApiOrder_v1.
			String modelName = propertyNamePrefix + pair.first.getModelName();
			String propertyTypeName = buildPropertyTypeName(modelName);
						
			// Check if we already exist in swagger definitions.
			if (swagger.getDefinitions() != null &&
					swagger.getDefinitions().containsKey(propertyTypeName)) {
				return new RefProperty(propertyTypeName);
			}
			
			// We might need to create new type.
			ModelImpl model = new ModelImpl();
			model.setName(propertyTypeName);
			
			EventWrapper wrapper = EventWrapperFactory.createEventWrapper(pair.second);
			for (Map.Entry<String, java.lang.Class<?>> entry : (Set<Map.Entry<String, java.lang.Class<?>>>) wrapper.getAllFields(pair.second).entrySet()) {
				if (entry.getKey().equals("eventId")) {
					continue;
				}
				if (entry.getKey().equals("eventProperties")) {
					Map<String, EventWrapper.Property> properties = wrapper.getProperties(pair.second);
					if (properties != null && properties.size() > 0) {
						// Dots in the event id become underscores, e.g. id a.b.c gives
						// a_b_c_properties; EventTraverseStrategy uses the same naming, so both
						// paths write one definition name for a given event.
						String propertiesTypeName = eventId.replace('.', '_') + "_properties";
						ModelImpl propertiesModel = new ModelImpl();
						propertiesModel.setName(propertiesTypeName);
						for (Map.Entry<String, EventWrapper.Property> entryProperty : properties.entrySet()) {
							addEventProperty(propertiesModel, entryProperty.getKey(), entryProperty.getValue().getType(), entryProperty.getValue().getValue());
						}
						// Registered as its own definition and referenced by name from the
						// wrapper's eventProperties field.
						SwaggerTypeResolver.this.addDefinition(propertiesModel);
						model.addProperty(entry.getKey(), new RefProperty(propertiesModel.getName()));
					}
				}
				else {
			    	model.addProperty(entry.getKey(), getAndAddJavaTypeOrThrowException(entry.getValue()));
				}
			}
			
			SwaggerTypeResolver.this.addDefinition(propertyTypeName, model);
			return new RefProperty(propertyTypeName);
		}
		
		/**
		 * Takes the declared type, else the runtime class of the sample value, else String; e.g. a
		 * null type with value 42 resolves Integer. A fresh resolver is used, so this resolver's
		 * postfix, strategy and in-progress list do not apply.
		 */
		private Property addEventProperty(ModelImpl propertiesModel, String name, java.lang.Class<?> type, Object value)
					throws SwaggerBuilderException {
			if (type == null) {
				if (value != null) {
					type = value.getClass();
				}
				else {
					type = String.class;
				}
			}
			Property property = SwaggerTypeResolver.this.createResolver().getAndAddJavaTypeOrThrowException(type);
			propertiesModel.addProperty(name, property);
			
			return property;
		}
		
		/**
		 * Order matters. Byte arrays are matched before the general array branch so they become
		 * one byte-array property instead of an array of integers, and single bytes become
		 * integers. Other arrays and parameterized collections become arrays of their element
		 * property. Parameterized maps become map properties of their value type, with the key
		 * type argument unused. Enums become string properties listing their constants' toString
		 * values. For example List<Map<String,Long>> yields an array whose items are a map of the
		 * Long property.
		 */
		public Property getAndAddJavaTypeOrThrowException(Type type) throws SwaggerBuilderException {
			Property property = null;
			
			if (type == byte[].class || type == Byte[].class) {
				property = new ByteArrayProperty();
			} else if (type == byte.class || type == Byte.class) {
				property = new IntegerProperty();
			}
			else if (type instanceof Class && ((Class<?>) type).isArray()) {
				// Return array of items.
				property = getAndAddJavaTypeOrThrowException(((Class<?>) type).getComponentType());
				property = new ArrayProperty(property);
			}
			else if (type instanceof ParameterizedType) {
				// A parameterized type that is neither a collection nor a map, or whose raw type
				// is not a Class, leaves property null and falls through to the generic mapping
				// below.
				if (((ParameterizedType) type).getRawType() instanceof Class) {
					if (Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
						// Return array of items.
						property = getAndAddJavaTypeOrThrowException(((ParameterizedType) type).getActualTypeArguments()[0]);
						property = new ArrayProperty(property);
					}
					else if (Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
						property = getAndAddJavaTypeOrThrowException(((ParameterizedType) type).getActualTypeArguments()[1]);
						property = new MapProperty(property);
					}
				}
			}
			else if (type instanceof Class && ((Class<?>) type).isEnum()) {
				List<String> enums = Arrays.asList(((Class<?>) type).getEnumConstants()).stream()
							.map(e -> e.toString()).collect(Collectors.toList());
				property = new StringProperty()._enum(enums);
			}
		
			// Only the special cases above return early; anything else goes to the io.swagger
			// primitive mapping and then to the object fallback.
			if (property != null) {
				return property;
			}
			
			// Try io.swagger Java mapping.
			property = PrimitiveType.createProperty(type);
			
			// Finally map this as an object.
			if (property == null) {
				// With no primitive mapping, the raw class name is swapped for its semantic type
				// name when the cache knows the class. It is then wrapped in a
				// SemanticTypeProperty placeholder, which convertSemanticTypeProperty expands into
				// a reference or an inline object.
				String className = TypeFactory.defaultInstance().constructType(type).getRawClass().getName();
				SemanticType semanticType = SwaggerTypeResolver.this.getSemanticTypeResolver()
									.getSemanticTypeCache().lookupSemanticClass(className);
				if (semanticType != null) {
					className = semanticType.getTypeName();
				}
				property = new SemanticTypeProperty().name(className);
			}
			
			// Results from the primitive mapping also pass through here, but come back unchanged
			// unless their type is the semantic placeholder type.
			return convertSemanticTypeProperty(property);
		}

		/**
		 * Only SemanticTypeProperty placeholders are expanded, using the semantic type name
		 * carried in the placeholder's name; null and all other properties are returned untouched.
		 */
		private Property convertSemanticTypeProperty(Property property) throws SwaggerBuilderException {
			if (property == null) {
				return property;
			}
			if (!SemanticTypeProperty.isType(property.getType())) {
				return property;
			}
			return addDefinitionOrCreateObjectProperty(property.getName());
		}
		
		/**
		 * Appends the postfix, then renames exactly object to ObjectType. Order with postfix v1
		 * gives Order_v1, object without a postfix gives ObjectType, and object with postfix v1
		 * stays object_v1.
		 */
		private String buildPropertyTypeName(String name) {
			if (propertyNamePostfix != null) {
				name = name + "_" + propertyNamePostfix;
			}
			if (name.equals("object")) {
				name = "ObjectType";
			}
			return name;
		}
		
		/**
		 * Returns a reference when a definition of the built name exists. Otherwise it loads the
		 * class, analyzes its type graph and builds a model from its direct fields through the
		 * strategy or a nested resolver sharing processedTypes. The model is registered and
		 * referenced when the semantic cache knows the type or the type proved self-referencing.
		 * Otherwise its properties are returned inline as an object property and nothing is
		 * registered.
		 */
		private Property addDefinitionOrCreateObjectProperty(String semanticTypeName) throws SwaggerBuilderException {
			String propertyTypeName = buildPropertyTypeName(semanticTypeName);
			
			// Check if we already exist in swagger definitions.
			if (swagger.getDefinitions() != null &&
					swagger.getDefinitions().containsKey(propertyTypeName)) {
				return new RefProperty(propertyTypeName);
			}
			
            try {
    			Class<?> complexClazz = SwaggerTypeResolver.this.getSemanticTypeResolver()
        			.resolveSemanticType(semanticTypeName);
    			
                try {
                    TypeAnalyzer analyzer = TypeAnalyzerFactory.getInstance().createTypeAnalyzer();
                    TypeGraph typeGraph = analyzer.getTypeGraph(complexClazz);
        			ModelImpl model = new ModelImpl();	
                    model.setName(semanticTypeName.equals("object") ? "ObjectType" : "object");

                    typeGraph.traverse(new TypeGraphVisitor() {
                        @Override
                        public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException {
                            // Only direct fields become properties; a field's own nested fields
                            // are handled by the nested resolver call for that field's type.
                            if (level != 1) {
                                return true;
                            }
                            if (strategy.shouldSkip(node, semanticTypeName)) {
                            	return true;
                            }
                            
                            // Avoid cyclic types.
                            if (processedTypes.contains(semanticTypeName)) {
                                // Inserting at the front keeps the name in the list after the
                                // finally blocks, which only remove from the end. The check after
                                // the traversal then still finds it and registers the definition
                                // that the reference points at.
                                processedTypes.add(0, semanticTypeName);
                                model.addProperty(node.getName(), new RefProperty(propertyTypeName));
                                return true;
                            }
                            
                            Property property;
                        	try {
                            	// Added before resolving the field so nested resolutions sharing
                            	// the list can detect a cycle back to this type; the finally block
                            	// removes it even when resolution fails.
                            	processedTypes.add(semanticTypeName);
                                
                            	// The strategy gets the first chance; null means the field is
                            	// resolved from its Java type by a resolver that shares
                            	// processedTypes but has the default strategy and no postfix.
                            	property = strategy.getPropertyForNode(node, semanticTypeName);
                            	if (property == null) {
	                            	property = SwaggerTypeResolver.this.createResolver(processedTypes)
	                        					.getAndAddJavaTypeOrThrowException(node.getType());
                            	}
                                model.addProperty(node.getName(), property);
                        	}
                        	catch(SwaggerBuilderException exception) {
                				// visit may only throw TypeAnalyzerException, so builder failures
                				// are wrapped here and turned back into SwaggerBuilderException by
                				// the outer catch.
                				throw new TypeAnalyzerException(
                							"Faield to create type for field '" + node.getName() + "'.", exception);
                        	}
                        	finally {
                            	processedTypes.remove(processedTypes.size() - 1);
                        	}
                            return true;
                        }

                        @Override
                        public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException {
                            // Ignore this callback.
                        }
                    });
                    if (SwaggerTypeResolver.this.getSemanticTypeResolver().getSemanticTypeCache()
                    		.existsSemanticType(semanticTypeName) || processedTypes.contains(semanticTypeName)) {
                    	SwaggerTypeResolver.this.addDefinition(propertyTypeName, model);
                        return new RefProperty(propertyTypeName);
                    }
                    return new ObjectProperty().properties(model.getProperties());
                }
                catch(TypeAnalyzerException exception) {
    				Trace.logError(this, "Failed to analyze complex type " + semanticTypeName);
    				Trace.logException(this, exception, false);
    				throw new SwaggerBuilderException(
    						"Failed to analyze complex type " + semanticTypeName + ".", exception);
    			}
	        }
	        catch(ClassNotFoundException exception) {
	        	Trace.logError(this, "Failed to resolve and load class for complex type " + semanticTypeName);
	        	Trace.logException(this, exception, false);
	        	throw new SwaggerBuilderException(
	        			"Failed to resolve and load class for complex type " + semanticTypeName + ".", exception);
	        }
		}
		
		/**
		 * Skips no field and supplies no property.
		 */
		class DefaultTraverseStrategy implements TraverseStrategy {
			public boolean shouldSkip(TypeGraph node, String semanticTypeName) {
				return false;
			}

			public Property getPropertyForNode(TypeGraph node, String semanticTypeName) {
				return null;
			}
		}
		
		/**
		 * Shapes the walk of an event class from a sample event. It drops bookkeeping fields,
		 * gives eventId a required string defaulting to the event's id, builds a separate
		 * definition for user properties, and resolves payload fields from the class the
		 * EventAnalyzer reports.
		 */
		class EventTraverseStrategy implements TraverseStrategy {
			private Prototype prototype;
			private ImmutableEventDatagram event;
			private EventAnalyzer eventAnalyzer;
			
			public EventTraverseStrategy(Prototype prototype, ImmutableEventDatagram event) {
				this.prototype = prototype;
				this.event = event;
		
				// Built once here and reused for the skip decision and for every field.
				eventAnalyzer = new EventAnalyzer(event);
			}
			
			/**
			 * eventProperties is skipped when the sample event has no user properties, so no empty
			 * properties definition is created.
			 */
			public boolean shouldSkip(TypeGraph node, String semanticTypeName) {
				return node.getName().equals("serialVersionUID") ||
						node.getName().equals("eventAnnotations") ||
						(node.getName().equals("eventProperties") && eventAnalyzer.getUserProperties().isEmpty());
			}

			public Property getPropertyForNode(TypeGraph node, String semanticTypeName) throws SwaggerBuilderException {
				if (node.getName().equals("eventProperties")) {
					LinkedHashMap<String, EventAnalyzer.Property> properties = eventAnalyzer.getUserProperties();
					// Same naming as the wrapper path, so both write one definition name for a
					// given event.
					String propertiesTypeName = event.getEventId().replace('.', '_') + "_properties";
                    ModelImpl propertiesModel = new ModelImpl();
                    propertiesModel.setName(propertiesTypeName);
                    
                    for (Map.Entry<String, EventAnalyzer.Property> entry : properties.entrySet()) {
                    	addEventProperty(propertiesModel, entry.getKey(), entry.getValue().getType(), entry.getValue().getValue());
                    }
                    SwaggerTypeResolver.this.addDefinition(propertiesModel);
                    return new RefProperty(propertiesModel.getName());
				}
				else if (node.getName().equals("eventId")) {
					StringProperty property = new StringProperty();
					property.setDefault(event.getEventId());
					property.setRequired(true);
					return property;
				}
				else if ((node.getName().equals("data") && (semanticTypeName.equals("DataEvent") ||
							semanticTypeName.equals("OpaqueEvent"))) ||
							((node.getName().equals("beforeImage") || node.getName().equals("afterImage")) &&
								semanticTypeName.equals("DeltaEvent"))) {
					// Only these fields are payload fields: data on DataEvent and OpaqueEvent,
					// beforeImage and afterImage on DeltaEvent. Each is resolved from the payload
					// class with a fresh resolver instead of from the declared field type.
					return SwaggerTypeResolver.this.createResolver()
						.getAndAddJavaTypeOrThrowException(eventAnalyzer.getPayLoadClass());
				}
				// Null hands the field back to normal type resolution.
				return null;
			}
		}
    }
    
    /**
     * Consulted for each direct field in addDefinitionOrCreateObjectProperty: shouldSkip first,
     * then getPropertyForNode, whose null result means the field is resolved from its Java type.
     */
    interface TraverseStrategy {
    	boolean shouldSkip(TypeGraph node, String complexTypeName);
    	Property getPropertyForNode(TypeGraph node, String complexTypeName) throws SwaggerBuilderException;
    }

    /**
     * Returns a reference only for names already defined, and null otherwise.
     */
    public RefProperty getRefProperty(String name) {
        if (swagger.getDefinitions() != null &&
                swagger.getDefinitions().containsKey(name)) {
            return new RefProperty(name);
        }
        return null;
    }

    public void addDefinition(ModelImpl model) {
        addDefinition(model.getName(), model);
    }
    
    public void addDefinition(String name, ModelImpl model) {
        model.discriminator("@type");
        swagger.addDefinition(name, model);
    }

    /**
     * A RefProperty yields a model pointing at its simple name; any other property uses its type
     * string as the reference, e.g. a string property gives a reference named string.
     */
    public RefModel createRefModel(Property property) {
    	RefModel model;

    	if (RefProperty.isType(property.getType(), null)) {
    		model = new RefModel(((RefProperty)property).getSimpleRef());
    	}
    	else {
    		model = new RefModel(property.getType());
    	}
    	
    	return model;
    }

    /**
     * SimpleDateFormat is not thread-safe, so every helper below locks on swaggerDateFormatSSSXXX
     * before using any of these formatters.
     */
    private static final SimpleDateFormat swaggerDateFormatSSSXXX;
    private static final SimpleDateFormat swaggerDateFormatSSSZ;
    private static final SimpleDateFormat swaggerDateFormatPython1;
    private static final SimpleDateFormat swaggerDateFormatPython2;
    private static final SimpleDateFormat swaggerDateFormatSqlDate;
    private static final SimpleDateFormat swaggerDateFormatSqlTime;

    static {
        // A failure building any formatter is rethrown unchecked, so class initialization fails
        // rather than leaving formatters unset.
        try {
    		swaggerDateFormatSSSXXX = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    		swaggerDateFormatSSSZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    		swaggerDateFormatPython1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    		swaggerDateFormatPython2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
    		swaggerDateFormatSqlDate = new SimpleDateFormat("yyyy-MM-dd");
    		swaggerDateFormatSqlTime = new SimpleDateFormat("HH:mm:ss");
    	}
        catch (Exception exception) {
        	throw new RuntimeException(exception);
        }
    }

    private static String dateToString(Date date) {
        synchronized (swaggerDateFormatSSSXXX) {
             return swaggerDateFormatSSSXXX.format(date);
        }
    }

    /**
     * java.sql.Date values are written with the same full date-time pattern as java.util.Date.
     */
    private static String sqlDateToString(java.sql.Date date) {
        synchronized (swaggerDateFormatSSSXXX) {
             return swaggerDateFormatSSSXXX.format(date);
        }
    }

    /**
     * Times are likewise written with the full date-time pattern, date part included.
     */
    private static String sqlTimeToString(Time time) {
        synchronized (swaggerDateFormatSSSXXX) {
             return swaggerDateFormatSSSXXX.format(time);
        }
    }

    /**
     * Tries three patterns in turn: milliseconds with an ISO offset, then no fraction and no
     * offset, then six fraction digits. Only the last failure propagates as ParseException. Text
     * without an offset is read in the JVM's default time zone.
     */
    private static Date stringToDate(String date) throws ParseException {
        synchronized (swaggerDateFormatSSSXXX) {
            try {
                return swaggerDateFormatSSSXXX.parse(date);
            }
            catch(ParseException exception) {
                try {
                    return swaggerDateFormatPython1.parse(date);
                }
                catch(ParseException exception1) {
                    return swaggerDateFormatPython2.parse(date);
                }
            }
        }
    }

    /**
     * Tries the date-only pattern first and falls back to stringToDate. DateFormat.parse(String)
     * need not consume the whole text, so a full date-time string also succeeds here, with its
     * time part ignored. Taking the same monitor again in stringToDate works because Java locks
     * are reentrant.
     */
    private static java.sql.Date stringToSqlDate(String date) throws ParseException {
        synchronized (swaggerDateFormatSSSXXX) {
            try {
                return new java.sql.Date(swaggerDateFormatSqlDate.parse(date).getTime());
            }
            catch(ParseException exception) {
                return new java.sql.Date(stringToDate(date).getTime());
            }
        }
    }

    /**
     * Tries the time-of-day pattern first, then the full date-time parsers; a fallback result
     * keeps its date part in the returned Time's millisecond value.
     */
    private static Time stringToSqlTime(String time) throws ParseException {
        synchronized (swaggerDateFormatSSSXXX) {
            try {
                return new Time(swaggerDateFormatSqlTime.parse(time).getTime());
            }
            catch(ParseException exception) {
                return new Time(stringToDate(time).getTime());
            }
        }
    }

    /**
     * Writes dates as strings in the offset-and-milliseconds pattern rather than as Jackson's
     * default numeric timestamp.
     */
    public static class SwaggerJsonDateSerializer extends StdScalarSerializer<Date> {
        public SwaggerJsonDateSerializer() {
            super(Date.class);
        }
                
        @Override
        public void serialize(
                Date value, 
                JsonGenerator jgen,
                SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeString(dateToString(value));
        }
    }
    
    public static class SwaggerJsonSqlDateSerializer extends StdScalarSerializer<java.sql.Date> {
        public SwaggerJsonSqlDateSerializer() {
            super(java.sql.Date.class);
        }
                
        @Override
        public void serialize(
                java.sql.Date value, 
                JsonGenerator jgen,
                SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeString(sqlDateToString(value));
        }
    }
    
    public static class SwaggerJsonSqlTimeSerializer extends StdScalarSerializer<Time> {
        public SwaggerJsonSqlTimeSerializer() {
            super(Time.class);
        }
                
        @Override
        public void serialize(
                Time value, 
                JsonGenerator jgen,
                SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeString(sqlTimeToString(value));
        }
    }

    /**
     * Accepts any of the three stringToDate patterns; unparsable text becomes a Jackson mapping
     * exception quoting the value.
     */
    public static class SwaggerJsonDateDeserializer extends StdScalarDeserializer<Date> {
        public SwaggerJsonDateDeserializer() {
            super(Date.class);
        }

        @Override
        public Date deserialize(final JsonParser jp, final DeserializationContext ctxt) 
                    throws IOException {
            try {
                return stringToDate(jp.getValueAsString());
            }
            catch(ParseException exception) {
                throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to Date.");
            }
        }
    }

    /**
     * Accepts a date-only value or any full date-time pattern.
     */
    public static class SwaggerJsonSqlDateDeserializer extends StdScalarDeserializer<java.sql.Date> {
        public SwaggerJsonSqlDateDeserializer() {
            super(java.sql.Date.class);
        }

        @Override
        public java.sql.Date deserialize(final JsonParser jp, final DeserializationContext ctxt) 
                    throws IOException {
            try {
                return stringToSqlDate(jp.getValueAsString());
            }
            catch(ParseException exception) {
                throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to sql date.");
            }
        }
    }

    /**
     * Accepts a time-of-day value or any full date-time pattern.
     */
    public static class SwaggerJsonSqlTimeDeserializer extends StdScalarDeserializer<Time> {
        public SwaggerJsonSqlTimeDeserializer() {
            super(Time.class);
        }

        @Override
        public Time deserialize(final JsonParser jp, final DeserializationContext ctxt) 
                    throws IOException {
            try {
                return stringToSqlTime(jp.getValueAsString());
            }
            catch(ParseException exception) {
                throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to sql time.");
            }
        }
    }

    /**
     * Parsed through stringToDate, so the Timestamp carries at most millisecond precision.
     */
    public static class SwaggerJsonSqlTimestampDeserializer extends StdScalarDeserializer<Timestamp> {
        public SwaggerJsonSqlTimestampDeserializer() {
            super(Timestamp.class);
        }

        @Override
        public Timestamp deserialize(final JsonParser jp, final DeserializationContext ctxt) 
                    throws IOException {
            try {
                return new Timestamp(stringToDate(jp.getValueAsString()).getTime());
            }
            catch(ParseException exception) {
                throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to sql timestamp.");
            }
        }
    }
}
