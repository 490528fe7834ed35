/*
 * A NoSQL server object in the MESSAGE role that accepts only Kafka connection factories and sets
 * its server type to "Kafka".
 */
package com.alvitra.ds.schema.server;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.session.Session;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MessageServerObject extends NoSqlServerObject {

    /**
     * Set from the constructor; the Kafka check in doInitServerType does not read it.
     */
    private MessageServerType serverTypeEnum;

    public static enum MessageServerType {
        KAFKA("Kafka");

        private final String name;

        private MessageServerType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches display names case-insensitively, so "kafka" returns KAFKA; the error message
         * lists constant names such as "KAFKA".
         */
        public static MessageServerType fromName(String name) {
            for (MessageServerType value : MessageServerType.values()) {
                if (value.getName().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            throw new DataspaceException("Invalid server type '" + name + "' specified. Allowed values: " + Stream.of(MessageServerType.values()).map(v -> v.name()).collect(Collectors.joining(",")));
        }
    }


    public MessageServerObject(DataspaceStore store, NameManager.ObjectName name, MessageServerType serverTypeEnum) {
        super(store, name, ServerRole.MESSAGE);

        this.serverTypeEnum = serverTypeEnum;
    }

    /**
     * Replaces the parent's Mongo, Salesforce and AWS mapping; className is the suffix from the
     * last dot, so ".KafkaClient" sets serverType to "Kafka", and null leaves serverType
     * unchanged.
     */
    @Override
    protected void doInitServerType(String className) {
        if (className != null) {
            if (!className.startsWith(".Kafka"))
                throw new DataspaceException("Invalid connection factory specified for server. Should be Kafka.");

            this.serverType = "Kafka";
        }
    }

    @Override
    public void checkBeforeDrop(Session session, boolean cascade) {
        // Lets the connection service react to this server being dropped, when a service is
        // attached.
        if (connectionService != null) {
            connectionService.onServerDrop(this);
        }
    }

    /**
     * Role keyword written into this server's SQL definition.
     */
    @Override
    protected String doGetSQLServerTypeRole() {
        return "MESSAGE";
    }
}
