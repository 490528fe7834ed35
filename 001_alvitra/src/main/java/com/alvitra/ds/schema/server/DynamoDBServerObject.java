package com.alvitra.ds.schema.server;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;

/**
 * DynamoDB virtual Client server.
 */
public class DynamoDBServerObject extends NoSqlServerObject {

    /**
     * Constructor.
     *
     * @param dataspace DataspaceStore reference.
     * @param name new ObjectName
     * @param serverTypeEnum server type
     */
    public DynamoDBServerObject(DataspaceStore dataspace, NameManager.ObjectName name, NoSqlServerType serverTypeEnum) {
        super(dataspace, name, serverTypeEnum);
        // Overrides the NoSql prefix, so DynamoDB client connections are named
        // "DynamoDBClientConnection$" followed by factory type and name.
        this.namePrefix = "DynamoDB";
    }
}
