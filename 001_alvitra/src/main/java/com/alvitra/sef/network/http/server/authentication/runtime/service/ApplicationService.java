package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.util.List;

/**
 * Web applications visible to the current user: administrators see all of them, other users their
 * own and the global ones. Only the owner or an administrator may change or delete one.
 */
public interface ApplicationService {

    /**
     * @return the application, or null if it doesn't exist or isn't visible
     */
    Application get(String applicationId, boolean resources);

    /**
     * @param owner null or empty means the current user, "*" any user
     * @param name null, empty or "*" means any name
     * @param resources true to load the resources of each application
     * @param includeSystemApplications false to leave out the applications the runtime creates
     */
    List<Application> getAll(String owner, String name, boolean resources, boolean includeSystemApplications);

    void create(Application application);

    void update(Application application);

    /**
     * @return the number of deleted applications
     */
    int delete(String applicationId);

    List<String> listApplications();
}
