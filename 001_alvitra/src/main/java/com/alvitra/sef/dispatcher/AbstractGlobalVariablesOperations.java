/*
 * Converts global variables, grouped by pool name and then by variable name, to and from bytes
 * through one XSerializer. The constructor registers aliases for SysGlobals and GlobalVariable on
 * the factory before creating the serializer. serialize copies each pool's variables into a new
 * SysGlobals and serializes it. deserialize reads a SysGlobals back and rebuilds the pool map from
 * it.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.globals.GlobalVariable;
import com.alvitra.repository.globals.UnresolvedVariableException;

import java.util.Hashtable;

/**
 * Abstract base class for global variables operations.
 * 
 */
public abstract class AbstractGlobalVariablesOperations{

	private XSerializer serializer = null;
	
	protected AbstractGlobalVariablesOperations(XSerializerFactory serializerFactory) throws FactoryManagerException {
		// Aliases are added only when missing, so several instances can share one factory without
		// registering the same class twice.
		if (!serializerFactory.isAliased(SysGlobals.class)) {
			serializerFactory.alias(SysGlobals.class.getSimpleName(), SysGlobals.class);
		}
		
		if (!serializerFactory.isAliased(GlobalVariable.class)) {
			serializerFactory.alias("variable", GlobalVariable.class);
		}
		
		serializer = serializerFactory.createSerializer("GlobalVariablesXSerializer");
	}
	
	/**
	 * Serializes variables' LiteralPools into byte array.
	 * 
	 * @param	allVariables	collection of LiteralPools.
	 * @return	byte[] representing the variable
	 * @throws	UnresolvedVariableException 
	 */
	protected byte[] serialize(Hashtable<String, Hashtable<String, GlobalVariable>> allVariables) throws SerializerException, UnresolvedVariableException {
		SysGlobals sysGlobals = new SysGlobals();
		
		for (String poolName : allVariables.keySet()) {			
			if (!sysGlobals.existsLiteralPool(poolName)) {
				sysGlobals.addLiteralPool(poolName); 
			}
			
			// Only each variable's name and value are copied; the keys of the inner map are not
			// used.
			for (GlobalVariable var : allVariables.get(poolName).values()) {
				sysGlobals.setVariable(poolName, var.getName(), var.getValue());	
			}
		}
		
		return serializer.serialize(sysGlobals).getBytes();		
	}
	
	/**
	 * Deserializes LiteralPool from byte array.
	 * 
	 * @param	variablesXdo	byte[] representing the LiteralPools.
	 * 
	 * @return	Returns the collection of variables.
	 * @throws	UnresolvedVariableException 
	 */
	protected Hashtable<String, Hashtable<String, GlobalVariable>> deserialize(byte[] variablesXdo) throws SerializerException, UnresolvedVariableException {		
		// The name "SysGlobals" matches the alias the constructor registers from
		// SysGlobals.class.getSimpleName().
		SysGlobals sysGlobals = (SysGlobals) serializer.deserialize("SysGlobals", variablesXdo);		
		Hashtable<String, Hashtable<String, GlobalVariable>> allVariables = new Hashtable<String, Hashtable<String, GlobalVariable>>();		

		for (String poolName : sysGlobals.listLiteralPools()) {
			// Each pool goes into the result under its own name, so an input with no pools yields
			// an empty map.
			allVariables.put(poolName, sysGlobals.getLiteralPool(poolName));
		}
	
		return allVariables;
	}
}
