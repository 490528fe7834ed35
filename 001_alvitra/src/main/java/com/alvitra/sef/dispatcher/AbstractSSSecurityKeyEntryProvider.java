/*
 * Gives subclasses lookups by name or UUID, plus a full listing, from the runtime context's SS
 * security key store, reading the store anew on each call through the stored context.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.keys.SSSecurityKeyEntry;

import java.util.List;

public class AbstractSSSecurityKeyEntryProvider
{
	protected RuntimeContext context;
	
	public AbstractSSSecurityKeyEntryProvider(RuntimeContext context)
	{
		this.context = context;
	}
	
	protected SSSecurityKeyEntry getEntryByNameInternal(String name)
	{
		return context.ssSecurityKeyStore.getEntryByName(name);
	}
	
	protected SSSecurityKeyEntry getEntryByUUIDInternal(String uuid)
	{
		return context.ssSecurityKeyStore.getEntryByUUID(uuid);
	}
	
	protected List<SSSecurityKeyEntry> listEntries()
	{
		return context.ssSecurityKeyStore.listEntries();
	}
}
