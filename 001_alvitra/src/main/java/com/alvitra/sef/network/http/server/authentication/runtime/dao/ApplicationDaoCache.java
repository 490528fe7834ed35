/*
 * Serves application lookups from an object cache and reads through to the wrapped DAO on a miss.
 * Writes inherit their cache eviction from the parent class.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.cache.ObjectsCache;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

public class ApplicationDaoCache extends ApplicationDaoCacheTrigger {

    public ApplicationDaoCache(ApplicationDao dao, ObjectsCache<Application> objectsCache) {
        super(dao, objectsCache);
    }

    @Override
    public Application getByApplicationId(String applicationId, boolean resources) {
        // Lookups without resources skip the cache entirely. Only loads with resources are stored,
        // so every cached entry carries its resources and can answer a full lookup.
        Application application = resources ? objectsCache.get(applicationId) : null;
        if (application == null) {
            application = super.getByApplicationId(applicationId, resources);
            if (application != null && resources) {
                objectsCache.put(applicationId, application);
            }
        }
        return application;
    }
}
