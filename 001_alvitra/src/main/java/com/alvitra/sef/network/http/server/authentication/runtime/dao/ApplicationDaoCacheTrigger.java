/*
 * Wraps an ApplicationDao so that a shared object cache does not keep stale entries. Reads and
 * inserts pass straight to the wrapped DAO, while each update and delete evicts the affected
 * entries after delegating. Evictions run in finally blocks, so they happen even when the database
 * call throws. Subclasses use the protected cache to add lookups on top.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.cache.ObjectsCache;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.util.Collections;
import java.util.List;

public class ApplicationDaoCacheTrigger implements ApplicationDao {

    private final ApplicationDao dao;

    /**
     * Protected so subclasses such as the read-through cache can get and put entries in the same
     * cache this class evicts from.
     */
    protected final ObjectsCache<Application> objectsCache;

    public ApplicationDaoCacheTrigger(ApplicationDao dao, ObjectsCache<Application> objectsCache) {
        this.dao = dao;
        this.objectsCache = objectsCache;
    }

    @Override
    public void insert(Application apiKey) {
        dao.insert(apiKey);
    }

    @Override
    public void updateByApplicationId(Application apiKey) {
        try {
            dao.updateByApplicationId(apiKey);
        } finally {
            objectsCache.remove(apiKey.getApplicationId());
        }
    }

    @Override
    public void update(Application apiKey, Criteria criteria) {
        try {
            dao.update(apiKey, criteria);
        } finally {
            // An update carrying an application id evicts just that entry. Without an id the
            // criteria may match any row, so the whole cache is cleared.
            if (apiKey.getApplicationId() != null) {
                objectsCache.remove(apiKey.getApplicationId());
            } else {
                objectsCache.clear();
            }
        }
    }

    @Override
    public Application getByApplicationId(String tokenId, boolean resources) {
        return dao.getByApplicationId(tokenId, resources);
    }

    @Override
    public List<Application> select(Criteria criteria, boolean resources) {
        return dao.select(criteria, resources);
    }

    @Override
    public List<String> list(Criteria criteria) {
        return dao.list(criteria);
    }

    @Override
    public int deleteByApplicationId(String applicationId) {
        try {
            return dao.deleteByApplicationId(applicationId);
        } finally {
            objectsCache.remove(applicationId);
        }
    }

    @Override
    public int delete(Criteria criteria) {
        // Starts at 1 so that if the delegate throws, count stays positive and the cache is still
        // cleared. A successful delete of zero rows leaves the cache alone.
        int count = 1;
        try {
            return count = dao.delete(criteria);
        } finally {
            if (count > 0) {
                objectsCache.clear();
            }
        }
    }

    @Override
    public List<String> removeDeleted(String nodeName, int timeout) {
        List<String> ids = null;
        try {
            ids = dao.removeDeleted(nodeName, timeout);
        } finally {
            // ids is still null if the delegate threw or returned null, and both cases clear
            // everything. An empty list means nothing was removed, so the cache is kept.
            if (ids == null || ids.size() > 0) {
                objectsCache.clear();
            }
        }
        return ids == null ? Collections.<String>emptyList() : ids;
    }

    @Override
    public void removeDeletedApplications(List<String> applicationId) {
        try {
            dao.removeDeletedApplications(applicationId);
        } finally {
            // Each id is evicted singly, so entries for other applications stay cached.
            applicationId.forEach(id -> objectsCache.remove(id));
        }
    }
}
