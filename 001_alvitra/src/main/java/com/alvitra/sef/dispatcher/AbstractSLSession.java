/*
 * Base for client language sessions: each request needs the session to be open, text is parsed by
 * SLSessionDSLProvider, and statements it knows run locally while the rest go to the subclass's
 * invokeRequest. Every result, including parse errors, passes through processResponse. Help
 * requests mix server help with locally visible operations, and also send DESCRIBE requests for
 * functions, actors and triggers. Completion chains the local DSL provider with remote completion.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.HelpDSLOperation;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.console.autocompletion.AbstractCompleter;
import com.alvitra.tools.console.autocompletion.CompleterCondition;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractSLSession extends AbstractCompleter implements GenericSLSession
{
	/**
	 * Thirty seconds, in milliseconds; used for completion requests and as the starting session
	 * timeout.
	 */
	static final long DEFAULT_REPLY_TIMEOUT = 30000;
	
	String nodeName;
	String sessionName;
	String banner;
	boolean isOpened = false;
	
    /**
     * Provider bound to this session, used for parsing, local operation lookup, help listings and
     * completion.
     */
    transient SLSessionDSLProvider dslProvider = new SLSessionDSLProvider(this);

    /**
     * Empty until initCompleter replaces it with the chained local and remote completers.
     */
    transient CompoundCompleter completer = new CompoundCompleter();
	transient SLSessionMFSession mfSession;

	/**
	 * Session timeout (in milliseconds).
	 */
	long sessionTimeout = DEFAULT_REPLY_TIMEOUT;
	
	public String getName()
	{
		return sessionName;
	}
	
	public String getNodeName()
	{
		return nodeName;
	}
	
    public String getComponentType()
    {
    	// Null when there is no MF session, no context, or the context is the node itself;
    	// getComponentName follows the same rule.
    	return (mfSession == null || mfSession.context == null || mfSession.isNodeContext()) ? null : mfSession.context.componentType;
    }

    public String getComponentName()
    {
    	return (mfSession == null || mfSession.context == null || mfSession.isNodeContext()) ? null : mfSession.context.componentName;
    }
    
	public String getBanner()
	{
		return banner;
	}

    public boolean isOpened()
    {
    	return isOpened;
    }

    public boolean isAvailable()
    {
    	return mfSession == null ? false : mfSession.isAvailable();
    }
	
    public SLResponse slangRequest(String request, long timeout) throws SLSessionException
	{
    	checkOpened();
    	return doSlangRequest(request, timeout);
	}

    public SLResponse slangRequest(SLStatement request, long timeout) throws SLSessionException
    {
    	checkOpened();
    	return doSlangRequest(request, timeout);
    }

    /**
     * Synchronized so that one statement runs at a time per session, and the timeout is stored on
     * the MF session before any local operation runs. Help and use are checked before the generic
     * local invoke, and names unknown to the provider go to the server.
     */
    synchronized SLResponse doSlangRequest(SLStatement request, long timeout) throws SLSessionException
    {
    	if (dslProvider.hasOperation(request.getName()))
    	{
    		mfSession.timeout = timeout;
    		if (request instanceof HelpOperation.Definition)
    			return processResponse(invokeHelp((HelpOperation.Definition)request, timeout));
    		else if (request instanceof SLSessionUseOperation.Definition)
    			return processResponse(invokeUse((SLSessionUseOperation.Definition)request));
    		else
    			return processResponse(dslProvider.invoke(request, mfSession, timeout));
    	}
    	else
    		return processResponse(invokeRequest(request, timeout));
    }

	public SLResponse completeRequest(String partialRequest) throws SLSessionException
	{
		return completeRequest(partialRequest, DEFAULT_REPLY_TIMEOUT);
	}

	public SLResponse completeRequest(String partialRequest, long timeout) throws SLSessionException
	{
    	checkOpened();
    	// Goes straight to remote completion, skipping the local DSL completer.
    	return invokeCompleteRequest(partialRequest, timeout);
	}

	/**
	 * Default implementation returns no response.
	 */
	protected SLResponse invokeUse(SLSessionUseOperation.Definition stmt) { return null; }
	
    /**
     * Parses and processes the language request.
     */
    SLResponse doSlangRequest(String request, long timeout) throws SLSessionException
    {
    	try
    	{
	    	// A null statement means the provider does not know the text, so the raw string is
	    	// sent on as a request.
	    	SLStatement stmt = dslProvider.parse(request, mfSession);
	    	if (stmt != null)
	    		return doSlangRequest(stmt, timeout);
	    	else
	    		return processResponse(invokeRequest(request, timeout));
    	}
    	catch (ParsingException e)
    	{
    		// A parse error is returned as an error response rather than thrown, so it still
    		// passes through processResponse.
    		return processResponse(new SLResponse(e));
    	}
    }
    
    abstract SLResponse processResponse(SLResponse response) throws SLSessionException;
    
    /**
     * First get the appropriate help message retrieved. Then, on the server side,
     * merge the result with server side help contents (if any).
     * @param operation
     * @param timeout
     * @return the help response
     */
    SLResponse invokeHelp(HelpOperation.Definition operation, long timeout) throws SLSessionException
    {
    	// For a listing, a statement not yet marked complex is marked and a successful reply is
    	// converted to its user form; one already marked complex returns the server reply
    	// unchanged.
    	if (operation.isList())
    	{
    		if (!operation.isComplex())
    		{
	        	operation.setComplex();
	        	SLResponse response = invokeHelpWithoutParameters(operation, timeout);
	        	return response.isOK() ? ((HelpSLResponse)response).convertToUserResponse() : response;
    		}
    		else
    			return invokeHelpWithoutParameters(operation, timeout);
    	}
    	else if (dslProvider.hasVisibleOperation(operation.getOperationName(), mfSession))
    	{
    		// Help for a locally visible operation is built on the client, with no server round
    		// trip.
    		return HelpDSLOperation.internalInvokeHelpForOperation(operation.getOperationName(), dslProvider.getVisibleOperation(operation.getOperationName(), mfSession), mfSession);
    	}
    	else
    	{
    		// Visible operations matching the requested name, looked up without a session.
    		Set<String> supported = dslProvider.listVisibleOperations(null, operation.getOperationName());

    		// The help is not client native. Lets try the server in case it supports this DSL operation natively.
    		SLResponse response = invokeHelpRedirection(operation);
    		if (response != null)
    			return response; 

			response = invokeRequest(operation, timeout);
			// Local operations are merged in when the server replied OK with no text, or failed
			// while local matches exist. For example, a server error with one local match is
			// replaced by a new HelpSLResponse listing that match.
			if ((response.isOK() && response.getText() == null) || (!response.isOK() && !supported.isEmpty()))
			{
				if (!supported.isEmpty())
				{
					if (response.isOK())
						((HelpSLResponse)response).setSessionOperations(supported);
					else
						response = new HelpSLResponse(null, null, supported);
				}

				// Conversion to the user form happens only once; the complex mark stops a second
				// conversion.
				if (!operation.isComplex())
				{
					operation.setComplex();
					return ((HelpSLResponse)response).convertToUserResponse();
				}
			}
			
			return response;
    	}
    }
	
	/**
	 * Case-insensitive keyword, one space, an identifier of letters, digits and underscores, and
	 * an optional "()". For example, "actor a1" gives groups "actor" and "a1".
	 */
	private static Pattern REDIRECTION_PATTERN = Pattern.compile("^(?i)(FUNCTION|ACTOR|TRIGGER) ([a-zA-Z0-9_]+)(\\(\\))?$");

	/**
	 * If FUNCTION, ACTOR or TRIGGER, ask the server for help
	 * by invoking DESCRIBE <compn> <compn-name> HELP (or DOC).
	 */
	protected SLResponse invokeHelpRedirection(HelpOperation.Definition operation) throws SLSessionException
	{
		SLResponse response = null;
		Matcher m = REDIRECTION_PATTERN.matcher(operation.getOperationName());
		if (m.find())
		{
			// The keyword keeps the case the user typed; only TRIGGER is replaced with "EVENT
			// TRIGGER".
			String command = m.group(1);
			if (command.toUpperCase().equals("TRIGGER"))
				command = "EVENT TRIGGER";
			
			String name = m.group(2);
			// Functions ask for HELP and the other kinds for DOC, so "actor a1" becomes "DESCRIBE
			// actor a1 DOC".
			try
			{
				// Note functions and other components currently do not have the same help format
				String helpOption = command.toUpperCase().equals("FUNCTION") ? "HELP" : "DOC";
			    return mfSession.context.accessor.invokeLanguageRequest("DESCRIBE " + command + " " + name +  " " + helpOption);
			}
			catch(FabricComponentAccessorException e)
			{
				// An accessor failure is reported as a closed-accessor session error with code
				// 7010.
				throw new SLSessionException(7010, "Underlying accessor closed.");
			}
		}
		// Still null when the name did not match, which tells invokeHelp to fall back to
		// invokeRequest.
		return response;
    }
    
    /**
     * Requests the help from the server; for HELP ALL the locally visible session operations are added.
     */
	SLResponse invokeHelpWithoutParameters(HelpOperation.Definition operation, long timeout) throws SLSessionException
	{
		// Only a successful HELP ALL reply gets every locally visible operation added.
		SLResponse response = invokeRequest(operation, timeout);
		if (response.isOK() && operation.isAll())
			((HelpSLResponse)response).setSessionOperations(dslProvider.listVisibleOperations(mfSession, null)); 
		return response;
	}
    
    protected void checkOpened() throws SLSessionException
    {
    	if (!isOpened)
    		throw new SLSessionException(7009, "Session is closed.");
    }

    void initCompleter()
    {
    	// Rebuilds the chain on every call, adding the local DSL provider before the remote
    	// completer.
    	completer = new CompoundCompleter();
    	completer.addCompleter(dslProvider);
    	completer.addCompleter(new AbstractCompleter() {
    		public DSLCompletion completeDsl(String partialRequest, CompleterCondition mode)
    		{
    			try
    			{
    				// Remote completion always uses the default timeout, and an empty result or
    				// any exception gives null, so a failed completion never breaks the console.
    				SLResponse response = AbstractSLSession.this.invokeCompleteRequest(partialRequest, DEFAULT_REPLY_TIMEOUT);
    				if (response == null || response.getObject() == null)
    					return null;
    				else
    					return (DSLCompletion)response.getObject();
    			}
    			catch(Exception e)
    			{
    				return null; // ignore failures to invoke completion operation
    			}
    		}
    	});
    }

    public DSLCompletion completeDsl(String partialRequest, CompleterCondition condition)
    {
    	return completer.completeDsl(partialRequest, condition);
    }
    
    public PromptSLResponse getPrompt()
    {
    	// Uses the session's own node name; the overloads let callers show another node or a
    	// component context.
    	return getPrompt(getNodeName());
    }
    
    public PromptSLResponse getPrompt(String promptNodeName)
    {
    	return new PromptSLResponse(getUserName(), promptNodeName);
    }

    public PromptSLResponse getPrompt(String promptNodeName, String contextType, String contextName)
    {
    	return new PromptSLResponse(getUserName(), promptNodeName, contextType, contextName);
    }

    public boolean isNativeContext(MFSession mfS)
    {
    	// This base treats every MF session as native.
    	return true;
    }

	public void setSessionTimeout(long timeout)
	{
		sessionTimeout = timeout;
	}
	
	public long getSessionTimeout()
	{
		return sessionTimeout;
	}
}
