package com.alvitra.ds;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.cspace.tables.KAssertionTableManager;
import com.alvitra.ds.schema.collection.cspace.tables.KGraphTableManager;
import com.alvitra.ds.schema.collection.cspace.tables.KNodeTableManager;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueStateTableManager;

/**
 * Names of the dataspaces that the store keeps for itself, and the checks that tell them apart
 * from user dataspaces.
 */
public final class SqlInvariants {

    /** The catalog dataspace. */
    public static final String SYS_SCHEMA = "SYS";

    /** The system dataspace. */
    public static final String SDS_SCHEMA = "SDS";

    /** The dataspace that holds the replication queues. */
    public static final String RDS_SCHEMA = "RDS";

    /** The dataspace of the large objects. */
    public static final String LOBS_SCHEMA = "SYS_LOBS";

    /** The dataspace of the file large objects. */
    public static final String FLOBS_SCHEMA = "SYS_FLOBS";

    /** The pseudo schema of the objects that live only inside a routine. */
    public static final String MODULE = "MODULE";

    /** Tables kept by the engine in the system dataspace. */
    static final String SYSSERVERS_TABLE      = "SYSSERVERS";
    static final String JFT_SEQID_TRACK_TABLE = "JFT_SEQID_TRACK";

    public static final NameManager.ObjectName SYS_SCHEMA_NAME =
        NameManager.newSystemObjectName(SYS_SCHEMA, SchemaObject.SCHEMA);
    public static final NameManager.ObjectName RDS_SCHEMA_NAME =
        NameManager.newSystemObjectName(RDS_SCHEMA, SchemaObject.SCHEMA);
    public static final NameManager.ObjectName MODULE_NAME =
        NameManager.newSystemObjectName(MODULE, SchemaObject.SCHEMA);

    private SqlInvariants() {}

    public static boolean isSystemSchemaName(String name) {
        return SYS_SCHEMA.equals(name);
    }

    /**
     * Both the LOB and the FLOB dataspaces count as LOB dataspaces.
     */
    public static boolean isLobsSchemaName(String name) {
        return LOBS_SCHEMA.equals(name) || FLOBS_SCHEMA.equals(name);
    }

    public static boolean isSdsSchemaName(String name) {
        return SDS_SCHEMA.equals(name);
    }

    public static boolean isRdsSchemaName(String name) {
        return RDS_SCHEMA.equals(name);
    }

    /**
     * Raises error 5503 when objects are to be created in or changed in the catalog dataspace.
     */
    public static void checkSchemaNameNotSystem(String name) {

        if (isSystemSchemaName(name)) {
            throw Error.error(5503, name);
        }
    }

    /**
     * Tells whether a collection is one of the tables the engine keeps inside a dataspace of the
     * given type for its own use: the KGraph, KNode and KAssertion tables of a CSPACE, the
     * process queue tables of a QSPACE and the server and journal tables of the system dataspace.
     * The type name is matched without regard to case; an unknown type has no system collections.
     */
    public static boolean isSystemCollection(String dataspaceType, String dataspaceName,
                                             String collectionName) {

        if (dataspaceType == null || !DataspaceType.equals(dataspaceType)) {
            return false;
        }

        return isSystemCollection(DataspaceType.valueOf(dataspaceType.toUpperCase()),
                                  dataspaceName, collectionName);
    }

    public static boolean isSystemCollection(DataspaceType dataspaceType, String dataspaceName,
                                             String collectionName) {

        if (dataspaceType == null || collectionName == null) {
            return false;
        }

        switch (dataspaceType) {

            case CSPACE :
                return collectionName.equals(KGraphTableManager.TABLE_NAME)
                       || collectionName.equals(KNodeTableManager.TABLE_NAME)
                       || collectionName.equals(KAssertionTableManager.TABLE_NAME);

            case QSPACE :
                return collectionName.equals(ProcessQueueStateTableManager.TABLE_NAME)
                       || collectionName.equals(
                           ProcessQueueRecipientsTableManager.TABLE_NAME);

            case TSPACE :
                return isSdsSchemaName(dataspaceName)
                       && (collectionName.equals(SYSSERVERS_TABLE)
                           || collectionName.equals(JFT_SEQID_TRACK_TABLE));

            default :
                return false;
        }
    }
}
