/*
 * Turns a collection of method-and-URL resources into a matcher that finds the resource for a
 * request. Resources that share a URL are first merged into one entry, with a combined "A|B"
 * method pattern or a wildcard. Each URL is then added to a UriTree that holds a ResourceInfo
 * carrying the parsed method pattern. A lookup parses the URI against the tree and then checks the
 * request method against the pattern of the entry it finds.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.model;

import com.alvitra.Trace;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sef.network.http.server.uri.UriTree;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpMethod;

public class ApplicationResourceMatcher {
	/**
	 * The returned matcher has no tree until init is called.
	 */
	public static Matcher create() {
		return new UriTreeBasedMatcher();
	}

	public static Matcher create(Collection<? extends Application.ResourceBase> resources, ResourceCreator creator) {
		return new UriTreeBasedMatcher(mergeResources(resources, creator));
	}

	/**
	 * Works only with matchers returned by create, because it casts to the tree-based
	 * implementation.
	 */
	public static StringBuilder printTree(Matcher matcher, StringBuilder builder) {
		return ((UriTreeBasedMatcher) matcher).tree.toString(builder);
	}
	
	public interface ResourceCreator {
		public Application.ResourceBase create(String method, String uri);
	}
	
	public interface Matcher {
		public void init(Set<? extends Application.ResourceBase> resources);

		public Application.ResourceBase matches(String method, String uri);

		public ResourceInfo matches(String uri);

		public void validate(Set<? extends Application.ResourceBase> resources);
	}

	public static class ResourceInfo {
		private Application.ResourceBase resource;
		private MethodMatcher methodMatcher;

		/**
		 * Parses the method pattern here, so an unknown or empty method makes construction throw
		 * IllegalArgumentException.
		 */
		ResourceInfo(Application.ResourceBase resource) {
			this.resource = resource;
			methodMatcher = MethodMatcher.forMethodPattern(resource.getMethod());
		}

		public Application.ResourceBase getResource() {
			return resource;
		}

		public MethodMatcher getMethodMatcher() {
			return methodMatcher;
		}

		@Override
		public String toString() {
			return resource.toString();
		}
	}

	public static class MethodMatcher {
		/**
		 * Known method names come from Jetty's HttpMethod in upper case; "*" is added so that
		 * wildcard patterns pass validation.
		 */
		static final Set<String> allowedMethods = Arrays.asList(HttpMethod.values()).stream()
				.map(m -> m.asString().toUpperCase()).collect(Collectors.toSet());
		static {
			ApplicationResourceMatcher.MethodMatcher.allowedMethods.add("*");
		}

		private Set<String> methods;
		private boolean allMethods = false;

		public boolean matches(String method) {
			if (methods == null) {
				throw new IllegalArgumentException("Not initialized.");
			}
			if (method == null)
				return false;
			// With a wildcard, any known method name is accepted, even when the pattern also
			// listed specific ones.
			if (allMethods) {
				return allowedMethods.contains(method);
			} else {
				return methods.contains(method.trim().toUpperCase());
			}
		}

		private MethodMatcher() {}

		public static MethodMatcher forMethodPattern(String method) {
			MethodMatcher result = new MethodMatcher();
			result.init(method);
			return result;
		}

		public static boolean matches(String template, String method) {
			return forMethodPattern(template).matches(method);
		}

		/**
		 * Validation runs before the fields are set. "*" is then removed from the set and recorded
		 * as allMethods, so "GET|*" stores {GET} with allMethods true.
		 */
		private void init(String method) {
			Set<String> split = split(method);
			validate(split);
			methods = split;
			allMethods = methods.remove("*");
		}

		public static Set<String> split(String method) {
			if (method == null) {
				throw new IllegalArgumentException("Http method is null.");
			}

			method = method.trim();
			if (method.length() == 0) {
				throw new IllegalArgumentException("Http method empty.");
			}

			// For example, " get | Post " becomes {GET, POST}; repeated names collapse into one.
			return StringUtils.split(method, '|').stream().map(m -> m.trim().toUpperCase()).collect(Collectors.toSet());
		}

		private void validate(String method) {
			validate(split(method));
		}

		/**
		 * The error lists only the unknown names, found by subtracting the known set from a copy.
		 */
		private void validate(Set<String> methods) {
			if (!allowedMethods.containsAll(methods)) {
				HashSet<String> copy = new HashSet<>(methods);
				copy.removeAll(allowedMethods);

				throw new IllegalArgumentException("Unknown http methods " + copy + ".");
			}
		}
	}

	static class UriTreeBasedMatcher implements Matcher {
		private UriTree<ResourceInfo> tree;

		public UriTreeBasedMatcher() {}
		
		public UriTreeBasedMatcher(Set<Application.ResourceBase> resources) {
			init(resources);
		}

		@Override
		public void init(Set<? extends Application.ResourceBase> resources) {
			tree = buildTree(resources);
		}

		@Override
		public Application.ResourceBase matches(String method, String uri) {
			ResourceInfo info = matches(uri);
			// A null method skips the method check, so only the URI decides.
			if (info != null && (method == null || info.methodMatcher.matches(method))) {
				return info.resource;
			} else
				return null;
		}

		/**
		 * Parse errors are logged and reported as no match instead of being thrown.
		 */
		@Override
		public ResourceInfo matches(String uri) {
			try {
				UriTree.ParsedUri<ResourceInfo> parsed = tree.parse(uri);
				if (parsed == null) {
					return null;
				} else {
					return parsed.getData();
				}
			} catch (UriTree.UriException e) {
				Trace.logError(this, "Uri parsing error.");
				Trace.logException(this, e, false);
				return null;
			}
		}

		/**
		 * Any failure, whether from the URL or from the method pattern inside ResourceInfo, is
		 * rethrown as IllegalArgumentException naming the resource.
		 */
		private UriTree<ResourceInfo> buildTree(Set<? extends Application.ResourceBase> resources) {
			UriTree<ResourceInfo> t = new UriTree<>();
			for (Application.ResourceBase r : resources) {
				try {
					t.add(r.getUrl(), new ResourceInfo(r), false);
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid resource '" + r + "'. " + e.getMessage());
				}
			}
			return t;
		}

		/**
		 * Builds a tree and discards it, so the only effect is an exception for invalid resources.
		 */
		@Override
		public void validate(Set<? extends Application.ResourceBase> resources) {
			{ buildTree(resources); }
		}
	}
	
	/**
	 * Produces one entry per URL, comparing URLs after trimming and without regard to case.
	 */
	private static Set<Application.ResourceBase> mergeResources(Collection<? extends Application.ResourceBase> resources, ResourceCreator creator) {
		Set<Application.ResourceBase> mergedResources = new HashSet<>();
		for(Application.ResourceBase resource: resources) {
			// find if the same uri is already added
			Application.ResourceBase mergedResource = mergedResources.stream().filter(r -> r.getUrl() == resource.getUrl() || (r.getUrl() != null && r.getUrl().trim().equalsIgnoreCase(resource.getUrl().trim()))).findFirst().orElse(null);

			if(mergedResource != null) {
				// merge resource and mergedResource

				MethodMatcher mergedResourceMatcher = MethodMatcher.forMethodPattern(mergedResource.getMethod());
				MethodMatcher resourceMatcher = MethodMatcher.forMethodPattern(resource.getMethod());
				
				// An entry that already accepts every method absorbs the new resource unchanged.
				if(mergedResourceMatcher.allMethods)
					continue;
				else if(resourceMatcher.allMethods) {
					// A wildcard resource replaces the earlier entry for the same URL.
					mergedResources.remove(mergedResource);
					mergedResources.add(resource);
				} else {
					// Appends only the methods the entry does not yet accept, e.g. "GET" plus
					// "POST|GET" gives "GET|POST".
					String mergedMethods = mergedResource.getMethod();
					boolean extended = false;
					for (String method : resourceMatcher.methods) {
						if (!mergedResourceMatcher.matches(method)) {
							mergedMethods += "|" + method;
							extended = true;
						}
					}
					if (extended) {
						mergedResources.remove(mergedResource);
						// The replacement takes the incoming resource's URL, and only method and
						// URL reach the creator.
						mergedResources.add(creator.create(mergedMethods, resource.getUrl()));
					}
				}
			} else {
				mergedResources.add(resource);
			}
		}
		
		return mergedResources;
	}
	
	
}
