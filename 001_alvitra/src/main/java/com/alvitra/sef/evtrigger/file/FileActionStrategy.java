/*
 * Defines the contract that trigger actions use to run a file operation on an event and then query
 * whether it succeeded and any error message. The setters configure optional inputs that
 * invokeAction relies on.
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.FabricEventException;

public interface FileActionStrategy 
{
	/**
	 * Names the kinds of file operation a strategy may represent.
	 */
	public enum FileActionStrategyType {COPY,RENAME,MOVE,DELETE, SEND};
	public void setDatagramFactory(EventDatagramFactory datagramFactory);
	public void setSourceFilePath(String sourceFilePath);
	public boolean isSuccessed();
	public String getErrorMessage();
	public ImmutableEventDatagram invokeAction(ImmutableEventDatagram event) throws FabricEventException;
}
