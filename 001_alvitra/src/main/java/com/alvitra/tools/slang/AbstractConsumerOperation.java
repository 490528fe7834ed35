/*
 * Shared base for console consumer operations: it decides when they are offered in a session and
 * formats a consumer's event for display, and its Definition carries the consumer name parsed from
 * a statement.
 */
package com.alvitra.tools.slang;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.slex.MFSession;

/**
 * Base class for consumer operations.
 */
@SuppressWarnings("JavaDoc")
abstract class AbstractConsumerOperation extends AbstractSessionOperation
{
	@Override
	public boolean isVisible(MFSession session)
	{
		// The operation is offered only on a connected session whose callable is neither anonymous
		// nor special.
		return this.callable.isConnected() &&
				!this.callable.isAnonymous() &&
				!this.callable.isSpecial();
	}

	String getEventInfo(SLANGTool.ConsoleConsumer consumer)
	{
		// The wrapped event id alone is returned when the consumer has no selector; with a
		// selector x > 0 the text " when (x > 0)" is appended.
		return StringUtils.wrapEventId(consumer.eventId) + (consumer.eventSelector != null
				? " when (" + consumer.eventSelector + ")" : "");
	}

	static class Definition extends AbstractSLStatement
	{
		String consumerName;

		Definition(String operationName, String consumerName)
		{
			super(operationName);
			this.consumerName = consumerName;
		}
	}
}
