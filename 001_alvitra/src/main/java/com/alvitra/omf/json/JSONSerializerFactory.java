package com.alvitra.omf.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.Trace;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.AbstractSerializerFactory;
import com.alvitra.omf.serializer.Serializer;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.dispatcher.AbstractOMFManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class JSONSerializerFactory extends AbstractSerializerFactory implements SerializerFactory
{

	private static final String FACTORY_NAME = "JSONSerializer";

	/*
	 * singleton instance
	 */
	private static JSONSerializerFactory instance = null;
	
	private static ObjectMapper defaultEmptyMapper = null;

	private transient Map<String, JSONSerializer> serializers = new ConcurrentHashMap<String, JSONSerializer>();


	/**
	 * @return singleton instance of the factory
	 * 
	 */
	public static JSONSerializerFactory getInstance()
	{
		// Null managers are passed, so whichever caller reaches init first decides the managers
		// the singleton keeps; later calls with real managers have no effect.
		init(null,null);
		return instance;
	}
	
	protected static void init(AbstractOMFManager omfManager,
									   ObjectMediationAliasManager aliasManager)
	{
		if (instance == null)
		{
			synchronized (JSONSerializerFactory.class)
			{
				// Checked again under the class lock so two threads racing past the outer check
				// build only one factory.
				if (instance == null) {
					instance = new JSONSerializerFactory(omfManager, aliasManager);
				}
				// Filled in the same locked block, so once the outer check sees an instance the
				// empty mapper has been set too, except after destroy(), which clears only the
				// instance.
				if (defaultEmptyMapper == null){
					defaultEmptyMapper = createDefaultEmptyMapper();
				}
			}
		}
	}

	private JSONSerializerFactory(AbstractOMFManager omfManager,
								  ObjectMediationAliasManager aliasManager)
	{
		super(omfManager, aliasManager);

		/*
		 * Add:
		 * - sys aliases
		 * - sys types needed by the omf
		 */
		try
		{
			SerializerUtils.addSysAliases(this.aliasManager);
			SerializerUtils.addSysTypeAliases(this.aliasManager);
		} catch (Throwable t)
		{
			throw new RuntimeException("Initialization of JSONSerializerFactory failed.", t);
		}

		/*
		 * Create the sys "default" JSONSerializer.
		 */
		try
		{
			// Registering "sys$serializer" here means getDefaultSerializer() returns non-null as
			// soon as the constructor finishes, until it is discarded.
			createSerializerDefaultBuilderLazy("sys$serializer")
					.apply(b -> b.setAliasManager(this.aliasManager))
					.getOrBuild();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Initialization of JSONSerializerFactory failed.", e);
		}

		Trace.logInfo(JSONSerializerFactory.class, "JSONSerializer Factory initialized.");
	}

	public ObjectMapper getDefaultEmptyMapper() {
		return defaultEmptyMapper;
	}

	/**
	 * Produces a mapper that accepts single-quoted strings and unquoted field names, which strict
	 * JSON would reject.
	 */
	public static ObjectMapper createDefaultEmptyMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.getFactory().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
		mapper.getFactory().enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
		return mapper;
	}

	public interface JsonSerializerFactoryBuilder extends JSONSerializer.JsonSerializerBuilder<JsonSerializerFactoryBuilder> {
		JSONSerializer getOrBuild();
		JSONSerializer buildAndReplace();
	}

	public interface JsonSerializerFactoryBuilderLazy {
		JsonSerializerFactoryBuilderLazy apply(Consumer<JsonSerializerFactoryBuilder> consumer);
		JsonSerializerFactoryBuilderLazy postApply(Function<JSONSerializer, JSONSerializer> function);
		JSONSerializer build();
		JSONSerializer getOrBuild();
		JSONSerializer buildAndReplace();
		JsonSerializerFactoryBuilder builder();
	}

	public JsonSerializerFactoryBuilderLazy createSerializerDefaultBuilderLazy(final String name){
		// The supplier reads the singleton's alias manager each time it runs; while the
		// constructor is still running, instance is null, which is why the constructor sets the
		// alias manager again through apply().
		return new JsonSerializerFactoryBuilderLazyImpl(name, () -> ((JsonSerializerFactoryBuilder)new JsonSerializerFactoryBuilderImpl()
				.setName(name)
				.setAliasManager(instance != null ? instance.aliasManager : null))
				.setJsonNotation(JsonNotation.TOP_ELEMENT)
				.setJsonNotationLevel(EnumSet.of(JsonNotationLevel.ROOT_ELEMENT,
						JsonNotationLevel.ROOT_ENUM,
						JsonNotationLevel.POLYMORPHIC_OBJECTS,
						JsonNotationLevel.POLYMORPHIC_MAPS_AND_COLLECTIONS))
		);
	}

	private class JsonSerializerFactoryBuilderImpl extends JSONSerializer.AbstractJsonSerializerBuilder<JsonSerializerFactoryBuilder> implements JsonSerializerFactoryBuilder {
		@Override
		public JSONSerializer build() {
			return super.build();
		}

		@Override
		public JSONSerializer getOrBuild() {
			// Reads without the lock first, then rechecks under the lock on the map, so concurrent
			// callers with the same name get one shared serializer.
			JSONSerializer jsonSerializer = serializers.get(getName());
			if (jsonSerializer != null){
				return jsonSerializer;
			} else {
				synchronized (serializers) {
					jsonSerializer = serializers.get(getName());
					if (jsonSerializer != null){
						return jsonSerializer;
					} else {
						jsonSerializer = super.build();
						// Keyed by the built serializer's own name, which the default supplier
						// sets to the requested name.
						serializers.put(jsonSerializer.getName(), jsonSerializer);
						return jsonSerializer;
					}
				}
			}
		}

		@Override
		public JSONSerializer buildAndReplace() {
			// Always builds a new serializer and overwrites any entry under the same name without
			// destroying the old one.
			JSONSerializer jsonSerializer = super.build();
			serializers.put(jsonSerializer.getName(), jsonSerializer);
			return jsonSerializer;
		}
	}

	private class JsonSerializerFactoryBuilderLazyImpl implements JsonSerializerFactoryBuilderLazy {

		private Supplier<JsonSerializerFactoryBuilder> supplier;

		private List<Consumer<JsonSerializerFactoryBuilder>> consumers;

		private List<Function<JSONSerializer, JSONSerializer>> postFunctions;

		/**
		 * The name argument is not stored; getOrBuild() looks up the outer factory's getName()
		 * instead.
		 */
		JsonSerializerFactoryBuilderLazyImpl(String name, Supplier<JsonSerializerFactoryBuilder> supplier) {
			this.supplier = supplier;
		}

		@Override
		public JsonSerializerFactoryBuilderLazy apply(Consumer<JsonSerializerFactoryBuilder> consumer) {
			// A null consumer is ignored so callers can chain apply() with an optional customizer.
			if (consumer == null){
				return this;
			}
			if (this.consumers == null) {
				this.consumers = new ArrayList<>();
			}
			this.consumers.add(consumer);
			return this;
		}

		@Override
		public JsonSerializerFactoryBuilderLazyImpl postApply(Function<JSONSerializer, JSONSerializer> function) {
			if (this.postFunctions == null) {
				this.postFunctions = new ArrayList<>();
			}
			this.postFunctions.add(function);
			return this;
		}

		@Override
		public JSONSerializer build() {
			// A fresh builder is made and configured on every call, so repeated builds never share
			// builder state.
			return postApply(this.builder().build());
		}

		@Override
		public JSONSerializer getOrBuild() {
			// The lookup key is getName() resolved on the outer factory, which returns the factory
			// name rather than the serializer name, so this check usually misses and the builder's
			// own cached lookup decides.
			JSONSerializer jsonSerializer = serializers.get(getName());
			if (jsonSerializer == null) {
				jsonSerializer = builder().getOrBuild();
			}
			// Post functions run on every call, including when a cached serializer is returned,
			// and their result is not stored back into the map.
			return postApply(jsonSerializer);
		}

		@Override
		public JSONSerializer buildAndReplace() {
			return postApply(this.builder().buildAndReplace());
		}

		@Override
		public JsonSerializerFactoryBuilder builder() {
			// Consumers run in the order they were added, after the supplier's defaults, so later
			// settings win.
			JsonSerializerFactoryBuilder builder = this.supplier.get();
			if (this.consumers != null){
				this.consumers.forEach(c-> c.accept(builder));
			}
			return builder;
		}

		private JSONSerializer postApply(JSONSerializer jsonSerializer){
			// Each post function receives the previous one's result; a null input skips them all.
			if (jsonSerializer != null && this.postFunctions != null) {
				for (Function<JSONSerializer, JSONSerializer> postFunction: this.postFunctions) {
					jsonSerializer = postFunction.apply(jsonSerializer);
				}
			}
			return jsonSerializer;
		}
	}


	/**
	 * @return the JSONSerializer with this name, built with default settings if it does not exist yet
	 * 
	 */
	@Override
	public JSONSerializer createSerializer(String name)
	{
		// Returns the existing serializer for this name if there is one, otherwise builds and
		// registers one with default settings.
		return this.createSerializerDefaultBuilderLazy(name).getOrBuild();
	}

	@Override
	public Serializer createSerializer(String name, ObjectMediationAliasManager aliasManager){
		// The alias manager passed in only takes effect when no serializer with this name exists
		// yet; an existing one is returned unchanged.
		return this.createSerializerDefaultBuilderLazy(name)
				.apply(b -> b.setAliasManager(aliasManager))
				.getOrBuild();
	}

	/**
	 * @return the default json serializer
	 * The default serializer is always called 'sys$serializer'
	 */
	@Override
	public JSONSerializer getDefaultSerializer()
	{
		return lookupSerializer("sys$serializer");
	}

	/**
	 * Find a json serializer by name
	 * The default serializer is always called 'sys$serializer'
	 */
	@Override
	public JSONSerializer lookupSerializer(String name)
	{
		// serializers becomes null after destroy(), so lookups then return null instead of
		// failing.
		if (serializers != null)
			return serializers.get(name);
		else
			return null;
	}

	/**
	 * @return a list of names of serializers with this factory
	 * 
	 */
	@Override
	public List<String> listSerializers()
	{
		// A copy, so callers can iterate while serializers are added or removed.
		return new ArrayList<String>(serializers.keySet());
	}

	/**
	 * This should only be called when the serializer is no longer in any use (no references outstanding)
	 * Caution: The default serializer is among the serializers registered here.
	 * @param name name of the serializer to discard
	 * @throws FactoryManagerException if no serializer with this name exists
	 */
	@Override
	public void discardSerializer(String name) throws FactoryManagerException
	{
		// Removed before destroy() so no other caller can obtain a serializer that is being torn
		// down.
		JSONSerializer jSerializer = serializers.remove(name);

		if (jSerializer == null)
			throw new FactoryManagerException(3040, "JSON serializer '" + name + "' does not exist.");

		jSerializer.destroy();
	}

	/**
	 * Discard all serializers and release the singleton instance
	 */
	@Override
	public synchronized void destroy()
	{
		// Names are copied first because discardSerializer() removes entries from the map being
		// walked.
		List<String> clientNames = new ArrayList<String>(serializers.keySet());
		for (String clientName : clientNames)
		{
			try
			{
				discardSerializer(clientName);
			} catch (FactoryManagerException fme)
			{
				// A name already removed by another thread is logged and the loop continues with
				// the rest.
				Trace.logException(this, fme, true);
			}
		}
		// The map and singleton are both dropped; a later getInstance() builds a new factory, but
		// defaultEmptyMapper is left as it was.
		serializers = null;

		instance = null;
	}

	/**
	 * Register an alias for a semantic type with the alias manager
	 *
	 * See: {@link #alias(String, Class)}
	 *
	 * @param stype the SemanticType to alias
	 * @throws FactoryManagerException if there is an issue aliasing the type
	 */
	@Override
	public void alias(SemanticType stype) throws FactoryManagerException
	{
		// Alias operations do nothing without an alias manager instead of throwing.
		if (aliasManager != null)
			aliasManager.alias(stype);
	}

	/**
	 * Register an alias for a class with the alias manager
	 *
	 * @param alias - an arbitrary alias for this object
	 * @param type - class
	 * @throws FactoryManagerException if there is an issue aliasing the type
	 */
	@Override
	public void alias(String alias, Class type) throws FactoryManagerException
	{
		if (aliasManager != null)
			aliasManager.alias(alias,type);
	}

	/**
	 * Register a SemanticType to be considered immutable
	 *
	 * @throws FactoryManagerException if there is an issue aliasing the type
	 */
	@Override
	public void aliasImmutableType(SemanticType stype) throws FactoryManagerException {
		if (aliasManager != null)
			aliasManager.aliasImmutableType(stype);
	}

	/**
	 * Register an immutable aliased class
	 *
	 * @param type the class to register as immutable
	 */
	@Override
	public void aliasImmutableType(Class type) {
		if (aliasManager != null)
			aliasManager.aliasImmutableType(type);
	}

	@Override
	public boolean isImmutableTypeAliased(Class clazz){
		return (aliasManager != null && aliasManager.isImmutableTypeAliased(clazz));
	}

	/**
	 * Remove a type alias.
	 *
	 * @param type Type to remove
	 *
	 * @throws FactoryManagerException if the alias cannot be removed
	 */
	@Override
	public void unalias(SemanticType type) throws FactoryManagerException
	{
		if (aliasManager != null)
			aliasManager.unalias(type);
	}

	/**
	 * Remove a type alias.
	 *
	 * @param alias the String for which alias mapping is removed
	 * @throws FactoryManagerException if the alias cannot be removed
	 */
	@Override
	public void unalias(String alias) throws FactoryManagerException
	{
		if (aliasManager != null)
			aliasManager.unalias(alias);
	}

	/**
	 * List all aliases currently registered with this factory
	 * @return a List containing all of the aliases that are currently in use
	 */
	@Override
	public List<String> listAliases()
	{
		if (aliasManager != null)
			return aliasManager.listAliases();
		else
			return new ArrayList<String>();
	}

	/**
	 * Lookup the alias for a class
	 *
	 * @param clazz Class
	 * @return String name or null
	 */
	@Override
	public String lookup(Class clazz)
	{
		if (aliasManager != null)
			return aliasManager.lookup(clazz);
		else
			return null;
	}

	/**
	 * Lookup the class alias of a fully qualifed typeName
	 *
	 * @param typeName Name of type
	 * @return String alias or null
	 */
	@Override
	public String lookup(String typeName)
	{
		if (aliasManager != null)
			return aliasManager.lookup(typeName);
		else
			return null;
	}

	/**
	 * Lookup the semantic type of an alias
	 *
	 * @param aliasName Name of type to lookup the semantic type for
	 * @return SemanticType Name/Namespace combination, or null
	 */
	@Override
	public SemanticType lookupSemanticType(String aliasName)
	{
		if (aliasManager != null)
			return aliasManager.lookupSemanticType(aliasName);
		else
			return null;
	}

	/**
	 * Resolves simple names to full qualified class names.
	 *
	 * @param clazzName The simple name of the class and package path
	 * @return The fully qualified class name, or null without an alias manager
	 */
	@Override
	public String resolveClass(String clazzName)
	{
		if (aliasManager != null)
			return aliasManager.resolveClass(clazzName);
		else
			return null;
	}

	@Override
	public String getName()
	{
		return FACTORY_NAME;
	}

	@Override
	public boolean isAliased(String alias) {
		return aliasManager != null && aliasManager.isAliased(alias);
	}

	@Override
	public boolean isAliased(Class type) {
		return aliasManager != null && aliasManager.isAliased(type);
	}

}
