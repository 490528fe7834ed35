package com.alvitra.omf.java;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.cli.ds.collection.FacetsKeys;
import com.alvitra.cli.ds.collection.FacetsValues;
import com.alvitra.ds.replication.ReplicationException;
import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.lib.utils.ArraySet;
import com.alvitra.lib.utils.CIString;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.defaults.ArrayIndexOutOfBoundsExceptionSerialSupport;
import com.alvitra.omf.java.defaults.ArrayListSerialSupport;
import com.alvitra.omf.java.defaults.ArraySetSerialSupport;
import com.alvitra.omf.java.defaults.AspectsSerialSupport;
import com.alvitra.omf.java.defaults.BigDecimalSerialSupport;
import com.alvitra.omf.java.defaults.BigIntegerSerialSupport;
import com.alvitra.omf.java.defaults.BindExceptionSerialSupport;
import com.alvitra.omf.java.defaults.BooleanSerialSupport;
import com.alvitra.omf.java.defaults.ByteArraySerialSupport;
import com.alvitra.omf.java.defaults.ByteSerialSupport;
import com.alvitra.omf.java.defaults.CIStringSerialSupport;
import com.alvitra.omf.java.defaults.CannotCompileExceptionSerialSupport;
import com.alvitra.omf.java.defaults.CharacterSerialSupport;
import com.alvitra.omf.java.defaults.ClassCastExceptionSerialSupport;
import com.alvitra.omf.java.defaults.ClassNotFoundExceptionSerialSupport;
import com.alvitra.omf.java.defaults.ClassSerialSupport;
import com.alvitra.omf.java.defaults.CollectionTupleSetSerialSupport;
import com.alvitra.omf.java.defaults.ConcurrentHashMapSerialSupport;
import com.alvitra.omf.java.defaults.ConnectExceptionSerialSupport;
import com.alvitra.omf.java.defaults.ConversionExceptionSerialSupport;
import com.alvitra.omf.java.defaults.DateSerialSupport;
import com.alvitra.omf.java.defaults.DictionarySerialSupport;
import com.alvitra.omf.java.defaults.DoubleSerialSupport;
import com.alvitra.omf.java.defaults.EOFExceptionSerialSupport;
import com.alvitra.omf.java.defaults.EnumSerialSupport;
import com.alvitra.omf.java.defaults.ErrorSerialSupport;
import com.alvitra.omf.java.defaults.ExceptionSerialSupport;
import com.alvitra.omf.java.defaults.FacetsKeysSerialSupport;
import com.alvitra.omf.java.defaults.FacetsSerialSupport;
import com.alvitra.omf.java.defaults.FacetsValuesSerialSupport;
import com.alvitra.omf.java.defaults.FileNotFoundExceptionSerialSupport;
import com.alvitra.omf.java.defaults.FloatSerialSupport;
import com.alvitra.omf.java.defaults.HashMapSerialSupport;
import com.alvitra.omf.java.defaults.HashSetSerialSupport;
import com.alvitra.omf.java.defaults.HashtableSerialSupport;
import com.alvitra.omf.java.defaults.IOExceptionSerialSupport;
import com.alvitra.omf.java.defaults.IllegalAccessErrorSerialSupport;
import com.alvitra.omf.java.defaults.IllegalAccessExceptionSerialSupport;
import com.alvitra.omf.java.defaults.IllegalArgumentExceptionSerialSupport;
import com.alvitra.omf.java.defaults.IllegalStateExceptionSerialSupport;
import com.alvitra.omf.java.defaults.IncompatibleClassChangeErrorSerialSupport;
import com.alvitra.omf.java.defaults.IndexOutOfBoundsExceptionSerialSupport;
import com.alvitra.omf.java.defaults.InetAddressSerialSupport;
import com.alvitra.omf.java.defaults.InputStreamProxySerialSupport;
import com.alvitra.omf.java.defaults.InstantiationExceptionSerialSupport;
import com.alvitra.omf.java.defaults.IntegerSerialSupport;
import com.alvitra.omf.java.defaults.InterruptedExceptionSerialSupport;
import com.alvitra.omf.java.defaults.LinkageErrorSerialSupport;
import com.alvitra.omf.java.defaults.LinkedHashMapSerialSupport;
import com.alvitra.omf.java.defaults.LinkedHashSetSerialSupport;
import com.alvitra.omf.java.defaults.LinkedListSerialSupport;
import com.alvitra.omf.java.defaults.LongSerialSupport;
import com.alvitra.omf.java.defaults.NamingExceptionSerialSupport;
import com.alvitra.omf.java.defaults.NegativeArraySizeExceptionSerialSupport;
import com.alvitra.omf.java.defaults.NoClassDefFoundErrorSerialSupport;
import com.alvitra.omf.java.defaults.NoSuchElementExceptionSerialSupport;
import com.alvitra.omf.java.defaults.NoSuchMethodExceptionSerialSupport;
import com.alvitra.omf.java.defaults.NotFoundExceptionSerialSupport;
import com.alvitra.omf.java.defaults.NullPointerExceptionSerialSupport;
import com.alvitra.omf.java.defaults.NumberFormatExceptionSerialSupport;
import com.alvitra.omf.java.defaults.ObjectSerialSupport;
import com.alvitra.omf.java.defaults.OrderedMapSerialSupport;
import com.alvitra.omf.java.defaults.OutOfMemoryErrorSerialSupport;
import com.alvitra.omf.java.defaults.OutputStreamProxySerialSupport;
import com.alvitra.omf.java.defaults.PropertiesSerialSupport;
import com.alvitra.omf.java.defaults.ReplicationExceptionSerialSupport;
import com.alvitra.omf.java.defaults.RowArraySerialSupport;
import com.alvitra.omf.java.defaults.RowSetProxySerialSupport;
import com.alvitra.omf.java.defaults.RowSetSerialSupport;
import com.alvitra.omf.java.defaults.RuntimeExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLDataExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLFeatureNotSupportedExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLIntegrityConstraintViolationExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLInvalidAuthorizationSpecExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLNonTransientConnectionExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLNonTransientExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLSyntaxErrorExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLTransactionRollbackExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SQLTransientExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SecurityExceptionSerialSupport;
import com.alvitra.omf.java.defaults.ShortSerialSupport;
import com.alvitra.omf.java.defaults.SocketExceptionSerialSupport;
import com.alvitra.omf.java.defaults.SqlDateSerialSupport;
import com.alvitra.omf.java.defaults.SqlTimeSerialSupport;
import com.alvitra.omf.java.defaults.SqlTimestampSerialSupport;
import com.alvitra.omf.java.defaults.StackOverflowErrorSerialSupport;
import com.alvitra.omf.java.defaults.StackTraceElementSerialSupport;
import com.alvitra.omf.java.defaults.StringIndexOutOfBoundsExceptionSerialSupport;
import com.alvitra.omf.java.defaults.StringSerialSupport;
import com.alvitra.omf.java.defaults.ThrowableSerialSupport;
import com.alvitra.omf.java.defaults.TimeoutExceptionSerialSupport;
import com.alvitra.omf.java.defaults.TokenizedJsonSerialSupport;
import com.alvitra.omf.java.defaults.TreeMapSerialSupport;
import com.alvitra.omf.java.defaults.TreeSetSerialSupport;
import com.alvitra.omf.java.defaults.TripleSetSerialSupport;
import com.alvitra.omf.java.defaults.TupleSetSerialSupport;
import com.alvitra.omf.java.defaults.UUIDSerialSupport;
import com.alvitra.omf.java.defaults.VectorSerialSupport;
import com.alvitra.omf.java.defaults.ZipExceptionSerialSupport;
import com.alvitra.omf.json.utils.TokenizedJson;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.omf.serializer.SizeUnitHelper;
import com.alvitra.omf.serializer.TimeUnitHelper;
import com.thoughtworks.xstream.converters.ConversionException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetProxy;
import com.alvitra.sdo.tuple.CollectionTupleSet;
import com.alvitra.sdo.tuple.TripleSet;
import com.alvitra.sdo.tuple.TupleSet;
import com.alvitra.sef.dispatcher.AbstractJSerializerFactory;
import com.alvitra.sef.dispatcher.AbstractOMFManager;
import com.alvitra.sef.dropbox.InputStreamProxy;
import com.alvitra.sef.dropbox.OutputStreamProxy;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.SocketException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTransactionRollbackException;
import java.sql.SQLTransientException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipException;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import javax.naming.NamingException;

/**
 * Factory of serializers that convert objects into byte arrays using java-based
 * Object Serialization algorithm.
 */
public class JSerializerFactory extends AbstractJSerializerFactory implements SerializerFactory {

	private static final String FACTORY_NAME = "JSerializer";
	
	/** Factory singleton instance. */
	private static JSerializerFactory instance;
	
	/** Serializers, mapped by name. */
	private Map<String, JSerializer> serializers = new ConcurrentHashMap<>();
	
	/** Code generator. */
	private Generator generator = new Generator(this);
	
	/** Storage for all types - used for serialization. */
	private Map<Class, SerialSupport> storageByClass = new ConcurrentHashMap<>();
	
	/** Storage of all types - used for deserialization. */
	private Map<String, SerialSupport> storageByName = new ConcurrentHashMap<>();
	
	/** Storage for previous versions of classes, loaded by sdo class loader - used for deserialization. */
	private Map<String, Map<Long, SerialSupport>> storageOldByName = new ConcurrentHashMap<>();
	
	/** Synchronization point for added/removed SerialSupport caches. */
	private final Object storageMutex = new Object();
	
	/** 
	 * Maps a class loader of actual classes to the old sdo class loaders
	 * whose classes have been resolved against it.
	 */
	private Map<ClassLoader, Set<ClassLoader>> oldLoaders = new ConcurrentHashMap<>();
	
	/**
	 * The cache of class fqns with object key.
	 * The object itself is a cache of old sdo class loader - class version map.
	 */
	private Map<String, Map<FabricClassLoader, Long>> oldVersionsByLoader = new ConcurrentHashMap<>();

	/**
	 * The cache of class fqns with object key.
	 * The object itself is a cache of old sdo class loaders version - class loader map.
	 */
	private Map<String, Map<Long, FabricClassLoader>> oldLoadersByVersion = new ConcurrentHashMap<>();
	
	/**
	 * Special byte array serial support for performance and caching reasons.
	 */
	ByteArraySerialSupport byteArraySupport = new ByteArraySerialSupport();
	
	/**
	 * Gets factory singleton instance.
	 *
	 * @return  factory singleton instance.
	 */
	public static JSerializerFactory getInstance() {
		// Both managers are null here, so if this runs first the singleton is built without them.
		// The alias methods then do nothing, and listAliases returns an empty list.
		JSerializerFactory.init(null, null);
		return JSerializerFactory.instance;
	}
	
	/**
	 * Initializes omf factory singleton.
	 * @param omfManager Reference to object mediator.
	 * @param aliasManager Object mediator's type resolver.
	 */
	protected static void init(AbstractOMFManager omfManager, ObjectMediationAliasManager aliasManager) {
		
		// Double-checked locking on the class. This only publishes safely if the field is
		// volatile, which this declaration is not.
		if (JSerializerFactory.instance == null) {
			
			synchronized (JSerializerFactory.class) {
				
				if (JSerializerFactory.instance == null) {
					
					JSerializerFactory.instance = new JSerializerFactory(omfManager, aliasManager);
				}
			}
		}
	}
	
	/**
	 * Creates the factory.
	 */
	private JSerializerFactory(AbstractOMFManager omfManager, ObjectMediationAliasManager aliasManager) {
		
		super(omfManager, aliasManager);
		
		try {
		
			// Add system type aliases.
			SerializerUtils.addSysAliases(this.aliasManager);
			// Aliases must be in place before addDefaultSerialSupports. That step throws 3025 for
			// any class without a semantic type.
			SerializerUtils.addSysTypeAliases(this.aliasManager);
			
			// Initialize the system serializer/deserializer.
			JSerializer systemSerializer = new JSerializer(this, this.aliasManager);
			systemSerializer.setName("sys$serializer");
			this.serializers.put("sys$serializer", systemSerializer);
			
			addDefaultSerialSupports();
		}
		catch (Throwable t) {
			
			// Any failure, Errors included, makes construction fail. init then leaves instance
			// null and the next call tries again.
			throw new RuntimeException("Initialization of JSerializerFactory failed.", t);
		}
		
		Trace.logInfo(JSerializerFactory.class, "JSerializer Factory initialized.");
	}
	
	/**
	 * Registration stops at the first class with no semantic type, leaving the rest unregistered.
	 */
	private void addDefaultSerialSupports() throws FactoryManagerException {
		
		// Add default SerialSupport implementations for system object types.
		addSystemSerialSupport(Object.class, new ObjectSerialSupport());
		addSystemSerialSupport(Date.class, new DateSerialSupport());
		addSystemSerialSupport(String.class, new StringSerialSupport());
		addSystemSerialSupport(Byte.class, new ByteSerialSupport());
		addSystemSerialSupport(Short.class, new ShortSerialSupport());
		addSystemSerialSupport(Integer.class, new IntegerSerialSupport());
		addSystemSerialSupport(Long.class, new LongSerialSupport());
		addSystemSerialSupport(Boolean.class, new BooleanSerialSupport());
		addSystemSerialSupport(Character.class, new CharacterSerialSupport());
		addSystemSerialSupport(Float.class, new FloatSerialSupport());
		addSystemSerialSupport(Double.class, new DoubleSerialSupport());
		addSystemSerialSupport(ArrayList.class, new ArrayListSerialSupport());
		addSystemSerialSupport(LinkedList.class, new LinkedListSerialSupport());
		addSystemSerialSupport(LinkedHashSet.class, new LinkedHashSetSerialSupport());
		addSystemSerialSupport(HashMap.class, new HashMapSerialSupport());
		addSystemSerialSupport(TreeMap.class, new TreeMapSerialSupport());
		addSystemSerialSupport(HashSet.class, new HashSetSerialSupport());
		addSystemSerialSupport(TreeSet.class, new TreeSetSerialSupport());
		addSystemSerialSupport(BigInteger.class, new BigIntegerSerialSupport());
		addSystemSerialSupport(BigDecimal.class, new BigDecimalSerialSupport());
		addSystemSerialSupport(Hashtable.class, new HashtableSerialSupport());
		// Enum is registered once for the base class. Concrete enum types get their support
		// through lookups done elsewhere.
		addSystemSerialSupport(Enum.class, new EnumSerialSupport());
		addSystemSerialSupport(Vector.class, new VectorSerialSupport());
		addSystemSerialSupport(ConcurrentHashMap.class, new ConcurrentHashMapSerialSupport());
		addSystemSerialSupport(Inet4Address.class, new InetAddressSerialSupport());
		addSystemSerialSupport(Inet6Address.class, new InetAddressSerialSupport());
		addSystemSerialSupport(StackTraceElement.class, new StackTraceElementSerialSupport());
		addSystemSerialSupport(Timestamp.class, new SqlTimestampSerialSupport());
		addSystemSerialSupport(Time.class, new SqlTimeSerialSupport());
		addSystemSerialSupport(java.sql.Date.class, new SqlDateSerialSupport());
		addSystemSerialSupport(CIString.class, new CIStringSerialSupport());
		addSystemSerialSupport(Class.class, new ClassSerialSupport());
		addSystemSerialSupport(Properties.class, new PropertiesSerialSupport());
		addSystemSerialSupport(ArraySet.class, new ArraySetSerialSupport());
		addSystemSerialSupport(OrderedMap.class, new OrderedMapSerialSupport());
		addSystemSerialSupport(LinkedHashMap.class, new LinkedHashMapSerialSupport());
		addSystemSerialSupport(RowSet.class, new RowSetSerialSupport());
		addSystemSerialSupport(RowSetProxy.class, new RowSetProxySerialSupport());
		addSystemSerialSupport(RowArray.class, new RowArraySerialSupport());
		addSystemSerialSupport(UUID.class, new UUIDSerialSupport());
		addSystemSerialSupport(Dictionary.class, new DictionarySerialSupport());
		addSystemSerialSupport(TupleSet.class, new TupleSetSerialSupport());
		addSystemSerialSupport(TripleSet.class, new TripleSetSerialSupport());
		addSystemSerialSupport(CollectionTupleSet.class, new CollectionTupleSetSerialSupport());
		addSystemSerialSupport(Facets.class, new FacetsSerialSupport());
		addSystemSerialSupport(FacetsKeys.class, new FacetsKeysSerialSupport());
		addSystemSerialSupport(FacetsValues.class, new FacetsValuesSerialSupport());
		addSystemSerialSupport(Aspects.class, new AspectsSerialSupport());
		
		// Exceptions
		addSystemSerialSupport(Throwable.class, new ThrowableSerialSupport());
		addSystemSerialSupport(Exception.class, new ExceptionSerialSupport());
		addSystemSerialSupport(RuntimeException.class, new RuntimeExceptionSerialSupport());
		addSystemSerialSupport(NullPointerException.class, new NullPointerExceptionSerialSupport());
		addSystemSerialSupport(IllegalAccessException.class, new IllegalAccessExceptionSerialSupport());
		addSystemSerialSupport(IllegalStateException.class, new IllegalStateExceptionSerialSupport());
		addSystemSerialSupport(InstantiationException.class, new InstantiationExceptionSerialSupport());
		addSystemSerialSupport(IndexOutOfBoundsException.class, new IndexOutOfBoundsExceptionSerialSupport());
		addSystemSerialSupport(SecurityException.class, new SecurityExceptionSerialSupport());
		addSystemSerialSupport(IOException.class, new IOExceptionSerialSupport());
		addSystemSerialSupport(CannotCompileException.class, new CannotCompileExceptionSerialSupport());
		addSystemSerialSupport(NotFoundException.class, new NotFoundExceptionSerialSupport());
		addSystemSerialSupport(ConversionException.class, new ConversionExceptionSerialSupport());
		addSystemSerialSupport(NoSuchMethodException.class, new NoSuchMethodExceptionSerialSupport());
		addSystemSerialSupport(OutOfMemoryError.class, new OutOfMemoryErrorSerialSupport());
		addSystemSerialSupport(IllegalArgumentException.class, new IllegalArgumentExceptionSerialSupport());
		addSystemSerialSupport(NamingException.class, new NamingExceptionSerialSupport());
		addSystemSerialSupport(ClassCastException.class, new ClassCastExceptionSerialSupport());
		addSystemSerialSupport(EOFException.class, new EOFExceptionSerialSupport());
		addSystemSerialSupport(FileNotFoundException.class, new FileNotFoundExceptionSerialSupport());
		addSystemSerialSupport(NumberFormatException.class, new NumberFormatExceptionSerialSupport());
		addSystemSerialSupport(SQLException.class, new SQLExceptionSerialSupport());
		addSystemSerialSupport(NoClassDefFoundError.class, new NoClassDefFoundErrorSerialSupport());
		addSystemSerialSupport(ClassNotFoundException.class, new ClassNotFoundExceptionSerialSupport());
		addSystemSerialSupport(NoSuchElementException.class, new NoSuchElementExceptionSerialSupport());
		addSystemSerialSupport(TimeoutException.class, new TimeoutExceptionSerialSupport());
		addSystemSerialSupport(InterruptedException.class, new InterruptedExceptionSerialSupport());
		addSystemSerialSupport(SocketException.class, new SocketExceptionSerialSupport());
		addSystemSerialSupport(BindException.class, new BindExceptionSerialSupport());
		addSystemSerialSupport(StringIndexOutOfBoundsException.class, new StringIndexOutOfBoundsExceptionSerialSupport());
		addSystemSerialSupport(ArrayIndexOutOfBoundsException.class, new ArrayIndexOutOfBoundsExceptionSerialSupport());
		addSystemSerialSupport(Error.class, new ErrorSerialSupport());
		addSystemSerialSupport(StackOverflowError.class, new StackOverflowErrorSerialSupport());
		addSystemSerialSupport(LinkageError.class, new LinkageErrorSerialSupport());
		addSystemSerialSupport(ConnectException.class, new ConnectExceptionSerialSupport());
		addSystemSerialSupport(NegativeArraySizeException.class, new NegativeArraySizeExceptionSerialSupport());
		addSystemSerialSupport(ReplicationException.class, new ReplicationExceptionSerialSupport());
		addSystemSerialSupport(ZipException.class, new ZipExceptionSerialSupport());
		addSystemSerialSupport(SQLTransientException.class, new SQLTransientExceptionSerialSupport());
		addSystemSerialSupport(SQLNonTransientException.class, new SQLNonTransientExceptionSerialSupport());
		addSystemSerialSupport(SQLDataException.class, new SQLDataExceptionSerialSupport());
		addSystemSerialSupport(SQLFeatureNotSupportedException.class, new SQLFeatureNotSupportedExceptionSerialSupport());
		addSystemSerialSupport(SQLIntegrityConstraintViolationException.class, new SQLIntegrityConstraintViolationExceptionSerialSupport());
		addSystemSerialSupport(SQLInvalidAuthorizationSpecException.class, new SQLInvalidAuthorizationSpecExceptionSerialSupport());
		addSystemSerialSupport(SQLNonTransientConnectionException.class, new SQLNonTransientConnectionExceptionSerialSupport());
		addSystemSerialSupport(SQLSyntaxErrorException.class, new SQLSyntaxErrorExceptionSerialSupport());
		addSystemSerialSupport(SQLTransactionRollbackException.class, new SQLTransactionRollbackExceptionSerialSupport());
		addSystemSerialSupport(IncompatibleClassChangeError.class, new IncompatibleClassChangeErrorSerialSupport());
		addSystemSerialSupport(IllegalAccessError.class, new IllegalAccessErrorSerialSupport());
		
		// Drop box
		addSystemSerialSupport(OutputStreamProxy.class, new OutputStreamProxySerialSupport());
		addSystemSerialSupport(InputStreamProxy.class, new InputStreamProxySerialSupport());
		
		// Tokenized JSON
		addSystemSerialSupport(TokenizedJson.class, new TokenizedJsonSerialSupport());
		
		// Measurements
		TimeUnitHelper.addSerialSupport(this);
		SizeUnitHelper.addSerialSupport(this);
	}
	
	@Override
	protected void addSystemSerialSupport(Class oClass, SerialSupport ss) throws FactoryManagerException {
		
		// Null arguments are ignored silently. Registration goes through the semantic type rather
		// than the class-keyed storage.
		if (oClass != null && ss != null) {
			
			SemanticType type = lookupSemanticClassFull(oClass);
			
			if (type == null) {
				
				throw new FactoryManagerException(3025, "Semantic type for class '" + oClass.getName() + "' not found.");
			}
			
			setSerialSupport(type, ss);
		}
	}
	
	//
	// SerializerFactory Interface implementation
	// 
	
	/** (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerFactory#createSerializer(java.lang.String)
	 */
	@Override
	public JSerializer createSerializer(String name) {
		
		JSerializer newSerializer = new JSerializer(this, this.aliasManager);
		newSerializer.setName(name);
		// An existing serializer with the same name is replaced in the map without being
		// destroyed.
		this.serializers.put(name, newSerializer);
		
		return newSerializer;
	}
	
	
	/** (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerFactory#createSerializer(java.lang.String, com.alvitra.omf.mf.admin.ObjectMediationAliasManager)
	 */
	@Override
	public JSerializer createSerializer(String name, ObjectMediationAliasManager aliasManager) {
		
		JSerializer newSerializer = new JSerializer(this, aliasManager);
		newSerializer.setName(name);
		this.serializers.put(name, newSerializer);
		
		return newSerializer;
	}
	
	/** (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerFactory#getDefaultSerializer()
	 */
	@Override
	public JSerializer getDefaultSerializer() {
		return lookupSerializer("sys$serializer");
	}
	
	/** (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerFactory#getName()
	 */
	@Override
	public String getName() {
		return FACTORY_NAME;
	}

	/**
	 * Adds a serial support to factory for given class.
	 * 
	 * @param oClass The Java class.
	 * @param ss The serial support to add.
	 */
	public void addSerialSupport(Class oClass, SerialSupport ss) throws FactoryManagerException {
		
		if (oClass != null && ss != null) {
			
			synchronized (this.storageMutex) {
				// -1 and isActual = true store the support by class and by name, replacing any
				// earlier entry.
				this.putToStorage(new ClassData(oClass, -1), ss);
			}
		}
	}

	/**
	 * Discards a Serializer by its name.
	 * 
	 * @param name The name of the Serializer to discard.
	 * @throws FactoryManagerException if failed to discard serializer.
	 */
	@Override
	public void discardSerializer(String name) throws FactoryManagerException {

		JSerializer serializer = this.serializers.remove(name);
		
		if (serializer != null) {
			
			serializer.destroy();
		}
		else {
			
			// An unknown name fails with code 3040.
			throw new FactoryManagerException(3040, "Java serializer '" + name + "' does not exist.");
		}
	}
	
	/**
	 * Adds an alias to a Java data type.
	 * 
	 * @param type The Java data type.
	 * @throws FactoryManagerException if failed to add alias for given type.
	 */
	@Override
	public void alias(SemanticType type) throws FactoryManagerException {
	
		if (this.aliasManager != null) {
			this.aliasManager.alias(type);
		}
	}
	
	/**
	 * Adds an alias to a semantic data type.
	 * 
	 * @param alias
	 * @param type
	 * @throws FactoryManagerException if failed to add alias for given type.
	 */
	@Override
	public void alias(String alias, Class type) throws FactoryManagerException {
		
		if (this.aliasManager != null) {
			this.aliasManager.alias(alias, type);
		}
	}
	
	/**
	 * Removes an alias from a Java data type.
	 * 
	 * @param type The Java data type.
	 * @throws FactoryManagerException if failed to remove alias from given type.
	 */
	@Override
	public void unalias(SemanticType type) throws FactoryManagerException {
		
		if (this.aliasManager != null) {
			this.aliasManager.unalias(type);
		}
	}
	
	/**
	 * Removes an alias from a semantic data type.
	 * 
	 * @param alias The alias to be removed.
	 * @throws FactoryManagerException if failed to remove alias from given type.
	 */
	@Override
	public void unalias(String alias) throws FactoryManagerException {
		
		if (this.aliasManager != null) {
			this.aliasManager.unalias(alias);
		}
	}
	
	/**
	 * Lists all registered aliases.
	 * 
	 * @return the list of all registered aliases.
	 */
	@Override
	public List<String> listAliases() {
		
		List<String> result = null;
		
		if (this.aliasManager != null) {
			
			result = this.aliasManager.listAliases();
		}
		else {
			result = new ArrayList<String>();
		}
		
		return result;
	}
	
	/**
	 * Looks up alias for given Java class.
	 * 
	 * @param oClass The Java class.
	 * @return the aliased semantic type name.
	 */
	@Override
	public String lookup(Class oClass) {
		
		String result = null;
		
		if (this.aliasManager != null) {
			
			result = this.aliasManager.lookup(oClass);
		}
		
		return result;  
	}
	
	/**
	 * Looks up alias for a semantic type.
	 * 
	 * @param type The Semantic type name.
	 * @return the name of aliased Java class.
	 */
	@Override
	public String lookup(String type) {
		
		String result = null;

		if (this.aliasManager != null) {
			
			result = this.aliasManager.lookup(type);
		}
		
		return result;
	}
	
	/**
	 * Looks up serializer by name.
	 *  
	 * @param name The serializer name.
	 * @return the serializer with given name if found.
	 */
	@Override
	public JSerializer lookupSerializer(String name) {
		
		JSerializer result = null;
		
		// After destroy() the map is null. This method returns null then, but listSerializers
		// would throw a NullPointerException.
		if (this.serializers != null) {
			
			result = this.serializers.get(name);
		}
		
		return result;
	}
	
	/**
	 * Looks up a semantic type by alias or type name.
	 * 
	 * @param alias The Alias or type name.
	 * @return Semantic type object associated with given alias/type name.
	 */
	@Override
	public SemanticType lookupSemanticType(String alias) {
		
		SemanticType result = null;
		
		if (this.aliasManager != null) {
			
			result = this.aliasManager.lookupSemanticType(alias);
		}

		return result;
	}
	
	/**
	 * Looks up a semantic type by Java class.
	 * 
	 * @param oClass The Java class.
	 * @return Semantic type object associated with given Java class.
	 */
	
	public SemanticType lookupSemanticType(Class oClass) {
		
		SemanticType result = null;
		
		if (this.aliasManager != null) {
			
			result = this.aliasManager.lookupSemanticClass(oClass);
		}

		return result;
	}

	/**
	 * Resolves Java class name by alias or type name.
	 * 
	 * @param aliasOrTypeName Alias or type name.
	 * @return The name of a java class associated with given alias or type name.
	 */
	@Override
	public String resolveClass(String aliasOrTypeName) {
		
		String result = null;
		
		if (this.aliasManager != null) {
			
			result = this.aliasManager.resolveClass(aliasOrTypeName);
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.dispatcher.AbstractJSerializerFactory#lookupSemanticClassFull(java.lang.Class)
	 */
	@Override
	protected SemanticType lookupSemanticClassFull(Class oClass) {
		return super.lookupSemanticClassFull(oClass);
	}

	/**
	 * Destroys this Java serializer factory.
	 */
	@Override
	public synchronized void destroy() {
		
		// The names are copied first, so discardSerializer can remove entries while the loop runs.
		List<String> serializerList = new ArrayList<>(this.serializers.keySet());
		
		for (String serializerName : serializerList) {
			
			try {
				
				discardSerializer(serializerName);
			}
			catch (FactoryManagerException fme) {
				
				Trace.logException(this, fme, true);
			}
		}
		
		this.serializers = null;
		
		// Clearing the singleton lets the next getInstance() build a new factory.
		JSerializerFactory.instance = null;
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerFactory#listSerializers()
	 */
	@Override
	public List<String> listSerializers() {
		
		return new ArrayList<String>(this.serializers.keySet());
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerFactory#isAliased(java.lang.String)
	 */
	@Override
	public boolean isAliased(String aliasName) {
		return this.aliasManager != null && this.aliasManager.isAliased(aliasName);
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.omf.serializer.SerializerFactory#isAliased(java.lang.Class)
	 */
	@Override
	public boolean isAliased(Class oClass) {
		return this.aliasManager != null && this.aliasManager.isAliased(oClass);
	}
	
	/**
	 * Aliases an immutable type.
	 *
	 * @param type Type to alias.
	 * @throws FactoryManagerException
	 */
	@Override
	public void aliasImmutableType(SemanticType type) throws FactoryManagerException {
		
		if (this.aliasManager != null) {
			
			this.aliasManager.aliasImmutableType(type);
		}
	}
	
	/**
	 * Aliases an immutable class.
	 *
	 * @param oClass Class to alias.
	 */
	@Override
	public void aliasImmutableType(Class oClass) {
		
		if (this.aliasManager != null) {
			
			this.aliasManager.aliasImmutableType(oClass);
		}
	}
	
	/**
	 * Checks if the immutable class is aliased.
	 *
	 * @param oClass
	 */
	@Override
	public boolean isImmutableTypeAliased(Class oClass) {
		return this.aliasManager != null && this.aliasManager.isImmutableTypeAliased(oClass);
	}
	
	
	// SDO/JSerializerFactory interface.
	
	/**
	 * Contains some Java class data.
	 */
	private static class ClassData {
		
		// Java class.
		Class objectClass;
		
		// Java class loader.
		ClassLoader loader;
		
		// Is Java class actual?
		boolean isActual = true;
		
		// Java class serialVersionUID.
		long serialVersion = -1;
		
		// Serial schema.
		SerialSchema schema;
		
		// Constructors
		ClassData(Class oClass, long serialVersion) {
			
			objectClass = oClass;
			this.serialVersion = serialVersion;
		}
		
		ClassData(Class oClass, ClassLoader loader, boolean isActual, long serialVersion) {
			this(oClass, serialVersion);
			this.loader = loader;
			this.isActual = isActual;
		}
		
		ClassData(Class oClass, ClassLoader loader, long serialVersion, SerialSchema schema) {
			this(oClass, loader, false, serialVersion);
			this.schema = schema;
		}
	}
	
	/**
	 * Gets serial support by class and type, creating new one if it not exists.
	 *
	 * @param oClass
	 * @param type
	 * @param systemLoader System Java class loader.
	 * @return generated serial support corresponding to given class and type.
	 * 
	 * @throws JSerializerException if failed to generate serial support for given class and type.
	 */
	SerialSupport getSerialSupport(Class oClass, SemanticType type, 
			ClassLoader systemLoader) throws JSerializerException {
		
		// Double-checked: an unlocked read, then a second read under storageMutex. This lets only
		// one thread generate for a given type.
		SerialSupport result = this.getSerialSupport(type);
		
		if (result == null) {
			
			synchronized (this.storageMutex) {
				
				result = this.getSerialSupport(type);
				if (result == null) {
					
					// -1 means no known serial version; the generator gets it as given.
					result = generateSerialSupport(oClass, -1, systemLoader, type);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets serial support by Java class, creating new one if it not exists.
	 *
	 * @param oClass
	 * @param serialVersion
	 * @param systemLoader System Java class loader.
	 * @return generated serial support corresponding to given class.
	 * 
	 * @throws JSerializerException if failed to generate serial support for given class
	 */
	SerialSupport getSerialSupport(Class oClass, long serialVersion, 
			ClassLoader systemLoader) throws JSerializerException {
		
		// Keyed by Class object, so the same name from different loaders gives separate entries.
		SerialSupport result = this.storageByClass.get(oClass);
		
		if (result == null) {
			
			synchronized (this.storageMutex) {
				
				result = this.storageByClass.get(oClass);
				if (result == null) {
					
					result = generateSerialSupport(oClass, serialVersion, systemLoader);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets serial support by Java class, creating new one if it not exists.
	 *
	 * @param oClass
	 * @param loader
	 * @return generated serial support corresponding to given class.
	 * 
	 * @throws JSerializerException if failed to generate serial support for given class.
	 */
	SerialSupport getSerialSupport(Class oClass, ClassLoader loader) throws JSerializerException {
		
		SerialSupport result = this.storageByClass.get(oClass);
		
		if (result == null) {
			
			synchronized (this.storageMutex) {
				
				result = this.storageByClass.get(oClass);
				if (result == null) {
					
					// System types go through the type-keyed path so the support is registered on
					// the semantic type. Other types are generated from the class, with the type's
					// serialVersionUID or -1 if the class has no semantic type.
					SemanticType type = lookupSemanticClassFull(oClass);
					result = type != null && type.isSystem()
							? getSerialSupport(oClass, type, loader)
							: generateSerialSupport(oClass, type != null ? type.getSerialVersionUID() : -1, loader); 
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Generates serial support for given Java class.
	 * 
	 * @param oClass The Java class.
	 * @param serialVersion java class's serialVersionUID.
	 * @param systemLoader System Java class loader.
	 *
	 * @return created serial support itself.
	 * @throws JSerializerException if failed to generate serial support for given class.
	 */
	private SerialSupport generateSerialSupport(Class oClass, long serialVersion, 
			ClassLoader systemLoader) throws JSerializerException {

		return generateSerialSupport(oClass, serialVersion, systemLoader, null);
	}
	
	/**
	 * Generates serial support for given Java class.
	 * 
	 * @param oClass The Java class.
	 * @param serialVersion java class's serialVersionUID.
	 * @param systemLoader System Java class loader.
	 * @param type SemanticType of serialized object. 
	 *
	 * @return created serial support itself.
	 * @throws JSerializerException if failed to generate serial support for given class.
	 */
	private SerialSupport generateSerialSupport(Class oClass, long serialVersion, 
			ClassLoader systemLoader, SemanticType type) throws JSerializerException {
		
		/*
		 *  Try to load class itself.
		 *  Note if given class is contained in old SDO class loader, serial version is also
		 *  taken from this class loader.
		 */
		ClassData classData = resolveClass(oClass, serialVersion, systemLoader);
		
		return generate(classData, type);
	}
	
	/**
	 * Resolves actual Java class and its loader for given Java class.
	 * 
	 * @param oClass The Java class.
	 * @param serialVersion
	 * @param systemLoader System Java class loader.
	 *  
	 * @return resolved class data.
	 * @throws JSerializerException if serial version or actual class of an old SDO class could not be resolved.
	 */
	private ClassData resolveClass(Class oClass, long serialVersion, 
			ClassLoader systemLoader) throws JSerializerException {
		
		ClassData result = new ClassData(oClass, serialVersion);
		result.loader = oClass.getClassLoader();
		
		// Check if given class is not from the last SDO version.
		if (result.loader instanceof FabricClassLoader) {
			
			FabricClassLoader sdoLoader = (FabricClassLoader) result.loader;
			
			// setWorking(true) marks the old loader as in use until removeClassLoader clears it
			// with setWorking(false).
			if (!sdoLoader.isLoaded()) {
				
				// Get serial version
				result.serialVersion = getSerialVersionUID(oClass.getName(), sdoLoader);
				result.isActual = false;
				
				// Add old class loader mapping.
				Class actual = loadClass(oClass.getName(), systemLoader, true);
				addOldClassLoader(actual.getClassLoader(), result.loader);
				
				// Set class loader as being worked.
				sdoLoader.setWorking(true);
			}
		}

		return result;
	}
	
	/**
	 * Gets serial version of given class loaded by given valid SDO class loader.
	 * 
	 * @param className
	 * @param sdoClassLoader
	 *  
	 * @return serial version of the class.
	 * @throws JSerializerException if given class has not been mapped with specified SDOClassLoader.
	 */
	private long getSerialVersionUID(final String className, final FabricClassLoader sdoClassLoader) throws JSerializerException {
		
		// Only removeClassLoader fills this cache, so a class from an old loader that was never
		// reported there fails here with code 3029.
		Map<FabricClassLoader, Long> versionMap = this.oldVersionsByLoader.get(className);
		if (versionMap != null) {
			
			Long result = versionMap.get(sdoClassLoader);
			if (result != null) {
				
				return result;
			}
		}
		
		throw new JSerializerException(3029,
				"Serial version not found for class '" + className + "'.");
	}
	
	/**
	 * Gets appropriate SerialSupport for given semantic type.
	 * 
	 * @param type The semantic type instance. 
	 * @param systemLoader System Java class loader.
	 *  
	 * @return The SerialSupport that was found for provided type.
	 * 
	 * @throws JSerializerException if failed to generate serial support for given <code>type</code>.
	 */
	SerialSupport getSerialSupport(SemanticType type, ClassLoader systemLoader) throws JSerializerException {
		
		SerialSupport result = this.getSerialSupport(type);
		
		if (result == null) {
			
			synchronized (this.storageMutex) {
				
				result = this.getSerialSupport(type);
				if (result == null) {
					
					// The class is loaded by name through systemLoader, so this always yields the
					// current version.
					result = generateSerialSupport(type.getClassName(), systemLoader, type);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets serial support by Java class name, creating new one if it not exists.
	 *
	 * @param aliasOrTypeName specifies Semantic/Java class type name.
	 * @param systemLoader System Java class loader.
	 * 
	 * @return generated serial support corresponding to given class name.
	 * 
	 * @throws JSerializerException if failed to generate serial support for given class name.
	 */
	SerialSupport getSerialSupport(String aliasOrTypeName, ClassLoader systemLoader) throws JSerializerException {
		
		SerialSupport result = this.storageByName.get(aliasOrTypeName);
		
		if (result == null) {
			
			synchronized (this.storageMutex) {
				
				result = this.storageByName.get(aliasOrTypeName);
				if (result == null) {
					
					// A null type means the result is stored by class and name, not on a semantic
					// type.
					result = generateSerialSupport(aliasOrTypeName, systemLoader, null);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Generates serial support for given Java class name.
	 * 
	 * @param className specifies Java class name.
	 * @param systemLoader System Java class loader.
	 * @param type SemanticType of serialized object. 
	 * 
	 * @return created serial support itself.
	 * @throws JSerializerException if failed to resolve/generate serial support for given class name.
	 */
	private SerialSupport generateSerialSupport(String className, ClassLoader systemLoader,
			SemanticType type) throws JSerializerException {
		
		// Load the actual class by the system class loader.
		ClassData classData = resolveActualClass(className, -1, systemLoader);
		
		return generate(classData, type);
	}

	/**
	 * Gets serial support by Java class name, creating new one if it not exists.
	 *
	 * @param type The semantic type instance.
	 * @param isActual Input Java class's actual.
	 * @param serialVersion Java class's serialVersionUID.
	 * @param systemLoader System Java class loader.
	 *  
	 * @return generated serial support corresponding to given class name.
	 * 
	 * @throws JSerializerException if failed to resolve/generate serial support for given class name.
	 */
	SerialSupport getSerialSupport(SemanticType type, boolean isActual, long serialVersion, 
			ClassLoader systemLoader) throws JSerializerException {

		// Looks up the cache first, then generates under storageMutex with a second check. This
		// keeps two threads from generating support for the same version.
		SerialSupport result = this.doGetSerialSupport(type.getClassName(), isActual, serialVersion);
		
		if (result == null) {
			
			synchronized (this.storageMutex) {
				
				result = this.doGetSerialSupport(type.getClassName(), isActual, serialVersion);
				if (result == null) {
					
					ClassData classData = resolveClass(type.getClassName(), isActual, serialVersion, systemLoader);
					// Neither an old loader nor a schema exists for this version. The call repeats
					// with isActual = true, so it cannot fall back again.
					if (classData == null) {
						
						Trace.logInfo(this, "WARNING: Class loader or serial schema not found for class '" + type.getClassName() + 
								"' (serial version = " + serialVersion + "). Trying to use latest version of the class for deserialization...");
						
						result = getSerialSupport(type, true, type.getSerialVersionUID(), systemLoader);
					}
					else {
						
						// A null type sends the result to putToStorage, keyed by name or by name
						// and version, not to the semantic type.
						result = generate(classData, null);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets serial support by java class name from local cache.
	 *
	 * @param className
	 * @param isActual
	 * @param serialVersion
	 * 
	 * @return serial support corresponding to given class name or <code>null</code> if it
	 * 		was not found in the cache.
	 */
	private SerialSupport doGetSerialSupport(String className, boolean isActual, long serialVersion) {
		
		// Current classes are read from the concurrent map without the lock. Old versions sit in
		// plain HashMaps inside storageOldByName, so they are read under storageMutex.
		if (isActual) {
			
			return this.storageByName.get(className);
		}
		else {
			
			synchronized (this.storageMutex) {
				
				Map<Long, SerialSupport> contexts = this.storageOldByName.get(className);
				
				if (contexts != null) {
					
					return contexts.get(serialVersion);
				}
				
				return null;
			}
		}
	}
	
	/**
	 * Generates serial support for given Java class name.
	 *
	 * @param className
	 * @param isActual
	 * @param serialVersion
	 * @param systemLoader System Java class loader.
	 * @param type
	 * 
	 * @return created serial support itself.
	 * @throws JSerializerException if failed to resolve/generate serial support for given class name.
	 */
	private SerialSupport generateSerialSupport(String className, boolean isActual, long serialVersion, 
			ClassLoader systemLoader, SemanticType type) throws JSerializerException {

		return generate(resolveClass(className, isActual, serialVersion, systemLoader), type);
	}
	
	/**
	 * Resolves Java class for specified java class name.
	 *
	 * @param className
	 * @param isActual
	 * @param serialVersion
	 * @param systemLoader System Java class loader.
	 * 
	 * @return resolved class data, or <code>null</code> if neither an old class loader nor a serial schema was found.
	 * @throws JSerializerException if failed to resolve class.
	 */
	private ClassData resolveClass(String className, boolean isActual, long serialVersion, 
			ClassLoader systemLoader) throws JSerializerException {
		
		if (isActual) {
			
			return resolveActualClass(className, serialVersion, systemLoader);
		}
		else {
			
			// An old version is looked for first in a still-held old loader, then in a serial
			// schema recorded when the loader was removed. The loader is tried first because it
			// still has the real old class.
			FabricClassLoader oldLoader = getOldLoader(className, serialVersion);
			if (oldLoader != null) {
				
				// Set class loader as being worked.
				oldLoader.setWorking(true);
				
				// Load class by the old class loader.
				Class oClass = loadClass(className, oldLoader, false);
				
				// Add old class loader mapping.
				Class actual = loadClass(className, systemLoader, false);
				addOldClassLoader(actual.getClassLoader(), oldLoader);
				
				// The old class is paired with its own loader, and isActual is false, so
				// putToStorage files the result under storageOldByName by serialVersion.
				return new ClassData(oClass, oldLoader, serialVersion, null);
			}
			
			SerialSchema schema = getSerialSchema(className, serialVersion);
			if (schema != null) {
				
				// With only a schema left, the current class is used and the schema describes the
				// old field layout. A non-null schema keeps putToStorage from storing this support
				// under the current class in storageByClass.
				Class actual = loadClass(className, systemLoader, false);
				return new ClassData(actual, actual.getClassLoader(), serialVersion, schema);
			}
			
			// Returning null lets the caller fall back to the latest class version.
			return null;
		}
	}
	
	/**
	 * Gets old sdo class loader for given class and its class loader serial version.
	 * 
	 * @param className
	 * @param serialVersion serial version of sdo class loader.
	 *  
	 * @return old class loader.
	 */
	private FabricClassLoader getOldLoader(String className, long serialVersion) {
		
		Map<Long, FabricClassLoader> loaders = this.oldLoadersByVersion.get(className);
		return loaders != null? loaders.get(serialVersion): null;
	}
	
	/**
	 * Resolves last Java class and its loader for Java class by name.
	 *
	 * @param className
	 * @param serialVersion
	 * @param systemLoader System Java class loader.
	 * 
	 * @return resolved class data
	 * @throws JSerializerException if failed to resolve class.
	 */
	private static ClassData resolveActualClass(String className, long serialVersion, ClassLoader systemLoader) throws JSerializerException {
		
		Class oClass = loadClass(className, systemLoader, false);
		return new ClassData(oClass, oClass.getClassLoader(), true, serialVersion);
	}
	
	/**
	 * Loads class by name.
	 *
	 * @param className
	 * @param classLoader
	 * @param isLoaderUnloaded flag if the class loader has already been unloaded.
	 * 
	 * @return loaded class.
	 * @throws JSerializerException if failed to load class.
	 */
	private static Class loadClass(String className, ClassLoader classLoader, boolean isLoaderUnloaded) throws JSerializerException {
		
		try {
			
			// A ClassNotFoundException becomes code 3029. Other failures from the loader pass
			// through unchanged.
			return ClassUtils.loadClass(className, classLoader);
		}
		catch (ClassNotFoundException cnfe) {
			
			throw new JSerializerException(3029,
					"Class '" + className + "' not found." + (isLoaderUnloaded? " Its class loader has been unloaded.": ""));
		}

	}
	
	/**
	 * Adds mapping between given classLoader and sdoClassLoader.
	 * 
	 * @param actualLoader classLoader of resolved class.
	 * @param sdoLoader sdo class loader the resolved class is loaded by.
	 */
	private void addOldClassLoader(ClassLoader actualLoader, ClassLoader sdoLoader) {
		
		// This check-then-put is not atomic on its own. All callers here run under storageMutex.
		if (!this.oldLoaders.containsKey(actualLoader)) { 
			
			this.oldLoaders.put(actualLoader, new HashSet<ClassLoader>());
		}
		this.oldLoaders.get(actualLoader).add(sdoLoader);
	}
	
	/**
	 * Generates SerialSupport class based on given class data.
	 * 
	 * @param classData Resolved class data to generate SerialSupport from.
	 * @param type SemanticType of marshalled object.
	 * 
	 * @return SerialSupport
	 * @throws JSerializerException Thrown when failed to generate SerialSupport from given data.
	 */
	private SerialSupport generate(ClassData classData, SemanticType type) throws JSerializerException {
		
		try {

			// Generate serial support class
			SerialSupport result = this.generator.generateSerialSupport(
					classData.objectClass, classData.serialVersion, classData.loader, classData.schema);
			
			// Put generated class to the cache.
			if (type != null) {
				
				setSerialSupport(type, result);
			}
			else {
				
				putToStorage(classData, result);
			}
			
			return result;
		}
		catch (Throwable t) {
			
			// A JSerializerException passes through unchanged to keep its code. Anything else,
			// Errors included, is wrapped with code 3029.
			if (t instanceof JSerializerException) {
				
				throw (JSerializerException) t;
			}
			else {
				
				throw new JSerializerException(3029,
						"Generating SerialSupport for class '" + classData.objectClass.getName() + "' failed.", t);
			}
		}
	}
	
	/**
	 * Adds given serial support to appropriate serial support storage/cache.
	 * 
	 * @param classData class data of class the serial support was generated for.
	 * @param serialSupport serial support to be added.
	 */
	private void putToStorage(ClassData classData, SerialSupport serialSupport) {
		
		// Skip storing of serial support for java class directly if it is used for backward compatibility (has custom schema).
		if (classData.schema == null) {
			
			this.storageByClass.put(classData.objectClass, serialSupport);
		}
		if (classData.isActual) {
			
			this.storageByName.put(classData.objectClass.getName(), serialSupport);
		}
		else {
			
			String className = classData.objectClass.getName();
			// The check-then-put is only atomic under storageMutex.
			if (!this.storageOldByName.containsKey(className)) { 
				
				this.storageOldByName.put(className, new HashMap<Long, SerialSupport>());
			}
			// A second support for the same class and version replaces the first.
			this.storageOldByName.get(className).put(classData.serialVersion, serialSupport);
		}
	}
	
	/**
	 * Removes all information about unloaded sdo class loader and gathers info about old classes.
	 * 
	 * @param classLoader class loader to be removed.
	 * @param oldTypes info about old semantic types.
	 */
	@Override
	public void removeClassLoader(FabricClassLoader classLoader, List<SemanticType> oldTypes) {
		
		// Each old type is recorded for both lookup directions: loader to version and version to
		// loader. Its field schema is also captured while the old class can still be loaded.
		synchronized (this.storageMutex) {
			
			// Add info about old classes and their loaders.
			if (oldTypes != null) {
				
				for (SemanticType type : oldTypes) {
					
					if (!this.oldVersionsByLoader.containsKey(type.getClassName())) { 
						
						this.oldVersionsByLoader.put(type.getClassName(), new HashMap<FabricClassLoader, Long>());
					}
					// If the same class name and version come from two loaders, the later loader
					// wins in oldLoadersByVersion. Both entries stay in oldVersionsByLoader.
					this.oldVersionsByLoader.get(type.getClassName()).put(classLoader, type.getSerialVersionUID());
					
					if (!this.oldLoadersByVersion.containsKey(type.getClassName())) { 
						
						this.oldLoadersByVersion.put(type.getClassName(), new HashMap<Long, FabricClassLoader>());
					}
					this.oldLoadersByVersion.get(type.getClassName()).put(type.getSerialVersionUID(), classLoader);
					
					// Generate serial schema for the type.
					generateSerialSchema(type, classLoader);
				}
			}
			
			// Collect class loaders to be removed.
			List<ClassLoader> loadersToRemove = new ArrayList<>();
			loadersToRemove.add(classLoader);
			// Old loaders whose classes were resolved against this loader are removed with it.
			// Their supports point at classes that are now out of date.
			Set<ClassLoader> outdatedLoaders = this.oldLoaders.remove(classLoader);
			if (outdatedLoaders != null) {
				
				loadersToRemove.addAll(outdatedLoaders);
			}
			
			// Remove class loaders.
			for (ClassLoader clToRemove : loadersToRemove) {
				
				// setWorking(false) comes after the caches are purged, so the loader is released
				// only once nothing refers to it.
				doRemoveClassLoader(clToRemove);
				if (clToRemove instanceof FabricClassLoader) {
				
					((FabricClassLoader) clToRemove).setWorking(false);
				}
			}
		}
	}

	/**
	 * Generates and stores serial schema for specified (old) semantic type.
	 * 
	 * @param type Old semantic type.
	 * @param loader class loader of old Java class.
	 * 
	 * @return serial schema
	 */
	private SerialSchema generateSerialSchema(SemanticType type, FabricClassLoader loader) {
		
		try {
			
			SerialSchema schema = new SerialSchema();
			
			Class oClass = loadClass(type.getClassName(), loader, false);
			// Only non-transient fields go into the schema, so transient fields are absent when an
			// old version is read.
			for (Field field : Generator.getFields(oClass)) {
				
				if (!Generator.isTransient(field)) {
					
					schema.addField(field.getName(), field.getType().getName(), Generator.isPublic(field), Generator.isInner(field));
				}
			}
			
			addSerialSchema(type.getClassName(), type.getSerialVersionUID(), schema);
			
			return schema;
		}
		catch (Throwable t) {
			
			Trace.logException(this, t, true);
			Trace.logError(this, "Generating Serial Schema for semantic type '" + type.getTypeName() + "' failed.");
			
			return null;
		}
	}
	
	/**
	 * Removes mappings between classes and given classloader.
	 * 
	 * @param classLoader class loader to be removed.
	 */
	private void doRemoveClassLoader(ClassLoader classLoader) {
		
		// Purging happens only when the generator actually held this loader. For each generated
		// SerialSupport class it detaches, the cached entries for the class it served are dropped
		// by class and by name, all old versions of that name included.
		if (this.generator.removeClassLoader(classLoader) != null) {
			
			try {
				
				List<Class> classes = getClasses(classLoader);
				classes.stream()
					.filter(SerialSupport.class::isAssignableFrom)
					.forEach(ctClass -> {
						
						Class oClass = this.generator.detachCtClass(ctClass.getName());
						if (oClass != null) {
							
							this.storageByClass.remove(oClass);
							this.storageByName.remove(oClass.getName());
							this.storageOldByName.remove(oClass.getName());
						}
					});
			}
			catch (Exception e) {
				
				Trace.logException(this, e, true);
				Trace.logError(this, "Removing ClassLoader failed.");
			}
		}
	}
	
	/**
	 * Generates serial support.
	 * 
	 * @param oClass
	 * @param loader
	 * @param schema
	 * @return generated serial support.
	 * 
	 * @throws JSerializerException if failed to generate serial support.
	 */
	SerialSupport generateSerialSupport(Class oClass, ClassLoader loader, SerialSchema schema) throws JSerializerException {
		
		return this.generator.generateSerialSupport(oClass, -1, loader, schema);
	}
	
	/**
	 * Gets count of all old loaded classes.
	 * 
	 * @return count of all old loaded classes.
	 */
	@Override
	protected Map<String, Integer> getOldLoaderCount() {
		
		return getCount(this.oldLoadersByVersion);
	}
	
	/**
	 * Gets count of all old SerialSupports classes.
	 * 
	 * @return count of all old SerialSupports classes.
	 */
	@Override
	protected Map<String, Integer> getOldSerialSupportCount() {
		
		return getCount(this.storageOldByName);
	}
	
	/**
	 * Gets count of all entities in given map Obj.
	 * 
	 * @param map
	 * @return count of all entities
	 */
	private static <T1, T2> Map<String, Integer> getCount(Map<String, Map<T1, T2>> map) {
		
		Map<String, Integer> result = new HashMap<>();
		
		for (Map.Entry<String, Map<T1, T2>> entry : map.entrySet()) {
			
			// The counts are read without storageMutex, so they may be out of date while loaders
			// are added or removed.
			result.put(entry.getKey(), entry.getValue().size());
		}
		
		return result;
	}
	
	/**
	 * Gets versions for all old loaded classes.
	 * 
	 * @param className
	 * 
	 * @return List<Long> of versions.
	 */
	@Override
	protected List<Long> getOldLoaderVersions(String className) {
		
		return getVersions(this.oldLoadersByVersion, className);
	}
	
	/**
	 * Gets versions for all old serial support classes.
	 * 
	 * @param className
	 * 
	 * @return List<Long> of versions.
	 */
	@Override
	protected List<Long> getOldSerialSupportVersions(String className) {
		
		return getVersions(this.storageOldByName, className);
	}

	/**
	 * Gets list of versions for given class name.
	 * 
	 * @param map
	 * @param className
	 * 
	 * @return list of versions.
	 */
	private static <T> List<Long> getVersions(Map<String, Map<Long, T>> map, String className) {
		
		Map<Long, T> values = map.get(className);
		
		// Always returns a new list, empty for an unknown class, so callers may change it.
		return values != null? new ArrayList<Long>(values.keySet()): new ArrayList<Long>();
	}
}
