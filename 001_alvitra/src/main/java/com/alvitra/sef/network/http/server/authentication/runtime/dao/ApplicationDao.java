package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.util.List;

/**
 * Application  DAO
 *
 */
public interface ApplicationDao extends Dao<Application> {

    /**
     * Insert new application record.
     *
     * @param model new application instance to insert
     * @throws DaoException
     */
    void insert(Application model);

    /**
     * Update existing application by application id.
     *
     * @param model Application instance to update.
     * @throws DaoException
     */
    void updateByApplicationId(Application model);


    /**
     * Update application record.
     *
     * @param model    new application record
     * @param criteria criteria to build where clause
     * @throws DaoException
     */
    void update(Application model, Criteria criteria);

    /**
     * Select application records.
     *
     * @param criteria criteria to build where clause
     * @param includeDeleted will also include soft-delete
     * @return list of application records matching applied criteria
     */
    List<Application> select(Criteria criteria, boolean includeDeleted);

    /**
     * Get application by application id
     *
     * @param applicationId application id to perform select
     * @param includeDeleted true if result should include soft-deleted applications
     * @return application instance if application exists with given id, otherwise null
     * @throws DaoException
     */
    Application getByApplicationId(String applicationId, boolean includeDeleted);

    /**
     * List applications ids that satisfy the criteria
     *
     * @param criteria criteria to build where clause
     * @return list of application ids records matching applied criteria
     */
    List<String> list(Criteria criteria);

    /**
     * Delete application by id
     *
     * @param applicationId application id to perform delete
     * @return number of deleted rows
     * @throws DaoException
     */
    int deleteByApplicationId(String applicationId);

    /**
     * Delete applications.
     *
     * @param criteria criteria to build where clause
     * @return number of rows were deleted.
     */
    int delete(Criteria criteria);

    /**
     * Unlike select and getByApplicationId, this takes no includeDeleted flag. Its work is scoped
     * to one master node, and the returned application ids are the input removeDeletedApplications
     * takes.
     */
    List<String> removeDeleted(String masterNodeName, int deletedApplicationExpirationDate);

    /**
     * If these rows are removed with a SQL delete, the API_KEY_TOKENS rows that reference them go
     * too, through the on delete cascade foreign key declared by the token table.
     */
    void removeDeletedApplications(List<String> applicationIds);
}
