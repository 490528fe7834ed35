/*
 * Represents a NoSQL server whose type is derived from its client factory's connection class name.
 * doInitServerType takes the part of that name from the last dot on and maps its prefix to Mongo,
 * Salesforce or AWS, checking it against the type given at creation. Subclasses such as the
 * message server override the mapping through the protected constructor and the string overload.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NoSqlServerObject extends AbstractVirtualClientServerObject {

    /**
     * Null when built through the protected constructor, which disables the type-consistency check
     * in doInitServerType.
     */
    private NoSqlServerType serverTypeEnum;

    public static enum NoSqlServerType {
        MONGO("Mongo"),
        SALESFORCE("Salesforce"),
        AWS("AWS"),
        DYNAMODB("DynamoDB");

        private final String name;

        private NoSqlServerType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches display names case-insensitively, so "dynamodb" returns DYNAMODB; unknown names
         * throw and list constant names.
         */
        public static NoSqlServerType fromName(String name) {
            for (NoSqlServerType value : NoSqlServerType.values()) {
                if (value.getName().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            throw new DataspaceException("Invalid server type '" + name + "' specified. Allowed values: " + Stream.of(NoSqlServerType.values()).map(v -> v.name()).collect(Collectors.joining(",")));
        }
    }

    public NoSqlServerObject(DataspaceStore store, NameManager.ObjectName name, NoSqlServerType serverTypeEnum) {
        this(store, name, ServerRole.NOSQL);

        this.serverTypeEnum = serverTypeEnum;
    }

    /**
     * Lets subclasses choose another role without setting serverTypeEnum.
     */
    protected NoSqlServerObject(DataspaceStore store, NameManager.ObjectName name, ServerRole serverRole) {
        super(store, name, serverRole);
    }

    @Override
    protected void doInitServerType() {
        // Does nothing without a factory, leaving serverType as it was.
        if (clientFactory != null) {
            String className = clientFactory.getConnectionClassName();
            if (className != null) {
                // For "com.x.MongoClient" the overload receives ".MongoClient", which includes the
                // leading dot.
                doInitServerType(className.substring(className.lastIndexOf(".")));

                // A subclass overload may leave serverType null instead of throwing; that case is
                // only logged here.
                if (this.serverType == null) {
                    logError("Unknown connection class name '" + className + "' for factory " + clientFactory.getFactoryType() + "." + clientFactory.getFactoryName());
                }
            } else {
                logError("Connection class is null for factory " + clientFactory.getFactoryType() + "." + clientFactory.getFactoryName());
            }
        }
    }

    /**
     * A null class name sets nothing unless the declared type is DYNAMODB; an unknown prefix
     * throws.
     */
    protected void doInitServerType(String className) {
        NoSqlServerType serverTypeEnumFromConnection = null;
        if (className != null) {
            if (className.startsWith(".Mongo")) {
                serverTypeEnumFromConnection = NoSqlServerType.MONGO;
            } else if (className.startsWith(".SF")) {
                serverTypeEnumFromConnection = NoSqlServerType.SALESFORCE;
            } else if (className.startsWith(".Aws")) {
                serverTypeEnumFromConnection = NoSqlServerType.AWS;
            } else {
                throw new DataspaceException("Invalid connection factory specified for server. Should be Mongo, Salesforce or AWS.");
            }

            // DYNAMODB needs an AWS-class factory, while the other declared types must match
            // exactly: DYNAMODB with ".AwsClient" passes, but MONGO with ".SFClient" throws.
            if (this.serverTypeEnum != null &&
                (( this.serverTypeEnum != NoSqlServerType.DYNAMODB && this.serverTypeEnum != serverTypeEnumFromConnection ) ||
                ( this.serverTypeEnum == NoSqlServerType.DYNAMODB && NoSqlServerType.AWS != serverTypeEnumFromConnection ))
            )  {
                throw new DataspaceException("Invalid connection factory specified for server. Type of the service specified on creation is '" + serverTypeEnum.name() + "', but connection factory is of type '" + serverTypeEnumFromConnection.name());
            }
        }

        //init
        if (this.serverTypeEnum ==  NoSqlServerType.DYNAMODB) {
            // DYNAMODB keeps its own name "DynamoDB" although its factory maps to AWS.
            this.serverType = serverTypeEnum.getName();
        } else if (serverTypeEnumFromConnection != null) {
            this.serverType = serverTypeEnumFromConnection.getName();
        }
    }
}
