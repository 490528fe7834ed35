/*
 * Static helpers that store, remove and fetch the cluster object in the repository under the
 * /sys/exchange namespace through RepositoryUtils.
 */
package com.alvitra.sef.exchange;

import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.utils.RepositoryUtils;

public class FabricClusterFactory extends AbstractRuntimeFactory {
	
	public static final String NAMESPACE = "/sys/exchange";

	/**
	 * Removal and lookup use this simple class name, FabricCluster, as the key within the
	 * namespace.
	 */
	public static final String OBJECT_NAME = FabricCluster.class.getSimpleName();
		
	public static void putObjectToRepository (FabricCluster cluster) throws ObjectConfigurationException {
		RepositoryUtils.bindObject(NAMESPACE, cluster);
	}
	
	public static void dropObjectFromRepository() throws ObjectConfigurationException {
		RepositoryUtils.unbindObject(NAMESPACE, OBJECT_NAME);
	}
	
	/**
	 * The cast assumes whatever is bound under that name is a FabricCluster; any other type raises
	 * ClassCastException.
	 */
	public static FabricCluster getObjectFromRepository() throws ObjectConfigurationException {
		return (FabricCluster)RepositoryUtils.lookupObject(NAMESPACE, OBJECT_NAME);
	}

	
}
