/*
 * Server-side factory that registers the AUDIT_QUEUE type, writes the create statement for an
 * audit queue and hands out the client-side factory as its proxy.
 */
package com.alvitra.ds.schema.collection.qspace.aqueue;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

/**
 * Server side factory of audit queues.
 *
 * @see AuditQueueCollection
 */
public class AuditQueueFactoryImpl extends EventQueueFactoryImpl {

    public AuditQueueFactoryImpl() {
        super(CollectionType.AUDIT_QUEUE);
    }


    /**
     * Builds "create <memory model> audit queue <name> constrained by [<constraint>]", then lets
     * the inherited helpers append the consumer clause and the window clause in that order.
     */
    @Override
    public String getCreateSql(Session session, String name) {

        StringBuilder buffer = new StringBuilder();

        buffer.append("create ")
                .append(getMemoryModel(session).name())
                .append(" audit queue ")
                .append(name);


        buffer.append(" constrained by [").append(getConstraint(session)).append("]");

        appendConsumerInfo(session, buffer);

        appendWindowInformation(session, buffer);

        return buffer.toString();
    }

    @Override
    public AccessibleObjectProxy getProxy() {

        return new AuditQueueFactory();
    }

}
