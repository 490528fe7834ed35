package com.alvitra.cli.http;

/**
 * The HTTP connection state event. 
 * This event wraps the state changing event. An event can have additional parameters.
 *
 */
public class HTTPFabricConnectionStateEvent {
	private HTTPFabricConnectionState state; 
	/**
	 * Extra data whose type depends on the state; may be null.
	 */
	private Object params;
	
	public HTTPFabricConnectionStateEvent(HTTPFabricConnectionState state) {
		this(state, null);
	}

	public HTTPFabricConnectionStateEvent(HTTPFabricConnectionState state, Object params) {
		this.state = state;
		this.params = params;
	}

	public HTTPFabricConnectionState getState() {
		return state;
	}
	
	public Object getParams() {
		return params;
	}
    @Override
    public String toString() {
        return state + "(" + params + ")";
    }
	
}
