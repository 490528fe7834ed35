package com.alvitra.sdo.advisory;

import com.alvitra.sdo.enums.RepositoryState;

/**
 * Advisory event for a changed repository state.
 */
public final class RepositoryStateChangeAdvisory extends AdvisoryEvent
{
	/** Advisory event name. */
	public static final String EVENT_ID = "advisory.repository.StateChange"; 

	/**
	 * Starts at INIT with code 0 until setters replace them.
	 */
	private RepositoryState state = RepositoryState.INIT;
	private String message;
	/**
	 * No range is enforced on the code; any int is stored as given.
	 */
	private int code = 0;
	
	/** 
	 * Default constructor.
	 */
	public RepositoryStateChangeAdvisory()
	{
		eventId = EVENT_ID;
	}

	/** 
	 * Returns the state of this repository.
	 * @return State
	 */
	public RepositoryState getState()
	{
		return state;
	}

	/** 
	 * Sets the state of this advisory.
	 * @param state State.
	 */
	public void setState(RepositoryState state)
	{
		// Every setter in this class calls assertState() before changing a field.
		assertState();
		this.state = state;
	}

	/** 
	 * Sets the message associated with a change in the state of this repository.
	 * @param message Message.
	 */
	public void setMessage(String message)
	{
		assertState();
		this.message = message;
	}

	/** 
	 * Returns the message associated with a change in the state of this repository.
	 * @return Message.
	 */
	public String getMessage()
	{
		return message;
	}

	/** 
	 * Sets associated code for current repository state.
	 * @param code Code associated with state.
	 */
	public void setCode(int code)
	{
		assertState();
		this.code = code;
	}

	/** 
	 * Returns associated code for current repository state.
	 * @return Associated code.
	 */
	public int getCode()
	{
		return code;
	}
}
