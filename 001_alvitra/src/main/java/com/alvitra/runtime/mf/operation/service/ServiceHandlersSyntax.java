/*
 * Builds the DSL grammar for a service's event-handler block and parses a matched block into
 * EventHandler objects. The same block grammar is wrapped under a HANDLERS keyword for create
 * statements and ADD HANDLER for alter statements. The parseServiceHandlers overloads all lead
 * into the observer-based loop, which builds one EventHandler per block line and passes it to a
 * HandlerObserver. The other overloads supply observers that add each handler to a new
 * EventHandlers registry or to the configuration object itself. Parameter names declared in the
 * grammar, such as handlerName, eventId and semanticType, are the same keys the parser reads, so
 * the two halves must change together.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.service.osf.config.EventHandlersConfiguration;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.registry.EventHandlers;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.EventIdParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class ServiceHandlersSyntax
{
	public static AbstractModifier<?> createServiceHandlersCreateSyntax() throws RuntimeException
	{
		return createServiceHandlersFullSyntax("HANDLERS");
	}
	public static AbstractModifier<?> createServiceHandlersAlterSyntax() throws RuntimeException
	{
		return createServiceHandlersFullSyntax("ADD HANDLER");
	}
	public static AbstractModifier<?> createServiceHandlersFullSyntax(String modifierName) throws RuntimeException
	{
		// The keyword is followed by the block, and the whole compound is optional, so a statement
		// may omit handlers entirely.
		return (AbstractModifier<?>) new CompoundModifier("handlerscompound")
				.addModifier(new Modifier(modifierName)) //'HANDLERS' for create 'ADD HANDLER' for alter
				.addModifier(createServiceHandlersBlockSyntax())
				.setRequired(false)
				.setSyntaxHint(new SyntaxHint(" ", true));
	}
	
	public static AbstractModifier<?> createServiceHandlersBlockSyntax() throws RuntimeException
	{
		// "HandlersBlock" is the block name that parseServiceHandlers(DSLStatement) looks up, so
		// renaming it here breaks parsing.
		BlockModifier block = new BlockModifier("", "HandlersBlock");

		//inner compound modifier
		CompoundModifier handler = new CompoundModifier();
		// A handler line is the handler name and METHOD, then a REQUEST set, then the optional
		// RESPONSE set, INVOKE MODE and TIMEOUT.
		handler.addParameter(new IdentifierParameter("handlerName"));
		handler.addModifier(
				(AbstractModifier<?>) new Modifier("METHOD")
					.addParameter(new IdentifierParameter("methodName"))
		);

		// Within a request, EVENT is required and SELECTOR is optional. TYPE ELEMENT is nested in
		// the optional TYPE compound, so it can only follow a TYPE.
		CompoundModifier requestcompoundmodifier = new CompoundModifier("requestcompoundmodifier");

		requestcompoundmodifier.addModifier(
				(AbstractModifier<?>) new Modifier("EVENT")
					.addParameter(new EventIdParameter("eventId"))
		);

		requestcompoundmodifier.addModifier(
				(AbstractModifier<?>) new Modifier("SELECTOR")
					.addParameter(new StringParameter("selector"))
					.setRequired(false)
		);

		//inner compound modifier
		requestcompoundmodifier.addModifier(
				(AbstractModifier<?>) new CompoundModifier("semtypecompound")
						.addModifier(
								(AbstractModifier<?>) new Modifier("TYPE")
										.addParameter(new IdentifierParameter("semanticType"))
						)
						.addModifier(
								(AbstractModifier<?>) new Modifier("TYPE ELEMENT")
										.addParameter(new StringParameter("typeSDRPath"))
										.setRequired(false)
						)
						.setRequired(false)
		);
		// The REQUEST compound is not marked optional, unlike the RESPONSE compound below.
		handler.addModifier(
				new CompoundModifier("requestsetcompoundmodifier")
						.addModifier(new Modifier("REQUEST"))
						.addModifier(new SetModifier("REQUESTSET")
								.addModifier(requestcompoundmodifier)
						)
		);

		//inner compound modifier
		CompoundModifier responsecompoundmodifier = new CompoundModifier("responsecompoundmodifier");
		// A response has a required EVENT and an optional TYPE, and has no selector or type
		// element.
		responsecompoundmodifier.addModifier((AbstractModifier<?>) new Modifier("EVENT").addParameter(new EventIdParameter("eventId")));
		responsecompoundmodifier.addModifier((AbstractModifier<?>) new Modifier("TYPE").addParameter(new IdentifierParameter("semanticType")).setRequired(false));

		handler.addModifier(
				(AbstractModifier<?>) new CompoundModifier("responsesetcompoundmodifier")
						.addModifier(new Modifier("RESPONSE"))
						.addModifier(new SetModifier("RESPONSESET").addModifier(responsecompoundmodifier))
						.setRequired(false)
		);

		// The value is checked against InvokeMode; the parser upper-cases it before calling
		// valueOf.
		handler.addModifier(
				(AbstractModifier<?>) new Modifier("INVOKE MODE")
					.addParameter(new EnumParameter("invokeMode", InvokeMode.class))
					.setRequired(false)
		);

		handler.addModifier(
				(AbstractModifier<?>) new Modifier("TIMEOUT")
						.addParameter(new NumericParameter("timeout"))
						.setRequired(false)
		);

		// RepeatableModifier lets the block hold any number of handler lines, and the parser reads
		// each one by index.
		block.addModifier(
				(AbstractModifier<?>) new RepeatableModifier("handlerline")
						.addModifier(handler)
						.setSyntaxHint(new SyntaxHint("   ", true))
		);

		return block;
	}

	/**
	 * Parses the set of event handlers from the statement.
	 * @param statement an instance of a dataspace script statement containing the set of handlers.
	 * 
	 * @return an instance of EventHandlers object, or null if the statement has no handlers block.
	 * @throws Exception is thrown if there are any issues while processing an event handler object.
	 */
	public static EventHandlers parseServiceHandlers(DSLStatement statement) throws Exception
	{
		// The block is parsed only when present; without one the result is null rather than an
		// empty registry.
		if (statement.getBlock("HandlersBlock").isPresent())
		{
			return parseServiceHandlers(
					statement.getBlock("HandlersBlock")
			);
		}
		return null;
	}

    /**
     * Parses event handlers configuratios based on a given reference service configuration object.
     * 
     * @param sco service configuration object.
     * @param statement an instance of a dataspace script statement.
     * @throws Exception is thrown if there are any issues occurd while processing an event handler object.
     */
	public static void parseServiceHandlers(ServiceConfigurationObject sco, DSLStatement statement) throws Exception
	{
		if (statement.getBlock("HandlersBlock").isPresent())
		{
			// sco is passed twice: as the owner set on each handler and as the
			// EventHandlersConfiguration that receives them.
			parseServiceHandlers(sco, sco, statement.getBlock("HandlersBlock"));
		}
	}

	public static EventHandlers parseServiceHandlers(StatementBlockValue body) throws Exception
	{
		// The handlers are built with a null configuration object, so none of them has an owning
		// service configuration.
		EventHandlers handlers = new EventHandlers();
		parseServiceHandlers(null, handlers, body);
		return handlers;
	}

	public static void parseServiceHandlers(
			ServiceConfigurationObject sco,
			final EventHandlersConfiguration handlers,
			StatementBlockValue body) throws Exception
	{
		// Adapts the configuration to the observer callback, adding each handler as soon as its
		// line is parsed.
		parseServiceHandlers(sco, body, new HandlerObserver() {
													@Override
													public void onHandler(EventHandler handler) throws Exception {
														handlers.addEventHandler(handler);
													}
											});
	}

	public static void parseServiceHandlers(
			ServiceConfigurationObject sco,
			StatementBlockValue body,
			HandlerObserver observer) throws Exception
	{
		// Lines are processed in order. The first failing line stops the loop, and handlers from
		// earlier lines have already reached the observer.
		for(int i=0;i < body.getLinesCount(); i++)
		{
			StatementValueList line = body.getLineByIndex(i);
			try
			{
				EventHandler handler = new EventHandler();
				handler.setHandlerName(line.getParameter("handlerName").getValue());
				handler.setMethodName(line.getParameter("methodName").getValue());
				handler.setServiceConfigurationObject(sco);
				if(line.getSet("REQUESTSET").isPresent())
				{
					// Only the first element of the request set is read.
					StatementValueList reqvalue = line.getSet("REQUESTSET").getElement(0);

					String eventId = reqvalue.getParameter("eventId").getValue();

					// With a semantic type the request is bound as a typed object; otherwise the
					// event carries no request object.
					if (reqvalue.getParameter("semanticType").isPresent())
					{
						//we work with the semantic type name
						handler.bindRequestObject(eventId, reqvalue.getParameter("semanticType").getValue());
					}
					else
					{
						handler.bindVoidRequestObject(eventId); //no request object
					}
					// SEMANTICS: a selector and a data SDR path can be specified even if there's a typed request
					if(reqvalue.getParameter("selector").isPresent())
						handler.setRequestSelector(reqvalue.getParameter("selector").getValue());
					// typeSDRPath can appear only when TYPE was given, as the grammar nests it
					// inside the type compound.
					if(reqvalue.getParameter("typeSDRPath").isPresent())
						handler.setRequestSDRPath(reqvalue.getParameter("typeSDRPath").getValue());

				}

				// A response is optional; when it is absent, no response binding is made.
				if(line.getSet("RESPONSESET").isPresent())
				{
					StatementValueList respvalue = line.getSet("RESPONSESET").getElement(0);

					String eventId = respvalue.getParameter("eventId").getValue();

					if (respvalue.getParameter("semanticType").isPresent())
						handler.bindResponseObject(eventId, respvalue.getParameter("semanticType").getValue());
					else
						handler.bindVoidResponseObject(eventId); //no response object
				}
				if(line.getParameter("invokeMode").isPresent())
					handler.setInvokeMode(InvokeMode.valueOf(line.getParameter("invokeMode").getValue().toUpperCase()));
				if(line.getParameter("timeout").isPresent())
					handler.setTimeout(Long.parseLong(line.getParameter("timeout").getValue()));

				observer.onHandler(handler);
			}
			catch(Exception fault)
			{
				// The new exception keeps the line text and the cause's message, but the cause
				// object itself is not attached.
				throw new Exception("Failed to process line '" + line.toString() + "'. Cause: " + fault.getMessage());
			}
		}
	}

	/**
	 * Receives each handler as it is built; an exception thrown from onHandler ends the parse
	 * through the same wrapping catch.
	 */
	public interface HandlerObserver
	{
        void onHandler(EventHandler handler) throws Exception;
	};
}
