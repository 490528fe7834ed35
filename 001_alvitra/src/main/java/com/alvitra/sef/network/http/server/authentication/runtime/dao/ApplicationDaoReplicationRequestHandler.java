/*
 * Applies replicated updates only when they are newer than the stored row, by adding
 * LAST_UPDATED_AT < incoming time to the criteria. All other calls pass to the delegate unchanged.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.sql.Timestamp;

public class ApplicationDaoReplicationRequestHandler extends ApplicationDaoDelegate {

    public ApplicationDaoReplicationRequestHandler(ApplicationDao delegate) {
        super(delegate);
    }

    @Override
    public void updateByApplicationId(Application application) {
        // Routed through update so that id-based updates get the same time check.
        update(application, Criteria.Builder.eq("APPLICATION_ID", application.getApplicationId()));
    }

    @Override
    public void update(Application application, Criteria criteria) {
        // For example, a row stored at 2000 ms ignores an incoming update stamped 1500.
        Criteria updateTimeCriteria = Criteria.Builder.lt("LAST_UPDATED_AT", new Timestamp(application.getLastUpdatedAt()));
        if (criteria == null) {
            criteria = updateTimeCriteria;
        } else {
            criteria = Criteria.Builder.and(updateTimeCriteria, criteria);
        }
        super.update(application, criteria);
    }
}
