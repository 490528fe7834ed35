/*
 * Base class for statement-language operations that turns typed command text into executable
 * statements. A subclass builds its grammar with createDSLSyntax; parseDsl parses text against it,
 * dataspace variable references are then replaced by their values, and the subclass's
 * convertDslToSl produces the SLStatement that invoke runs inside the operation logger. The same
 * grammar drives per-session visibility rules, help text in syntax errors, and tab completion,
 * which may run other commands through the provider to fetch candidate values. Static helpers
 * build result row sets, LIKE regex patterns, property type modifiers and typed property values,
 * and classify system components and events. The grammar must exist before any getter runs,
 * activate supplies the callable, and setProvider supplies the provider that completion needs.
 */
package com.alvitra.slex.lang;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.mf.DataspaceMFSession;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.advisory.SystemAdvisories;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.event.SystemEvents;
import com.alvitra.sdo.excp.SystemExceptions;
import com.alvitra.sdo.operation.BroadcastSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.ReservedNames;
import com.alvitra.sef.dispatcher.ReservedSubjects;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.dispatcher.ServiceMFSession;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.parameter.DataspaceVariableReferenceParameter;
import com.alvitra.slex.lang.parameter.DateParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.trie.Trie;
import com.alvitra.slex.lang.value.AbstractStatementValueList;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Generic over the callable type that activate stores and that the native-context check and the
 * completion trie consult.
 */
public abstract class AbstractDSLOperation<T extends SLCallable> implements Operation<T> {

	/**
	 * Null until a subclass calls createDSLSyntax; getName, the visibility checks, parsing and
	 * completion all dereference it.
	 */
	protected DSLStatementSyntax syntax;
	/**
	 * Null until activate; isNativeContext calls it whenever the session is non-null and not
	 * instant.
	 */
	protected T callable;

	/**
	 * Needed by completion commands, lookups by name and tag notifications; set through
	 * setProvider.
	 */
	protected DSLProvider<T> provider;
	/**
	 * When true, completion suggestions keep the order in which the completion commands returned
	 * them instead of the prefix tree's own order.
	 */
	protected boolean preserveCompletionOrder = false;
	
	/**
	 * Read by isAdministrativeVisible on every check and by createDSLSyntax to tag the grammar.
	 */
	private boolean isAdministrative;
	/**
	 * Only consulted when createDSLSyntax runs, where it decides whether the diagnostic tag is
	 * added.
	 */
	private boolean isDiagnostic;

	/**
	 * Required for visibility in any foreign context, dataspace or service.
	 */
	private boolean isExportable = false;
	/**
	 * Null means every dataspace type is accepted; once created, only the listed types are.
	 */
	private Set<DataspaceType> exportableDataspaceTypes;

	protected AbstractDSLOperation() { this(false, false); }
	/**
	 * Both flags must be known before createDSLSyntax, which turns them into tags.
	 */
	protected AbstractDSLOperation(boolean isAdministrative, boolean isDiagnostic) {
		this.isAdministrative = isAdministrative;
		this.isDiagnostic = isDiagnostic;
	}

	@Override
	public DSLStatementSyntax getDSLSyntax() { return syntax; }
	protected void createDSLSyntax(String alias) { createDSLSyntax(alias, false); }
	/**
	 * Replaces any earlier grammar, so tags added before this call are lost. With setAction the
	 * action is the upper-cased alias, e.g. "list" gives "LIST".
	 */
	protected void createDSLSyntax(String alias, boolean setAction) {
		syntax = new DSLStatementSyntax(alias);
		if (setAction) syntax.setAction(alias.toUpperCase());
		if (isAdministrative) syntax.addTag(OperationTag.administrative);
		if (isDiagnostic) syntax.addTag(OperationTag.diagnostic);	
	}
	
	public T callable() { return callable; }
	
	/**
	 * Works only after createDSLSyntax, since the tag is written straight onto the grammar.
	 */
	public AbstractDSLOperation<T> setAdministrative(boolean isAdministrative) {
		this.isAdministrative = isAdministrative;
		syntax.addTag(OperationTag.administrative);
		return this;
	}

	/**
	 * Three conditions must all hold: the caller may see administrative operations, a diagnostic
	 * session sees only diagnostic-tagged operations, and the session is native or this operation
	 * is exported to its kind of context.
	 */
	@Override
	public boolean isVisible(MFSession session) { return isAdministrativeVisible(session) && isDiagnosticVisible(session) && (isNativeContext(session) || isVisibleInForeignContexts(session)); }	
	@Override
	public boolean isVisible(MFSession session, SLStatement statement) { return isVisible(session); }
	@Override
	public boolean isVisibleForExecution(MFSession session) { return isVisible(session); }
	
	/**
	 * Non-administrative operations pass for every session; administrative ones need a session
	 * whose owner is an administrator, so a null session fails.
	 */
	protected boolean isAdministrativeVisible(MFSession session) { return !isAdministrative || (session != null && session.getOwner() != null && session.getOwner().isAdministrator()); }
	/**
	 * A null or non-diagnostic session passes; a diagnostic session only sees operations whose
	 * grammar carries the diagnostic tag.
	 */
	protected boolean isDiagnosticVisible(MFSession session) { return session == null || !session.isDiagnostic() || syntax.containsTag(OperationTag.diagnostic); }	
	/**
	 * Null and instant sessions count as native without asking the callable.
	 */
	protected boolean isNativeContext(MFSession session) { return session == null || session.isInstant() || callable.isNativeContext(session); }
	protected boolean isVisibleInForeignContexts(MFSession session) { return isVisibleInDataspaceContext(session) || isVisibleInServiceContext(session); }
	/**
	 * Virtual-server dataspace sessions are excluded. With no type set every dataspace qualifies;
	 * otherwise the entity behind the session context is cast to AbstractDataspace and its type
	 * must be in the set.
	 */
	protected boolean isVisibleInDataspaceContext(MFSession session) { return session instanceof DataspaceMFSession && ! ((DataspaceMFSession) session).isVirtualServer() && isExportable() && (exportableDataspaceTypes == null || exportableDataspaceTypes.contains(((AbstractDataspace)session.getContext().getEntity()).getDataspaceType())); }
	protected boolean isVisibleInServiceContext(MFSession session) { return session instanceof ServiceMFSession && isExportable(); }	
	
	public AbstractDSLOperation<T> setExportable() { isExportable = true; return this; }
	/**
	 * Types accumulate over repeated calls. Called with no arguments, it leaves an empty, non-null
	 * set, so no dataspace type matches while service contexts still do; the no-argument overload
	 * instead leaves the set null, accepting every type.
	 */
	public AbstractDSLOperation<T> setExportable(DataspaceType... dataspaceTypes) {
		setExportable();
		if (exportableDataspaceTypes == null) exportableDataspaceTypes = new HashSet<>();
		exportableDataspaceTypes.addAll(Arrays.asList(dataspaceTypes));
		return this;
	}
	@Override
	public boolean isExportable() { return isExportable; }
	
	@Override
	public void activate(T callable) { this.callable = callable; }
	
	@Override
	public SLResponse invoke(DSLStatement dslStatement, MFSession session) throws Exception {
		resolveDataspaceVariableReferences(session, dslStatement);
		return SLOperationLogger.invokeWithLoggerWrap(session, () -> invoke(convertDslToSl(dslStatement), session, -1L), false);
	}
	
	/**
	 * Without a session nothing is substituted and reference parameters keep their raw text. A
	 * variable whose value is null becomes the text "null" through String.valueOf.
	 */
	private void resolveDataspaceVariableReferences(MFSession session, DSLStatement dslStatement) throws Exception {
		if (session == null) return;
		for (String parameter : dslStatement.listParameters()) {
			StatementParameterValue parameterValue = dslStatement.getParameter(parameter);
			if (parameterValue.isDataspaceReference()) {
				Object variableValue = DataspaceVariableReferenceParameter.getVariableValue(session, parameterValue.getValue());
				parameterValue.setValue(String.valueOf(variableValue));				
			}
		}
	}
	
	/**
	 * Three outcomes. A row-set response has the other nodes' rows appended to it and is returned;
	 * otherwise, when useBroadcastResponse is true, a fresh broadcast response gathers one entry
	 * per node, the receiving node first; otherwise the other nodes' responses are dropped.
	 */
	public SLResponse processBroadcastResponse(String receivingNodeName, SLResponse receivingNodeResponse, Map<String, Object> broadcastResponses) throws Exception {
		if (receivingNodeResponse.getRowSet() != null) {
			addBroadcastRowSets(receivingNodeResponse, broadcastResponses);
			return receivingNodeResponse;
		}		
		if (useBroadcastResponse()) {	
			BroadcastSLResponse broadcastResponse = new BroadcastSLResponse();
			broadcastResponse.setPrefix(getBroadcastResponsePrefix());
			addBroadcastValue(receivingNodeName, receivingNodeResponse, broadcastResponse);
			// Each entry of the map becomes a value: an SLResponse is summarised by
			// addBroadcastValue, a Throwable is stored as it is, and anything else, including
			// null, becomes a "Response not received." exception.
			if (broadcastResponses != null) broadcastResponses.forEach((nodeName, response) -> {
				if (response instanceof SLResponse) addBroadcastValue(nodeName, (SLResponse) response, broadcastResponse);
				else if (response instanceof Throwable) broadcastResponse.addValue(nodeName, response);
				else broadcastResponse.addValue(nodeName, new Exception("Response not received."));
			});
			return broadcastResponse;	
		}
		return receivingNodeResponse;
	}
	
	/**
	 * Entries that are not SLResponse objects, such as exceptions from failed nodes, contribute no
	 * rows.
	 */
	protected void addBroadcastRowSets(SLResponse receivingNodeResponse, Map<String, Object> broadcastResponses) throws Exception {
		if (receivingNodeResponse.getRowSet() != null && broadcastResponses != null) {
			for (Map.Entry<String, Object> response : broadcastResponses.entrySet()) {
				if (response.getValue() instanceof SLResponse)
					addBroadcastRowSet((SLResponse) response.getValue(), receivingNodeResponse.getRowSet());
			}
		}
	}
	
	protected void addBroadcastRowSet(SLResponse response, RowSet result) throws Exception {
		result.addAll(response.getRowSet());	
	}
	
	/**
	 * A successful response yields its text or the word "OK"; a failed one yields its exception,
	 * or a new exception carrying its text when it has none.
	 */
	protected void addBroadcastValue(String nodeName, SLResponse response, BroadcastSLResponse broadcastResponse) {
		broadcastResponse.addValue(nodeName, 
						response.isOK() ? 
								(response.getText() != null ? response.getText() : "OK")
								:
								(response.getException() != null ? response.getException() : new Exception(response.getText())));		
	}
	

	/**
	 * 
	 * @return true if statement executed in broadcast mode and result should be a broadcast response
	 * 
	 */
	protected boolean useBroadcastResponse() { return false; }
	
	/**
	 * 
	 * @return prefix to identify a response being added to the broadcast response
	 * 
	 */
	protected String getBroadcastResponsePrefix() { return null; }

	@Override
	public DSLStatement parseDsl(String statement, MFSession session) throws ParsingException {
		// Any failure from the grammar, whatever its type, is rewrapped so the message carries
		// both the cause chain and the operation's syntax.
		try { return syntax.parse(statement); } 
		catch (Exception e) { throw new ParsingException(getSyntaxErrorMessage(e, session), this); }
	}

	@Override
	public DSLStatement parseDsl(String statement) throws ParsingException { return parseDsl(statement, null); }
	
	protected String getSyntaxErrorMessage(Exception error, MFSession session) {
		return getSyntaxErrorMessage(Utils.formatExceptionWithUnrepeatedCauses(error, "\n"), session); 
	}	
	
	public String getSyntaxErrorMessage(String errorMessage) { return getSyntaxErrorMessage(errorMessage, null); }
	public String getSyntaxErrorMessage(String errorMessage, MFSession session) {
		return getSyntaxErrorMessage(getSyntax(session), errorMessage, session); 
	}
	
	public static String getSyntaxErrorMessage(Operation<?> operation, String errorMessage) {
		return getSyntaxErrorMessage(operation.getSyntax(null), errorMessage, null); 
	}

	/**
	 * Output is the indented error, a blank line, the heading "Syntax:", another blank line, then
	 * the indented syntax text.
	 */
	protected static String getSyntaxErrorMessage(String syntax, String errorMessage, MFSession session) {
		StringBuilder syntaxError = new StringBuilder();
		HelpDSLOperation.printWithIndention(syntaxError, null, errorMessage, null);
		syntaxError.append("\n\nSyntax:\n\n");
		HelpDSLOperation.printWithIndention(syntaxError, null, syntax, null);
		return syntaxError.toString();
	}
	
	@Override
	public SLStatement parse(String statement, MFSession session) throws ParsingException {
		DSLStatement dsl = parseDsl(statement, session); 
		try { resolveDataspaceVariableReferences(session, dsl); } 
		catch (Exception e) { throw new ParsingException(Utils.formatExceptionWithUnrepeatedCauses(e)); }
		return convertDslToSl(dsl);
	}
	
	public abstract SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException;
	
	@Override
	public DSLCompletion completeDsl(String command, MFSession session, SuggestionGroup suggestionGroup) {
		DSLCompletion completion = completeFirstParameter(command, session);
		if (completion == null) {
			if (command.equalsIgnoreCase(getName()) && !syntax.isNoSpacesAfter()) 
				completion = new DSLCompletion().setCompletion(new TokenSuggestion(command + " ", suggestionGroup != null ? suggestionGroup : SuggestionGroup.OPERATION).setOffset(command.length()));
			else {
				// The operations named exactly "set" and "help" get no grammar completion here, so
				// they return null.
				if (!getName().equals("set") && !getName().equals("help"))
					completion = completeSyntax(command, session);
			}
		}
		return completion;
	}

	/**
	 * Returns null when the grammar gives no completion commands, or when nothing has been typed
	 * for the parameter and the command does not yet end in a space. Otherwise it runs each
	 * command, builds a prefix tree from the collected strings, and completes the typed fragment.
	 */
	private DSLCompletion completeFirstParameter(String command, MFSession session) {
		DSLStatementSyntax.DSLStatementCompletion comp = syntax.completeFirstParameter(command);
		if (comp == null || comp.completionCommands == null || comp.completionCommands.isEmpty() || (comp.scriptToComplete.isEmpty() && !command.endsWith(" "))) return null;

		List<String> completions = new ArrayList<>();

		doFillCompletionsList(comp, session, completions);

		// The default doInternalParseCompletionResponse adds nothing, so completion by command
		// results only works in subclasses that override it.
		if (completions.isEmpty()) return null;

		PrefixTree<Object> prefixTree = new PrefixTree<>(true);
		// A single shared placeholder value is enough because only the keys of the tree are used
		// for matching.
		Object object = new Object();

		for (String completion : completions) {
			prefixTree.add(completion, object);
		}

		@SuppressWarnings("resource")
		PrefixTreeCompleter<Object> completer = new PrefixTreeCompleter<>(prefixTree);

		if (preserveCompletionOrder) {
			completer.setOrderedValues(completions);
		}

		DSLCompletion completion = completer.completeDsl(comp.scriptToComplete);
		if (completion != null) {
			// When exactly one candidate remains it becomes the completion itself rather than a
			// one-entry list.
			completion.moveSingleSuggestionToCompletion();
		}

		return completion;
	}

	/**
	 * When the grammar trie has no suggestion, the text is fully parsed: a parse error becomes a
	 * completion carrying that exception, and a clean parse leaves the result null.
	 */
	private DSLCompletion completeSyntax(String command, MFSession session) {
		Trie completionTrie = syntax.buildTrie();

		DSLCompletion completion = completionTrie.complete(command, callable, session, this);
		if (completion == null) {
			try { validateDsl(command, session); } catch (Exception exception) { completion = new DSLCompletion(exception); }
		}
		return completion;
	}
	
	private void validateDsl(String statement, MFSession session) throws FabricException {
		syntax.parse(statement);
	}
	
	/**
	 * Failed responses, responses carrying an exception, and null results from
	 * doGetCompletionCommandResponse are skipped, so one failing command does not stop the others.
	 */
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		for (String cmd : comp.completionCommands) {
			SLResponse queryResponse = doGetCompletionCommandResponse(cmd, session);

			if (queryResponse != null && queryResponse.isOK() && queryResponse.getException() == null) {
				doInternalParseCompletionResponse(queryResponse, completions);
			}
		}
	}

	protected void setPreserveCompletionOrder() { preserveCompletionOrder = true; }

	/**
	 * Parses the command through the provider and runs it with 5000 as the third argument. A null
	 * statement or a ParsingException is logged and gives null; provider must already be set.
	 */
	protected SLResponse doGetCompletionCommandResponse(String cmd, MFSession session) {
		try {
			SLStatement statement = provider.parse(cmd, session);
			if (statement != null) {
				return provider.invoke(statement, session, 5 * 1000l);
			} else {
				Trace.logError(this, "Parsing completion command '" + cmd + "' failed.");
			}
		} catch (ParsingException e) {
			Trace.logException(this, e, true);
		}
		return null;
	}

	protected void doInternalParseCompletionResponse(SLResponse queryResponse, List<String> completions) { }

	public boolean isCompleted(String commandToCheck) { return false; }	
	
	/**
	 * Adapter that ignores the full script and the callable and hands only the fragment being
	 * completed and the session to doGetCompletions.
	 */
	public static abstract class AbstractCompletionAdviser<T> implements CompletionAdviser<T> {
		@Override
		public List<String> getCompletions(String script, String scriptToComplete, T callable, MFSession session) {
			return doGetCompletions(scriptToComplete, session); 
		}
		@Override
		public boolean isCaseSensitive() { return true; }
		protected abstract List<String> doGetCompletions(String scriptToComplete, MFSession session);
	}

	@SuppressWarnings("unchecked")
	public void setProvider(DSLProvider<T> provider) { this.provider = provider; }

	@Override
	public String getName() { return syntax.getName(); }
	@Override
	public String getAlias() { return syntax.getAlias(); }
	@Override
	public String getHiddenAlias() { return syntax.getHiddenAlias(); }
	@Override
	public Set<String> getTags(MFSession session) { return syntax.getTags(); }
	@Override
	public void addTag(String tag) { 
		tag = tag.toLowerCase().trim(); 
		if (! syntax.containsTag(tag)) {
			syntax.addTag(tag);
			if (provider instanceof AbstractDSLProvider) ((AbstractDSLProvider)provider).onTagAdd(tag, this);
		}
		}
	@Override
	public String getDescription(MFSession session) { return syntax.getDescription(); }
	@Override
	public String getSyntaxDescription(MFSession session) { return syntax.getSyntaxDescription(); }
	@Override
	public String getSyntax(MFSession session) { return syntax.getSyntax(); }
	@Override
	public String getExamples(MFSession session) { return syntax.getExamples(); }
	@Override
	public String getInitialVersion() { return syntax.getInitialVersion(); }
	@Override
	public String getStatus() { return syntax.getStatus(); }

	protected static boolean isFromSlangTool(MFSession session) { return session != null && session.isFromSlangTool(); }

	public static String skipNull(Object value) { return value == null ? "" : value.toString(); }

	protected Operation<T> getOperation(String name) { return provider != null ? provider.lookupOperation(name) : null; }
	
	
	/**
	 * Every column is typed STRING; use addGenericColumn for columns of type OTHER.
	 */
	public static RowMetaData createResultDescriptor(String... descriptorColumns) {
		RowMetaData result = new RowMetaData();
		for (String col : descriptorColumns) addColumn(result, col);
		return result;
	}
	
	public static RowMetaData createSimpleResultDescriptor() { return createResultDescriptor("Property", "Value"); }
	
	public static void addColumn(RowMetaData descriptor, String name) { descriptor.addColumn(name, SQLType.STRING); }
	
	public static void addGenericColumn(RowMetaData descriptor, String name) { descriptor.addColumn(name, SQLType.OTHER); }
	
	/**
	 * A SQLException from addToRowSet is caught and not passed on, so the caller cannot tell
	 * whether the row was added.
	 */
	public static void add(RowSet rowset, Object... object) { try { rowset.addToRowSet(object); } catch (SQLException exc) {} } 
	
	public static void addValues(RowSet rowset, Object... object) { try { rowset.addToRowSet(object); } catch (SQLException exc) {} }
	
	/**
	 * Holds a column value only when the condition is true; the supplier is not called otherwise.
	 * A supplier that returns null also leaves the value absent.
	 */
	public static class OptionalValue {
		private Object value = null;
		public OptionalValue(boolean condition, Supplier<Object> getter) { if (condition) value = getter.get(); } 
		protected boolean isPresent() { return value != null; }
	}

	public static class OperationResult {
		
		private RowSet rowSet;

		public OperationResult(RowMetaData descriptorColumns) {
			rowSet = new RowSet(descriptorColumns);
		}
		
		/**
		 * Absent OptionalValues are removed and present ones unwrapped before the row is added.
		 * For example add("a", new OptionalValue(false, s), "b") adds the two-column row "a", "b",
		 * so the row is shorter than the descriptor whenever a value is absent.
		 */
		public OperationResult add(Object... value) {
			addValues(rowSet, Arrays.stream(value)
				.filter(val -> !(val instanceof OptionalValue) || ((OptionalValue)val).isPresent())
				.map   (val ->  (val instanceof OptionalValue) ? ((OptionalValue)val).value : val)
				.toArray());
			return this;
		}
		
		public SLResponse getResponse(){
			return new SLResponse(rowSet);
		}
		
		/**
		 * Adds one last row and then wraps the same row set; every response from this result
		 * shares that row set.
		 */
		public SLResponse getResponse(Object... value) {
			add(value);
			return new SLResponse(rowSet);
		}
		
	}
	
	public interface FeedbackInvoker {
		MFSession getMFSession();
		ProgressMonitor getProgressMonitor();
		void addFeedback(String feedback);
		void addOK();
		void addWarning(String warning);
		void addLongFeedback(String feedback);
		void completeLongFeedback();
	}
	
	protected void raiseSLMessage(String message, MFSession session) { doRaiseSLMessage(new SLMessage(message, session)); }
	
	protected void raiseSLMessageError(String message, MFSession session) { raiseSLMessage(message, false, session); }
	
	protected void raiseSLMessageError(Throwable throwable, MFSession session) { doRaiseSLMessage(new SLMessage(throwable, session)); }
	
	protected void raiseSLMessageWarning(String message, MFSession session) { raiseSLMessageWarning("", message, session); }
	
	/**
	 * The preceding text is placed before the "WARNING: " marker, e.g. "\n" and "disk low" give
	 * "\nWARNING: disk low".
	 */
	protected void raiseSLMessageWarning(String precedingMessage, String message, MFSession session) { doRaiseSLMessage(new SLMessage(precedingMessage + "WARNING: " + message, SLMessage.Type.WARNING, session)); }
	
	protected void raiseSLMessage(String message, boolean result, MFSession session) { doRaiseSLMessage(new SLMessage(message, result, session)); }
	
	protected void doRaiseSLMessage(SLMessage message) { 
		// no-op by default; subclasses that deliver SL messages override this
	}

	/**
	 * Inner class bound to the enclosing operation, so every feedback line is raised through that
	 * operation's doRaiseSLMessage. Exceptions while raising are logged, never thrown.
	 */
	public class AsyncFeedbackInvoker implements FeedbackInvoker, Closeable {
		private MFSession session;
		private ProgressMonitor progressMonitor;
		/**
		 * The monitor is started and then put to sleep at once, so no progress dots appear until
		 * addLongFeedback wakes it.
		 */
		public AsyncFeedbackInvoker(MFSession session) throws Exception {
			this.session = session;
			progressMonitor = new ProgressMonitor(AbstractDSLOperation.this, session);
			progressMonitor.start();
			progressMonitor.sleep();
		}
		@Override
		public MFSession getMFSession() { return session; }
		@Override
		public ProgressMonitor getProgressMonitor() { return progressMonitor; }
		@Override
		public void addFeedback(String feedback) {
			try { AbstractDSLOperation.this.raiseSLMessage(feedback, session); } catch (Exception exc) { Trace.logException(AbstractDSLOperation.this, exc, true); }
		}
		@Override
		public void addOK() { addFeedback(" OK\n"); }
		@Override
		public void addWarning(String warning) {
			try { AbstractDSLOperation.this.raiseSLMessageWarning(warning, session); } catch (Exception exc) { Trace.logException(AbstractDSLOperation.this, exc, true); }
		}
		@Override
		public void addLongFeedback(String feedback) {
			addFeedback(feedback);
			Utils.sleep(50);
			progressMonitor.wakeUp();
		}
		@Override
		public void completeLongFeedback() { progressMonitor.sleep(); addOK(); }
		@Override
		public void close() throws IOException {
			if (progressMonitor != null) {
				progressMonitor.stop();
				progressMonitor = null;
			}
		}		
	}
	
	/**
	 * Worker whose only action is to raise a single "." message through the operation for the
	 * session each time it executes.
	 */
	public static class ProgressMonitor extends MonitorWorker {
		private AbstractDSLOperation operation;
		private MFSession session;
		public ProgressMonitor(AbstractDSLOperation operation, MFSession session) throws FabricException {
			// The description is built from the operation's name, so the operation's grammar must
			// already exist.
			super("FSYS:SLANG.ProgressMonitor", "Monitors a current progress of '" + operation.getName() + "' operation.", 1000);
			this.operation = operation;
			this.session = session;
		}
		@Override
		protected void doExecute() throws FabricException {
			operation.raiseSLMessage(".", session);
		}
	}
	
	protected static Pattern compilePattern(String regex) throws Exception { 
		// Null gives a null pattern, meaning no filtering; an invalid regex is rethrown as a
		// FabricException carrying the original message.
		try { return (regex != null ? Pattern.compile(regex) : null); } catch (Exception exc) { throw new FabricException(exc.getMessage()); }  
	}
	
	protected static Pattern compileExtendedPattern(String extendedRegex) throws Exception { 
		// Each % becomes .*, e.g. "ab%c" compiles as "ab.*c"; the rest is ordinary Java regex
		// syntax.
		return (extendedRegex != null ? compilePattern(extendedRegex.replace("%", ".*")) : null);
	}
	
	/**
	 * An absent LIKE parameter gives a null pattern rather than one that matches everything.
	 */
	protected static Pattern compileExtendedLikePattern(DSLStatement dslStatement, String likeParameterName) throws Exception { 
		String extendedRegex = getLikeParameterValue(dslStatement, likeParameterName);
		return (extendedRegex != null ? compilePattern(extendedRegex.replace("%", ".*")) : null);
	}
	
	protected static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
	protected static final SimpleDateFormat SCHEDULER_DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a");
	// example: 12-30-2016 02:55:07 PM
	
	public static String formatCreationDate(File file) {
		long creationDate = FileIOUtils.getCreationTime(file);
		// A creation time of -1 from FileIOUtils is shown as "n/a".
		return ((creationDate != -1) ? formatDate(creationDate) : "n/a");
	}
	
	public static String formatDate(long date) { return formatDate(new Date(date)); }
	
	public static String formatDate(Date date) {
		// A null date prints as "n/a"; other dates use DateParameter's format.
		return (date != null ? DateParameter.formatDate(date) : "n/a");
	}
	
	public static String formatDateMillis(long date) { return formatDateMillis(new Date(date)); }
	
	public static String formatDateMillis(Date date) {
		return DateParameter.formatDateMillis(date);
	}
	
	/**
	 * True only when the flag is set and the session owner is an administrator; the session and
	 * its owner must be non-null.
	 */
	public static boolean isAll(boolean allParameter, MFSession session) { return allParameter && session.getOwner().isAdministrator(); }
	
	public static boolean isSystemComponent(ComponentModel model, String name) { 
		// Reserved names are system components for any model; other names count only for
		// dataspaces with a system dataspace name.
		return ReservedNames.isReserved(name) || model == ComponentModel.DATASPACE && isSystemDataspace(name);
	}
	
	public static boolean isSystemComponent(String model, String name) { 
		// Same rule keyed by model name; the dataspace case matches only the exact text of
		// DataspaceType.TSPACE's name, and model must be non-null.
		return ReservedNames.isReserved(name) || model.equals(DataspaceType.TSPACE.name()) && isSystemDataspace(name);
	}
	
	public static boolean isSystemComponent(String fullName) throws Exception {
		// Token 1 is used as the model and token 2 as the name, so the split must yield at least
		// three tokens.
		List<String> moderatorTokens = ModeratorUtils.splitComponentFullName(fullName); 
		return isSystemComponent(moderatorTokens.get(1), moderatorTokens.get(2)); 	
	}
	
	public static boolean isSystemDataspace(String name) { 
		// Matches system and LOB schema names, the exact names SDS, RDS and SCH, and any name
		// containing usr$ or qlt$ anywhere, e.g. "abcusr$1" matches.
		return SqlInvariants.isSystemSchemaName(name) || SqlInvariants.isLobsSchemaName(name) ||
				name.equals("SDS") || name.equals("RDS") || name.equals("SCH") || isSystemUserOrQuiltDataspace(name);  		
	}	
	
	private static boolean isSystemUserOrQuiltDataspace(String name) { 
		return name.contains("usr$") || name.contains("qlt$");   
	}
	
	public static boolean isReservedEvent(String id) { return ReservedSubjects.isReserved(id); }
	
	public static boolean isSystemEvent(String id) { return SystemEvents.isSystem(id) || SystemAdvisories.isSystem(id) || SystemExceptions.isSystem(id); }
	
	public static boolean isPredefinedEvent(String id) { return SystemEvents.isPredefined(id); }
	
	/**
	 * An event is a user event only when it is neither reserved, nor system, advisory or
	 * exception, nor predefined.
	 */
	public static boolean isNonUserEvent(String id) { return isReservedEvent(id) || isSystemEvent(id) || isPredefinedEvent(id); }
	public static boolean isUserEvent(String id) { return ! isNonUserEvent(id); }
	
	/**
	 * Whitelist consulted by isVisibleEvent; matching is by exact string, so
	 * "advisory.ds.metric.x" is not covered by "advisory.ds.metric".
	 */
	private static final Set<String> VISIBLE_SYSTEM_EVENTS = new HashSet<>();
	static {
		VISIBLE_SYSTEM_EVENTS.add("advisory.Runtime");
		VISIBLE_SYSTEM_EVENTS.add("advisory.Security");
		VISIBLE_SYSTEM_EVENTS.add("advisory.connection.StateChange");
		VISIBLE_SYSTEM_EVENTS.add("advisory.ds.metric");
		VISIBLE_SYSTEM_EVENTS.add("advisory.ds.notif");
		VISIBLE_SYSTEM_EVENTS.add("advisory.exec.EventTrigger");
		VISIBLE_SYSTEM_EVENTS.add("advisory.fabric.Exchange");
		VISIBLE_SYSTEM_EVENTS.add("advisory.fabric.Moderator");
		VISIBLE_SYSTEM_EVENTS.add("advisory.repository.ArtifactChange");
		VISIBLE_SYSTEM_EVENTS.add("advisory.service.metric");
		VISIBLE_SYSTEM_EVENTS.add("advisory.service.notif");
		VISIBLE_SYSTEM_EVENTS.add("advisory.stats.CpuThreshold");
		VISIBLE_SYSTEM_EVENTS.add("advisory.stats.DiskThreshold");
		VISIBLE_SYSTEM_EVENTS.add("advisory.stats.MemoryThreshold");
		VISIBLE_SYSTEM_EVENTS.add("advisory.component.StateChange");
		VISIBLE_SYSTEM_EVENTS.add("advisory.service.Call");
		VISIBLE_SYSTEM_EVENTS.add("event.Scheduler");
		VISIBLE_SYSTEM_EVENTS.add("event.Timer");
		VISIBLE_SYSTEM_EVENTS.add("event.ds.hdfs.job");
		VISIBLE_SYSTEM_EVENTS.add("event.xmpp.message");
		VISIBLE_SYSTEM_EVENTS.add("event.log.Trace");
		VISIBLE_SYSTEM_EVENTS.add("event.log.monitor.Stream");
	}
		
	public static boolean isVisibleEvent(String id) { return VISIBLE_SYSTEM_EVENTS.contains(id); }
	
	protected static Modifier createLikeModifier() { return createLikeModifier(false); }
	
	/**
	 * The default parameter name "LikePattern" matches the one read by the one-argument
	 * getLikeParameterValue.
	 */
	protected static Modifier createLikeModifier(boolean required) { return createLikeModifier("LikePattern", required); }	
	
	protected static Modifier createLikeModifier(String customName, boolean required) { 
		return new Modifier("LIKE", required).addParameter((SyntaxParameter) new StringParameter("Pattern").setName(customName)); 
	}
	
	protected static Modifier createLikeModifierWithUniqueName(String uniqueName, boolean required) { 
		// The modifier is named "LIKE_" plus the unique name while its parameter takes the unique
		// name itself, so read it with getLikeParameterValue(statement, uniqueName); several LIKE
		// clauses can then coexist.
		return createLikeModifier(uniqueName, required).setName("LIKE_" + uniqueName); 
	}
	
	protected static String getLikeModifierDescription(String indent, String newLine) { 
		return indent + "Parameter Pattern should be put in quotes. It is a standard Java regular expression.\n" + 
			   indent + "In addition to the standard Regexp, the symbol % is used as alias for .* rule." + newLine;		
	}
	
	protected static String getLikeParameterValue(DSLStatement statement) { return getLikeParameterValue(statement, "LikePattern"); }
	protected static String getLikeParameterValue(DSLStatement statement, String likeParameterName) { 
		// Returns null when the parameter was not supplied.
		return statement.existsParameter(likeParameterName) ? statement.getParameter(likeParameterName).getValue() : null; 
	}
	
	public static enum PropertyTypes { ALL, NO_BOOLEAN, NUMERIC_ONLY }

	protected CompoundModifier createPropertyNameModifier(String parameterName) {
			return new CompoundModifier("PropertyModifier")
				   .addParameter(new IdentifierParameter(parameterName));
	}
	
	protected ChoiceModifier createPropertyTypeModifier(String propertyTypeName) { return createPropertyTypeModifier(propertyTypeName, PropertyTypes.ALL); }
	
	protected ChoiceModifier createPropertyTypeModifier(String propertyTypeName, PropertyTypes propertyTypeSelection) {
			// DATE and DECIMAL are excluded in every selection because they need extra arguments
			// and are added as separate modifiers; "Int" is added as a short form that
			// parseTypeAndFormat maps to INTEGER.
			return new ChoiceModifier(propertyTypeName)
				   .addPossibleValuesExcept(PropertyValue.Type.class, getExcludedPropertyTypes(propertyTypeSelection))
				   .addPossibleValue("Int")
				   .setCompactSyntax(getCompactSyntax(propertyTypeSelection));
	}
	
	/**
	 * Builds the choice, adds a decimal modifier with optional precision and scale and, if asked,
	 * a date modifier with an optional format, then rewrites the compact syntax to list them.
	 */
	protected ChoiceModifier createPropertyTypeModifierExtended(PropertyTypes propertyTypeSelection, boolean addDate, String newLine, boolean required) {
		ChoiceModifier propertyType = createPropertyTypeModifier("Type", propertyTypeSelection);
		propertyType.addModifier(createBigDecimalPropertyModifier(false)); 
		if (addDate) propertyType.addModifier(createDateModifier()); 
		// Replaces the closing brace, e.g. ALL with no date and null newLine gives "{ boolean |
		// ... | string | decimal [(&lt;Precision&gt;, &lt;Scale&gt;)] }". The angle brackets are
		// written as HTML entities.
		propertyType.setCompactSyntax(
			propertyType.getSyntax().replace("}", (newLine != null ? "|\n" + newLine : "| ") + 
				"decimal [(&lt;Precision&gt;, &lt;Scale&gt;)]" + (addDate ? " | date [('&lt;Format&gt;')]" : "") + " }"));
		propertyType.setRequired(required);
		// An optional choice is shown wrapped in square brackets.
		if (!required) propertyType.setCompactSyntax("[" + propertyType.getSyntax() + "]");
		return propertyType;
	}
	
	/**
	 * The three arrays grow stricter: ALL removes DATE and DECIMAL, NO_BOOLEAN also BOOLEAN,
	 * NUMERIC_ONLY also STRING.
	 */
	private final static Object[] EXCLUDED_TYPES = new Object[] { PropertyValue.Type.DATE, PropertyValue.Type.DECIMAL };
	private final static Object[] EXCLUDED_TYPES_NO_BOOLEAN = new Object[] { PropertyValue.Type.DATE, PropertyValue.Type.DECIMAL, PropertyValue.Type.BOOLEAN };
	private final static Object[] EXCLUDED_TYPES_NUMERIC_ONLY = new Object[] { PropertyValue.Type.DATE, PropertyValue.Type.DECIMAL, PropertyValue.Type.BOOLEAN, PropertyValue.Type.STRING };

	private Object[] getExcludedPropertyTypes(PropertyTypes propertyTypeSelection) {
		switch (propertyTypeSelection) {
			case ALL: return EXCLUDED_TYPES;
			case NO_BOOLEAN: return EXCLUDED_TYPES_NO_BOOLEAN;
			case NUMERIC_ONLY: return EXCLUDED_TYPES_NUMERIC_ONLY;
			default: throw new RuntimeException("Invalid PropertyTypeSelection!"); 
		}
	}
	
	/**
	 * Each string lists, in lower case, the types left by the matching exclusion array, with int
	 * standing in for INTEGER.
	 */
	private final static String COMPACT_SYNTAX = "{ boolean | byte | short | int | long | float | double | string }";
	private final static String COMPACT_SYNTAX_NO_BOOLEAN = "{ byte | short | int | long | float | double | string }";
	private final static String COMPACT_SYNTAX_NUMERIC_ONLY = "{ byte | short | int | long | float | double }";

	private String getCompactSyntax(PropertyTypes propertyTypeSelection) {
		switch (propertyTypeSelection) {
			case ALL: return COMPACT_SYNTAX;
			case NO_BOOLEAN: return COMPACT_SYNTAX_NO_BOOLEAN;
			case NUMERIC_ONLY: return COMPACT_SYNTAX_NUMERIC_ONLY;
			default: throw new RuntimeException("Invalid PropertyTypeSelection!"); 
		}
	}
	
	/**
	 * The two set elements are read by position in parseTypeAndFormat: element 0 must hold
	 * "precision" and element 1 "scale".
	 */
	protected CompoundModifier createBigDecimalPropertyModifier(boolean required) {
		return new CompoundModifier("BigDecimalCompound") 
			   .addModifier((AbstractModifier) new Modifier("Decimal").setAlias("BigDecimal")) 
			   .addModifier(((SetModifier) new SetModifier("PrecisionSet").setRequired(required))
				   .addModifier((AbstractModifier) new Modifier()
						   		.addParameter(new IntegerParameter("precision")))
				   .addModifier((AbstractModifier) new Modifier()
						   		.addParameter(new IntegerParameter("scale"))));
	}

	/**
	 * The optional set's first element holds the "Format" parameter that getFormat reads.
	 */
	protected CompoundModifier createDateModifier() {
		return new CompoundModifier()
			   .addModifier(new Modifier("Date"))
			   .addModifier(((SetModifier) new SetModifier("FormatSet").setRequired(false))
				   .addModifier((AbstractModifier) new Modifier().addParameter(new StringParameter("Format"))));
	}
	
	protected RepeatableModifier wrapToRepeatable(AbstractModifier modifier) {
		// The repeatable wrapper is named after the inner modifier plus "line", e.g. "Prop"
		// becomes "Propline".
		return new RepeatableModifier(modifier.getName() + "line").addModifier(modifier);
	}
	
	protected static PropertyType getPropertyType(String propertyType) throws Exception {
		// Apart from the short form "int", matching follows Enum.valueOf and is case-sensitive, so
		// "INTEGER" works but "integer" fails as an invalid property type; "DATE" maps to null.
		try { return propertyType.equalsIgnoreCase("int") ? PropertyType.Integer : PropertyValue.Type.toPropertyType(propertyType); } 
		catch (IllegalArgumentException exc) { throw new FabricException("Invalid property type '" + propertyType + "'."); }
	}
	
	public static class PropertyValue {
		public static enum Type {
			STRING, BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, DECIMAL, DATE;
			/**
			 * Returns null for null or for any class not listed; the checks are exact instanceof
			 * tests on the boxed types.
			 */
			public static Type resolveType(Object value) {
				if (value instanceof String) return STRING;
				if (value instanceof Boolean) return BOOLEAN;
				if (value instanceof Byte) return BYTE;
				if (value instanceof Short) return SHORT;
				if (value instanceof Integer) return INTEGER;
				if (value instanceof Long) return LONG;
				if (value instanceof Float) return FLOAT;
				if (value instanceof Double) return DOUBLE;
				if (value instanceof BigDecimal) return DECIMAL;
				if (value instanceof Date) return DATE;
				return null;
			}
			/**
			 * DATE has no PropertyType counterpart and maps to null, so callers must handle dates
			 * separately.
			 */
			public PropertyType toPropertyType() {
				switch (this) {
					case STRING: 	return PropertyType.String;
					case BOOLEAN: 	return PropertyType.Boolean;
					case BYTE:	 	return PropertyType.Byte;
					case SHORT: 	return PropertyType.Short;
					case INTEGER:  	return PropertyType.Integer;
					case LONG:	  	return PropertyType.Long;
					case FLOAT:	   	return PropertyType.Float;
					case DOUBLE:   	return PropertyType.Double;
					case DECIMAL:   return PropertyType.BigDecimal;
					case DATE:    	return null; 
					default:    	return null; 
				}
			}
			public static PropertyType toPropertyType(String type) { return Type.valueOf(type).toPropertyType(); }			
			/**
			 * Capitalises the lower-cased name, e.g. INTEGER prints as "Integer"; used in the
			 * error text of parseValueTyped.
			 */
			public String toPrintString() { return StringUtils.toCapitalized(name().toLowerCase()); }
		}
		private Type type;
		private String value;
		private Integer precision;
		private Integer scale;
		private String format;
		public PropertyValue(String value) { this.value = value; }
		/**
		 * Copies type, precision, scale and format from an already-typed value, so several raw
		 * values can share one parsed type clause.
		 */
		public PropertyValue(String value, PropertyValue typedValue) {
			this(value);
			this.type = typedValue.type;
			this.precision = typedValue.precision;
			this.scale = typedValue.scale;
			this.format = typedValue.format;
		}
		public Type getType() { return type; }
		public boolean isTyped() { return type != null; }
		public String getValue() { return value; }
		/**
		 * Quoted means the text both starts and ends with a single quote.
		 */
		public boolean inQuotes() { return value.startsWith("'") && value.endsWith("'"); }
		/**
		 * Removes one quote at each end, e.g. "'abc'" becomes "abc"; unquoted text is returned
		 * unchanged.
		 */
		public String trimQuotes() { return (inQuotes() ? value.substring(1, value.length() - 1) : value); }
		public PropertyType toPropertyType() { return type.toPropertyType(); }
	}

	/**
	 * Checks Type, then Decimal, then Date; when none is present the value's type is left as it
	 * was. A Type token "int" maps to INTEGER, any other is upper-cased and looked up.
	 */
	protected void parseTypeAndFormat(AbstractStatementValueList statement, PropertyValue propertyValue) throws ParsingException {
		if (statement.existsModifier("Type")) {
			String typeToken = statement.getModifier("Type").getToken();
			propertyValue.type = typeToken.equalsIgnoreCase("int") ? PropertyValue.Type.INTEGER : PropertyValue.Type.valueOf(typeToken.toUpperCase());
		} else if (statement.existsModifier("Decimal")) {
			propertyValue.type = PropertyValue.Type.DECIMAL;
			if (statement.existsSet("PrecisionSet")) {
				StatementSetValue setValue = statement.getSet("PrecisionSet");
				propertyValue.precision = Integer.parseInt((setValue.getElement(0).getParameter("precision")).getValue());
				propertyValue.scale = Integer.parseInt((setValue.getElement(1).getParameter("scale")).getValue());
				// Precision must be 1 to 128 and scale 0 to precision, e.g. (10, 2) passes while
				// (5, 6) and (0, 0) are rejected.
				if (propertyValue.precision <= 0 || propertyValue.scale < 0 || propertyValue.precision > 128 || propertyValue.scale > propertyValue.precision) 
					throw new ParsingException("Invalid precision/scale specified for property '" + propertyValue.value + "'."); 
			} 	
		} else if (statement.existsModifier("Date")) {
			propertyValue.type = PropertyValue.Type.DATE;
			propertyValue.format = getFormat(statement);
		}
	}
	
	protected Object parseValue(PropertyValue propertyValue, boolean parseBoolean) throws Exception {
		// Typed values are converted by their type; untyped quoted values become strings without
		// quotes; untyped unquoted values are inferred as numbers, and as booleans when asked.
		return propertyValue.isTyped() ? parseValueTyped(propertyValue) 
									   : (propertyValue.inQuotes() ? propertyValue.trimQuotes() : parseValueNumeric(propertyValue.getValue(), parseBoolean));
	}
	
	/**
	 * With parseBoolean, "true" and "false" in any case become Booleans. Otherwise the first
	 * parser that succeeds wins: "42" gives Integer 42, "3000000000" overflows int and gives Long,
	 * "1.5" gives Double. Text no parser accepts raises an exception.
	 */
	protected static Object parseValueNumeric(String value, boolean parseBoolean) throws Exception {
		if (parseBoolean) {
			if (value.equalsIgnoreCase("true")) return true;
			if (value.equalsIgnoreCase("false")) return false;
		}  
		try { return Integer.parseInt(value); }
		catch (NumberFormatException nfe) {} 
		try { return Byte.parseByte(value); }
		catch (NumberFormatException nfe) {} 
		try { return Short.parseShort(value); }
		catch (NumberFormatException nfe) {} 
		try { return Long.parseLong(value); }
		catch (NumberFormatException nfe) {} 
		try { return Double.parseDouble(value); }
		catch (NumberFormatException nfe) {} 
		try { return Float.parseFloat(value); }
		catch (NumberFormatException nfe) {}
		try { return new BigDecimal(value); }
		catch (NumberFormatException nfe) { throw new Exception("Value '" + value + "' is invalid."); } 
	}

	protected Object parseValueTyped(PropertyValue propertyValue) throws Exception {
		try {
			// Only STRING insists on quotes; every other type strips optional quotes first, so
			// "'5'" typed as int still yields 5.
			if (propertyValue.type == PropertyValue.Type.STRING) checkStringValue(propertyValue);
			String value = propertyValue.trimQuotes();
			switch (propertyValue.type) {
				case STRING: 	return value;
				// Boolean.parseBoolean never fails: any text other than "true", ignoring case,
				// yields false.
				case BOOLEAN: 	return Boolean.parseBoolean(value);
				case BYTE: 		return Byte.parseByte(value);
				case SHORT: 	return Short.parseShort(value);
				case INTEGER: 	return Integer.parseInt(value);
				case LONG: 		return Long.parseLong(value);
				case FLOAT: 	return Float.parseFloat(value);
				case DOUBLE: 	return Double.parseDouble(value);
				// With precision, the value is first rounded to that many significant digits and
				// then to the scale, both half-up: "3.14159" with (5, 2) becomes 3.1416, then
				// 3.14.
				case DECIMAL:   return propertyValue.precision == null ? new BigDecimal(value) : 
												   new BigDecimal(value, new MathContext(propertyValue.precision)).setScale(propertyValue.scale, RoundingMode.HALF_UP); 
				case DATE:    	return parseDateValue(value, propertyValue.format); 
				default:    	throw new RuntimeException("Invalid PropertyValueType!");
			}
		} catch (NumberFormatException nfe) { throw new Exception(propertyValue.type.toPrintString() + " value '" + propertyValue.value + "' is invalid."); } 
	}

	protected static Date parseDateValue(String value, String format) throws Exception {
		// Without an explicit format the scheduler pattern is used. A parse failure becomes a
		// ParsingException; an invalid format pattern throws from the SimpleDateFormat constructor
		// and is not caught here.
		try { return (format != null ? new SimpleDateFormat(format) : SCHEDULER_DATE_FORMAT).parse(value); } 
		catch (ParseException exc) { throw new ParsingException(exc.getMessage()); }
	}
	
	protected static String getFormat(AbstractStatementValueList statement) { // for date value
		// Returns null when no format was given, which makes parseDateValue fall back to the
		// scheduler pattern.
		return (statement.existsSet("FormatSet") ? statement.getSet("FormatSet").getElement(0).getParameter("Format").getValue() : null);
	}
	
	protected void checkStringValue(PropertyValue propertyValue) throws Exception {
		// The error text is built with the operation's syntax appended, so the user sees how the
		// statement should look.
		if (!propertyValue.inQuotes()) 
			throw new ParsingException(getSyntaxErrorMessage("Value '" + propertyValue.value + "' is not a valid String. It must be in single quotes.")); 
	}
}
