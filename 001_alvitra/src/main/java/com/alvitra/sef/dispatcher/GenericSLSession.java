/*
 * Combines a statement-language session with console completion and callability, and adds what an
 * interactive console needs: a banner, prompts built from full and short texts and a multipart
 * token, and requests run under a timeout from either a parsed statement or raw text.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.console.autocompletion.Completer;

interface GenericSLSession extends SLSession, Completer, SLCallable
{
	String getBanner();
	PromptSLResponse getPrompt();
	PromptSLResponse getPrompt(String smallPrompt);
	PromptSLResponse getPrompt(String prompt, String smallPrompt,
		String multipartToken);
	SLResponse invokeRequest(SLStatement request, long timeout)
		throws SLSessionException;
	SLResponse invokeRequest(String request, long timeout)
		throws SLSessionException;
	boolean interruptCommand(String request) throws SLSessionException;
	SLResponse invokeCompleteRequest(String request, long timeout)
		throws SLSessionException;
	/**
	 * Returns an array, so one session command can yield several responses.
	 */
	SLResponse[] invokeSessionCommand(String request, long timeout)
		throws SLSessionException;
}
