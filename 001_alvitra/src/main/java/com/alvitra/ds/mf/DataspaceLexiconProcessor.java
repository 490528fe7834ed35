/*
 * Builds static lookup tables of dataspace operations from the help registry, once per class load.
 * Operations are keyed by dataspace type name (or "ALL" when unscoped) under both name and alias,
 * grouped by tag, and loaded into prefix trees that drive command completion. Each instance binds
 * these tables to one dataspace and combines them with a system provider and a dataspace provider.
 * Lookups and invocation try the system provider first, then the dataspace provider, and finally
 * run the text as a direct statement on the session's underlying Session. The static methods
 * expose only runtime-available operations to other contexts.
 */
package com.alvitra.ds.mf;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.info.HelpRegistry;
import com.alvitra.ds.mf.operation.SQLStatement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultPseudo;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.system.SystemDSLProvider;
import com.alvitra.slex.system.SystemHelpOperation;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DataspaceLexiconProcessor implements SemanticLexiconProcessor {
	public static final String DATASPACE_OPERATIONS_TABLE = "DATASPACE_OPERATIONS";
	
	private RuntimeContext context;
	SystemDSLProvider systemProvider;
	DataspaceDSLProvider dataspaceProvider;
	AbstractDataspace dataspace;
	/**
	 * Every registry entry in registry order, whatever its scope; getOperations hands out copies.
	 */
	static List<DataspaceSLOperation> allOperations = new ArrayList<>();
	/**
	 * Keys are the six type names put below plus "ALL"; each inner map holds an operation under
	 * its name and, when present, its alias.
	 */
	static Map<String, Map<String, DataspaceSLOperation>> operationsByDataspaceType;
	/**
	 * One prefix tree per DataspaceType value plus "ALL", built from the matching map after that
	 * map is fully populated.
	 */
	static Map<String, PrefixTree<DataspaceSLOperation>> prefixTreeByDataspaceType;
	static Map<String, CompoundCompleter> completerByDataspaceType;
	/**
	 * Tag to sorted operation names; only names are stored, never aliases.
	 */
	static Map<String, Set<String>> operationsByTag = new HashMap<>();
	/**
	 * Union of every tree in prefixTreeByDataspaceType, "ALL" included, so runtime completion sees
	 * operations of every dataspace type.
	 */
	static CompoundCompleter completerForRuntime;
	/**
	 * Per-instance completer, filled in the constructor with providers and the tables for this
	 * dataspace's type.
	 */
	private CompoundCompleter completer = new CompoundCompleter();
	
	static {
		// Order matters: the maps must be filled before the trees are built from them, and the
		// trees must exist before completerForRuntime wraps them.
		operationsByDataspaceType = new HashMap<>();
		operationsByDataspaceType.put(DataspaceType.TSPACE.name(), new HashMap<>());
		operationsByDataspaceType.put(DataspaceType.QSPACE.name(), new HashMap<>());
		operationsByDataspaceType.put(DataspaceType.FSPACE.name(), new HashMap<>());
		operationsByDataspaceType.put(DataspaceType.CSPACE.name(), new HashMap<>());
		operationsByDataspaceType.put(DataspaceType.HSPACE.name(), new HashMap<>());
		operationsByDataspaceType.put(DataspaceType.USPACE.name(), new HashMap<>());
		operationsByDataspaceType.put("ALL", new HashMap<>());	
		
		// An entry with scope [TSPACE, QSPACE] lands in both of those maps; a null scope lands
		// only in "ALL"; a non-null empty scope lands in no type map, only in allOperations and
		// the tag index.
		for (HelpRegistry.HelpEntry r : HelpRegistry.entries) {
			DataspaceSLOperation operation = new DataspaceSLOperation(r.getName(), r.getAlias(), r.getDesc(), r.getSyntax(),
					r.getExamples(), r.getTags(), r.getInitialVersion(), r.getStatus(), r.isAdmin(), r.getScope(), r.isAvailableInRuntime(), r.getOperationVisibleChecker());
			
			allOperations.add(operation);
			if (r.getScope() != null) {
				for (DataspaceType scope : r.getScope()) {
					addToOperationsMap(r, operation, scope.name());
				}
			} else {
				addToOperationsMap(r, operation, "ALL");
			}
			
			// Tags are read with a null session here because no session exists at class load.
			Set<String> tags = operation.getTags(null);
			if (tags!=null) {
				for (String tag : tags) {
					addTag(tag, operation);
				}
			}
		}

		completerByDataspaceType = new HashMap<>();
		prefixTreeByDataspaceType = new HashMap<>();
		for (DataspaceType type : DataspaceType.values()) {
			addPrefixTreeAndCompleterForOperationsOfType(type.name());
		}
		addPrefixTreeAndCompleterForOperationsOfType("ALL");
		
		completerForRuntime = new CompoundCompleter();
		for (PrefixTree<DataspaceSLOperation> prefixTree : prefixTreeByDataspaceType.values()) {
			completerForRuntime.addCompleter(new PrefixTreeCompleter<>(prefixTree).setSuggestionGroup(SuggestionGroup.DATASPACE_OPERATION));
		}
	}
	
	private static void addToOperationsMap(HelpRegistry.HelpEntry r, DataspaceSLOperation operation, String scopeName) {
		Map<String, DataspaceSLOperation> operationsMap = operationsByDataspaceType.get(scopeName);
		// Name and alias share one map, so a key already present is replaced and the later
		// registry entry wins.
		operationsMap.put(operation.getName(), operation);
		if (r.getAlias() != null) {
			operationsMap.put(operation.getAlias(), operation);
		}
	}

	static void addTag(String tag, DataspaceSLOperation operation) {
		// The sorted set is created on the first use of a tag, so a tag never maps to null.
		operationsByTag.computeIfAbsent(tag, k -> new TreeSet<>()).add(operation.getName());
	}

	private static void addPrefixTreeAndCompleterForOperationsOfType(String type) {
		// The type must already be a key of operationsByDataspaceType, since get returns null for
		// an unknown one.
		Collection<DataspaceSLOperation> operations = operationsByDataspaceType.get(type).values();
		PrefixTree<DataspaceSLOperation> prefixTree = buildPrefixTreeForOperations(operations);
		CompoundCompleter completer = buildCompleterForOperationsPrefixTree(prefixTree);
		prefixTreeByDataspaceType.put(type, prefixTree);
		completerByDataspaceType.put(type, completer);
	}

	private static PrefixTree<DataspaceSLOperation> buildPrefixTreeForOperations(
			Collection<DataspaceSLOperation> operations) {
		PrefixTree<DataspaceSLOperation> prefixTree = new PrefixTree<>();
		for (DataspaceSLOperation operation : operations) {
			// Both name and alias lead to the same operation, so completion accepts either.
			prefixTree.add(operation.getName(), operation);
			if (operation.getAlias() != null) {
				prefixTree.add(operation.getAlias(), operation);
			}
		}
		return prefixTree;
	}

	private static CompoundCompleter buildCompleterForOperationsPrefixTree(
			PrefixTree<DataspaceSLOperation> prefixTree) {
		CompoundCompleter completer = new CompoundCompleter();
		completer.addCompleter(new PrefixTreeCompleter<>(prefixTree).setSuggestionGroup(SuggestionGroup.DATASPACE_OPERATION));
		return completer;
	}

	static List<DataspaceSLOperation> getOperations() {
		// Copy so callers cannot change the shared static list.
		return new ArrayList<>(allOperations);
	}
	
	/**
	 * Activates the system provider with this processor and the dataspace provider with the
	 * dataspace, then stacks completers in this order: system, dataspace provider, this type's
	 * table, "ALL". Tags are loaded last, after the provider is active.
	 */
	public DataspaceLexiconProcessor(AbstractDataspace dataspace, RuntimeContext context) {
		this.context = context;
		this.dataspace = dataspace;
		
		systemProvider = createSystemProvider();
		systemProvider.activate(this);
		
		dataspaceProvider = new DataspaceDSLProvider(dataspace);
		
		dataspaceProvider.activate(dataspace);

		completer.addCompleter(systemProvider);
		completer.addCompleter(dataspaceProvider);
		completer.addCompleter(completerByDataspaceType.get(dataspace.getDataspaceType().name()));
		completer.addCompleter(completerByDataspaceType.get("ALL"));
		
		dataspaceProvider.loadTags();
	}
	
	@Override
	public Set<String> listOperations(MFSession session, String pattern) {
		return doListOperations(session, pattern, true);
	}
	
	@Override
	public Set<String> listVisibleOperations(MFSession session, String pattern) {
		return doListOperations(session, pattern, false);
	}

	@Override
	public Set<String> listOperationsByTag(String tag, MFSession session) {
		// "default" is a pseudo-tag meaning every operation, hidden ones included; listTags always
		// reports it.
		if (tag.equals("default")) {
			return doListOperations(session, null, true);
		}
		else {
			// doListOperationsByTag returns a copy, so the addAll below leaves the shared static
			// tag index unchanged.
			Set<String> result = doListOperationsByTag(tag);
			result.addAll(dataspaceProvider.listOperationsByTag(tag, session));
			return result;
		}
	}
	
	private static Set<String> doListOperationsByTag(String tag) {
		Set<String> result = operationsByTag.get(tag);
		// An unknown tag yields a new empty set that the caller may modify.
		return result == null ? new TreeSet<>() : new TreeSet<>(result);
	}
	
	@Override
	public Set<String> listTags(MFSession session) {
		Set<String> result = new TreeSet<>(operationsByTag.keySet());
		result.addAll(dataspaceProvider.listTags(session));
		result.add("default");
		return result;
	}

	/**
	 * needsAll true includes operations hidden from the session; false keeps only those for which
	 * isVisible(session) holds. The dataspace provider's list is filtered only by pattern.
	 */
	private Set<String> doListOperations(MFSession session, String pattern, boolean needsAll) {
		Set<String> operations = new TreeSet<>();
		
		fillOperations(operations, session, pattern, needsAll, dataspace.getType());
		fillOperations(operations, session, pattern, needsAll, "ALL");
		
		operations.addAll(dataspaceProvider.listOperations(pattern));
		
		return operations;
	}

	private void fillOperations(Set<String> operations, MFSession session, String pattern, boolean needsAll, String contextType) {
		// Only the pattern is lowercased, so "SEL" matches the same stored names as "sel". The map
		// visits an aliased operation twice, but only its name is added and the set removes the
		// duplicate.
		if (pattern != null) {
			pattern = pattern.toLowerCase();
		}
		for (DataspaceSLOperation operation: operationsByDataspaceType.get(contextType).values()) {
			if (needsAll || operation.isVisible(session)) {
				boolean match = pattern == null || operation.getName().contains(pattern);
				if (match) {
					operations.add(operation.getName());
				}
			}
		}
	}

	/**
	 * Returns null for an unknown name; getSyntax, getAlias and getDescription all resolve through
	 * getOperation.
	 */
	public String getSyntax(String operationName, MFSession session) {
		Operation operation = getOperation(AbstractDSLProvider.trimOperation(operationName), session);
		return operation !=null ? operation.getSyntax(session) : null;	
	}

	public String getAlias(String operationName, MFSession session) {
		Operation operation = getOperation(AbstractDSLProvider.trimOperation(operationName), session);
		return operation !=null ? operation.getAlias() : null;
	}
	
	public String getDescription(String operationName, MFSession session) {
		Operation operation = getOperation(AbstractDSLProvider.trimOperation(operationName), session);
		return operation !=null ? operation.getDescription(session) : null;
	}

	/**
	 * Parsing order is system provider, then dataspace provider, then direct execution, all under
	 * a lock on the MF session. The session must be a DataspaceMFSession for the cast below.
	 */
	@Override
	public SLResponse invoke(String operation, MFSession session, long timeout) throws Exception {
		synchronized(session) {
			SLStatement stat = systemProvider.parse(operation, session);
			if (stat != null) {
				return systemProvider.invoke(stat, session, timeout);
			}
			//second chance parsing for data-space operations
			stat = dataspaceProvider.parse(operation, session);
			
			if (stat != null) {
				return dataspaceProvider.invoke(stat, session, timeout);
			}
			
			Session s = ((DataspaceMFSession) session).getSession();
			long requestTimeout = s.getRequestTimeout();
			
			// The session's own timeout is swapped out only for this call. Example: stored 30000
			// and a call with 5000 runs at 5000, and the finally block restores 30000 even if
			// execution throws.
			try {
				s.setRequestTimeout(timeout);
				Result r = s.executeDirectStatement(operation);
				return buildResponse(s, r, session);
			} finally {
				s.setRequestTimeout(requestTimeout);
			}
		}
	}

	/**
	 * A response that is not OK passes the statement on to the next stage. A SQLStatement runs
	 * with the session's current request timeout, a help definition gets a help-not-available
	 * reply, and anything else gets a failure response.
	 */
	@Override
	public SLResponse invoke(SLStatement operation, MFSession session, long timeout) throws Exception {
		synchronized(session) {
			SLResponse response = systemProvider.invoke(operation, session, timeout);
			if (response.isOK()) {
				return response;
			}
			
			response = dataspaceProvider.invoke(operation, session, timeout);
			if (response.isOK()) {
				return response;
			}
			
			if (operation instanceof SQLStatement) {
				Session s = ((DataspaceMFSession) session).getSession();
				Result r = s.executeDirectStatement(((SQLStatement) operation).getSQL());
				return buildResponse(s, r, session);
			} else if (operation instanceof HelpOperation.Definition) {
				return SystemHelpOperation.getHelpNotAvailableResponse(((HelpOperation.Definition) operation).getOperationName());
			}
			return new SLResponse("Unexpected query.", false);
		}
	}
	
	/**
	 * When the error cause is an UnsupportedRequestException or a FabricEventSourceException, that
	 * cause is passed through as is. Any other error becomes text with "ERROR: ", the full
	 * message, a blank line, then the line and position.
	 */
	public static SLResponse buildResponse(Session session, Result r, MFSession mfSession) throws Exception {
		if (r.isError()) {
			if (r.getException().getCause() instanceof UnsupportedRequestException) {
				return new SLResponse(r.getException().getCause());
			}
			if (r.getException().getCause() instanceof FabricEventSourceException) {
				return new SLResponse(r.getException().getCause());
			}
			return new SLResponse("ERROR: " + r.getException().getFullErrorMessage() + 
					"\n\n" + r.getException().getLineAndPositionMessage(), r.getException());
		} else if (r instanceof ResultPseudo) {
			return new PseudoSLResponse();
		}
		else {
			// Row sets are built without blobs and in the session's data object notation. Only the
			// last row set becomes the response, so with three result sets the third is returned;
			// with none, an empty SLResponse is returned.
			List<RowSet> results = ((RowSetFactoryForDSResult) new RowSetFactoryForDSResult().setWithBlobs(false).setNotation(mfSession.getSLSessionData().getDataObjectNotation())).createRowSets(session, r);
			if (results.size()>0) {
				return DataspaceAccessorProxy.createResponse(mfSession, results.get(results.size()-1));
			} else {
				return new SLResponse();
			}
		}
	}

	/**
	 * Intentionally empty: the providers are fixed at construction.
	 */
	@Override
	public void registerProvider(DSLProvider<?> provider) {
		// don't accept new providers
	}

	@Override
	public void registerProvider(DSLProvider<?> provider, String contextType) {
		// don't accept new providers
	}

	@Override
	public Operation<?> getOperation(String operation) {
		return getOperation(operation, null);
	}
	
	@Override
	public Operation<?> getVisibleOperation(String operation, MFSession session) {
		Operation<?> operationDefinition = getOperation(operation, session);
		if (operationDefinition != null && operationDefinition.isVisible(session)) {
			return operationDefinition;
		}
		return null;
	}

	/**
	 * Looks in this type's map, then "ALL", then the dataspace provider. The first two checks
	 * ignore visibility, and session may be null when called through getOperation(String).
	 */
	public Operation<?> getOperation(String operation, MFSession session) {
		Operation<?> operationDefinition;
		operationDefinition = operationsByDataspaceType.get(dataspace.getType()).get(AbstractDSLProvider.trimOperation(operation));
		if (operationDefinition == null) {
			operationDefinition = operationsByDataspaceType.get("ALL").get(AbstractDSLProvider.trimOperation(operation));
		}
		if (operationDefinition == null) {
			operationDefinition = dataspaceProvider.getVisibleOperation(operation, session);
		}
		return operationDefinition;
	}

	@Override
	public DSLCompletion completeDsl(String command, final MFSession session) {
		// The filter keeps only operations visible to the session. A DataspaceSLOperation must
		// also be scoped to this dataspace's type or have a null scope.
		DSLCompletion completion = completer.completeDsl(command, object -> {
			if (!(object instanceof Operation) || !((Operation<?>) object).isVisible(session)) {
				return false;
			}
			if (object instanceof DataspaceSLOperation) {
				List<DataspaceType> scopes = ((DataspaceSLOperation) object).getDataspaceScope();
				return scopes == null || scopes.contains(dataspace.getDataspaceType());
			}
			return true;
		});
		Session s = ((DataspaceMFSession) session).getSession();
		// The session's own completion is merged in, then the result is passed through
		// runtime-level completion from the context's lexicon processor.
		completion = CompoundCompleter.mergeCompletions(command, completion, s.complete(command));
		return AbstractLexiconProcessor.completeRuntimeDsl(command, session, this.context.getLexiconProcessor(), completion);
	}
	
	/**
	 * Searches the type trees in enum order and stops at the first visible hit. The "ALL" tree is
	 * searched only when the last type's tree also returned no node; a non-null but invisible
	 * final node still ends in null. moreSuitable switches to lookupMoreSuitableDataNode.
	 */
	public static DataspaceSLOperation lookupOperationForRuntimeByQuery(String query, MFSession session, boolean moreSuitable) {
		PrefixTree.Node node = null;
		
		for (DataspaceType type : DataspaceType.values()) {
			node = moreSuitable	? prefixTreeByDataspaceType.get(type.name()).lookupMoreSuitableDataNode(query)
								: prefixTreeByDataspaceType.get(type.name()).lookupDataNode(query);
			if (node != null && ((DataspaceSLOperation) node.getData()).isVisible(session)) {
				break;
			}
		}
		if (node == null) {
			node = moreSuitable	? prefixTreeByDataspaceType.get("ALL").lookupMoreSuitableDataNode(query)
								: prefixTreeByDataspaceType.get("ALL").lookupDataNode(query);
		}
		
		if (node != null) {
			DataspaceSLOperation operation = (DataspaceSLOperation) node.getData();
			if (operation.isVisible(session)) {
				return operation;
			}
		}
		return null;
	}

	public static DSLCompletion completeDslForRuntime(String command, final MFSession session) {
		// The cast holds because completerForRuntime wraps only trees of DataspaceSLOperation.
		return completerForRuntime.completeDsl(command, object -> 
				object instanceof Operation && ((Operation<?>) object).isVisible(session) && ((DataspaceSLOperation) object).isAvailableInRuntime()
		);
	}
	
	/**
	 * Unlike fillOperations, the pattern is used without lowercasing and aliases are listed
	 * alongside names. A null session skips the visibility filter.
	 */
	public static Set<String> listRuntimeOperations(String pattern, MFSession session) {
		Set<String> result = new TreeSet<>();
		allOperations.stream()
			.filter(operation -> {
				return operation.isAvailableInRuntime() && (pattern == null || operation.getName().contains(pattern));
			})
			.filter(operation -> {
				return session == null || operation.isVisible(session);
			})
			.forEach(operation -> {
				result.add(operation.getName());
				if (operation.getAlias() != null) {
					result.add(operation.getAlias());
				}
			});
		return result;
	}
	
	public static Set<String> listRuntimeOperationsByTag(String tag, MFSession session) {
		Set<String> result = doListOperationsByTag(tag);
		Set<String> runtimeOperations = listRuntimeOperations(null, session);
		// Intersects the tag's names with the runtime names; removeIf works on the copy, not the
		// shared index.
		result.removeIf(operation -> !runtimeOperations.contains(operation));
		return result;
	}
	
	/**
	 * Collects tags only from operations marked available in runtime.
	 */
	public static Set<String> listRuntimeOperationTags() {
		Set<String> result = new TreeSet<>();
		for (DataspaceSLOperation operation : getOperations()) {
			if (operation.isAvailableInRuntime() && operation.getTags(null) != null) {
				result.addAll(operation.getTags(null));
			}
		}
		return result;
	}

	/**
	 * Foreign lookups delegate to the runtime context's lexicon processor and its exportable
	 * views.
	 */
	@Override
	public Operation<?> getForeignOperation(String operationName, MFSession session) {
		return context.getLexiconProcessor().getExportableOperation(operationName, session);
	}

	@Override
	public Set<String> listForeignOperations(MFSession session, String pattern) {
		return context.getLexiconProcessor().listExportableOperations(session, pattern);
	}
	
	@Override
	public Set<String> listForeignOperationsByTag(String tag, MFSession session) {
		return context.getLexiconProcessor().listExportableOperationsByTag(tag, session);
	}
	
	@Override
	public Set<String> listForeignTags(MFSession session) {
		return context.getLexiconProcessor().listExportableTags(session);
	}
	
	/**
	 * Exports resolve through the static runtime tables by exact lookup (moreSuitable false)
	 * across all type trees, then "ALL".
	 */
	@Override
	public Operation<?> getExportableOperation(String operationName, MFSession session) {
		return lookupOperationForRuntimeByQuery(operationName, session, false);
	}

	@Override
	public Set<String> listExportableOperations(MFSession session, String pattern) {
		return listRuntimeOperations(pattern, session);
	}
	
	@Override
	public Set<String> listExportableOperationsByTag(String tag, MFSession session) {
		return listRuntimeOperationsByTag(tag, session);
	}

	@Override
	public Set<String> listExportableTags(MFSession session) {
		return listRuntimeOperationTags();
	}

	/**
	 * Only a DataspaceMFSession qualifies, the type that invoke and completeDsl cast to.
	 */
	@Override
	public boolean isNativeContext(MFSession session) {
		return session instanceof DataspaceMFSession;
	}
	
	/**
	 * Protected hook: the anonymous subclass replaces the help operation with one that builds
	 * DataspaceHelpSLResponse for each of the three createSLResponse overloads.
	 */
	protected SystemDSLProvider createSystemProvider() {
		return new SystemDSLProvider(this) {
			@Override
			protected SystemHelpOperation createHelpOperation() {
				return new DataspaceSystemHelpOperation();
			}
			class DataspaceSystemHelpOperation extends SystemHelpOperation {
				@Override
				protected HelpSLResponse createSLResponse(Set<String> contextOperations) {
					return new DataspaceHelpSLResponse(contextOperations);
				}
				@Override
				protected HelpSLResponse createSLResponse(Set<String> contextOperations, Set<String> foreignOperations) {
					return new DataspaceHelpSLResponse(contextOperations, foreignOperations);
				}
				@Override
				protected HelpSLResponse createSLResponse(Set<String> contextOperations, Set<String> foreignOperations, Set<String> sessionOperations) {
					return new DataspaceHelpSLResponse(contextOperations, foreignOperations, sessionOperations);
				}
			}
		};
	}

}
