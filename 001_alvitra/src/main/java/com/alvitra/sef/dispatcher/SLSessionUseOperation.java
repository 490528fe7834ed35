/*
 * Implements the USE statement, which moves an SL session between contexts: a node, a component, a
 * connection factory, a DropBox, a virtual server, the Activator, or back one level. The
 * constructor declares the grammar. convertDslToSl turns a parsed statement into a Definition, and
 * invoke applies that Definition to the SLSessionMFSession. doFillCompletionsList builds tab
 * completions from several sources: the moderator's nodes and components, the routed target, and
 * client-factory requests sent through the current accessor. All paths share the SLSessionImpl in
 * callable and the session's context, nodeContext, initialNodeContext and isSwitched state.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.NameManager;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.mf.operation.factory.DescribeConnectionFactoryOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.SLClientFactoriesMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * SL Session statement: <br>
 * USE
 */
public class SLSessionUseOperation extends AbstractDSLOperation<GenericSLSession> {

	public static final String NAME = "use";

	SLSessionUseOperation() {
		super();
		createDSLSyntax(NAME);

		syntax.setAction("USE");
		// The alternatives form one choice, so a statement carries exactly one of them. The names
		// set here (ComponentName, dropBoxName, serverName and the Rollback modifier) are the keys
		// convertDslToSl tests, so renaming one here breaks conversion.
		syntax.addModifier(new ChoiceModifier()
				.setSyntaxHint(SyntaxHint.SPACE)
				.addParameter(new ExpressionParameter("ComponentName")
                        .setEndDelimiterToCommandEnd()
						.setCompactSyntax("<NodeName> | [<NodeName>://]<ComponentType>.<ComponentName> | <FactoryType>.<FactoryName> | activator"))
				.addModifier(new Modifier("connection factory").addParameter(new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameParameter()))
				.addModifier(new Modifier("dropbox").addParameter(new IdentifierParameter("name").setName("dropBoxName")))
				.addModifier(new Modifier("server").addParameter(new IdentifierParameter("serverName")))
				.addModifier(new Modifier("..", "Rollback")));
		
        syntax.setDescription("Changes the current session context.");

        // The help text only describes the grammar above and must be kept in step with it by hand.
        String syntaxDescr = ""
		+ "use <NodeName>                                   - Changes the current session context to a context of the specified Fabric node.\n"
        + "use [NodeName://]<ComponentType>.<ComponentName> - Changes the current session context to a context of the specified Fabric component.\n"
		+ "use <FactoryType>.<FactoryName>                  - Changes the current session context to a context of the specified JDBC or Client connection factory.\n"
		+ "use connection factory <Type>.<Name>             - Changes the current session context to a context of the specified JDBC or Client connection factory.\n"
		+ "use dropbox <name>                               - Changes the current session context to a context of the specified DropBox.\n"
		+ "use activator                                    - Changes the current session context to a context of the Activator.\n"
		+ "use server <server name>                         - Changes the current dataspace context to a context of the specified virtual server.\n"
        + "use ..                                           - Changes the current session context to the previous node context.";

        syntax.setSyntaxDescription(syntaxDescr);
        
        String examples = ""
        + "use Node1\n"
        + "use TestService.Service1\n"
        + "use Node1://TestService.Service1\n"
        + "use tspace.Dataspace1\n"
        + "use Node1://tspace.Dataspace1\n"
        + "use MySQL.MyServer\n"
        + "use connection factory MySQL.MyServer\n"
        + "use dropbox Release\n"
        + "use activator\n"
        + "use server OpenCart\n"
        + "use .."
        ;

        syntax.setExamples(examples);
		
        syntax.addCompletionCommand("list nodes");
        syntax.addCompletionCommand("list components");
	}

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {

		// This cast sits outside the try, so a callable of another type throws instead of silently
		// yielding no completions.
		SLSessionImpl slSession = (SLSessionImpl)callable;

		// These three flags record which keyword the user has already typed, tested on the
		// normalized, lower-cased text. The trailing space matters: "server" alone sets nothing,
		// while "Server x" sets isVirtualServerSet. With "server " typed, none of the blocks below
		// add anything.
		boolean isConnectionFactorySet = ((comp.scriptToComplete != null) && (BufferUtils.normalizeCommand(comp.scriptToComplete).toLowerCase().startsWith("connection factory ")));
		boolean isVirtualServerSet = ((comp.scriptToComplete != null) && (BufferUtils.normalizeCommand(comp.scriptToComplete).toLowerCase().startsWith("server ")));
		boolean isDropBoxSet = ((comp.scriptToComplete != null) && (BufferUtils.normalizeCommand(comp.scriptToComplete).toLowerCase().startsWith("dropbox ")));

		try {
			if (!isConnectionFactorySet && !isVirtualServerSet && !isDropBoxSet) {

				// Adding components' names.

				Moderator moderator = slSession.owningConnection.getModerator();
				// Nodes and components are split into local and remote by comparing addresses with
				// this node. If the lookup fails, the resulting exception is caught at the end and
				// completion stops.
				FabricNodeReference localNode = moderator.lookupFabricNode(callable.getNodeName());

				// Adding remote nodes.
				completions.addAll(moderator.getFabricNodes().stream().filter(node -> !node.getFabricAddress().belongsToSameNode(localNode.getFabricAddress())).map(FabricNodeReference::getName).collect(Collectors.toList()));
				// This sorts the whole list so far, so node names lead the final order.
				Collections.sort(completions);

				List<String> localComponentNames = new ArrayList<>();
				List<String> remoteComponentNames = new ArrayList<>();

				for (ComponentReference component: moderator.getComponents(EventScope.INHERITED)) {

					// Only dataspaces and services are offered as USE targets.
					if (component.getModel() != ComponentModel.DATASPACE && component.getModel() != ComponentModel.SERVICE)
						continue;

					if (isSystemComponent(component.getName())) {
						// This component is an internal one. We don't export this component to the user.
						continue;
					}

					// Local components are listed without a node prefix. For dataspaces, the type
					// part is re-cased to match what was typed (see buildDataspaceComponentName).
					if (component.getAddress().belongsToSameNode(localNode.getFabricAddress())) {
						localComponentNames.add(buildDataspaceComponentName(component, comp.scriptToComplete));
					}
					else {
						// Remote components.
						String componentFullName = component.getName();
						if (component.getModel() == ComponentModel.DATASPACE 
								&& comp.scriptToComplete != null 
								&& comp.scriptToComplete.trim().length() > 0) {
							String nodeName = ModeratorUtils.extractNodeName(component.getName()) + "://";
							String prefix = comp.scriptToComplete.trim();
							if (prefix.length() > nodeName.length() && prefix.startsWith(nodeName)) {
								componentFullName = nodeName + buildDataspaceComponentName(component, prefix.substring(nodeName.length()));
							}
						}
						remoteComponentNames.add(componentFullName);
					}
				}

				// A routed session also asks its target for components. Each element is cast to
				// ComponentReference and counted as local. A null or non-list answer adds nothing.
				if (slSession.isRouted()) {
					SLResponse response = slSession.invokeRoutedRequest(new SetupRoutedSessionOperation.Definition(null, true));
					if (response.getObject() != null && (response.getObject() instanceof List<?>)) {
						localComponentNames.addAll(((List<?>)response.getObject()).stream().map(routedComponent -> buildDataspaceComponentName((ComponentReference) routedComponent, comp.scriptToComplete)).collect(Collectors.toList()));
					}
				}
				
				// The final order is: nodes, then sorted local components, then sorted remote
				// components, then activator, factories, DropBoxes, server and "..".
				// setPreserveCompletionOrder below relies on this order.
				Collections.sort(localComponentNames);
				Collections.sort(remoteComponentNames);
				completions.addAll(localComponentNames);
				completions.addAll(remoteComponentNames);

				// "activator" is offered only when the local node has the management role.
				if (moderator.getFabricNode().getRole() ==  FabricNodeRole.MANAGEMENT_NODE) {
					completions.add("activator");
				}
			}
			
			if (!isDropBoxSet && !isVirtualServerSet) {
				
				// Adding client factories.
				
				try {

					// A routed session with a current context queries that context's accessor.
					// Otherwise the request goes to the initial node context.
					AbstractComponentAccessor accessor = 
							(slSession.mfSession.isRouted() && slSession.mfSession.context != null) ? 
									slSession.mfSession.context.accessor : 
								slSession.mfSession.initialNodeContext.accessor;
	
					SLResponse response = accessor.invokeRequest(
							"e.sys.sl.ClientFactoriesMessage", 
							new SLClientFactoriesMessage(), 
							accessor.requestTimeout);
	
					// Each failure is thrown into the inner catch, which only logs it. A failed
					// factory lookup therefore still lets the DropBox block run.
					if (!response.isOK()) {
						throw response.getException() != null ? response.getException() : new Exception(response.getText());
					}
	
					if (response.getObject() == null) {
						throw new Exception("Response object is null.");
					}
	
					if (!(response.getObject() instanceof List<?>)) {
						throw new Exception("Response object is not a list.");
					}
	
					@SuppressWarnings("unchecked")
					List<Pair<String, String>> factories = (List<Pair<String, String>>)response.getObject();
	
					// The "connection factory" keyword is offered only when at least one factory
					// exists and the keyword is not already typed.
					if (!factories.isEmpty() && !isConnectionFactorySet) {
						completions.add("connection factory");
					}
	
					completions.addAll(
							factories
								.stream()
								.map(factory -> (isConnectionFactorySet ? "connection factory " : "") + factory.second)
								.collect(Collectors.toList()));
					
				} catch (Throwable E) {
					Trace.logError(this, "Obtaining a list of usable client factories failed. Cause: " + E.getMessage());
				}
			}
			
			if (!isConnectionFactorySet && !isVirtualServerSet) {
				
				// Adding DropBoxes.
				
				try {

					AbstractComponentAccessor accessor = 
							(slSession.mfSession.isRouted() && slSession.mfSession.context != null) ? 
									slSession.mfSession.context.accessor : 
								slSession.mfSession.initialNodeContext.accessor;
	
					// The same event id is reused, but the message is built with the session owner
					// name and false. The reply is then read as a list of DropBox names rather
					// than pairs.
					SLResponse response = accessor.invokeRequest(
							"e.sys.sl.ClientFactoriesMessage", 
							new SLClientFactoriesMessage(slSession.mfSession.getOwnerName(), false), 
							accessor.requestTimeout);
	
					if (!response.isOK()) {
						throw response.getException() != null ? response.getException() : new Exception(response.getText());
					}
	
					if (response.getObject() == null) {
						throw new Exception("Response object is null.");
					}
	
					if (!(response.getObject() instanceof List<?>)) {
						throw new Exception("Response object is not a list.");
					}
	
					@SuppressWarnings("unchecked")
					List<String> dropBoxes = (List<String>)response.getObject();
	
	
					completions.addAll(
							dropBoxes
								.stream()
								.map(factory -> "dropbox " + factory)
								.collect(Collectors.toList()));
					
				} catch (Throwable E) {
					Trace.logError(this, "Obtaining a list of DropBoxes failed. Cause: " + E.getMessage());
				}
			}

			if (!isConnectionFactorySet && !isVirtualServerSet && !isDropBoxSet) {
		
				// Adding virtual servers.

				if (callable instanceof SLSessionImpl 
						&& ((SLSessionImpl)callable).mfSession != null 
						&& ((SLSessionImpl)callable).mfSession.context instanceof SLSessionMFContext 
						&& ((SLSessionImpl)callable).mfSession.context.accessor instanceof DataspaceAccessor
						) {
					completions.add("server");
				}
			}

			if (!isConnectionFactorySet && !isVirtualServerSet && !isDropBoxSet) {
				completions.add("..");
			}

			// This is reached only if nothing above threw an Exception. An earlier failure returns
			// through the catch, leaving the completions added so far.
			setPreserveCompletionOrder();
		}
		catch(Exception e) {
			return;
		}
	}

	/**
	 * Returns the component name without its node part. For a dataspace with a non-empty prefix,
	 * the type part is rewritten to the letters the user typed and completed in their case. Other
	 * models and blank prefixes get the bare name.
	 */
	public static String buildDataspaceComponentName(ComponentReference component, String prefix) {

		String componentName = ModeratorUtils.extractComponentName(component.getName());
		if (component.getModel() != ComponentModel.DATASPACE || prefix == null || prefix.trim().length() == 0)
			return componentName;

		prefix = prefix.trim();
		// A dataspace name is expected to be "Type.Name", split at the first dot.
		String dataspaceType = componentName.substring(0, componentName.indexOf('.'));
		String dataspaceName = componentName.substring(componentName.indexOf('.') + 1);

		int pos = prefix.indexOf('.');
		String dataspaceTypeToComplete = (pos > 0) ? prefix.substring(0, pos) : prefix;
		// The typed type part is what precedes the first dot, or the whole prefix. Example: name
		// "tspace.Dataspace1" with prefix "TS" gives "TS", which matches "tspace"
		// case-insensitively. A type that does not start with the typed text leaves the name
		// unchanged.
		if (dataspaceTypeToComplete.length() > 0 && dataspaceType.trim().toLowerCase().startsWith(dataspaceTypeToComplete.toLowerCase())) {

			componentName = dataspaceTypeToComplete;
			if (dataspaceTypeToComplete.length() < dataspaceType.length()) {
				String suffix = dataspaceType.substring(dataspaceTypeToComplete.length());
				// The rest of the type follows the case of the first typed character. "TS" yields
				// "TSPACE.Dataspace1", while "ts.D" yields "tspace.Dataspace1".
				suffix = (Character.isLowerCase(dataspaceTypeToComplete.charAt(0))) ? suffix.toLowerCase() : suffix.toUpperCase(); 
				componentName += suffix;
			}

			componentName += ".";
			componentName += dataspaceName;
		}

		return componentName;
	}


	/**
	 * Parameters are tested in a fixed order: component or node name, factory, server, DropBox,
	 * then "..". The first one present decides the Definition. Anything else is a syntax error.
	 */
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {

		if (statement.existsParameter("ComponentName")) {
			String componentName = statement.getParameter("ComponentName").getValue();
			// A name containing a dot is split into components. Two tokens are taken as type and
			// name with no node; any other count is taken as node, type and name. In both cases
			// the name is unquoted. A name without a dot is a node name, and Definition(String)
			// turns it into a RuntimeContext target.
			if (componentName.contains(".")) {
				try {
					List<String> tokens = ModeratorUtils.splitComponentFullName(componentName, true);
					return
							tokens.size() == 2 ?
									new Definition(null, tokens.get(0), NameManager.unquoteString(tokens.get(1))) :
									new Definition(tokens.get(0), tokens.get(1), NameManager.unquoteString(tokens.get(2)));
				} catch (FabricException e) {
					throw new ParsingException(getSyntaxErrorMessage(e.getMessage()));
				}
			}
			return new Definition(componentName);
		}

		if (statement.existsParameter("FactoryType"))
			return new Definition(
					statement.getParameter("FactoryType").getValue(),
					statement.getParameter("FactoryName").getValue(),
					Definition.ContextType.FACTORY);

		// Servers and DropBoxes use the fixed types "Server" and "DropBox"; the contextType is
		// what invoke actually branches on.
		if (statement.existsParameter("serverName"))
			return new Definition("Server", statement.getParameter("serverName").getValue(), Definition.ContextType.SERVER);

		if (statement.existsParameter("dropBoxName"))
			return new Definition("DropBox", statement.getParameter("dropBoxName").getValue(), Definition.ContextType.DROPBOX);

		// Rollback yields the default RuntimeContext Definition with a null name and rollback set.
		if (statement.existsModifier("Rollback"))
			return new Definition(true);

		throw new ParsingException(getSyntaxErrorMessage("Undefined error."));
	}


	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {

		Definition definition = (Definition) statement;
		SLSessionImpl callable = (SLSessionImpl)this.callable;
		SLSessionMFSession mfSession = (SLSessionMFSession)session;


		// Without an initial node context, the local moderator node stands in as the initial node
		// name for the comparisons below.
		String initialNodeName = (mfSession.initialNodeContext != null) ? mfSession.initialNodeContext.componentName : callable.owningConnection.getModerator().getFabricNode().getName();
		String prompt;
		// Dataspace types are upper-cased, so "tspace.X" and "TSPACE.X" open the same context.
		if (isDataspaceType(definition.componentType))
			definition.componentType = definition.componentType.toUpperCase();

		// Inside a virtual server, ".." only leaves the server and stays on the enclosing
		// component. Errors from leaving are ignored, and the prompt is rebuilt from the context.
		if (definition.rollback && mfSession.context.contextType == Definition.ContextType.SERVER) {
			try {
				mfSession.context.switchFromVirtualServerContext();
			} catch (Exception e) {
			}

			return callable.getPrompt(
					mfSession.context.nodeName,
					mfSession.context.componentType,
					mfSession.context.componentName
				);
		}

		// The node branch handles both "Runtime" and "RuntimeContext", normalized so that
		// inNodeContext recognizes the resulting context.
		if (definition.componentType.equalsIgnoreCase("RuntimeContext")
				|| definition.componentType.equalsIgnoreCase("Runtime")) {
			// work with Manager context
			definition.componentType = "RuntimeContext";

			// Each ".." undoes one level, in this order: the Activator session, then a component
			// context back to its node context, then a switched node back to the initial node. For
			// example, in a component on a switched node, the first ".." returns to that node and
			// the second to the initial node.
			if (definition.rollback) {

				if (callable.hasActivatorSession()) {
					callable.unsetActivatorSession();
				}
				
				else if (!inNodeContext(mfSession.context)) {
					// switch to node context first
					mfSession.setContext(mfSession.nodeContext);

				} else if (mfSession.isSwitched) {
					// if the current context is Fabric Node context and it is switched, then roll back to initial Fabric Node context.
					mfSession.setNodeContext(mfSession.initialNodeContext, false);
				}

				return callable.getPrompt(mfSession.nodeContext.componentName);
			}
			else if (definition.componentName != null && !definition.componentName.equals(initialNodeName)) {
				if (definition.componentName.equalsIgnoreCase("activator")) {
					return callable.setActivatorSession();
				}
				else if (mfSession.context == null) {
					mfSession.setInitialContext(new SLSessionMFContext(callable, definition.componentName, definition.componentType, definition.componentName));
				} else if (inNodeContext(mfSession.context)) {
					// check that component not equal to the current
					if (!mfSession.context.componentName.equals(definition.componentName)) {
						// Switching to the node already current is a no-op.
						switchToNodeContext(definition, mfSession);
					}
				} else if (mfSession.nodeContext.componentName.equals(definition.componentName)) {
					// if we are in the end of node switching, step back to Manager's Fabric Node context
					mfSession.setContext(mfSession.nodeContext);
				} else {
					switchToNodeContext(definition, mfSession);
				}
				return callable.getPrompt(definition.componentName);
			}
			// A missing name or the initial node's name returns to the initial node. It creates
			// the initial context on first use, or resets when away from the initial node context
			// or switched.
			if (mfSession.context == null) {
				mfSession.setInitialContext(new SLSessionMFContext(callable, initialNodeName, definition.componentType, initialNodeName));
			} else if (!inNodeContext(mfSession.context) || mfSession.isSwitched)
				mfSession.setNodeContext(mfSession.initialNodeContext, false);
			return callable.getPrompt(initialNodeName);
		} else {
			// A component without a node prefix is assumed to be on the session's own node.
			if (definition.nodeName == null) definition.nodeName = callable.nodeName;

			// The virtual server is entered within the current context. The prompt becomes the
			// component's full name plus ":" and the sub-component name, with the node included
			// only for routed sessions. This prompt replaces the one getPrompt builds.
			if (definition.contextType == Definition.ContextType.SERVER) {
				mfSession.context.switchToVirtualServerContext(definition.componentName);
				prompt = ((mfSession.isRouted()) ?
						ModeratorUtils.makeComponentFullName(mfSession.context.nodeName, mfSession.context.componentType, mfSession.context.componentName) :
						ModeratorUtils.makeComponentFullName(mfSession.context.componentType, mfSession.context.componentName)) 
						+ ":" + mfSession.context.subComponentName;
				
				PromptSLResponse response = callable.getPrompt(mfSession.context.nodeName, mfSession.context.componentType, mfSession.context.componentName + ":" + mfSession.context.subComponentName);
				response.setPrompt(prompt);
				return response;
			}

			// On the session's own node, the context is replaced only when the type or name
			// differs, so repeating "use" for the current component keeps its context.
			if (definition.nodeName.equals(callable.nodeName)) {
				// if node is current assume as component
				if (!mfSession.context.componentType.equals(definition.componentType)
						|| !mfSession.context.componentName.equals(definition.componentName)) {

					mfSession.setContext(createContext(definition));
				}
			} else {
				// The new context is built before the node context is reset. If construction
				// throws, the session is left unchanged. The switched flag is set unless the
				// target node is the initial one.
				SLSessionMFContext newContext = createContext(definition);
				mfSession.setNodeContext(mfSession.initialNodeContext, !definition.nodeName.equals(initialNodeName));
				mfSession.setContext(newContext);
			}
			return callable.getPrompt(definition.nodeName, definition.componentType, definition.componentName);
		}
	}

	/**
	 * A node context uses the node name as both node and component name. Passing true marks the
	 * session as switched, which ".." later undoes.
	 */
	private void switchToNodeContext(Definition definition, SLSessionMFSession mfSession) throws Exception {
		mfSession.setNodeContext(
				new SLSessionMFContext((SLSessionImpl) callable, definition.componentName, definition.componentType, definition.componentName),
				true);
	}

	private SLSessionMFContext createContext(Definition definition) throws Exception {
		return new SLSessionMFContext((SLSessionImpl) callable, definition.nodeName, definition.componentType, definition.componentName, definition.contextType);
	}

	/**
	 * valueOf throws for names outside DataspaceType and for a null type. Both cases count as not
	 * a dataspace.
	 */
	private boolean isDataspaceType(String componentType) {
		try {
			return DataspaceType.valueOf(componentType.toUpperCase()) != null;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Node contexts are recognized only by the type "RuntimeContext", in any case. A null context
	 * counts as not a node context.
	 */
	private static boolean inNodeContext(SLSessionMFContext mfContext) {
		return mfContext != null && (mfContext.componentType.equalsIgnoreCase("RuntimeContext"));
	}

	/**
	 * Parameters definition.
	 */
	public static class Definition extends AbstractSLStatement {

		/**
		 * A null nodeName means the session's own node; invoke fills it in.
		 */
		private String nodeName;

		/**
		 * "RuntimeContext" marks a node target, and in that case componentName holds the node
		 * name.
		 */
		private String componentType;

		private String componentName;

		/**
		 * Only SERVER changes invoke's path. FACTORY and DROPBOX are passed to the new
		 * SLSessionMFContext.
		 */
		public static enum ContextType {NONE, FACTORY, DROPBOX, SERVER};  
		private ContextType contextType = ContextType.NONE;
		private boolean rollback = false;
		
		/**
		 * The target is RuntimeContext with no name, which invoke treats as the initial node.
		 */
		Definition() {
			this("RuntimeContext", null);
		}

		Definition(String nodeName) {
			this(nodeName, "RuntimeContext", nodeName);
		}

		Definition(String nodeName, String componentType, String componentName) {
			this(componentType, componentName);
			this.nodeName = nodeName;
		}

		Definition(String componentType, String componentName, ContextType contextType) {
			this(componentType, componentName);
			this.contextType = contextType;
		}

		/**
		 * contextType is reset to NONE here, so the constructors that need another value must
		 * assign it after this call.
		 */
		private Definition(String componentType, String componentName) {
			super("use");
			this.componentType = componentType;
			this.componentName = componentName;
			this.contextType = ContextType.NONE;
		}

		/**
		 * Rollback reuses the default target, so the node branch of invoke handles "..".
		 */
		Definition(boolean rollback) {
			this();
			this.rollback = rollback;
		}
	}

}
