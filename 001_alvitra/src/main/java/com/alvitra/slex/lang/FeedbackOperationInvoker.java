/*
 * Runs an operation through the onInvoke hook and always returns a response. A failure becomes an
 * error response instead of propagating. Feedback messages gathered through addFeedback or
 * addFeedbacks are attached to the response in both cases.
 */
package com.alvitra.slex.lang;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.tools.parser.ParserException;

import java.util.ArrayList;
import java.util.List;

public abstract  class FeedbackOperationInvoker {

	/**
	 * Stays null until the first feedback arrives and is never cleared here, so messages
	 * accumulate across invocations of the same instance.
	 */
	private List<String> feedbacks = null;

	public SLResponse invoke(SLStatement query, MFSession session) throws Exception {
		SLResponse response;
		try {
			response = onInvoke(query, session);
		}
		catch(Exception ex) {
			// A ParserException is kept as is; any other exception is replaced by a plain
			// Exception that carries only its message.
			response = new SLResponse(ex instanceof ParserException ? ex : new Exception(ex.getMessage()));
		}
		// Receives null when no feedback was added.
		response.setMessages(feedbacks);
		return response;
	}

	protected abstract SLResponse onInvoke(SLStatement query, MFSession session) throws Exception;

	public void addFeedback(String feedback) {

		if (this.feedbacks == null) {
			this.feedbacks = new ArrayList<String>();
		}
		this.feedbacks.add(feedback);
	}
	public void addFeedbacks(List<String> feedbacks) {

		if (this.feedbacks == null) {
			this.feedbacks = new ArrayList<String>();
		}
		this.feedbacks.addAll(feedbacks);
	}
}
