/*
 * Forwards each ApplicationDao call unchanged to a wrapped DAO. Subclasses can then override only
 * the calls they need to alter and inherit the rest. Results and exceptions come straight from the
 * wrapped DAO.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.util.List;

public class ApplicationDaoDelegate implements ApplicationDao {

    /**
     * Target of every forwarded call; it is set once in the constructor and not reassigned here.
     */
    private ApplicationDao dao;

    public ApplicationDaoDelegate(ApplicationDao dao) {
        this.dao = dao;
    }

    @Override
    public void insert(Application apiKey) {
        dao.insert(apiKey);
    }

    @Override
    public void updateByApplicationId(Application apiKey) {
        // Calls the wrapped DAO directly rather than this.update, so a subclass that overrides
        // update does not affect this method unless it overrides this one too.
        dao.updateByApplicationId(apiKey);
    }

    @Override
    public void update(Application apiKey, Criteria criteria) {
        dao.update(apiKey, criteria);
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
        return dao.deleteByApplicationId(applicationId);
    }

    @Override
    public int delete(Criteria criteria) {
        return dao.delete(criteria);
    }

    @Override
    public List<String> removeDeleted(String nodeName, int timeout) {
        return dao.removeDeleted(nodeName, timeout);
    }

    @Override
    public void removeDeletedApplications(List<String> applicationIds) {
        dao.removeDeletedApplications(applicationIds);
    }
}
