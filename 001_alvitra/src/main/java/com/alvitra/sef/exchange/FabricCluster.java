/*
 * Named cluster record holding a free-text description and an optional string property map. The
 * map may stay null until the first addProperty, so each reader checks for null and returns null
 * or an empty list instead of failing.
 */
package com.alvitra.sef.exchange;

import com.alvitra.sdo.AbstractNamedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FabricCluster extends AbstractNamedObject {
	
	private String description;
	private Map<String, String> properties;

	public FabricCluster(String clusterName) {
		super(clusterName);
	}

	public FabricCluster(String clusterName, String description, Map<String, String> properties) {
		super(clusterName);
		this.description = description;
		this.properties = properties;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Synchronized so that two first-time calls cannot each create a separate map and lose one of
	 * the writes.
	 */
	public synchronized void addProperty(String key, String value) {
		initProperties();
		this.properties.put(key, value);
	}
	
	public synchronized void removeProperty(String key) {
		if (this.properties != null) {
			this.properties.remove(key);
		}
	}
	
	public String getProperty(String key) {
		return this.properties != null ? this.properties.get(key) : null;
	}
	
	/**
	 * Returns a new list of the keys, so changing that list does not change the stored properties.
	 */
	public List<String> listProperties() {
		return this.properties != null ? new ArrayList<String>(this.properties.keySet()) : new ArrayList<String>(); 
	}
	
	
	private void initProperties() {
		if (this.properties == null) {
			this.properties = new HashMap<String, String>();
		}
	}
}
