/*
 * Wraps an ApplicationDao so that changes made on this node are also sent to other nodes. Each
 * write first runs on the wrapped DAO, then passes its method name and arguments to
 * invokeReplication with the API key application target. Reads and removeDeletedApplications stay
 * local. If the local call throws, nothing is replicated.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractApiKeyManager;
import com.alvitra.sef.dispatcher.AbstractDaoReplicated;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationServiceImpl;

import java.util.List;

public class ApplicationDaoReplicated extends AbstractDaoReplicated implements ApplicationDao {

    private final ApplicationDao dao;

    public ApplicationDaoReplicated(ApplicationDao dao, RuntimeContext runtimeContext) {
        super(runtimeContext);
        this.dao = dao;
    }

    @Override
    public void insert(Application apiKey) {
        dao.insert(apiKey);
        // Inserts, and the two updates below, are replicated only for global applications whose
        // name is not a key of the service's systemApplications map; other applications stay on
        // this node.
        if (apiKey.isGlobal() && !ApplicationServiceImpl.systemApplications.containsKey(apiKey.getName())) {
            invokeReplication("insert", apiKey);
        }
    }

    @Override
    public void updateByApplicationId(Application apiKey) {
        dao.updateByApplicationId(apiKey);
        if (apiKey.isGlobal() && !ApplicationServiceImpl.systemApplications.containsKey(apiKey.getName())) {
            invokeReplication("updateByApplicationId", apiKey);
        }
    }

    @Override
    public void update(Application apiKey, Criteria criteria) {
        dao.update(apiKey, criteria);
        if (apiKey.isGlobal() && !ApplicationServiceImpl.systemApplications.containsKey(apiKey.getName())) {
            invokeReplication("update", apiKey, criteria);
        }
    }

    @Override
    public List<Application> select(Criteria criteria, boolean resources) {
        return dao.select(criteria, resources);
    }

    @Override
    public Application getByApplicationId(String tokenId, boolean resources) {
        return dao.getByApplicationId(tokenId, resources);
    }

    @Override
    public List<String> list(Criteria criteria) {
        return dao.list(criteria);
    }

    @Override
    public int deleteByApplicationId(String applicationId) {
        int res = dao.deleteByApplicationId(applicationId);
        // Deletes are sent for every application, global or not, and the local count is returned
        // unchanged.
        invokeReplication("deleteByApplicationId", applicationId);
        return res;
    }

    @Override
    public int delete(Criteria criteria) {
        int res = dao.delete(criteria);
        invokeReplication("delete", criteria);
        return res;
    }

    @Override
    public List<String> removeDeleted(String nodeName, int timeout) {
        List<String> ids = dao.removeDeleted(nodeName, timeout);
        if (ids != null && ids.size() > 0) {
            // Peers receive the purged ids as a removeDeletedApplications call rather than
            // removeDeleted, so they delete exactly these rows instead of running their own
            // timeout query. A null or empty list sends nothing.
            invokeReplication("removeDeletedApplications", ids);
        }
        return ids;
    }

    @Override
    public void removeDeletedApplications(List<String> applicationIds) {
        dao.removeDeletedApplications(applicationIds);
    }

    /**
     * Fixes the replication target, so each call above passes only the method name and its
     * arguments.
     */
    public void invokeReplication(String methodName, Object... args) {
        super.invokeReplication(AbstractApiKeyManager.Target.API_KEY_APPLICATION, methodName, args);
    }
}
