/*
 * Pool object creator that makes dataspace accessors for one component, optional node, dataspace
 * and user. createNewObject uses the node-less factory when nodeName is null and the node-specific
 * one otherwise. closeObject closes the accessor.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.pool.AbstractNodeObjectsCreator;

public class DataspaceAccessorsCreator extends AbstractNodeObjectsCreator<DataspaceAccessor>
{
	private DataspaceType dataspaceType;
	private String dataspaceName;
	private final String username ;
	
	public DataspaceAccessorsCreator(FabricComponent component, String node, DataspaceType datespaceType, String dataspaceName, String username) {
		super(component, node);
		this.dataspaceType = datespaceType;
		this.dataspaceName = dataspaceName;
		this.username = username;
	}
	
	@Override
	public String getOwnerComponentName() {
		return component.getName();
	}

	
	@Override
	public String getObjectType() {
		return "DataspaceAccessor";
	}

	
	@Override
	public String getComponentFullName() {
		// Built from the node, the dataspace type's toString and the dataspace name.
		return ModeratorUtils.makeComponentFullName(nodeName, dataspaceType.toString(), dataspaceName);
	}
	
	
	@Override
	public DataspaceAccessor createNewObject() throws FabricComponentAccessorException {
		return nodeName == null
				? ((AbstractFabricComponent)component).createDataspaceAccessor(dataspaceType, dataspaceName, username)
				: ((AbstractFabricComponent)component).createDataspaceAccessor(nodeName, dataspaceType, dataspaceName, username)
				;
	}
	
	
	@Override
	public void closeObject(DataspaceAccessor object) {
		object.close();
	}
	

	@Override
	public String getName() {
		// Adds the user to the base name, so base name P and user u give P-u, and creators for
		// different users get different names.
		return super.getName()+"-"+username;
	}
	
}
