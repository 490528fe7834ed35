package com.alvitra.sef.evtrigger.function;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.TriggerFunctionContextImpl;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.statement.StatementBlock;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.tools.lexer.BufferUtils;
import com.alvitra.tools.parser.AbstractParserException;

/**
 * Parsed Event Trigger script in form of compiled expression tree which can be executed
 * via {@link #execute(ImmutableEventDatagram, ImmutableEventDatagram, long, TriggerFunctionContextImpl.DataspaceAccessorProvider)} method.
 */
public class TriggerScript {

	/*--------------------------------------------------------------------------
	 * Instance fields
	 *------------------------------------------------------------------------*/
	/**
	 * Context for Trigger Function.
	 */
	private TriggerFunctionContextImpl triggerFunctionContext;

	/**
	 * Condition for triggering this event trigger. Optional.
	 */
	private AbstractExpression whenExpression;

	/**
	 * The script of this Event Trigger in the form of expression tree.
	 */
	private StatementBlock statement;

	/**
	 * Compiled definition of this trigger.
	 */
	private EventTriggerCompiledDefinition compiledDefinition;

	/*--------------------------------------------------------------------------
	 * Constructor
	 *------------------------------------------------------------------------*/

	/**
	 * Private constructor to prevent from instantiating.
	 */
	private TriggerScript() {
		// intentionally empty
	}

	/**
	 * Parses and compiles the given trigger definition.
	 *
	 * @param definition {@link EventTriggerDefinition} to compile.
	 * @param component component owning the trigger.
	 * @param context context to set into {@link TriggerFunctionContextImpl}.
	 *
	 * @throws Exception if {@link EventTriggerDefinition} can't be parsed and compiled due to some errors in script.
	 */
	public static TriggerScript parseAndCompile(EventTriggerDefinition definition, FabricComponent component, FabricContext context) throws Exception {
		TriggerScript result = new TriggerScript();
		result.parseAndCompileInternal(definition, component, context);
		return result;
	}

	/**
	 * TriggerScript's initializer.
	 *
	 * @param definition {@link EventTriggerDefinition} to compile.
	 * @param component component owning the trigger.
	 * @param context context to set into {@link TriggerFunctionContextImpl}.
	 *
	 * @throws Exception if {@link EventTriggerDefinition} can't be parsed and compiled due to some errors in script.
	 */
	private void parseAndCompileInternal(EventTriggerDefinition definition, FabricComponent component, FabricContext context) throws Exception {
		// A null or empty script fails before any context or parser is created.
		if (definition.getTriggerScript() == null || definition.getTriggerScript().length() == 0) {
			throw new Exception("Trigger script is empty.");
		}
		triggerFunctionContext = new TriggerFunctionContextImpl(context);

		// The runtime context also acts as the parser context, so aliases and the actionable event
		// type set here are seen by both parsing and execution.
		TriggerFunctionParserContextImpl triggerFunctionParserContext = this.triggerFunctionContext;
		String actionEventId = null;
		String sourceEventId = null;
		// With a named event handler, its request event is both the actionable and the source
		// event; a missing handler ends compilation.
		if (definition.getEventHandlerName() != null && component instanceof ServiceContext) {
			try {
				EventHandler eventHandler = ((ServiceContext) component).getEventHandler(definition.getEventHandlerName());
				actionEventId = eventHandler.getRequestEventId();
				sourceEventId = actionEventId;
			} catch (ServiceConfigurationException e) {
				throw new Exception("Event handler '" + definition.getEventHandlerName() + "' doesn't.");
			}
		} else if (definition.getActionableEventId() != null) {
			actionEventId = definition.getActionableEventId();
			if (component instanceof ServiceContext) {
				// The source event is the request of the handler whose response is the actionable
				// event; when several match, the last one wins.
				for (EventHandler eventHandler : ((ServiceContext) component).getEventHandlers()) {
					if (actionEventId.equals(eventHandler.getResponseEventId())) {
						sourceEventId = eventHandler.getRequestEventId();
					}
				}
			}
			// With no request/reply pair found, the actionable event also serves as the source
			// event.
			if (sourceEventId == null) {
				sourceEventId = actionEventId;
			}
		}
		if (actionEventId != null) {
			// Must be set before the parser is built and the aliases are registered, since both
			// depend on it.
			triggerFunctionParserContext.setActionableEventType(actionEventId);
			if (definition.getSourceEventAlias() != null && definition.getSourceEventAlias().length() > 0) {
				triggerFunctionParserContext.setSourceEventAlias(definition.getSourceEventAlias(), sourceEventId);
			}
			if (definition.getActionableEventAlias() != null && definition.getActionableEventAlias().length() > 0) {
				triggerFunctionParserContext.setActionableEventAlias(definition.getActionableEventAlias());
			}
			this.triggerFunctionContext.setComponent(component);
			this.triggerFunctionContext.setEventTriggerDefinition(definition);

			TriggerFunctionParser parser = new TriggerFunctionParser(triggerFunctionParserContext);

			// The event selector is optional and becomes the when expression; any failure is
			// rethrown as a message-only exception and the original stack trace is lost.
			if (definition.getEventSelector() != null && definition.getEventSelector().length() > 0) {
				try {
					this.whenExpression = parser.parseExpression(definition.getEventSelector());
					this.whenExpression.compile(this.triggerFunctionContext);
				} catch (Exception exception) {
					throw new Exception("When expression parsing failed. Cause: " + exception.getMessage());
				}
			}

			try {
				this.statement = (StatementBlock) parser.parse(definition.getTriggerScript());
				this.statement.compile(this.triggerFunctionContext);
			} catch (AbstractParserException exception) {
				int position = BufferUtils.getAbsolutePosition(definition.getTriggerScript(), 
					exception.getLineNumber(), (exception.getPositionInLine() > 0 ? exception.getPositionInLine() - 1 : 0));
				// Offset of the script inside the full syntax, searched from the first non-space,
				// non-comment character.
				position += definition.getFullSyntax().indexOf(
					definition.getTriggerScript(), 
					BufferUtils.skipSpacesAndCommends(definition.getFullSyntax(), 0));
				BufferUtils.setLineAndPositions(exception, definition.getFullSyntax(), position);
				throw exception;
			}

			this.compiledDefinition = new EventTriggerCompiledDefinition(definition);

			// Raised, used and advisory information must be read before disable, which resets the
			// statement.
			this.compiledDefinition.setRaisedEventIds(this.statement.getStatementContext().listRaisedEventIds());
			this.compiledDefinition.setUsedEventIds(this.statement.getStatementContext().listUsedEventIds());
			this.compiledDefinition.setAdvisoryCapable(this.statement.getStatementContext().isRaiseAdvisory());
			
			// Release resources opened during the parsing phase
			disable();
		} else {
			throw new Exception("No actionable event defined for trigger " + definition.getName());
		}
	}

	/**
	 * Validate Trigger Function against referenced Data Spaces,
	 * Service References, etc.
	 *
	 * @throws Exception if validation fails.
	 */
	public void validate() throws Exception {
		// Validation fails unless the when expression gives BOOLEAN; its errors are wrapped with a
		// when-expression prefix.
		if (this.whenExpression != null) {
			try {
				this.whenExpression.validate(this.triggerFunctionContext);
				if (this.whenExpression.getResultType() != TypeFactory.BOOLEAN) {
					throw new Exception("When expression should return type BOOLEAN, but returns "
						+ this.whenExpression.getResultType().getName());
				}
			} catch (Exception exception) {
				throw new Exception("When expression validation failed. Cause: " + exception.getMessage());
			}
		}
		this.statement.validate(triggerFunctionContext);
		// Closes the resources opened during validation, as after compilation.
		disable();
	}

	/*--------------------------------------------------------------------------
	 * Public methods
	 *------------------------------------------------------------------------*/

	/**
	 * Returns the {@link EventTriggerCompiledDefinition} created when this script was compiled.
	 *
	 * @return the {@link EventTriggerCompiledDefinition} created when this script was compiled.
	 */
	public EventTriggerCompiledDefinition getDefinition() {
		return compiledDefinition;
	}

	/**
	 * Determines whether the given <code>eventId</code> correlates trigger script statements somehow,
	 * e.g. script execution was waiting for the event or some registrations were made to receive the events
	 * of this type.
	 *
	 * @param eventId event id.
	 *
	 * @return <code>true</code> if the event id is expected as a reply by this script.
	 */
	public boolean isEventIdForReply(String eventId) {
		// False while no statement has been compiled.
		return this.statement != null && this.statement.getStatementContext().isEventIdForReply(eventId);
	}

	/**
	 * Disable TriggerScript and free its resources.
	 */
	public void disable() {
		// A null statement only happens when compilation failed; the scripting session is still
		// closed.
		if (this.statement != null) {
			this.statement.getStatementContext().getDefaultDataspaceFunctionsUnit().forceClose();
			this.statement.reset(true);
		}
		triggerFunctionContext.closeSLSession();
	}

	/**
	 * Execute this compiled Event Trigger script.
	 *
	 * @param actionableEvent actionable event datagram received.
	 * @param sourceEvent source event which was candidate for handling on request/reply pair.
	 * @param executionWindowMs execution window in milliseconds.
	 * @param dataspaceAccessorProvider provider of dataspace accessors.
	 *
	 * @throws TriggerFunctionException if the when expression or the script fails.
	 */
	public synchronized void execute(ImmutableEventDatagram actionableEvent, ImmutableEventDatagram sourceEvent, long executionWindowMs,
		TriggerFunctionContextImpl.DataspaceAccessorProvider dataspaceAccessorProvider) throws TriggerFunctionException {
		triggerFunctionContext.setActionableEvent(actionableEvent);
		triggerFunctionContext.setSourceEvent(sourceEvent);
		triggerFunctionContext.setExecutionWindowMs(executionWindowMs);
		triggerFunctionContext.setDataspaceAccessorProvider(dataspaceAccessorProvider);
		try {
			if (this.whenExpression != null) {
				try {
					// The when expression's block variables are set up first, since it runs before
					// the statement block.
					this.whenExpression.getParentBlock().initializeVariables(triggerFunctionContext);
					Object resultValue = this.whenExpression.evaluateValueType(triggerFunctionContext).value;
					// A null or non-Boolean result counts as false and skips the script without an
					// error.
					if (!(resultValue instanceof Boolean) || !(Boolean) resultValue) {
						return;
					}
				} catch (ExpressionExecutionException exception) {
					throw new TriggerFunctionException("Failed to execute when expression. Error: " + exception.getMessage(), exception);
				}
			}
			try {
				this.statement.execute(triggerFunctionContext);
			} catch (TriggerFunctionDisableException | TriggerFunctionInvalidateException exception) {
				this.disable();
				throw exception;
			}
		} finally {
			// Runs on every path, including an early return from the when expression, so state
			// from one event never reaches the next.
			this.statement.reset(false);
		}
	}
}
