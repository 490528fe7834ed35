/*
 * Keeps registered operations in four prefix trees and answers lookups, listings, parsing,
 * invocation and console completion from them. registerOperation fills every tree. prefixTree is
 * keyed by full statement definitions, names and aliases and serves exact lookups and listings.
 * prefixTreeForLookup is keyed by definitions up to the first parameter and serves best-match
 * parsing and completion, with prefixTreeForLookupHidden as the fallback for hidden aliases.
 * operationsByTag groups operations under tag names. Visibility is checked against the caller's
 * session before operations are listed, parsed or invoked. Operation tags can be merged in from an
 * XML file or saved to one, but the hooks that enable this return null here, so a subclass must
 * override them.
 */
package com.alvitra.slex;

import com.alvitra.Trace;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLDefinitionException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.PrefixTree.DataNodesVisitor;
import com.alvitra.slex.lang.PrefixTree.Node;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.tools.console.autocompletion.AbstractCompleter;
import com.alvitra.tools.console.autocompletion.CompleterCondition;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * SLEX abstract provider implementation. 
 */
public abstract class AbstractDSLProvider<T extends SLCallable> extends AbstractCompleter implements DSLProvider<T> {

    /**
     * Returned as given by getName.
     */
    private String  name;

    /**
     * Stored at construction. activate uses its own argument, not this field.
     */
    protected T     callable;
    /**
     * Keys are full statement definitions (lowercased for DSL operations), plain names and
     * aliases. One operation can therefore sit at several nodes, and every visitor over this tree
     * can see it more than once.
     */
    protected PrefixTree<Operation<T>>         prefixTree = new PrefixTree<Operation<T>>();
    /**
     * Keys are statement definitions cut at the first parameter, plus names and aliases. It is
     * matched with lookupMoreSuitableDataNode, so input that carries parameters still resolves to
     * its operation.
     */
    protected PrefixTree<Operation<T>>         prefixTreeForLookup = new PrefixTree<Operation<T>>();
    /**
     * Maps each tag to the list of operations carrying it. Operations without tags are filed under
     * OperationTag.notag.
     */
    protected PrefixTree<List<Operation<T>>>   operationsByTag = new PrefixTree<List<Operation<T>>>();
    /**
     * Holds only hidden aliases. It is consulted only when prefixTreeForLookup finds nothing, and
     * is never listed or completed.
     */
    protected PrefixTree<Operation<T>>         prefixTreeForLookupHidden = new PrefixTree<Operation<T>>();
    
    /**
     * Combines the two completers added in the constructor. Both keep a reference to
     * prefixTreeForLookup, so operations registered later are still completed.
     */
    protected CompoundCompleter completer = new CompoundCompleter();
    

    protected AbstractDSLProvider(String name, T callable) {
        this(name, callable, SuggestionGroup.OPERATION);
    }
    
    protected AbstractDSLProvider(String name, T callable, SuggestionGroup suggestionGroup) {
        this.name   = name;
        this.callable   = callable;
        
        // Field initialisers have already run, so prefixTreeForLookup exists here even though it
        // is still empty.
        completer.addCompleter(new PrefixTreeCompleter<Operation<T>>(prefixTreeForLookup).setSuggestionGroup(suggestionGroup));
        completer.addCompleter(new CommandParameterCompleter<>(prefixTreeForLookup, suggestionGroup));
    }
    
    @Override
    public String   getName() {
        return name;
    }
    
    @Override
    public Operation<T> lookupOperation(String operation) {
        // Exact match on the string as given. DSL definitions are stored lowercased, whereas
        // hasOperation lowercases its argument first.
        Node<Operation<T>> node = prefixTree.lookupDataNode(operation);
        
        if (node == null)
            return null;
        else
            return node.getData();
        
    }
    
    @Override
    public Operation<T> lookupMoreSuitableOperation(String operation) {
        Node<Operation<T>> node = prefixTreeForLookup.lookupMoreSuitableDataNode(operation);
        
        if (node == null) {
            // Hidden aliases are tried only when no regular definition, name or alias matches.
            node = prefixTreeForLookupHidden.lookupMoreSuitableDataNode(operation);
        }
        
        if (node == null)
            return null;
        else
            return node.getData();
        
    }

    @Override
    public boolean hasOperation(String operation) {
        return prefixTree.lookupDataNode(operation.toLowerCase()) != null;
    }
    
    @Override
    public Set<String> listOperations(String pattern) {

        final String            fPattern = pattern == null ? null : trimOperation(pattern);
        final Set<String>     result  = new TreeSet<String>();
        
        // Each definition and alias node is visited, so an operation can be reached several times.
        // The TreeSet drops the repeated strings and keeps the output sorted.
        prefixTree.accept(new DataNodesVisitor<Operation<T>>() {

            @Override
            public void onDataNode(Node<Operation<T>> node) {
                Operation<T> operation = node.getData();
                
                if (operation instanceof AbstractDSLOperation) {
                    
                    for (String def : operation.getDSLSyntax().getStatementDefinitions()) {                        
                        if (fPattern == null || def.contains(fPattern))      // pattern is ok? 
                                result.add(def);
                    }
                    
                } else if (fPattern == null || operation.getName().contains(fPattern)) {
                    result.add(operation.getName());
                }
                
            }
                
        });
                
        return result;
        
    }

    @Override
    public Set<String> listOperationsByTag(String tag, MFSession session) {
        // The same as doListOperationsByTag, with a predicate that keeps only operations visible
        // in the session.
        return doListOperationsByTag(tag,session, (operation)->{ return operation.isVisible(session); });
    }

    protected Set<String> doListOperationsByTag(String tag, MFSession session, Predicate<Operation<T>> visibilityPredicate) {
        Set<String> result = new TreeSet<String>();

        // Exact tag match. A tag that is only a prefix of stored tags has no data node and yields
        // an empty set.
        Node<?> node = operationsByTag.lookupDataNode(tag);

        if (node != null) {

            @SuppressWarnings("unchecked")
            List<Operation<T>> operations = (List<Operation<T>>)node.getData();
            if (operations == null || operations.size() == 0) return result;

            for (Operation<T> operation : operations) {
                if (visibilityPredicate.test(operation)) {
                    if (operation instanceof AbstractDSLOperation) {
                        result.addAll(operation.getDSLSyntax().getStatementDefinitions());
                    } else {
                        result.add(operation.getName());
                    }
                    // The alias is listed next to the definitions, but the hidden alias never is.
                    if (operation.getAlias() != null) {
                        result.add(operation.getAlias());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Set<String> listTags(final MFSession session) {
        return doListTags(session, (operation)->{ return operation.isVisible(session); });
    }

    protected Set<String> doListTags(final MFSession session, Predicate<Operation<T>> visibilityPredicate) {
        final Set<String> result = new TreeSet<String>();
        
        operationsByTag.accept(new DataNodesVisitor<List<Operation<T>>>() {

            @Override
            public void onDataNode(Node<List<Operation<T>>> node) {
                List<Operation<T>> operations = node.getData();

                // A tag is listed when at least one of its operations passes the predicate.
                // node.getDefinition() is the tag string itself.
                if (operations.stream().anyMatch(visibilityPredicate)) {
                    result.add(node.getDefinition());
                }
            }

        });
        
        return result;
    }

    @Override
    public Operation<T> getVisibleOperation(String operation, MFSession session) {
        Operation<T> result = lookupOperation(operation);
        // Returns null both for an unknown operation and for one the session cannot see, so
        // callers cannot tell the two cases apart.
        return (result == null || ! result.isVisible(session)) ? null : result;
    }
    
    @Override
    public Operation<T> getVisibleOperation(SLStatement statement, MFSession session) {
        Operation<T> result = lookupOperation(statement.getName());
        // Uses the overload of isVisible that also takes the statement, so visibility can depend
        // on the parsed statement.
        return (result == null || ! result.isVisible(session, statement)) ? null : result;
    }
    
    @Override
    public boolean hasVisibleOperation(String operation, MFSession session) {
        return getVisibleOperation(operation,session) != null;
    }
    
    @Override
    public Set<String> listVisibleOperations(final MFSession session, String pattern) {
        return doListOperations(session, pattern, (operation)->{ return operation.isVisible(session); });
    }
    
    protected Set<String> doListOperations(final MFSession session, String pattern, Predicate<Operation<T>> visibilityPredicate) {
        // Works like listOperations, except that the predicate is also tested for each matching
        // definition before it is added.
        final String            fPattern = pattern == null ? null : trimOperation(pattern);
        final Set<String>     result  = new TreeSet<String>();
        
        prefixTree.accept(new DataNodesVisitor<Operation<T>>() {

            @Override
            public void onDataNode(Node<Operation<T>> node) {
                Operation<T> operation = node.getData();
                
                if (operation instanceof AbstractDSLOperation) {
                    
                    for (String def : operation.getDSLSyntax().getStatementDefinitions()) {                        
                        if (fPattern == null || def.contains(fPattern)) {     // pattern is ok?
                            if (visibilityPredicate.test(operation))
                                result.add(def);
                        }
                    }
                    
                } else if ((fPattern == null || operation.getName().contains(fPattern)) && visibilityPredicate.test(operation)) {
                    result.add(operation.getName());
                }
                
            }
                
        });
        
        return result;
    }

    @Override
    public void    activate(final T callable) {
        // Calls activate once per data node, so an operation with several definitions or an alias
        // is activated several times.
        prefixTree.accept(new DataNodesVisitor<Operation<T>>() {

            @Override
            public void onDataNode(Node<Operation<T>> node) {
                node.getData().activate(callable);
            }
                
        });
    }
    
    @Override
    public void    registerOperation(Operation<T> operation) {
        if (operation instanceof AbstractDSLOperation) {
            try {
                // The syntax is validated before anything is added to a tree. An invalid
                // definition aborts registration with a RuntimeException and leaves every tree
                // unchanged.
                operation.getDSLSyntax().validate();
            }
            catch (DSLDefinitionException exception) {
                throw new RuntimeException("Syntax of '" + operation.getName() + "' operation is invalid.", exception); 
            }

            ((AbstractDSLOperation<T>)operation).setProvider(this);
            
            for (String def : operation.getDSLSyntax().getStatementDefinitions()) {
                // Definitions are lowercased so that hasOperation, which lowercases its argument,
                // can find them.
                prefixTree.add(def.toLowerCase(), operation);
            }

            for (String def : operation.getDSLSyntax().getStatementDefinitionsUpToFirstParameter()) {
                prefixTreeForLookup.add(def.toLowerCase(), operation);
            }
        } else {
            // Names of operations that are not DSL operations are stored with their case
            // unchanged.
            prefixTree.add(operation.getName(), operation);
            prefixTreeForLookup.add(operation.getName(), operation);
        }

        // aliases
        if (operation.getAlias() != null) {
            // The alias is added to both the exact tree and the lookup tree, so it can be looked
            // up, listed and completed.
            prefixTree.add(operation.getAlias(), operation);
            prefixTreeForLookup.add(operation.getAlias(), operation);
        }
        
        if (operation.getHiddenAlias() != null) {
            // A hidden alias goes only into the fallback tree. It can be parsed but is never
            // listed.
            prefixTreeForLookupHidden.add(operation.getHiddenAlias(), operation);
        }

        addOperationByTag(operation);
    }

    protected void addOperationByTag(Operation<T> operation) {
        // Tags are read with a null session. A null set files the operation under notag.
        Set<String> tags = operation.getTags(null);
        if (tags != null) {
            for (String tag : tags) addOperationByTag(tag,operation);
        } else {
            addOperationByTag(OperationTag.notag.toString(), operation);
        }
    }

    protected void addOperationByTag(String tag, Operation<T> operation) {
        // lookupNode can return an intermediate node that has no data, for example "ab" when only
        // "abc" is stored. That node is reused and given a list.
        Node<List<Operation<T>>> node = operationsByTag.lookupNode(tag);
        if (node == null) node = operationsByTag.add(tag, new ArrayList<Operation<T>>());
        if (node.getData() == null) node.setData(new ArrayList<Operation<T>>());

        // The cast holds because every list in this tree is created as an ArrayList by this
        // method.
        ArrayList<Operation<T>> operations = (ArrayList<Operation<T>>)node.getData();
        operations.add(operation);
    }

    public void onTagAdd(String tag, Operation<T> operation) {
        // Appends with no duplicate check. A tag added twice lists the operation twice in that
        // tag's list, although listOperationsByTag collapses the repeat.
        addOperationByTag(tag,operation);
    }

    @Override
    public SLStatement parse(String operation, MFSession session) throws ParsingException {
        Node<Operation<T>> node = prefixTreeForLookup.lookupMoreSuitableDataNode(operation);
        if (node == null) {
            node = prefixTreeForLookupHidden.lookupMoreSuitableDataNode(operation);
        }
        // Accepts an operation that is visible or executable in the session, while parseDsl
        // requires it to be visible.
        if (node == null || (! node.getData().isVisible(session) && ! node.getData().isVisibleForExecution(session))) 
            return null;
        
        return node.getData().parse(operation, session);
    }
    
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) {
    	// Visibility is checked against the statement. An unknown or hidden operation yields a
    	// response that wraps UnsupportedRequestException instead of throwing.
    	Operation<T> operation = getVisibleOperation(statement, session);
    	if (operation == null)
    		return new SLResponse(new UnsupportedRequestException());

        return SLOperationLogger.invokeWithLoggerWrap(session, () -> operation.invoke(statement, session, timeout), false);
    }

    
    @Override
    public DSLStatement parseDsl(String operation, MFSession session) throws ParsingException {
    	
    	// normalize "#xxx" into "# xxx"
    	if (operation.length() > 1 && operation.charAt(0) == '#' && operation.charAt(1) != ' ') {
    		// For example, "#run" becomes "# run". A lone "#" and an input that already reads "#
    		// run" are left unchanged.
    		operation = "# " + operation.substring(1);
    	}
    	
        Node<Operation<T>> node = prefixTreeForLookup.lookupMoreSuitableDataNode(operation);
        if (node == null) {
            node = prefixTreeForLookupHidden.lookupMoreSuitableDataNode(operation);
        }
        if (node == null)
            return null;

        if (! node.getData().isVisible(session)) return  null;
        
        // Only DSL operations can produce a DSLStatement. Any other match returns null.
        if (!(node.getData() instanceof AbstractDSLOperation)) return null;
        
        return node.getData().parseDsl(operation, session);
    }
    
    @Override
    public SLResponse   invoke(DSLStatement statement, MFSession session) {
        // Resolved by exact definition in prefixTree, with no session visibility check. An
        // exception from the operation is logged at debug level and returned inside the response.
        Operation<T> operation = lookupOperation(statement.getDefinition());
        
        if (operation == null)
            return new SLResponse(new UnsupportedRequestException());
        else 
            try {
                return operation.invoke(statement, session);
            }
            catch (Exception exception) {
                Trace.logDebug(this, "WARNING: " + exception.toString());
                return new SLResponse(exception);
            }
    }
    
    /**
     * Completes the command; without a condition only visible operations are completed.
     */
     
    @Override
    public DSLCompletion  completeDsl(String command, CompleterCondition condition) {
        if(condition == null) {
            // The default condition carries a null session, so visibility is judged with a null
            // session.
            condition = new OperationIsVisibleCompleterCondition(null);
        }
        return completer.completeDsl(command, condition);
    }
    
    
    /**
     * Completes the parameters of the operation that best matches the command. The session is
     * passed on only when the condition is an OperationIsVisibleCompleterCondition, and null
     * otherwise.
     */
    static class CommandParameterCompleter<T extends SLCallable> extends AbstractCompleter {
        private PrefixTree<Operation<T>>  prefixTree;
        private SuggestionGroup suggestionGroup;
        
        public CommandParameterCompleter(PrefixTree<Operation<T>> prefixTree, SuggestionGroup suggestionGroup) {
            this.prefixTree = prefixTree;
            this.suggestionGroup = suggestionGroup;
        }
        
        @Override
        public DSLCompletion  completeDsl(String command, CompleterCondition condition) {
            Node<Operation<T>> node = prefixTree.lookupMoreSuitableDataNode(command);
            if (node != null && condition.isGood(node.getData()))
                return node.getData().completeDsl(command, (condition instanceof OperationIsVisibleCompleterCondition ? ((OperationIsVisibleCompleterCondition)condition).getSession() : null), suggestionGroup);
            else
                return null;
        }   
    }
    
    static class OperationIsVisibleCompleterCondition implements CompleterCondition {
        
        MFSession session;
        
        OperationIsVisibleCompleterCondition(MFSession session) {
            this.session = session;
        }

        @Override
        public boolean isGood(Object object) {
            // Rejects any object that is not an Operation, including null.
            return object instanceof Operation && ((Operation<?>)object).isVisible(session);
        }

        public MFSession getSession() {
            return session;
        }
        
    }
    
    /**
     * Trims the string, lowercases it and collapses each run of spaces to one space. For example,
     * "  Show   Status " gives "show status": the first space after "Show" is kept and clears
     * firstSpace, the next two are skipped, and "S" sets firstSpace again. Only ' ' is collapsed;
     * tabs are kept.
     */
    public static String     trimOperation(String operation) {
        boolean             firstSpace = true;
        StringBuilder   result = new StringBuilder();
        
        for (Character c : operation.trim().toCharArray()) {
            if (c.equals(' ') && firstSpace)
                firstSpace = false;
            else if (c.equals(' '))
                continue;
            else
                firstSpace = true;
             
            result.append(Character.toLowerCase(c));
        }
        
        return result.toString();       
    }

    /**
     * Persisted representation of an operation tags.
     */
    public static class OperationTags {
        /**
         * Serialised form of one operation's tags, read by the loaders and written by doSaveTags.
         */
        public String operation;
        public List<String> tags;
        OperationTags(String operation, Set<String> tags) {
            this.operation = operation;
            // Copies the tags into a list and uses an empty list for null, so the saved entry
            // always has a tags list.
            this.tags = tags != null ? new ArrayList<String>(tags) : new ArrayList<String>();
        }
    }

    /**
     * Operations tags map.
     */
    public static class OperationTagsMap {
        /**
         * Operation name mapped to a sorted copy of its tags.
         */
        Map<String,Set<String>> tagsByOperation = new HashMap<String,Set<String>>();
        OperationTagsMap() {}
        OperationTagsMap(List<OperationTags> operationTags) {
            for (OperationTags tags : operationTags) {
                // If the input names the same operation twice, the later entry replaces the
                // earlier one.
                tagsByOperation.put(tags.operation, tags.tags != null ? new TreeSet<>(tags.tags) : new TreeSet<>());
            }
        }
        Set<String> getTags(String operation) {
            return tagsByOperation.get(operation);
        }
        /**
         * The first call for a name stores a sorted copy and returns the entry to persist. Later
         * calls for that name return null and leave the map unchanged.
         */
        OperationTags putTags(String operation, Set<String> tags) {
            if (!tagsByOperation.containsKey(operation)) {
                tagsByOperation.put(operation, tags != null ? new TreeSet<>(tags) : new TreeSet<>());
                return new OperationTags(operation, tags);
            } else {
                return null;
            }
        }
    }

    private static OperationTagsMap tagsMap = null;

    /**
     * Hook. A null context skips the repository load and makes the STROOT load fall back to the
     * STROOT environment variable.
     */
    protected RuntimeContext    getRuntimeContext() {
        return null;
    }

    /**
     * Hook. A null prefix turns loadTags and saveTags into no-ops.
     */
    protected String getTagsFilePrefix() {
        return null;
    }

    /**
     * Tries sources in order: the map from getTagsMap, then the repository, then the STROOT
     * directory. The STROOT directory is tried only when the repository load returns false.
     */
    protected void loadTags() {
        if (getTagsFilePrefix() == null) return;
        OperationTagsMap tagsMap = getTagsMap();
        if (tagsMap!= null) {
            doLoadTags(tagsMap);
        } else {
            if (!loadTagsFromRepository()) {
                loadTagsFromStroot();
            }
        }
    }

    private static final String SLTAGS_DIR = "sltags";
    private static final String STROOT_SLTAGS_DIR = "platform/sltags";

    private boolean loadTagsFromRepository() {
        RuntimeContext runtimeContext = getRuntimeContext();
        if (runtimeContext == null) return false;
        // The path has the form dir/prefixOperationTags.xdo. With prefix "Core" it is
        // "sltags/CoreOperationTags.xdo".
        String filePath = getTagsFilePath(SLTAGS_DIR);
        try {
            RepositoryAccessor repositoryAccessor = runtimeContext.getRepositoryAccessor();
            // The directory and the file must both exist. Otherwise the method returns false and
            // the STROOT file is tried instead.
            if (!repositoryAccessor.existsFile(SLTAGS_DIR)) return false;
            if (!repositoryAccessor.existsFile(filePath)) return false;
            doLoadTags(new OperationTagsMap((List<OperationTags>)runtimeContext.getXSerializer().deserialize( repositoryAccessor.getFileContentBytes(filePath) )));
            Trace.logInfo(this, "Operation tags loaded from 'artifacts/" + filePath +"'.");
            return true;
        } catch (Throwable e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Loading operation tags from 'artifacts/" + filePath + "' failed.");
        }
        return false;
    }

    private void loadTagsFromStroot() {
        File file = null;
        // Prefers the runtime context's root directory over the STROOT environment variable. With
        // neither, nothing is loaded.
        if (getRuntimeContext() != null) {
            file = new File(getRuntimeContext().getSTRootDir(),getTagsFilePath(STROOT_SLTAGS_DIR));
        } else if (System.getenv("STROOT") != null) {
            file = new File(System.getenv("STROOT"),getTagsFilePath(STROOT_SLTAGS_DIR));
        }
        if (file != null && file.exists()) {
            try {
                doLoadTags(new OperationTagsMap((List<OperationTags>)Utils.readObjectFromXML(file.getAbsolutePath())));
                Trace.logInfo(this, "Operation tags loaded from '" + file.getAbsolutePath() +"'.");
            } catch (Throwable e) {
                Trace.logException(this, e, true);
                Trace.logError(this, "Loading operation tags from '" + file.getAbsolutePath() +"' failed.");
            }
        }
    }

    /**
     * Hands the map to setTagsMap, then adds each tag an operation does not already have. Tags are
     * only added, never removed. Operations come from getOperations, so they must be registered
     * before tags are loaded.
     */
    private void doLoadTags(OperationTagsMap tagsMap) {
        setTagsMap(tagsMap);
        for (Operation<T> operation : getOperations()) {
            Set<String> tags = tagsMap.getTags(operation.getName());
            if (tags != null) {
                Set<String> operationTags = operation.getTags(null);
                for (String tag: tags) {
                    if (operationTags == null || !operationTags.contains(tag)) {
                        operation.addTag(tag);
                    }
                }
            }
        }
    }

    protected void saveTags() {
        if (getTagsFilePrefix() == null) return;
        // Saves only when no map is cached. With the base getTagsMap, which always returns null,
        // every call saves.
        if (getTagsMap() == null) {
            doSaveTags();
        }
    }

    private void doSaveTags() {
        OperationTagsMap tagsMap = new OperationTagsMap();
        // getOperations can return an operation more than once, but putTags returns null after the
        // first entry for a name. The filter therefore leaves one OperationTags per operation
        // name.
        List<OperationTags> tags = getOperations().stream().map( operation -> tagsMap.putTags(operation.getName(), operation.getTags(null)))
                .filter(Objects::nonNull).collect(Collectors.toList());
        try {
            // Nothing is written and no map is cached when there are no operations. The file path
            // is the bare file name, with no directory part.
            if (!tags.isEmpty()) {
                setTagsMap(tagsMap);
                Utils.writeObjectToXML(tags,getTagsFilename());
            }
        } catch (Throwable e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Saving operation tags to '" + getTagsFilename() +"' failed.");
        }
    }

    /**
     * Adds one entry per data node of prefixTree, so operations with several definitions or an
     * alias appear several times.
     */
    protected List<Operation<T>> getOperations() {
        final List<Operation<T>> result = new ArrayList<Operation<T>>();

        prefixTree.accept(new DataNodesVisitor<Operation<T>>() {
            @Override
            public void onDataNode(Node<Operation<T>> node) {
                result.add(node.getData());
            }
        });

        return result;
    }

    /**
     * Hook. Returning a map here makes loadTags use it directly and makes saveTags skip writing.
     */
    protected OperationTagsMap getTagsMap() {
        return null;
    }

    /**
     * Hook. This no-op discards the map, so nothing stays cached unless a subclass overrides it.
     */
    protected void setTagsMap(OperationTagsMap tagsMap) {
    }

    private String getTagsFilePath(String dir) {
        return dir + "/" + getTagsFilename();
    }

    private String getTagsFilename() {
        // A null prefix would give "nullOperationTags.xdo". The callers that reach this method
        // return early when the prefix is null.
        return getTagsFilePrefix() + "OperationTags.xdo";
    }
}
