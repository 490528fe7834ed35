/*
 * Keeps a registry of shared resources keyed by resource id. Each resource records a path, an
 * owner, a share method, its creation time and an optional expiry. Resources are added with
 * createResource, looked up by id, or listed oldest first. A path-to-ids index is built on the
 * first getResourceIdsByPath call from the entries present at that time. buildSharedResourceUrl
 * turns a drop box name and a resource into its share URL.
 */
package com.alvitra.sef.dropbox.sdo;

import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.network.http.server.authentication.runtime.TokenGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DropBoxSharedResources {

	public static class DropBoxSharedResource {

		public static enum ShareMethod {
			PUBLIC, SHARED;
		}

		private String path;
		private String resourceId;
		/**
		 * Expiry in the same milliseconds as System.currentTimeMillis; 0 means the resource never
		 * expires.
		 */
		private long expiresAt;
		private String username;
		private final long createdAt;
		private ShareMethod shareMethod;

		public DropBoxSharedResource(String path, String resourceId, long expiresAt, String username, ShareMethod shareMethod) {
			this.path = path;
			this.resourceId = resourceId;
			this.expiresAt = expiresAt;
			this.username = username;
			this.shareMethod = shareMethod;
			// Set once at construction; getResources sorts by this value.
			this.createdAt = System.currentTimeMillis();
		}

		public String getPath() {
			return path;
		}

		public String getResourceId() {
			return resourceId;
		}

		public long getExpiresAt() {
			return expiresAt;
		}

		public boolean isExpired() {
			// Example: expiresAt 1000 with the clock at 2000 is expired, while expiresAt 0 is
			// never expired whatever the clock reads.
			return (expiresAt != 0 && expiresAt < System.currentTimeMillis());
		}

		public String getUsername() {
			return username;
		}

		public long getCreatedAt() {
			return createdAt;
		}

		public ShareMethod getShareMethod() {
			// A null share method is treated as SHARED and stored, so later calls return the same
			// value.
			if (shareMethod == null) shareMethod = ShareMethod.SHARED;
			return this.shareMethod;
		}

	}

	public static final String DROPBOX_SHARE_RESOURCE_PREFIX_URL = "/dropbox/share/";

	private Map<String, DropBoxSharedResource> resourcesMap = new HashMap<>();
	/**
	 * Index from path to resource ids, derived from resourcesMap; transient, so it is not
	 * serialized, and clone leaves it null in the copy.
	 */
	private transient Map<String, List<String>> resourcePathToResourceIdsMap = null;

	public DropBoxSharedResources() {}

	public synchronized DropBoxSharedResource createResource(String path, String resourceId, Long expiresAt, String username, DropBoxSharedResource.ShareMethod shareMethod) {
		// A null id is replaced by a generated token, and an existing id is overwritten by the new
		// resource. expiresAt must not be null, because it is unboxed into the long constructor
		// argument.
		if (resourceId == null) resourceId = TokenGenerator.generateUtil("", 0);
		DropBoxSharedResource resource = new DropBoxSharedResource(path, resourceId, expiresAt, username, shareMethod);
		resourcesMap.put(resource.getResourceId(), resource);
		return resource;
	}

	public synchronized DropBoxSharedResource getResourceById(String resourceId) {
		return resourcesMap.get(resourceId);
	}

	public synchronized List<DropBoxSharedResource> getResources() {
		List<DropBoxSharedResource> resources = new ArrayList<>(resourcesMap.values());
		// The list is new, so callers may change it without touching the map; the oldest createdAt
		// comes first.
		resources.sort(Comparator.comparingLong(DropBoxSharedResource::getCreatedAt));
		return resources;
	}

	public void removeResource(String resourceId) {
		resourcesMap.remove(resourceId);
	}

	public synchronized List<String> getResourceIdsByPath(String path) {
		// The index is built from the entries present at the first call and reused on every later
		// call.
		if (resourcePathToResourceIdsMap == null) {
			resourcePathToResourceIdsMap = new HashMap<>();
			resourcesMap.entrySet().forEach(e -> {
				String resourcePath = e.getValue().getPath();
				if (!resourcePathToResourceIdsMap.containsKey(resourcePath)) resourcePathToResourceIdsMap.put(resourcePath, new ArrayList<>());
				resourcePathToResourceIdsMap.get(resourcePath).add(e.getKey());
			});
		}
		// The lookup key is the normalized folder shortcut of the argument. An unknown path yields
		// a new empty list, while a known one returns the list held by the index itself.
		path = DropBoxUtils.buildFolderShortcut(DropBoxUtils.normalizePath(path));
		return resourcePathToResourceIdsMap.getOrDefault(path, new ArrayList<>());
	}
	
	@Override
	public DropBoxSharedResources clone() {
		DropBoxSharedResources result = new DropBoxSharedResources();
		// Shallow copy: the new map holds the same resource objects as this one.
		result.resourcesMap = resourcesMap != null ? new HashMap<>(resourcesMap) : new HashMap<>();
		return result;
	}

	public static String buildSharedResourceUrl(String dropBoxName, DropBoxSharedResource resource) {
		// Example: drop box "docs" and resource id "a1" give "/dropbox/share/docs/a1".
		return DropBoxSharedResources.DROPBOX_SHARE_RESOURCE_PREFIX_URL + dropBoxName + "/" + resource.getResourceId();
	}

}
