package com.alvitra.cli.tlp;

import com.alvitra.sdo.CloneableDataObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Global identification of a fabric client: a name, the domain and resource it comes from, and
 * any further properties. Its text form, for example "Admin@Domain1/quilt?node=N1&id=7", serves as
 * the (system) name of the client's connection, and the String constructor reads that form back.
 */
public class ClientId extends CloneableDataObject {

	private String name;
	private String domain;
	private String resource;
	/**
	 * Kept in insertion order, so the text form is the same for equal contents.
	 */
	private Map<String, String> properties = new LinkedHashMap<>();

	public ClientId() {
	}

	/**
	 * Parses the text form name[@domain][/resource][?key=value[&key=value...]].
	 *
	 * @throws IllegalArgumentException if the name is missing.
	 */
	public ClientId(String clientId) {
		String id = clientId;
		int iQuery = id.indexOf('?');
		if (iQuery != -1) {
			for (String property : id.substring(iQuery + 1).split("&")) {
				if (!property.isEmpty()) {
					int iValue = property.indexOf('=');
					if (iValue != -1)
						add(property.substring(0, iValue), property.substring(iValue + 1));
					else
						add(property, "");
				}
			}
			id = id.substring(0, iQuery);
		}

		int iDomain = id.indexOf('@');
		int iResource = id.indexOf('/', iDomain + 1);
		if (iResource != -1) {
			resource = id.substring(iResource + 1);
			id = id.substring(0, iResource);
		}
		if (iDomain != -1) {
			domain = id.substring(iDomain + 1);
			id = id.substring(0, iDomain);
		}
		if (id.isEmpty())
			throw new IllegalArgumentException("Invalid client ID '" + clientId + "': name is missing.");
		name = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * Adds a property; a key that is already there gets the new value.
	 */
	public void add(String key, String value) {
		properties.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(name != null ? name : "");
		if (domain != null)
			result.append('@').append(domain);
		if (resource != null)
			result.append('/').append(resource);
		char delimiter = '?';
		for (Map.Entry<String, String> property : properties.entrySet()) {
			result.append(delimiter).append(property.getKey()).append('=').append(property.getValue());
			delimiter = '&';
		}
		return result.toString();
	}
}
