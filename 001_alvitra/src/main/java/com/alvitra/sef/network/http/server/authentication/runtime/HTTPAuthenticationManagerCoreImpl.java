/*
 * Owns the shared ApiKeyManagerImpl built from the runtime context and seeds three global
 * applications, "Quilt", "RedSquare" and "SOR", owned by the runtime's principal user. init must
 * run before getApiKeyManager returns anything but null, and destroy tears the manager down and
 * clears it. Each default application is created when none with its name exists, or updated when
 * its global flag, description, resources or security bindings differ from the stored one. Seeding
 * failures are logged and not thrown, so init completes even when no application could be written.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application.Resource;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.sef.security.User;

import java.util.List;
import java.util.Objects;

public final class HTTPAuthenticationManagerCoreImpl {
	private RuntimeContext context;
	private ApiKeyManager apiKeyManager;
	
	public HTTPAuthenticationManagerCoreImpl(RuntimeContext runtimeContext) {
		// Stays null until init, so getApiKeyManager and HTTPAuthenticationManagerImpl see null
		// before then.
		apiKeyManager = null;
		this.context = runtimeContext;
	}
	
	public void init() {
		Trace.logDebug(this, "Initializing HTTP Authentication Manager...");
		
		apiKeyManager = new ApiKeyManagerImpl(this.context);		
		
		((ApiKeyManagerImpl)apiKeyManager).init();
		
		// Seeding uses apiKeyManager to obtain the application service, so it must follow the
		// manager's own init.
		initDefaultApplications();
		
		Trace.logDebug(this, "HTTP Authentication Manager initialized.");
	}
	
	public void destroy() {
		if (apiKeyManager != null) {
			((ApiKeyManagerImpl)apiKeyManager).destroy();
			// Clearing the field makes a second destroy call do nothing.
			apiKeyManager = null;
		}
	}
	
	public RuntimeContext getRuntimeContext() {
		return this.context;
	}
	
	/**
	 * Package-private so that HTTPAuthenticationManagerImpl can reach the shared manager.
	 */
	ApiKeyManager getApiKeyManager() {
		return this.apiKeyManager;
	}
	
	private void initDefaultApplications() {
		try {
			// The principal is looked up by the runtime's user name, and a missing user aborts
			// seeding of all three applications.
			User user = getRuntimeContext().getSecurityManager().lookupUser(getRuntimeContext().getUserName());
			if (user == null) {
				throw new Exception("Principal user '" + getRuntimeContext().getUserName() + "' not found.");
			}
			
			// The service factory acts as the principal user, who is also set as owner of each
			// application.
			ApplicationService applicationService = apiKeyManager.getApiKeyServiceFactory(new AuthenticationContext(user)).getApplicationService();
			
			Application application = new Application();
			application.setName("Quilt");
			application.setDescription("Application to access Quilt resources.");
			application.setGlobal(true);
			application.setOwner(getRuntimeContext().getUserName());
			// Resource and binding lists are compared with the stored ones in
			// createAdminApplication, so changing an entry here makes the next init update the
			// stored application.
			application.addResource(new Resource("*", "/fabric/*"));
			application.addResource(new Resource("*", "/sorquilt/*"));
			application.addResource(new Resource("*", "/repository/*"));
			application.addResource(new Resource("*", "/ds/*"));
			application.addResource(new Resource("*", "/service/*"));
			application.addResource(new Resource("*", "/swagger/*"));
			application.addResource(new Resource("*", "/dropbox/*"));
			application.addResource(new Resource("*", "/odata/*"));
			application.addResource(new Resource("DELETE|GET", "/security/apikey/token/{tokenId}"));
			application.addResource(new Resource("GET", "/chart/*"));
			application.addSecurityBinding(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION);
			// All three applications share one try block, so a failure here skips the ones that
			// follow.
			createAdminApplication(applicationService, application);
			
			// A new instance is needed for each application, because createAdminApplication may
			// set an id on the one passed in.
			application = new Application();
			application.setName("RedSquare");
			application.setDescription("Application to access RedSquare resources.");
			application.setGlobal(true);
			application.setOwner(getRuntimeContext().getUserName());
			application.addResource(new Resource("*", "/fabric/*"));
			application.addResource(new Resource("DELETE|GET", "/security/apikey/token/{tokenId}"));
			application.addSecurityBinding(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION);
			createAdminApplication(applicationService, application);
			
			application = new Application();
			application.setName("SOR");
			application.setDescription("Application to access SOR.");
			application.setGlobal(true);
			application.setOwner(getRuntimeContext().getUserName());
			application.addResource(new Resource("*", "/sor/*"));
			application.addResource(new Resource("*", "/repository/*"));
			application.addResource(new Resource("*", "/ds/*"));
			application.addResource(new Resource("*", "/service/*"));
			application.addResource(new Resource("*", "/swagger/*"));
			application.addResource(new Resource("*", "/odata/*"));
			application.addResource(new Resource("DELETE", "/security/apikey/token/{tokenId}"));
			application.addResource(new Resource("POST", "/sor/security/apikey/token/revoke"));
			application.addResource(new Resource("POST", "/security/apikey/token/revoke"));
			application.addSecurityBinding(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION);
			createAdminApplication(applicationService, application);
		}
		catch(Exception exception) {
			// Errors are only logged, so init still finishes and the API key manager remains
			// usable.
			Trace.logError(this, "Creating default applications failed.");
			Trace.logException(this, exception, true);
		}
	}
	
	private void createAdminApplication(ApplicationService applicationService, Application application) {
		// Only the first match is compared and updated, and any further matches are left alone.
		List<Application> existingApplications = applicationService.getAll("*", application.getName(), true, true);
		
		if (existingApplications.size() > 0) {
			// If not changed, do not create
			if (existingApplications.get(0).isGlobal() != application.isGlobal() ||
				 !Objects.equals(existingApplications.get(0).getDescription(), application.getDescription()) ||
				 !Objects.equals(existingApplications.get(0).getResources(), application.getResources()) ||
				 !Objects.equals(existingApplications.get(0).getSecurityBindings(), application.getSecurityBindings())					 
				) {
				// Objects are different
				application.setApplicationId(existingApplications.get(0).getApplicationId());
				// The stored application id is copied over so that update replaces the existing
				// record instead of adding one; the owner is not compared, so a change of owner
				// alone does not trigger an update.
				applicationService.update(application);
			}			
		}
		else if (application != null) {
			// No application with this name exists, so one is created.
			applicationService.create(application);
		}
	}
}
