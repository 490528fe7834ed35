package com.alvitra.omf.mapper.parser;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.accessor.FabricComponentAccessorException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides base implementation of SemanticMapperContext.
 */
public abstract class AbstractSemanticMapperContext implements SemanticMapperContext {

	private ReferencePathManager sdrManager;
	private TypeAnalyzer typeAnalyzer;
	private ClassLoader classLoader;
	private MacroProcessor macroProcessor;
	private SemanticTypeCache semanticTypeCache;
	/**
	 * Contains static mapping variable alias objects which samples are stored
	 * in mapping script.
	 */
	private Map<String, Object> mappingObjects = new HashMap<String, Object>();
	/**
	 * Current value of the sequence key.
	 */
	private Object sequenceKey = null;
	/**
	 * Registered SequenceHandler objects.
	 * Key is the alias combined with // spath, ex: null//frames
	 */
	private Map<String, SequenceHandler> sequenceObjects = new HashMap<String, SequenceHandler>();
	/**
	 * Dataspace accessor for accessing sql objects.
	 */
	private DataspaceAccessor dataspaceAccessor;

	/**
	 * Existing user defined functions in dataspace.
	 */
	private Set<String> userDsFunctions = new HashSet<String>();

	/**
	 * AbstractSemanticMapperContext constructor.
	 * 
	 * @param classLoader
	 * 		Class loader to be used for dynamic creation objects.
	 */
	public AbstractSemanticMapperContext(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Sets reference to SDRManager in derived contexts
	 * @param sdrManager - reference to SDRManager
	 */
	protected void doSetSdrManager(ReferencePathManager sdrManager) {
		this.sdrManager = sdrManager;
	}

	/**
	 * Sets reference to TypeAnalyzer in derived contexts
	 * @param typeAnalyzer - See @TypeAnalyzer
	 */
	protected void doSetTypeAnalyzer(TypeAnalyzer typeAnalyzer) {
		this.typeAnalyzer = typeAnalyzer;
	}

	/**
	 * Sets reference to macro processor in derived contexts
	 * @param macroProcessor - See MacroProcessor
	 */
	protected void doSetMacroProcessor(MacroProcessor macroProcessor) {
		this.macroProcessor = macroProcessor;
	}

	/**
	 * Sets reference to semantic type in derived contexts.
	 * @param semanticTypeCache - See SemanticTypeCache
	 */
	protected void doSetSemanticTypeCache(SemanticTypeCache semanticTypeCache) {
		this.semanticTypeCache = semanticTypeCache;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void initDataspaceAccessor(String dataspace) throws SemanticMapperException {
		if (dataspaceAccessor != null) {
			dataspaceAccessor.close();
			dataspaceAccessor = null;
		}

		StringTokenizer tokenizer = new StringTokenizer(dataspace, ".");
		String nodeName = null;
		DataspaceType dataspaceType = null;
		String dataspaceName = null;

		if (tokenizer.countTokens() < 2 || tokenizer.countTokens() > 3) {
			throw new SemanticMapperException(3006, "Invalid dataspace name '" + dataspace + "' specified.");
		}
		if (tokenizer.countTokens() == 3) {
			nodeName = tokenizer.nextToken();
		}
		String type = tokenizer.nextToken();
		try {
			dataspaceType = DataspaceType.valueOf(type.toUpperCase());
		} catch (IllegalArgumentException error) {
			throw new SemanticMapperException(3006, "Invalid dataspace type '" + type + "' specified.");
		}
		dataspaceName = tokenizer.nextToken();
		try {
			dataspaceAccessor = doCreateDataspaceAccessor(nodeName, dataspaceType, dataspaceName);
		} catch (Exception error) {
			throw new SemanticMapperException(3006, "Unable to init accessor to '" + dataspace + "' dataspace. " + error.getMessage());
		}
		if (dataspaceAccessor == null) {
			throw new SemanticMapperException(3006, "Unable to init accessor to '" + dataspace + "' dataspace.");
		}

		// retrieve user defined functions list
		try {
			RowSet rs = dataspaceAccessor.executeQuery("list functions");
			if (rs != null) {
				while (rs.next())
					userDsFunctions.add(rs.getString(1));
				rs.close();
			}

		} catch (Exception error) {
			Trace.logError(this, "Unable to initialize dataspace user defined functions.");
		}
		
	}

	/**
	 * Creates the dataspace accessor in derived contexts.
	 * @param nodeName
	 * 		Fabric node name.
	 * @param dataspaceType
	 *		Type of dataspace.
	 * @param dataspaceName
	 *		Name of dataspace.
	 * @return
	 * 		DataspaceAccessor Object representing enactment of DataspaceAccessor interface for the provided dataspace parameters.
	 * @throws FabricComponentAccessorException
	 * 		See com.alvitra.sef.accessor.FabricComponentAccessorException
	 * @throws FabricConnectionException
	 * 		See com.alvitra.cli.tlp.FabricConnectionException
	 */
	protected abstract DataspaceAccessor doCreateDataspaceAccessor(String nodeName, DataspaceType dataspaceType, String dataspaceName) throws FabricComponentAccessorException, FabricConnectionException;
	
	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public DataspaceAccessor getDataspaceAccessor() {
		return dataspaceAccessor;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public TypeAnalyzer getTypeAnalyzer() {
		return typeAnalyzer;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public ReferencePathManager getSdrManager() {
		return sdrManager;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void setMacroProcessorEvent(ImmutableEventDatagram event) {
		macroProcessor.setEvent(event);
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public SemanticTypeCache getSemanticTypeCache() {
		return semanticTypeCache;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public MacroProcessor getMacroProcessor() {
		return macroProcessor;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return ClassUtils.loadClass(className, classLoader);
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public Object instantiateClass(Class<?> clazz) throws Exception {
		return ReflectionProvider.getInstance().newInstance(clazz);
	}
	
	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void addMappingObject(String semType, Object obj) {
		mappingObjects.put(semType, obj);
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public Object getMappingObject(String alias) {
		return mappingObjects.get(alias);
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public Object removeMappingObject(String semType) {
		return mappingObjects.remove(semType);
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public Object getSequenceKey() {
		return sequenceKey;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void setSequenceKey(Object sequenceKey) {
		this.sequenceKey = sequenceKey;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public Map<String, SequenceHandler> getSequenceObjects() {
		return sequenceObjects;
	}

	/**
	 * @return list of dataspace user defined functions
	 */
	@Override
	public Set<String> getUserDsFunctions() {
		return userDsFunctions;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void reset() {
		mappingObjects.clear();
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void cleanSequences() {
		for (SequenceHandler handler : sequenceObjects.values()) {
			handler.clean();
		}
		sequenceObjects.clear();
		sequenceKey = null;
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void raiseError(String error) throws SemanticMapperException {
		throw new SemanticMapperException(3013, error);
	}

	/**
	 * @see SemanticMapperContext
	 */
	@Override
	public void destroy() {
		if (dataspaceAccessor != null) {
			dataspaceAccessor.close();
			dataspaceAccessor = null;
		}
	}
}
