/*
 * Builds and owns the API key runtime: a pool of dataspace accessors, two stacks of layered DAOs
 * (storage, cache trigger, replication, read cache) for applications and tokens, a token cleaner
 * thread and a cache cleaner thread, and it hands out an authenticator and per-context service
 * factories built on those layers. init must run before any getter or replication callback, since
 * every collaborator is created there and stays null until then; destroy stops the threads and the
 * pool. Changes arriving from other nodes come in through invokeApiKeyReplicationRequest and are
 * applied by reflection on request handlers that sit below the replication layer. A full sync
 * passes one ApiKeyReplicatedData through three steps: getApiKeyReplicatedData fills applications
 * and tokens, synchronize compares them with local rows and fills the removal and local lists, and
 * propagateDataToSysplex sends those lists out as replication requests.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractApiKeyManager;
import com.alvitra.sef.network.http.server.authentication.runtime.cache.ObjectsCache;
import com.alvitra.sef.network.http.server.authentication.runtime.cache.ObjectsCacheCleaner;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.AbstractDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyDaoFactory;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyDefaultsDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDaoCache;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDaoCacheTrigger;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDaoReplicated;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDaoReplicationRequestHandler;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDaoCache;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDaoCacheTrigger;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDaoReplicated;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDaoReplicationRequestHandler;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.Criteria;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.DaoFactory;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.AbstractService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.AbstractServiceFactory;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyDefaultsService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyDefaultsServiceImpl;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyServiceFactory;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenAuthenticatorService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenAuthenticatorServiceImpl;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenCleaner;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenGenerator;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenServiceImpl;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationIdGenerator;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationServiceImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds no usable state after construction; every DAO, cache, cleaner and generator field is
 * assigned in init, so calls made before init see null fields.
 */
public class ApiKeyManagerImpl extends AbstractApiKeyManager implements ApiKeyManager {

    private RuntimeContext context;
    /**
     * The real accessor pool, sized from stored defaults by initDataspaceAccessorsPool; every DAO
     * built in init reads through it, and destroy stops it.
     */
    private DataspaceAccessorsPool accessorsPool;

    /**
     * Both generators are stateless from this class's view and are injected into every service
     * instance the service factory builds.
     */
    private TokenGenerator applicationIdGenerator;
    private TokenGenerator apiKeyTokenGenerator;

    private ApiKeyDefaultsDao apiKeyDefaultsDao;

    /**
     * Maps DAO interfaces to the replicated layer rather than the read cache, so services created
     * by getApiKeyServiceFactory write through replication.
     */
    private DaoFactory<AbstractDao> daoStore;

    /**
     * The replicated DAO and its request handler wrap the same cache-trigger DAO: local changes go
     * through the replicated one, while changes received from other nodes go straight to the
     * trigger through the handler.
     */
    private ApplicationDao applicationDaoReplicated;
    private ApplicationDaoReplicationRequestHandler applicationDaoReplicationRequestHandler;
    private ApiKeyTokenDao apiKeyTokenDaoReplicated;
    private ApiKeyTokenDaoReplicationRequestHandler apiKeyTokenDaoReplicationRequestHandler;

    /**
     * Read-through cache layer over the replicated DAO; only the authenticator service is built on
     * these two.
     */
    private ApplicationDao applicationDaoCache;
    private ApiKeyTokenDao apiKeyTokenDaoCache;

    /**
     * Each cache is shared by its trigger DAO, its cache DAO, the cache cleaner and the property
     * listener, which resizes it and changes its expiration at runtime.
     */
    private ObjectsCache<Application> applicationObjectsCache;
    private ObjectsCache<ApiKeyToken> apiKeyTokenObjectsCache;
    private ApiKeyTokenCleaner apiKeyTokenCleaner;
    private ObjectsCacheCleaner cacheCleaner;

    /**
     * The same list instance is handed to every ApiKeyDefaultsServiceImpl the service factory
     * creates, so a listener added here is seen by all of them.
     */
    private List<ApiKeyDefaultsService.ApiKeyDefaultsUpdateListener> apiKeyDefaultsUpdateListeners;

    /**
     * Only stores the context; the listener list is created here so getApiKeyServiceFactory can
     * share it even before init adds its listener.
     */
    public ApiKeyManagerImpl(RuntimeContext context) {
        apiKeyDefaultsUpdateListeners = new ArrayList<>();
        this.context = context;
    }

    /**
     * Order matters here: the accessor pool comes first because every defaults read goes through
     * it, and each cache is sized before the DAOs that hold it are built. If a cleaner fails to
     * start, an ApiKeyErrorException leaves init partly done, with the pool and earlier objects
     * already running.
     */
    @Override
    public void init() {

        Trace.logDebug(this, "Initializing API Key Manager...");

        // the dataspace accessors pool
        initDataspaceAccessorsPool();

        // the repository
        ApiKeyDaoFactory daoFactory = new ApiKeyDaoFactory();
        daoFactory.setPool(accessorsPool);
        daoFactory.setRuntimeContext(context);

        // defaults
        final ApiKeyDefaultsService defaultsServiceInternal = getApiKeyDefaultsServiceInternal(accessorsPool);

        // applications cache
        applicationObjectsCache = new ObjectsCache<>(Application.class);
        // Stored values are seconds and the cache takes milliseconds, so 60 becomes 60000; the
        // product is an int.
        applicationObjectsCache.setExpirationTime(defaultsServiceInternal.getPropertyIntValue("api.key.applications.cache.expiration.in.sec") * 1000);
        applicationObjectsCache.setMaxCacheSize(defaultsServiceInternal.getPropertyIntValue("api.key.applications.cache.max.objects"));

        // application
        final ApplicationDao applicationDaoCacheTrigger = new ApplicationDaoCacheTrigger(daoFactory.create(ApplicationDao.class), applicationObjectsCache);
        applicationDaoReplicated = new ApplicationDaoReplicated(applicationDaoCacheTrigger, context);
        // Built on the trigger layer, not the replicated one, so changes applied through it bypass
        // the replicated wrapper.
        applicationDaoReplicationRequestHandler = new ApplicationDaoReplicationRequestHandler(applicationDaoCacheTrigger);
        applicationDaoCache = new ApplicationDaoCache(applicationDaoReplicated, applicationObjectsCache);
        applicationIdGenerator = new ApplicationIdGenerator();

        // token
        apiKeyTokenObjectsCache = new ObjectsCache<>(ApiKeyToken.class);
        apiKeyTokenObjectsCache.setExpirationTime(defaultsServiceInternal.getPropertyIntValue("api.key.tokens.cache.expiration.in.sec") * 1000);
        apiKeyTokenObjectsCache.setMaxCacheSize(defaultsServiceInternal.getPropertyIntValue("api.key.tokens.cache.max.objects"));

        // Same four-layer stack as for applications, here over ApiKeyToken and its own cache.
        final ApiKeyTokenDao apiKeyTokenCacheTrigger = new ApiKeyTokenDaoCacheTrigger(daoFactory.create(ApiKeyTokenDao.class), apiKeyTokenObjectsCache);
        apiKeyTokenDaoReplicated = new ApiKeyTokenDaoReplicated(apiKeyTokenCacheTrigger, context);
        apiKeyTokenDaoReplicationRequestHandler = new ApiKeyTokenDaoReplicationRequestHandler(apiKeyTokenCacheTrigger);
        apiKeyTokenDaoCache = new ApiKeyTokenDaoCache(apiKeyTokenDaoReplicated, apiKeyTokenObjectsCache);
        Trace.logDebug(this, "Cache for API Key Tokens created. Max size: {}, expiration time: {}ms.", apiKeyTokenObjectsCache.getMaxCacheSize(), apiKeyTokenObjectsCache.getExpirationTime());

        try {
            // The cleaner works on the replicated DAOs of both kinds; its run period and remove
            // timeout are passed in seconds, unconverted.
            apiKeyTokenCleaner = new ApiKeyTokenCleaner(
                    apiKeyTokenDaoReplicated,
                    applicationDaoReplicated,
                    defaultsServiceInternal.getPropertyIntValue("api.key.cleaner.run.period.in.sec"),
                    defaultsServiceInternal.getPropertyIntValue("api.key.remove.timeout.after.deletion.in.sec"),
                    context);
            apiKeyTokenCleaner.start();
        } catch (FabricException exception) {
            // A start failure stops init here; the accessor pool is already running and the cache
            // cleaner is not yet created.
            throw new ApiKeyErrorException("Failed to start API Key cleaner thread.", exception);
        }
        apiKeyTokenGenerator = new ApiKeyTokenGenerator();

        // defaults
        apiKeyDefaultsDao = daoFactory.create(ApiKeyDefaultsDao.class);

        // generic services DAO factory
        daoStore = new DaoFactory<AbstractDao>() {

            @Override
            public AbstractDao create() {
                // The no-argument create is never the lookup path used here; only the class-based
                // create below returns a DAO.
                return null;
            }

            @Override
            public <T> T create(Class<T> clazz) {
                // Identity comparison on Class, so only these exact three interfaces are served;
                // any other class, subtypes included, throws ApiKeyErrorException.
                if (clazz == ApplicationDao.class)
                    return (T)applicationDaoReplicated;
                if (clazz == ApiKeyTokenDao.class)
                    return (T)apiKeyTokenDaoReplicated;
                if (clazz == ApiKeyDefaultsDao.class)
                    return (T)apiKeyDefaultsDao;
                throw new ApiKeyErrorException("Unknown dao class '" + clazz + "'.");
            }
        };

        // cache cleaner
        try {
            // The check period is converted from seconds to milliseconds, and both caches are
            // registered before start so the first sweep already covers them.
            cacheCleaner = new ObjectsCacheCleaner(
                    "ApiKeyApplicationsAndTokens",
                    defaultsServiceInternal.getPropertyIntValue("api.key.cache.expiration.check.period.in.sec") * 1000);
            cacheCleaner.addCache(applicationObjectsCache);
            cacheCleaner.addCache(apiKeyTokenObjectsCache);
            cacheCleaner.start();
        } catch (Exception exception) {
            throw new ApiKeyErrorException("Failed to start cache cleaner.", exception);
        }

        // listener for configurable properties changes
        apiKeyDefaultsUpdateListeners.add(new ApiKeyDefaultsService.ApiKeyDefaultsUpdateListener() {

                    @Override
                    public void onPropertyChanged(String name) {
                        if (name.equals("api.key.cleaner.run.period.in.sec")) {
                            int value = defaultsServiceInternal.getPropertyIntValue("api.key.cleaner.run.period.in.sec");
                            Trace.logInfo(this, "Updating property {} in api key cleaner thread to {} secs.", name, value);
                            try {
                                // The cleaner's run period is converted to milliseconds for
                                // setTimeout; a failure is only logged, leaving the previous
                                // period in effect.
                                apiKeyTokenCleaner.setTimeout(value * 1000);
                            } catch (FabricException exception) {
                                logException(exception);
                            }

                        } else if (name.equals("api.key.remove.timeout.after.deletion.in.sec")) {
                            int value = defaultsServiceInternal.getPropertyIntValue("api.key.remove.timeout.after.deletion.in.sec");
                            Trace.logInfo(this, "Updating property {} in api key cleaner thread to {} secs.", name, value);
                            // Passed in seconds, matching the unconverted value given to the
                            // cleaner's constructor.
                            apiKeyTokenCleaner.setRemoveTimeout(value);

                        } else if (name.equals("api.key.applications.cache.expiration.in.sec")) {
                            int value = defaultsServiceInternal.getPropertyIntValue("api.key.applications.cache.expiration.in.sec");
                            Trace.logInfo(this, "Updating property {} in api applications cache to {} secs.", name, value);
                            applicationObjectsCache.setExpirationTime(value * 1000);

                        } else if (name.equals("api.key.applications.cache.max.objects")) {
                            int value = defaultsServiceInternal.getPropertyIntValue("api.key.applications.cache.max.objects");
                            Trace.logInfo(this, "Updating property {} in api applications cache to {}.", name, value);
                            // Max sizes are object counts and are passed through unscaled, unlike
                            // the expiration times.
                            applicationObjectsCache.setMaxCacheSize(value);

                        } else if (name.equals("api.key.tokens.cache.expiration.in.sec")) {
                            int value = defaultsServiceInternal.getPropertyIntValue("api.key.tokens.cache.expiration.in.sec");
                            Trace.logInfo(this, "Updating property {} in api tokens cache to {} secs.", name, value);
                            apiKeyTokenObjectsCache.setExpirationTime(value * 1000);

                        } else if (name.equals("api.key.tokens.cache.max.objects")) {
                            int value = defaultsServiceInternal.getPropertyIntValue("api.key.tokens.cache.max.objects");
                            Trace.logInfo(this, "Updating property {} in api tokens cache to {}.", name, value);
                            apiKeyTokenObjectsCache.setMaxCacheSize(value);

                        } else if (name.equals("api.key.cache.expiration.check.period.in.sec")) {
                            int value = defaultsServiceInternal.getPropertyIntValue("api.key.cache.expiration.check.period.in.sec");
                            Trace.logInfo(this, "Updating property {} in objects cache cleaner that to {} secs.", name, value);
                            try {
                                cacheCleaner.setTimeout(value * 1000);
                            } catch (FabricException exception) {
                                logException(exception);
                            }

                        } else if (name.equals("api.key.dataspace.accessors.pool.max.size") || name.equals("api.key.dataspace.accessors.pool.expiration.in.sec")) {
                            // Pool settings are read only once, in initDataspaceAccessorsPool, so
                            // a change here is logged and not applied to the running pool.
                            Trace.logInfo(this, "WARNING: to apply {} value changes node restart required!.", name);
                        }
                    }
                }
        );

        Trace.logDebug(this, "API Key Manager initialized.");
    }

    @Override
    public void destroy() {
        // Each null check covers init never having run or having failed before that object was
        // created; the pool is stopped last, after both cleaner threads.
        if (cacheCleaner != null)
            cacheCleaner.stop();
        if (apiKeyTokenCleaner != null)
            apiKeyTokenCleaner.stop();
        if (accessorsPool != null)
            accessorsPool.stop();
    }

    @Override
    public ApiKeyTokenAuthenticatorService getApiKeyTokenAuthenticatorService() {
        // A new authenticator per call, always over the read cache DAOs, so lookups hit the
        // objects caches before the replicated layer.
        return new ApiKeyTokenAuthenticatorServiceImpl(applicationDaoCache, apiKeyTokenDaoCache);
    }

    @Override
    public ApiKeyServiceFactory getApiKeyServiceFactory(final AuthenticationContext authenticationContext) {

        // One factory per call, bound to the given authentication context. doCreateServiceInstance
        // picks the implementation by exact type, and doInitServiceInstance then injects the
        // shared generators, context and listener list into it.
        final AbstractServiceFactory factory = new AbstractServiceFactory() {

            @Override
            protected AbstractService<?> doCreateServiceInstance(Type clazz) {
                if (ApplicationService.class == clazz)
                    return new ApplicationServiceImpl();
                if (ApiKeyTokenService.class == clazz)
                    return new ApiKeyTokenServiceImpl();
                if (ApiKeyDefaultsService.class == clazz)
                    return new ApiKeyDefaultsServiceImpl();

                throw new ApiKeyErrorException("Unknown service class '" + clazz + "'.");
            }

            @Override
            protected void doInitServiceInstance(Type clazz, AbstractService<?> service) {
                // The superclass setup runs first; the per-type setters below only add what the
                // superclass does not set.
                super.doInitServiceInstance(clazz, service);

                if (ApplicationService.class == clazz) {
                    ((ApplicationServiceImpl) service).setApplicationIdGenerator(applicationIdGenerator);
                    ((ApplicationServiceImpl) service).setRuntimeContext(context);
                }

                if (ApiKeyTokenService.class == clazz) {
                    ((ApiKeyTokenServiceImpl) service).setApiKeyTokenGenerator(apiKeyTokenGenerator);
                    ((ApiKeyTokenServiceImpl) service).setApiKeyDefaultsService(create(ApiKeyDefaultsService.class));
                    ((ApiKeyTokenServiceImpl) service).setRuntimeContext(context);
                }

                if (ApiKeyDefaultsService.class == clazz) {
                    ((ApiKeyDefaultsServiceImpl) service).setApiKeyDefaultsUpdateListeners(apiKeyDefaultsUpdateListeners);
                }
            }
        };
        factory.setAuthenticationContext(authenticationContext);
        // Services from this factory get the replicated DAO layer via daoStore, not the read
        // caches.
        factory.setDaoFactory(daoStore);

        return new ApiKeyServiceFactory() {
            @Override
            public ApplicationService getApplicationService() {
                // A null authentication context is the only case rejected; no other check on the
                // context is made here.
                if (authenticationContext == null)
                    throw new ApiKeyErrorUnauthorizedException("Not authorized to access Application services.");
                return factory.create(ApplicationService.class);
            }

            @Override
            public ApiKeyTokenService getApiKeyTokenService() {
                if (authenticationContext == null)
                    throw new ApiKeyErrorUnauthorizedException("Not authorized to access API Key token services.");
                return factory.create(ApiKeyTokenService.class);
            }

            // Defaults service calls skip the null-context check, so it is reachable with a null
            // authentication context.
            @Override
            public ApiKeyDefaultsService getApiKeyDefaultsService() {
                // available without authentication context
                return factory.create(ApiKeyDefaultsService.class);
            }
        };
    }

    /**
     * Bootstraps the pool in two steps: a one-accessor temporary pool with expiration -1 reads the
     * pool size and expiration settings, then the real pool is built from them. The finally block
     * stops the temporary pool whether or not reading or starting the real pool threw; on a
     * failure accessorsPool stays null and the exception leaves init.
     */
    private void initDataspaceAccessorsPool() {
        DataspaceAccessorsPool tmpAccessorsPool = null;

        try {
            // the temporary pool to read the pool settings
            tmpAccessorsPool = new DataspaceAccessorsPoolImpl("ApiKeyManager",1, -1);
            tmpAccessorsPool.start();

            ApiKeyDefaultsService service = getApiKeyDefaultsServiceInternal(tmpAccessorsPool);
            Integer maxPoolSize = service.getPropertyIntValue("api.key.dataspace.accessors.pool.max.size");
            Integer expirationTimeout = service.getPropertyIntValue("api.key.dataspace.accessors.pool.expiration.in.sec");

            accessorsPool = new DataspaceAccessorsPoolImpl("ApiKeyManager", maxPoolSize, expirationTimeout);
            accessorsPool.start();
        } finally {
            if (tmpAccessorsPool != null) {
                tmpAccessorsPool.stop();
            }
        }
    }

    /**
     * Builds a throwaway DAO factory and service factory over the given pool; the anonymous
     * factory returns an ApiKeyDefaultsServiceImpl for any requested type, and no authentication
     * context or listener list is set on it here.
     */
    private ApiKeyDefaultsService getApiKeyDefaultsServiceInternal(DataspaceAccessorsPool pool) {
        ApiKeyDaoFactory daoFactory = new ApiKeyDaoFactory();
        daoFactory.setPool(pool);
        daoFactory.setRuntimeContext(context);

        AbstractServiceFactory serviceFactory = new AbstractServiceFactory() {
            @Override
            protected AbstractService<?> doCreateServiceInstance(Type clazz) {
                return new ApiKeyDefaultsServiceImpl();
            }
        };
        serviceFactory.setDaoFactory(daoFactory);

        return serviceFactory.create(ApiKeyDefaultsService.class);
    }

    @Override
    protected boolean invokeApiKeyReplicationRequest(ApiKeyReplicationRequestData data) {
        Trace.logDebug(this, "Replication request on '{}' received, method name '{}'.", data.target, data.methodName);
        try {
            switch (data.target) {
                case API_KEY_APPLICATION:
                    // The method is looked up on the DAO interface but invoked on the request
                    // handler, which holds the DAO methods the replicated side names.
                    invokeReplicationMethod(applicationDaoReplicationRequestHandler, ApplicationDao.class, data.methodName, data.parameters);
                    break;
                case API_KEY_TOKEN:
                    invokeReplicationMethod(apiKeyTokenDaoReplicationRequestHandler, ApiKeyTokenDao.class, data.methodName, data.parameters);
                    break;
            }
        } catch (Exception exception) {
            logException(exception);
        }
        return true;
    }

    /**
     * Resolves a method by name and by the runtime classes of the arguments, then invokes it. For
     * ("deleteByApplicationId", ["a1"]) the lookup uses [String.class]; a null argument is matched
     * as Object.class, and a null parameters array is treated as no arguments.
     */
    private void invokeReplicationMethod(Object object, Class<?> objectClass, String methodName, Object[] parameters) {

        List<Class<?>> parameterClasses = Arrays.asList(Optional.ofNullable(parameters).orElse(new Object[] {})).stream()
                .map(p -> p != null ? p.getClass() : Object.class)
                .collect(Collectors.toList());

        Method method = ClassUtils.findBestDeclaredOrInheritedMethod(objectClass, methodName, parameterClasses.toArray(new Class[] {}), true);

        if (method != null) {
            try {
                // Method.invoke accepts the null or empty array for a no-argument method; a
                // wrapped exception from the DAO is logged here and not rethrown.
                method.invoke(object, parameters);
            } catch (Exception exception) {
                Trace.logError(this, "Invocation of method '{}' failed.", methodName);
                logException(exception);
            }
        } else {
            // A lookup that finds nothing is only logged, so an unmatched replication call is
            // dropped.
            Trace.logError(this, "Method '{}' with arguments '{}' not found in object of class '{}'.",
                    methodName, parameterClasses, objectClass);
        }
    }

    @Override
    protected ApiKeyReplicatedData getApiKeyReplicatedData() {
        // Reads through the replicated DAO, not the read cache, and each select has its own try,
        // so a failure for applications still lets tokens be collected, leaving the failed field
        // unset.
        ApiKeyReplicatedData result = new ApiKeyReplicatedData();

        try {
            // DELETED_AT >= 0 keeps live rows (0) and soft-deleted rows (> 0) alike, limited to
            // rows flagged REPLICATED and, for applications, excluding system applications.
            result.applications = applicationDaoReplicated.select(
                    Criteria.Builder.and(
                            Criteria.Builder.and(
                                    Criteria.Builder.ge("DELETED_AT", 0),
                                    Criteria.Builder.eq("REPLICATED", true)
                            ),
                            ApplicationServiceImpl.notSystemApplicationCriteria()
                    ),
                    true
            );
        } catch (Exception exception) {
            Trace.logError(this, "Failed get replicated data for Api Key Applications.");
            logException(exception);
        }

        try {
            result.tokens = apiKeyTokenDaoReplicated.select(
                    Criteria.Builder.and(
                            Criteria.Builder.ge("DELETED_AT", 0),
                            Criteria.Builder.eq("REPLICATED", true)
                    )
            );
        } catch (Exception exception) {
            Trace.logError(this, "Failed get replicated data for Api Key Tokens.");
            logException(exception);
        }

        return result;
    }

    @Override
    protected void synchronize(ApiKeyReplicatedData apiKeyReplicatedData) {
        Trace.logInfo(this, "Synchronizing Api Key Data...");
        try {
            if (apiKeyReplicatedData != null) {
                synchronizeApplications(apiKeyReplicatedData);
                synchronizeTokens(apiKeyReplicatedData);
            } else {
                Trace.logError(this, "WARNING: apiKeyReplicatedData in synchronization request is null.");
            }
        } catch (Exception exception) {
            logException(exception);
        }
        Trace.logInfo(this, "Api Key Data synchronized.");
    }

    /**
     * Merges incoming applications into the local store and records what this node must send back.
     * Local rows are read through the request handler with the same criteria the sender uses, so
     * both sets cover the same rows.
     */
    private void synchronizeApplications(ApiKeyReplicatedData apiKeyReplicatedData) {
        Trace.logInfo(this, "Synchronizing Api Key Applications...");

        // get all local replicated applications
        Map<String, Application> localApplications = applicationDaoReplicationRequestHandler.select(
                Criteria.Builder.and(
                        Criteria.Builder.and(
                                Criteria.Builder.ge("DELETED_AT", 0),
                                Criteria.Builder.eq("REPLICATED", true)
                        ),
                        ApplicationServiceImpl.notSystemApplicationCriteria()
                ),
                true
        ).stream().collect(Collectors.toMap(Application::getApplicationId, a -> a));

        // local applications to propagate for master node
        List<Application> localApplicationToPropagate = new ArrayList<>();

        // A null incoming list throws here and the pass ends in synchronize's catch.
        for (Application application : apiKeyReplicatedData.applications) {

            // check if application also locally exist
            Application localApplication = localApplications.remove(application.getApplicationId());

            // identify and synchronize application
            if (localApplication == null && context.getName().equals(application.getMasterNode())) {

                // local application was removed on the master node, put it to removal list
                if (apiKeyReplicatedData.applicationsToRemove == null) {
                    // Created on demand, so a null list later means nothing to remove.
                    apiKeyReplicatedData.applicationsToRemove = new ArrayList<>();
                }
                apiKeyReplicatedData.applicationsToRemove.add(application.getApplicationId());

            } else if (application.getDeletedAt() > 0) {

                // delete the local application if it isn't marked as deleted yet
                if (localApplication != null && localApplication.getDeletedAt() == 0) {
                    try {
                        Trace.logDebug(this, "Synchronization: Deleting application '{}', name '{}'.", application.getApplicationId(), application.getName());
                        applicationDaoReplicationRequestHandler.deleteByApplicationId(application.getApplicationId());
                    } catch (Exception exception) {
                        logSynchronizeApplicationException(exception, "delete", application);
                    }
                }
            } else if (localApplication == null) {
                try {
                    Trace.logDebug(this, "Synchronization: Inserting application '{}', name '{}'.", application.getApplicationId(), application.getName());
                    applicationDaoReplicationRequestHandler.insert(application);
                } catch (Exception exception) {
                    logSynchronizeApplicationException(exception, "insert", application);
                }

            } else if (localApplication.getDeletedAt() == 0 && application.getLastUpdatedAt() > localApplication.getLastUpdatedAt()) {
                try {
                    Trace.logDebug(this, "Synchronization: updating application '{}', name '{}'.", application.getApplicationId(), application.getName());
                    applicationDaoReplicationRequestHandler.updateByApplicationId(application);
                } catch (Exception exception) {
                    logSynchronizeApplicationException(exception, "update", application);
                }

            } else if (localApplication.getDeletedAt() > 0 || application.getLastUpdatedAt() != localApplication.getLastUpdatedAt()) {

                // mark to propagate application on the master node
                localApplicationToPropagate.add(localApplication);
            }
        }

        // check local applications
        for (Application localApplication : localApplications.values()) {
            if (context.getName().equals(localApplication.getMasterNode())) {

                // mark to propagate application on the master node
                localApplicationToPropagate.add(localApplication);

            } else {
                // The soft delete comes first so the row already has deletedAt set when
                // removeDeletedApplications is called; each step logs its own failure and the next
                // still runs.
                if (localApplication.getDeletedAt() == 0) {
                    try {
                        Trace.logDebug(this, "Synchronization: Deleting application '{}', name '{}'.", localApplication.getApplicationId(), localApplication.getName());
                        applicationDaoReplicationRequestHandler.deleteByApplicationId(localApplication.getApplicationId());
                    } catch (Exception exception) {
                        logSynchronizeApplicationException(exception, "delete", localApplication);
                    }
                }
                try {
                    Trace.logDebug(this, "Synchronization: removing application '{}', name '{}'.", localApplication.getApplicationId(), localApplication.getName());
                    applicationDaoReplicationRequestHandler.removeDeletedApplications(Collections.singletonList(localApplication.getApplicationId()));
                } catch (Exception exception) {
                    logSynchronizeApplicationException(exception, "remove", localApplication);
                }
            }
        }

        // Overwrites any earlier value; propagateDataToSysplex reads this list together with
        // applicationsToRemove.
        apiKeyReplicatedData.localApplications = localApplicationToPropagate;

        Trace.logInfo(this, "Api Key Applications synchronized.");
    }

    /**
     * Same merge as synchronizeApplications applied to tokens, without the system-application
     * filter, filling tokensToRemove and localTokens.
     */
    private void synchronizeTokens(ApiKeyReplicatedData apiKeyReplicatedData) {
        Trace.logInfo(this, "Synchronizing Api Key Tokens...");

        // get all local replicated tokens
        Map<String, ApiKeyToken> localTokens = apiKeyTokenDaoReplicationRequestHandler.select(
                Criteria.Builder.and(
                        Criteria.Builder.ge("DELETED_AT", 0),
                        Criteria.Builder.eq("REPLICATED", true)
                )
        ).stream().collect(Collectors.toMap(ApiKeyToken::getTokenId, t -> t));

        // local tokens to propagate for master node
        List<ApiKeyToken> localTokensToPropagate = new ArrayList<>();

        for (ApiKeyToken token : apiKeyReplicatedData.tokens) {

            // check if local token exist
            ApiKeyToken localToken = localTokens.remove(token.getTokenId());

            // identify and synchronize token
            if (localToken == null && context.getName().equals(token.getMasterNode())) {

                // local token was removed on the master node, put it to removal list
                if (apiKeyReplicatedData.tokensToRemove == null) {
                    apiKeyReplicatedData.tokensToRemove = new ArrayList<>();
                }
                apiKeyReplicatedData.tokensToRemove.add(token.getTokenId());

            } else if (token.getDeletedAt() > 0) {

                // delete the local token if it isn't marked as deleted yet
                if (localToken != null && localToken.getDeletedAt() == 0) {
                    try {
                        Trace.logDebug(this, "Synchronization: Deleting token '{}', name '{}'.", token.getTokenId(), token.getName());
                        apiKeyTokenDaoReplicationRequestHandler.deleteByTokenId(token.getTokenId());
                    } catch (Exception exception) {
                        logSynchronizeTokenException(exception, "delete", token);
                    }
                }
            } else if (localToken == null) {
                try {
                    Trace.logDebug(this, "Synchronization: Inserting token '{}', name '{}'.", token.getTokenId(), token.getName());
                    apiKeyTokenDaoReplicationRequestHandler.insert(token);
                } catch (Exception exception) {
                    logSynchronizeTokenException(exception, "insert", token);
                }

            } else if (localToken.getDeletedAt() == 0 && token.getLastUpdatedAt() > localToken.getLastUpdatedAt()) {
                try {
                    Trace.logDebug(this, "Synchronization: updating token '{}', name '{}'.", token.getTokenId(), token.getName());
                    apiKeyTokenDaoReplicationRequestHandler.updateByTokenId(token);
                } catch (Exception exception) {
                    logSynchronizeTokenException(exception, "update", token);
                }

            } else if (localToken.getDeletedAt() > 0 || token.getLastUpdatedAt() != localToken.getLastUpdatedAt()) {

                // mark to propagate token on the master node
                localTokensToPropagate.add(localToken);
            }
        }

        // check local tokens
        for (ApiKeyToken localToken : localTokens.values()) {
            // Tokens this node masters but the sender lacks are queued to send out; for any other
            // master the token is soft-deleted if live and then removed.
            if (context.getName().equals(localToken.getMasterNode())) {

                    // mark to propagate token on the master node
                    localTokensToPropagate.add(localToken);

            } else {
                if (localToken.getDeletedAt() == 0) {
                    try {
                        Trace.logDebug(this, "Synchronization: Deleting api key token '{}', name '{}'.", localToken.getTokenId(), localToken.getName());
                        apiKeyTokenDaoReplicationRequestHandler.deleteByTokenId(localToken.getTokenId());
                    } catch (Exception exception) {
                        logSynchronizeTokenException(exception, "delete", localToken);
                    }
                }
                try {
                    Trace.logDebug(this, "Synchronization: removing api key token '{}', name '{}'.", localToken.getTokenId(), localToken.getName());
                    apiKeyTokenDaoReplicationRequestHandler.removeDeletedTokens(Collections.singletonList(localToken.getTokenId()));
                } catch (Exception exception) {
                    logSynchronizeTokenException(exception, "remove", localToken);
                }
            }
        }

        // Read later by propagateTokensDataToSysplex together with tokensToRemove.
        apiKeyReplicatedData.localTokens = localTokensToPropagate;

        Trace.logInfo(this, "Api Key Tokens synchronized.");
    }

    @Override
    protected void propagateDataToSysplex(ApiKeyReplicatedData apiKeyReplicatedData) {
        Trace.logInfo(this, "Propagating local Api Key Data to sysplex...");
        try {
            if (apiKeyReplicatedData != null) {
                propagateApplicationsDataToSysplex(apiKeyReplicatedData);
                propagateTokensDataToSysplex(apiKeyReplicatedData);
            } else {
                Trace.logError(this, "WARNING: apiKeyReplicatedData in propagate request is null.");
            }
        } catch (Exception exception) {
            logException(exception);
        }
        Trace.logInfo(this, "Local Api Key Data propagated to sysplex.");
    }

    /**
     * Each local application becomes one replication request: delete by id if it is soft-deleted,
     * update if the incoming list holds the same id, insert otherwise. The cast holds because init
     * assigns an ApplicationDaoReplicated to this field.
     */
    private void propagateApplicationsDataToSysplex(ApiKeyReplicatedData apiKeyReplicatedData) {
        if (apiKeyReplicatedData.localApplications != null) {
            for (Application localApplication : apiKeyReplicatedData.localApplications) {
                if (localApplication.getDeletedAt() > 0) {
                    Trace.logDebug(this, "Synchronization: Invoke replication request to delete application '{}', name '{}'.", localApplication.getApplicationId(), localApplication.getName());
                    ((ApplicationDaoReplicated)applicationDaoReplicated).invokeReplication("deleteByApplicationId", localApplication.getApplicationId());
                } else if (apiKeyReplicatedData.applications.stream().filter(a -> a.getApplicationId().equals(localApplication.getApplicationId())).findFirst().isPresent()) {
                    Trace.logDebug(this, "Synchronization: Invoke replication request to update application '{}', name '{}'.", localApplication.getApplicationId(), localApplication.getName());
                    ((ApplicationDaoReplicated)applicationDaoReplicated).invokeReplication("updateByApplicationId", localApplication);
                } else {
                    Trace.logDebug(this, "Synchronization: Invoke replication request to insert application id '{}', name '{}'.", localApplication.getApplicationId(), localApplication.getName());
                    ((ApplicationDaoReplicated)applicationDaoReplicated).invokeReplication("insert", localApplication);
                }
            }
        }
        // All removals go out as one request carrying the whole id list, and only when the list is
        // non-empty.
        if (apiKeyReplicatedData.applicationsToRemove != null && apiKeyReplicatedData.applicationsToRemove.size() > 0) {
            Trace.logDebug(this, "Synchronization: Invoke replication request to remove applications '{}'.", apiKeyReplicatedData.applicationsToRemove);
            ((ApplicationDaoReplicated)applicationDaoReplicated).invokeReplication("removeDeletedApplications", apiKeyReplicatedData.applicationsToRemove);
        }
    }

    /**
     * Token counterpart of propagateApplicationsDataToSysplex, with the same delete, update or
     * insert choice and one batched removal.
     */
    private void propagateTokensDataToSysplex(ApiKeyReplicatedData apiKeyReplicatedData) {
        if (apiKeyReplicatedData.localTokens != null) {
            for (ApiKeyToken localToken : apiKeyReplicatedData.localTokens) {
                if (localToken.getDeletedAt() > 0) {
                    Trace.logDebug(this, "Synchronization: Invoke replication request to delete token '{}', name '{}'.", localToken.getTokenId(), localToken.getName());
                    ((ApiKeyTokenDaoReplicated)apiKeyTokenDaoReplicated).invokeReplication("deleteByTokenId", localToken.getTokenId());
                } else if (apiKeyReplicatedData.tokens.stream().filter(t -> t.getTokenId().equals(localToken.getTokenId())).findFirst().isPresent()) {
                    Trace.logDebug(this, "Synchronization: Invoke replication request to update token '{}', name '{}'.", localToken.getTokenId(), localToken.getName());
                    ((ApiKeyTokenDaoReplicated)apiKeyTokenDaoReplicated).invokeReplication("updateByTokenId", localToken);
                } else {
                    Trace.logDebug(this, "Synchronization: Invoke replication request to insert token id '{}', name '{}'.", localToken.getTokenId(), localToken.getName());
                    ((ApiKeyTokenDaoReplicated)apiKeyTokenDaoReplicated).invokeReplication("insert", localToken);
                }
            }
        }
        if (apiKeyReplicatedData.tokensToRemove != null && apiKeyReplicatedData.tokensToRemove.size() > 0) {
            Trace.logDebug(this, "Synchronization: Invoke replication request to remove tokens '{}'.", apiKeyReplicatedData.tokensToRemove);
            ((ApiKeyTokenDaoReplicated)apiKeyTokenDaoReplicated).invokeReplication("removeDeletedTokens", apiKeyReplicatedData.tokensToRemove);
        }
    }

    /**
     * Logs which operation failed for which application before the shared exception log, so one
     * failed row does not stop the loop.
     */
    private void logSynchronizeApplicationException(Exception exception, String operation, Application application) {
        Trace.logError(this, "Failed to synchronized Api Key Applications. Failed to {} application id '{}', name '{}'.", operation, application.getApplicationId(), application.getName());
        logException(exception);
    }

    private void logSynchronizeTokenException(Exception exception, String operation, ApiKeyToken token) {
        Trace.logError(this, "Failed to synchronize Api Key Tokens. Failed to {} token id '{}', name '{}'.", operation, token.getTokenId(), token.getName());
        logException(exception);
    }

    /**
     * The formatted message and its causes are always logged; the full stack trace is added only
     * when debug tracing is enabled for this class.
     */
    private void logException(Exception exception) {
        Trace.logError(this, Utils.formatExceptionWithUnrepeatedCauses(exception));
        if (Trace.isDebugEnabled(getClass())) {
            Trace.logException(this, exception, true);
        }
    }
}
