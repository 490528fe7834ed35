/*
 * Creates, reads, changes and deletes web applications, the resource lists that decide which
 * requests an API key token may make. Reads and lists return applications the user owns or that
 * are global, or all of them for an administrator. Changes and deletes also require ownership or
 * administrator rights, which getChangeable checks before the DAO is called. Before storing,
 * validate checks the security bindings and that the resource list builds a resource matcher. The
 * static checkSecurityBindings is shared with the token service, and notSystemApplicationCriteria
 * lets listings leave out the applications the runtime creates on start.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorInvalidArgumentsException;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorUnauthorizedException;
import com.alvitra.sef.network.http.server.authentication.runtime.TokenGenerator;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.Criteria;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApplicationResourceMatcher;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Web applications. Administrators see and change every application; other users see their own and
 * the global ones, and change only their own.
 */
public class ApplicationServiceImpl extends AbstractService<ApplicationDao> implements ApplicationService {

    /**
     * The applications the runtime creates on start, by name with their descriptions. They are
     * created on every node, so they are never replicated.
     */
    public static final Map<String, String> systemApplications;

    static {
        // A LinkedHashMap keeps insertion order, so callers iterating the unmodifiable map see
        // Quilt, RedSquare and SOR in that order.
        Map<String, String> applications = new LinkedHashMap<>();
        applications.put("Quilt", "Application to access Quilt resources.");
        applications.put("RedSquare", "Application to access RedSquare resources.");
        applications.put("SOR", "Application to access SOR.");
        systemApplications = Collections.unmodifiableMap(applications);
    }

    /**
     * Set through the setter and used only by create to make the application id.
     */
    private TokenGenerator applicationIdGenerator;
    /**
     * Gives the node name that create records as master node.
     */
    private RuntimeContext context;

    /**
     * Criteria that leaves out the system applications.
     */
    public static Criteria notSystemApplicationCriteria() {
        // Starts from Criteria.Builder.tr() and adds one NAME inequality per system name, three
        // for the three entries. Exclusion is by name alone, so a user application named SOR is
        // left out too.
        Criteria criteria = Criteria.Builder.tr();
        for (String name : systemApplications.keySet()) {
            criteria = Criteria.Builder.and(criteria, Criteria.Builder.neq("NAME", name));
        }
        return criteria;
    }

    /**
     * A binding on authentication and the same binding on first token use exclude each other.
     */
    public static void checkSecurityBindings(Set<ApiKeySecurityBinding> securityBindings) {
        // Null and empty sets pass, and only pairs of the same kind are rejected;
        // SESSION_ON_AUTHENTICATION with USER_AGENT_ON_FIRST_TOKEN_USE, for example, is accepted.
        if (securityBindings == null) {
            return;
        }
        if (securityBindings.contains(ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION) && securityBindings.contains(ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE)) {
            throw new ApiKeyErrorInvalidArgumentsException("Security bindings " + ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION + " and " +
                    ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE + " cannot be used together.");
        }
        if (securityBindings.contains(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION) && securityBindings.contains(ApiKeySecurityBinding.USER_AGENT_ON_FIRST_TOKEN_USE)) {
            throw new ApiKeyErrorInvalidArgumentsException("Security bindings " + ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION + " and " +
                    ApiKeySecurityBinding.USER_AGENT_ON_FIRST_TOKEN_USE + " cannot be used together.");
        }
    }

    public void setApplicationIdGenerator(TokenGenerator applicationIdGenerator) {
        this.applicationIdGenerator = applicationIdGenerator;
    }

    public void setRuntimeContext(RuntimeContext context) {
        this.context = context;
    }

    @Override
    protected Class<ApplicationDao> getDaoClass() {
        return ApplicationDao.class;
    }

    @Override
    public Application get(String applicationId, boolean resources) {
        // Visibility is checked on the loaded application, so an invisible one returns null just
        // as a missing one does.
        Application application = getDao().getByApplicationId(applicationId, resources);
        if (application != null && !isVisible(application)) {
            return null;
        }
        return application;
    }

    @Override
    public List<Application> getAll(String owner, String name, boolean resources, boolean includeSystemApplications) {
        // The visibility condition is the base that the owner and name conditions are added to.
        Criteria criteria = andEquals(andOwner(visibilityCriteria(), owner), "NAME", name);
        if (!includeSystemApplications) {
            // System applications are excluded by adding the name inequalities to the rest with
            // and.
            criteria = Criteria.Builder.and(criteria, notSystemApplicationCriteria());
        }
        return getDao().select(criteria, resources);
    }

    @Override
    public void create(Application application) {
        // Name, owner, bindings and resources are all checked before the id is generated, so a
        // rejected application reaches no insert.
        if (application.getName() == null || application.getName().trim().length() == 0) {
            throw new ApiKeyErrorInvalidArgumentsException("Application name is not specified.");
        }
        if (application.getOwner() == null || application.getOwner().length() == 0) {
            application.setOwner(getUserName());
        } else if (!application.getOwner().equalsIgnoreCase(getUserName()) && !isAdministrator()) {
            throw new ApiKeyErrorUnauthorizedException("Only administrators may create applications for other users.");
        }
        validate(application);

        long now = System.currentTimeMillis();
        application.setApplicationId(applicationIdGenerator.generate(application.getName()));
        application.setCreatedAt(now);
        application.setLastUpdatedAt(now);
        // The cleaner removes deleted applications only on the node recorded here as master.
        application.setMasterNode(context.getName());
        application.setDeletedAt(0);

        getDao().insert(application);
    }

    @Override
    public void update(Application application) {
        // Runs before validate, so a missing or unchangeable application is reported even when the
        // new fields are invalid.
        Application existing = getChangeable(application.getApplicationId());
        validate(application);

        // Identity, owner and origin of an application don't change.
        application.setOwner(existing.getOwner());
        application.setCreatedAt(existing.getCreatedAt());
        application.setMasterNode(existing.getMasterNode());
        application.setLastUpdatedAt(System.currentTimeMillis());

        getDao().updateByApplicationId(application);
    }

    @Override
    public int delete(String applicationId) {
        // Called only for its checks; the returned application is not used.
        getChangeable(applicationId);
        return getDao().deleteByApplicationId(applicationId);
    }

    @Override
    public List<String> listApplications() {
        // Lists by visibility alone, so a non-administrator also sees global applications of other
        // owners.
        return getDao().list(visibilityCriteria());
    }

    private boolean isVisible(Application application) {
        // Global applications are visible to everyone, but getChangeable still limits changes to
        // their owner or an administrator.
        return isAdministrator() || application.isGlobal() || getUserName().equalsIgnoreCase(application.getOwner());
    }

    private Criteria visibilityCriteria() {
        if (isAdministrator()) {
            return Criteria.Builder.tr();
        }
        // The query tests the REPLICATED column, while isVisible tests isGlobal(). Changing one
        // without the other makes lists and single reads show different applications.
        return Criteria.Builder.or(Criteria.Builder.eq("OWNER", getUserName()), Criteria.Builder.eq("REPLICATED", true));
    }

    /**
     * Returns the stored application when the current user may change it.
     */
    private Application getChangeable(String applicationId) {
        // Reads straight from the DAO without resources and checks visibility separately. An
        // invisible application gets the does-not-exist error, while a visible one owned by
        // someone else, such as bob's global application read by alice, gets the unauthorized
        // error.
        Application existing = applicationId != null ? getDao().getByApplicationId(applicationId, false) : null;
        if (existing == null || !isVisible(existing)) {
            throw new ApiKeyErrorInvalidArgumentsException("Application with specified id '" + applicationId + "' doesn't exist.");
        }
        if (!isAdministrator() && !getUserName().equalsIgnoreCase(existing.getOwner())) {
            throw new ApiKeyErrorUnauthorizedException("Application '" + existing.getName() + "' can be changed only by its owner or an administrator.");
        }
        return existing;
    }

    private static void validate(Application application) {
        checkSecurityBindings(application.getSecurityBindings());
        try {
            // The matcher is built only to check the resource list and is then discarded; an
            // IllegalArgumentException from it becomes an invalid-arguments error with the same
            // message.
            ApplicationResourceMatcher.create(application.getResources(), Application.Resource::new);
        } catch (IllegalArgumentException exception) {
            throw new ApiKeyErrorInvalidArgumentsException(exception.getMessage());
        }
    }
}
