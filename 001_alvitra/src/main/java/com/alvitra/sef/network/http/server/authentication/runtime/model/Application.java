/*
 * Models an application as a JAXB-mapped record: its metadata, timestamps, the set of HTTP
 * resources (method plus URL) it covers, and its API key security bindings. Resources are kept as
 * a set whose entries compare method and URL without regard to case. Every path that replaces or
 * extends the set rejects duplicates before storing anything. Incoming requests are checked
 * through matches, which builds a URI-tree matcher from the current resources on its first call
 * and reuses it on later calls.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.model;

import com.alvitra.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Application")
public class Application {
	private String name;
	private String description;
	private long createdAt; // timestamp
	private String owner;
	private String applicationId; // unique id
	private boolean global;
	/**
	 * Null until a setter or addResources runs; the resource methods treat null as an empty set.
	 */
	private Set<Resource> resources;
	private Set<ApiKeySecurityBinding> securityBindings;
	private long lastUpdatedAt; // timestamp
	private String masterNode;
	private long deletedAt; // timestamp
	
	
	/**
	 * Minimal view of a resource, which lets the matcher work with any implementation rather than
	 * only Resource.
	 */
	public interface ResourceBase {
		public String getUrl();
		public String getMethod();
	}

	/**
	 * Resource identity is its method and URL only, so name and description never affect duplicate
	 * checks or set membership.
	 */
	@XmlRootElement(name = "Resource")
	public static class Resource implements ResourceBase {
		private String method;
		private String url;
		private String name;
		private String description;

		public Resource() {
			
		}
		
		public Resource(String method, String url) {
			this(method, url, null, null);
		}
		
		public Resource(String method, String url, String name, String description) {
			this.method = method;
			this.url = url;
			this.name = name;
			this.description = description;
		}

		public String getUrl() {
			return url;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}

		public String getMethod() {
			return method;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Both fields are compared ignoring case, so "get /Users" equals "GET /users"; two null
		 * fields also count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Resource))
				return false;
			Resource resource = (Resource) o;
			return (method == resource.method || (method != null && method.equalsIgnoreCase(resource.method)))
					&& ((url == resource.url) || (url != null && url.equalsIgnoreCase(resource.url)));
		}

		@Override
		public int hashCode() {
			// case-insensitive to stay consistent with equals
			return Objects.hash(method == null ? null : method.toLowerCase(Locale.ROOT),
					url == null ? null : url.toLowerCase(Locale.ROOT));
		}

		/**
		 * Gives "METHOD - url", the text shown in the duplicate-resource error.
		 */
		@Override
		public String toString() {
			return method + " - " + url;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	/**
	 * Returns a new set each time, so changes a caller makes to the result do not reach the stored
	 * resources.
	 */
	@XmlElementWrapper(name = "resources")
	public Set<Resource> getResources() {
		if (resources != null)
			return new HashSet<Resource>(resources);
		else
			return new HashSet<>();
	}

	/**
	 * Rejects the whole collection if it holds two case-insensitive equal resources, leaving the
	 * previous set in place; null clears to an empty set.
	 */
	public void setResources(Collection<Resource> resources) {
		if (resources != null) {
			checkResourcesUnique(resources);
			this.resources = new HashSet<>(resources);
		} else {
			this.resources = new HashSet<Resource>();
		}
	}

	/**
	 * Removal uses Resource.equals, so a resource with the same method and URL in other letter
	 * case is removed too.
	 */
	public void removeResources(Collection<Resource> resources) {
		if (this.resources != null && resources != null) {
			this.resources.removeAll(resources);
		}
	}
	
	public void addResource(Resource resource) {
		addResources(Arrays.asList(resource));
	}
	
	/**
	 * Checks the existing and the new resources together, so adding "GET /a" when "get /A" is
	 * already stored throws IllegalArgumentException. The field is replaced only after the check
	 * passes, so a failed call changes nothing.
	 */
	public void addResources(Collection<Resource> resources) {
		if (this.resources == null)
			this.resources = new HashSet<>();
		List<Resource> mergedResources = new ArrayList<>();
		mergedResources.addAll(this.resources);
		mergedResources.addAll(resources);
		checkResourcesUnique(mergedResources);
		this.resources = new HashSet<>(mergedResources);
	}

	/**
	 * Returns the stored set itself, which is null until a binding is set or added.
	 */
	@XmlElementWrapper(name = "securityBindings")
	public Set<ApiKeySecurityBinding> getSecurityBindings() {
		return securityBindings;
	}

	public Application setSecurityBindings(Set<ApiKeySecurityBinding> securityBindings) {
		this.securityBindings = securityBindings;
		return this;
	}

	public Application addSecurityBinding(ApiKeySecurityBinding securityBinding) {
		if (securityBindings == null)
			securityBindings = new HashSet<ApiKeySecurityBinding>();
		securityBindings.add(securityBinding);
		return this;
	}
	
	public long getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public Application setLastUpdatedAt(long lastUpdateAt) {
		this.lastUpdatedAt = lastUpdateAt;
		return this;
	}

	public String getMasterNode() {
		return masterNode;
	}

	public Application setMasterNode(String masterNode) {
		this.masterNode = masterNode;
		return this;
	}
	
	public long getDeletedAt() {
		return deletedAt;
	}

	public Application setDeletedAt(long deletedAt) {
		this.deletedAt = deletedAt;
		return this;
	}

	/**
	 * This method ignores applicationId when comparing.
	 * 
	 * @param o
	 *            an object to compare with.
	 * @return true if this object matches given object considering ignoring the
	 *         applicationId.
	 */
	public boolean equalsWithoutApplicationId(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Application))
			return false;
		// Besides applicationId, the owner, masterNode and all timestamps are also left out of the
		// comparison.
		Application that = (Application) o;
		return global == that.global && Objects.equals(name, that.name) && Objects.equals(description, that.description)
				&& Objects.equals(resources, that.resources) && Objects.equals(securityBindings, that.securityBindings);
	}

	/**
	 * Not serialized, because the field is transient.
	 */
	public transient ApplicationResourceMatcher.Matcher matcher;

	/**
	 * Returns the resource whose URL pattern matches uri and whose method pattern accepts method,
	 * or null if none matches.
	 */
	public Resource matches(String method, String uri) {
		if (matcher == null) {
			// Resource::new serves as the creator, so resources merged for a shared URL are still
			// Resource instances and the cast below holds.
			matcher = ApplicationResourceMatcher.create(getResources(), Resource::new);
			
			if(Trace.isDebugEnabled(getClass())) {
				StringBuilder builder = ApplicationResourceMatcher.printTree(matcher, new StringBuilder());
				Trace.logDebug(this, "Application '{}' resources tree:\n{}", getName(), builder.toString());
			}
		}

		return (Resource) matcher.matches(method, uri);
	}

	/**
	 * Throws on the first resource already seen, using the case-insensitive equals and hashCode of
	 * Resource.
	 */
	private void checkResourcesUnique(Collection<Resource> mergedResources) {
		Set<Resource> mergedResourcesSet = new HashSet<>();
		for (Resource resource : mergedResources) {
			if (mergedResourcesSet.contains(resource)) {
				throw new IllegalArgumentException(
						"Resources validation failed. Duplicate resource '" + resource.toString() + "'.");
			}
			mergedResourcesSet.add(resource);
		}
	}
}
