/*
 * Holds an ordered list of RemoteMethodCall objects plus an optional postprocessor. A cursor walks
 * the list once from the start.
 */
package com.alvitra.sef.network.http.server.fabric;

import java.util.Vector;

/**
 * Encapsulates one or an array of RemoteMethodCall objects which follow one by one.
 *
 */
public class HTTPFabricConnectionRemoteCall 
{
	private Vector<RemoteMethodCall> 					consequentMethodCalls = new Vector <RemoteMethodCall>();
	private RemoteMethodCallPostprocessor 			    postprocessorMethodCall;
	
	/**
	 * The cursor is transient and nothing shown here resets it, so each instance is walked only
	 * once.
	 */
	private transient int								currentCallIndex = 0;

	public int getMethodCallsCount()
	{	return consequentMethodCalls.size();
	}

	public void pushMethodCall(RemoteMethodCall call)
	{	consequentMethodCalls.add(call);
	}

	public RemoteMethodCall getMethodCall(int index)
	{	return consequentMethodCalls.elementAt(index);
	}

	/**
	 * Returns null once every call has been handed out, including when the list is empty.
	 */
	public RemoteMethodCall getNextMethodCall()
	{	if( currentCallIndex >= consequentMethodCalls.size() )
			return null;
		return consequentMethodCalls.elementAt(currentCallIndex++);
	}
	
	public void setPostprocessorMethodCall( RemoteMethodCallPostprocessor postprocessorMethodCall ) 
	{	this.postprocessorMethodCall = postprocessorMethodCall;
	}	

	public RemoteMethodCallPostprocessor getPostprocessorMethodCall() 
	{	return postprocessorMethodCall;
	}	

	public void removePostprocessorMethodCall() 
	{	postprocessorMethodCall = null;
	}	

	/**
	 * Joins calls with dots, then adds the postprocessor. Calls a and b with postprocessor p
	 * render as "a.b.p". An empty list with postprocessor p gives ".p".
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		if (consequentMethodCalls.size() > 0) {
			result.append(consequentMethodCalls.elementAt(0).toString());
		}
		for (int i=1; i<consequentMethodCalls.size(); i++) {
			result.append('.').append(consequentMethodCalls.elementAt(i).toString());
		}
		if (postprocessorMethodCall != null) {
			result.append("." + postprocessorMethodCall);
		}
		return result.toString();
	}
	
}
