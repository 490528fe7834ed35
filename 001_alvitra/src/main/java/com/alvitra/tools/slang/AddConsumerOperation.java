/*
 * Defines the console statement that adds an event consumer to the SLANG tool. The constructor
 * builds the grammar ADD [ASYNC] CONSUMER name FOR event [WHEN (selector)] [event scope] ON EVENT
 * (print actions) [START], and the parameter names it assigns are the ones convertDslToSl and
 * getActions read back. Parsing turns the print block into action objects bound to the tool
 * instance and packs everything into a Definition. At run time the tool adds the consumer, and the
 * response depends on whether the consumer is async and started.
 */
package com.alvitra.tools.slang;

import com.alvitra.runtime.mf.operation.EventScopeModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.EventIdParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * add consumer
 */
@SuppressWarnings("JavaDoc")
public class AddConsumerOperation extends AbstractConsumerOperation
{
	private static final String NAME = "add consumer";

	public AddConsumerOperation()
	{
		createDSLSyntax(NAME);
		// ASYNC is the only predicate here, so convertDslToSl reads its presence with
		// existsPredicate.
		syntax.setAction("ADD").setPredicate(new Predicate("ASYNC", false)).setSubject(new Subject("CONSUMER").addParameter(new IdentifierParameter("Name")));
		syntax.addModifier((AbstractModifier)new Modifier("FOR").addParameter(new EventIdParameter("EventId")).setSyntaxHintSpace());
		// The selector begins after "(" and runs to the end of the command, so it should be the
		// last text on the line.
		syntax.addModifier((AbstractModifier)new Modifier("WHEN", false).addParameter((SyntaxParameter)new ExpressionParameter("EventSelector", '(', ')').setEndDelimiterToCommandEnd()).setSyntaxHintSpace());
		// Event scope is optional and falls back to GLOBAL.
		syntax.addModifier(new EventScopeModifier(false, false, EventScope.GLOBAL));

		// Each line of the print block is one choice of PRINT TEXT or PRINT EVENT, and the block
		// may repeat; PRINT EVENT may omit its SDR path.
		Modifier printText = new Modifier("PRINT TEXT").addParameter(new StringParameter("PrintText"));
		Modifier printEvent = new Modifier("PRINT EVENT").addParameter((SyntaxParameter)new ExpressionParameter("SDRPath").setRequired(false));
		BlockModifier print = new BlockModifier("", "PrintBlock").addModifier((AbstractModifier)new RepeatableModifier().addModifier(
			(AbstractModifier)((ChoiceModifier)new ChoiceModifier("PrintSet").addModifier(printText)).addModifier(printEvent)));
		CompoundModifier onEvent = new CompoundModifier("OnEvent").addModifier(new Modifier("ON EVENT")).addModifier(print);
		syntax.addModifier(onEvent);

		// START is optional, and its presence becomes the start flag of the Definition.
		syntax.addModifier(new Modifier("START", false));
		syntax.setDescription(
		"Adds a new consumer to the SLANG tool console.\n" +
		"This consumer listens for the specified event and executes the specified actions when the event is received.\n" +
		"By default, the consumer after starting blocks the console input until Ctrl+K is pressed.");
		syntax.setSyntaxDescription(
		"Parameters:\n\n" +
		"   for <EventId> - Identifier of the event that the consumer listens for.\n" +
		"   on event      - List of actions that the consumer executes after the event receiving.\n" +
		"                   The following actions are supported:\n" +
		"                      print text <Text>     - Prints the specified text.\n" +
		"                      print event <SDRPath> - Prints the whole event or the event field specified by the SDR path.\n\n" +
		"Optional parameters:\n\n" +
		"   async                 - Indicates that the consumer after starting will not block the console input.\n" +
		"   when (<EventSelector> - Event selector of the event that the consumer listens for.\n" +
		"   event scope           - Event scope of the consumer. Default is GLOBAL.\n" +
		"   start                 - Starts the consumer immediately after adding.");
		syntax.setExamples(
		"add consumer Test for [event.text] on event (print text 'Test')\n" +
		"add async consumer Test for [event.text] on event (print event)\n" +
		"add consumer Test for [event.text] on event (print event //data)");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		// A missing WHEN clause gives a null selector; the scope is resolved against this
		// operation's syntax.
		return new Definition(statement.getParameter("Name").getValue(), statement.existsPredicate(), statement.getParameter("EventId").getValue(),
			statement.existsParameter("EventSelector")? statement.getParameter("EventSelector").getValue() : null,
			EventScopeModifier.getValue(syntax, statement), getActions(statement), statement.existsModifier("START"));
	}

	/**
	 * Converts each line of the print block in order; a line that matches neither action is
	 * skipped, so an empty block gives an empty list.
	 */
	private List<SLANGTool.ConsumerAction> getActions(DSLStatement statement)
	{
		List<SLANGTool.ConsumerAction> result = new ArrayList<SLANGTool.ConsumerAction>();
		StatementBlockValue block = statement.getBlock("PrintBlock");
		for (int i = 0; i < block.getLinesCount(); i++)
		{
			StatementValueList item = block.getLineByIndex(i);
			// The actions are created as inner classes of the tool instance, each keeping the
			// trimmed source line as its text; PRINT EVENT without a path passes null.
			if (item.existsParameter("PrintText"))
				result.add(this.callable.new PrintTextAction(item.toString().trim(), item.getParameter("PrintText").getValue()));
			else if (item.existsModifier("PRINT EVENT"))
				result.add(this.callable.new PrintEventAction(item.toString().trim(),
					item.existsParameter("SDRPath")? item.getParameter("SDRPath").getValue() : null));
		}

		return result;
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		Definition definition = (Definition)statement;
		((SLANGTool)this.callable).addConsumer(definition.consumerName, definition.async, definition.eventId,
			definition.selector, definition.scope, definition.actions, definition.start);
		// For an async consumer that is started the response carries the tool's async message, an
		// async consumer that is not started gets an empty response, and a blocking consumer gets
		// a PseudoSLResponse.
		return definition.async? (definition.start? new SLResponse(SLANGTool.getAsyncConsumerMessage()) : new SLResponse()) : new PseudoSLResponse();
	}

	/**
	 * Parsed add-consumer statement; the fields are read only by invoke in this class.
	 */
	static class Definition extends AbstractConsumerOperation.Definition
	{
		private boolean async;
		private String eventId;
		private String selector;
		private EventScope scope;
		private List<SLANGTool.ConsumerAction> actions;
		private boolean start;

		Definition(String consumerName, boolean async, String eventId, String selector, EventScope scope,
		           List<SLANGTool.ConsumerAction> actions, boolean start)
		{
			super(NAME, consumerName);
			this.async = async;
			this.eventId = eventId;
			this.selector = selector;
			this.scope = scope;
			this.actions = actions;
			this.start = start;
		}
	}
}
