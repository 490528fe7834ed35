/*
 * Keeps the delegate login providers and the live delegate token sessions for the HTTP server.
 * start loads one provider class for each delegate name listed in the acceptor configuration and
 * keys it by its lower-cased name. initServlets mounts five endpoints under /security/delegate/
 * and publishes this manager in the servlet context so those servlets can reach it. Logins go
 * through createContext, which indexes each session both by its delegate token and by user id;
 * getContextByToken reads the first index, and removeExpired prunes both. setConfiguration must
 * come before start, and setFabricConnectionsProviders before any session is replaced or expires,
 * because removal drops the bound connection through it.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.delegate.servlet.DelegateAuthorizeCallbackServlet;
import com.alvitra.sef.network.http.server.authentication.delegate.servlet.DelegateAuthorizeServlet;
import com.alvitra.sef.network.http.server.authentication.delegate.servlet.DelegateListServlet;
import com.alvitra.sef.network.http.server.authentication.delegate.servlet.DelegateRevokeServlet;
import com.alvitra.sef.network.http.server.authentication.delegate.servlet.DelegateUserInfoServlet;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProviders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ServletContextHandler;

public class DelegateAuthenticationProviderManager {
	/**
	 * Servlet context attribute name, the fully qualified class name, under which initServlets
	 * stores this manager.
	 */
	public final static String ATTRIBUTE = DelegateAuthenticationProviderManager.class.getName();
	
	public final static String DELEGATE_URL = "/security/delegate/";
	public final static String DELEGATE_AUTHORIZE_URL = DELEGATE_URL + "authorize";
	public final static String DELEGATE_CALLBACK_URL  = DELEGATE_URL + "callback";
	public final static String DELEGATE_LIST_URL      = DELEGATE_URL + "list";
	public final static String DELEGATE_USERINFO_URL  = DELEGATE_URL + "userinfo";
	public final static String DELEGATE_REVOKE_URL    = DELEGATE_URL + "revoke";
	
	
	/**
	 * Scheme word that isDelegateAuthenticationRequest compares, ignoring case, with the first
	 * token of the Authorization header.
	 */
	public final static String DELEGATE_AUTH_TYPE = "Delegate";
	
	
	
	
	private HTTPAcceptorConfiguration configuration;
	private FabricConnectionsProviders fabricConnectionsProviders;
	/**
	 * Written only by start; getProvider lower-cases its argument too, so a lookup matches
	 * whatever the case of the name.
	 */
	private Map<String, DelegateAuthenticationProvider> providers = new HashMap<String, DelegateAuthenticationProvider>();
	/**
	 * Delegate token to session, read on each getContextByToken call; every context added here by
	 * createContext also goes into its user's list in contextsByUserId.
	 */
	private Map<String, DelegateAuthenticationContext> contextsByToken = new ConcurrentHashMap<String, DelegateAuthenticationContext>();
	/**
	 * User id to that user's sessions; createContext keeps at most one per provider instance, and
	 * both createContext and removeExpired change the lists only while holding this map's monitor.
	 */
	private Map<String, List<DelegateAuthenticationContext>> contextsByUserId = new ConcurrentHashMap<String, List<DelegateAuthenticationContext>>();
	
	
	
	public void setConfiguration(HTTPAcceptorConfiguration configuration) {
		this.configuration = configuration;
	}


	public HTTPAcceptorConfiguration getConfiguration() {
		return configuration;
	}

	
	
	
	
	public void setFabricConnectionsProviders(FabricConnectionsProviders fabricConnectionsProviders) {
		this.fabricConnectionsProviders = fabricConnectionsProviders;
	}




	/**
	 * Returns quietly when no delegates are configured. For each name it looks up that name's
	 * settings in the manager, loads the provider class through the runtime's system class loader
	 * chain, creates it with the no-argument constructor, calls init with the settings and this
	 * manager, and stores it. The first failure aborts with an internal_error exception, and
	 * providers stored before that point stay in the map. A name listed twice ends up with the
	 * instance created last.
	 */
	public void start(DelegateAuthenticationManager manager, RuntimeContext context) throws DelegateAuthenticationException {
		
		List<String> delegates = configuration.getOAuthDelegates();
		if (delegates == null || delegates.size() == 0) 
			return;
		
		for (String delegate : delegates) {
			DelegateAuthentication authentication = manager.lookupAuthentication(delegate);
			if (authentication == null) 
				throw internalError("Configuration for '" + delegate + "' delegate authentication doesn't exist.");
			
			String providerClassName = authentication.getProviderClass();
			if (providerClassName == null || providerClassName.length() == 0) 
				throw internalError("Delegate authentication " + delegate + " has null or empty provider class name.");
			
			try {
				Class<?> providesClass = ClassUtils.loadClass(providerClassName, context.getSystemClassLoaderChain());
                DelegateAuthenticationProvider provider = (DelegateAuthenticationProvider) providesClass.newInstance();
                provider.init(authentication, this);
                providers.put(delegate.toLowerCase(), provider);
                
			} 
			catch (ClassNotFoundException exception) {
				throw internalError("Provider class '" + providerClassName + "' not found for delegate " + delegate + ", cause: " + exception.toString());
			}
	        catch (InstantiationException exception) {
	        	throw internalError("Failed to create instance of '" + providerClassName + "' for delegate " + delegate + ", cause: " + exception.toString());
	        }
	        catch (IllegalAccessException exception) {
	        	throw internalError("Failed to create instance of '" + providerClassName + "' for delegate " + delegate + ", cause: " + exception.toString());
	        }
		}
	}

	
	
	
	public void initServlets(ServletContextHandler context) {
		context.addServlet(DelegateAuthorizeServlet.class, DELEGATE_AUTHORIZE_URL);
		context.addServlet(DelegateAuthorizeCallbackServlet.class, DELEGATE_CALLBACK_URL + "/*");
		context.addServlet(DelegateListServlet.class, DELEGATE_LIST_URL);
		context.addServlet(DelegateUserInfoServlet.class, DELEGATE_USERINFO_URL);
		context.addServlet(DelegateRevokeServlet.class, DELEGATE_REVOKE_URL);
		context.getServletContext().setAttribute(ATTRIBUTE, this);
	}
	
	
	
	

	
	/**
	 * Example: "  delegate abc" trims to "delegate abc", the first space is at index 8, and the
	 * type "delegate" matches ignoring case, so the result is true. "Delegate" with nothing after
	 * it has no space and gives false, as does "Bearer abc".
	 */
	public static boolean isDelegateAuthenticationRequest(HttpServletRequest request) {
		String authorizationHeader = request.getHeader("Authorization");
		if (authorizationHeader == null) 
			return false;
		
		authorizationHeader = authorizationHeader.trim();
		
		int delimiterPos = authorizationHeader.indexOf(' ');
		if (delimiterPos == -1) 
			return false;
			
		String type = authorizationHeader.substring(0, delimiterPos).trim();
		if (type.equalsIgnoreCase(DELEGATE_AUTH_TYPE)) 
			return true;
		else
			return false;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Returns null for an unknown token or one already removed.
	 */
	public DelegateAuthenticationContext getContextByToken(String token) {
		return contextsByToken.get(token);
	}
	
	
	
	/**
	 * Holding the contextsByUserId monitor, it removes any earlier session of the same user made
	 * through the same provider instance, compared by reference. That session leaves both maps and
	 * its bound connection is dropped, and then the new one is registered. Example: user 42 has a
	 * session from provider A with token T1 and one from provider B; a new login via A with token
	 * T2 removes T1, keeps B's session and leaves the list as [B session, T2 session].
	 */
	public DelegateAuthenticationContext createContext(DelegateTokenInfo tokenInfo, UserInfo userInfo, DelegateAuthenticationProvider provider, HTTPCredentials credentials) throws DelegateAuthenticationException {
		DelegateAuthenticationContext context;
		
		synchronized (contextsByUserId) { 
			List<DelegateAuthenticationContext> contexts = contextsByUserId.get(userInfo.getId()); 
			// check if we already have active context for this user and this provider
			if (contexts != null && contexts.size() > 0) {
				Iterator<DelegateAuthenticationContext> iterator = contexts.iterator();
				while (iterator.hasNext()) {
					DelegateAuthenticationContext existingContext = iterator.next();
					if (existingContext.getProvider() == provider) {
						iterator.remove();
						contextsByToken.remove(existingContext.getTokenInfo().getDelegateToken());
						Trace.logDebug(this, "delegate token context replaced.");
						// drop connection bound to removed context
						onRemoveContext(existingContext);
					}
				}
			}
			else {
				// Reached when the user has no list or an empty one; the fresh list replaces it in
				// the map.
				contexts = new ArrayList<DelegateAuthenticationContext>();
				contextsByUserId.put(userInfo.getId(), contexts);

			}
			
			
			context = new DelegateAuthenticationContext(tokenInfo, userInfo, provider, credentials);
			context.setLastAccessTime();
			contexts.add(context);
			contextsByToken.put(tokenInfo.getDelegateToken(), context);
			Trace.logInfo(this, 
					"delegate token context created: " + 
					"user id: " + context.getUserInfo().getId() + ", " + 
					"http username: " + context.getHttpCredentials().getUserName() + ", " +
					"expiresin: " + context.getExpiresIn() + ", " +  
					"tokens conut: " + contextsByToken.size() + ", " +
					"contextsByUserId.size(): " + contextsByUserId.size());
			
			
		}
		
		return context;
	}
	
	
	
	
	/**
	 * Runs after the session is already out of contextsByToken, so the logged token count excludes
	 * it. A session with no bound session id has no connection to drop; when an id is present,
	 * fabricConnectionsProviders must already be set.
	 */
	protected void onRemoveContext(DelegateAuthenticationContext context) {
		Trace.logInfo(this, 
				"delegate token context removed, " + 
				"user id: " + context.getUserInfo().getId() + ", " +
				"tokens count: " + contextsByToken.size() + ", " +
				"contextsByUserId.size(): " + contextsByUserId.size());
		
		// drop connection bound to removed context
		String boundSessionId = context.getBoundSessionId();
		if (boundSessionId != null) {
			fabricConnectionsProviders.removeConnection(boundSessionId, false);
		}
	}

	
	

	
	/**
	 * Walks the token index, whose ConcurrentHashMap iterator allows removal while other threads
	 * write. For each expired session it removes the entry, drops the connection, and then, under
	 * the user-map lock, deletes the list entry that holds the same token info object. When the
	 * user's list ends up empty it removes the user's key too, so expiry leaves no empty lists
	 * behind.
	 */
	public void removeExpired() {
		Iterator<Map.Entry<String, DelegateAuthenticationContext>> iterator = contextsByToken.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DelegateAuthenticationContext> entry = iterator.next();
			if (entry.getValue().isExpired()) {
				iterator.remove();
				onRemoveContext(entry.getValue());
				synchronized (contextsByUserId) { 
					List<DelegateAuthenticationContext> contexts = contextsByUserId.get(entry.getValue().getUserInfo().getId());
					if (contexts != null) {
						Iterator<DelegateAuthenticationContext> iter = contexts.iterator();
						while (iter.hasNext()) {
							DelegateAuthenticationContext context = iter.next();
							if (context.getTokenInfo() == entry.getValue().getTokenInfo()) 
								iter.remove();
						}
					}
					if (contexts != null && contexts.size() == 0) {
						contextsByUserId.remove(entry.getValue().getUserInfo().getId());	
					}
				}
			}
		}
	}
	
	
	
	
	
	
	

	
	
	/**
	 * Builds the exception but does not throw it; callers write throw internalError(...) so the
	 * statement ends the branch.
	 */
	public DelegateAuthenticationException internalError(String description) {
		return new DelegateAuthenticationException("internal_error", description);
	}
	
	
	public DelegateAuthenticationProvider getProvider(String name) {
		return providers.get(name.toLowerCase());
	}
	
	
	/**
	 * Copies the values into a new list, so callers can change it without touching the map.
	 */
	public List<DelegateAuthenticationProvider> getProviders() {
		return new ArrayList<DelegateAuthenticationProvider>(providers.values());
	}
}
