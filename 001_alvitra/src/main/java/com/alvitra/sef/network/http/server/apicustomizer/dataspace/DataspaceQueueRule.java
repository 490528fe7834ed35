package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;

/**
 * Puts an object into a dataspace queue, or reads or takes objects from it that match the
 * selector. The queue name, object and selector may hold macros; the wrapper checks which of them
 * the operation takes.
 */
public class DataspaceQueueRule extends AbstractDataspaceRule {

    public enum DataspaceQueueOperation {
        PUT,
        TAKE,
        READ
    }

    private String queueName;
    private DataspaceQueueOperation operation;
    private String object;
    private String selector;

    public String getQueueName() {
        return queueName;
    }

    public DataspaceQueueOperation getOperation() {
        return operation;
    }

    public String getObject() {
        return object;
    }

    public String getSelector() {
        return selector;
    }

    @Override
    public AbstractRuleWrapper createWrapper() throws APICustomizerException {
        return new DataspaceQueueRuleWrapper(this);
    }
}
