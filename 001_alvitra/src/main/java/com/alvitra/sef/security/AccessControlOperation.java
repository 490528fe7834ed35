/*
 * Lists the access control operations in an order that other code depends on. Each group grant
 * (CLIENT_ALLOW_ALL, SERVICE_ALLOW_ALL, DATASPACE_ALLOW_ALL) is followed directly by its group's
 * operations. The is* tests and AccessControlList's ranges compare ordinals, so inserting or
 * reordering constants changes which group an operation belongs to. A static table gives each
 * listed operation a Slang name, and a reverse table built from it turns names back into
 * operations.
 */
package com.alvitra.sef.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents an access control operation and its Slang name.
 */
public enum AccessControlOperation
{
    //indexes 0 to 2!
    ALLOW_ALL,
    CLIENT_ALLOW_ALL,
    CLIENT_ACCESS_SLANG,

    //indexes 3 to 8!
    CLIENT_ACCESS_REPOSITORY,
    CLIENT_ACCESS_PRODUCER,
    CLIENT_ACCESS_CONSUMER,
    CLIENT_ACCESS_EVENT_CACHE,
    CLIENT_ACCESS_DATA_CONSTRAINT,
    CLIENT_ACCESS_FABRIC_GROUPS,

    //index 9 (skips for ACL interval !)
    SERVICE_ALLOW_ALL,

    //index 10 to 13!
    SERVICE_CREATE,
    SERVICE_ADMIN,
    SERVICE_ACCESS,
    SERVICE_USE,

    //index 14 (skips for ACL interval !)
    DATASPACE_ALLOW_ALL,

    //index 15 to 18!
    DATASPACE_CREATE,
    DATASPACE_ADMIN,
    DATASPACE_ACCESS,
    DATASPACE_USE,

    //index 19
    CONNECTION_FACTORY_USE;

    /**
     * True for ordinals 2 to 8 only; the bounds are strict, so CLIENT_ALLOW_ALL and
     * SERVICE_ALLOW_ALL are not client operations.
     */
    boolean isClient()
    {
        return ((ordinal() > CLIENT_ALLOW_ALL.ordinal()) &&
                        (ordinal() < SERVICE_ALLOW_ALL.ordinal()));
    }

    /**
     * True for ordinals 10 to 13.
     */
    boolean isService()
    {
        return ((ordinal() > SERVICE_ALLOW_ALL.ordinal()) &&
                        (ordinal() < DATASPACE_ALLOW_ALL.ordinal()));
    }

    /**
     * True for ordinals 15 to 18; CONNECTION_FACTORY_USE belongs to no group.
     */
    boolean isDataspace()
    {
        return ((ordinal() > DATASPACE_ALLOW_ALL.ordinal()) &&
                        (ordinal() < CONNECTION_FACTORY_USE.ordinal()));
    }

    boolean isConnectionFactory() { return (this == CONNECTION_FACTORY_USE); }

    private static final Map< AccessControlOperation, String > SLANG_NAMES_BY_OPERATION = new HashMap< AccessControlOperation, String >();
    private static final Map< String, AccessControlOperation > SLANG_OPERATIONS_BY_NAME = new HashMap< String, AccessControlOperation >();
    /**
     * Runs after all constants exist, since enum constants are created before the class's other
     * static initializers.
     */
    static
    {
        SLANG_NAMES_BY_OPERATION.put(ALLOW_ALL, "all");
        SLANG_NAMES_BY_OPERATION.put(SERVICE_ALLOW_ALL, "all on services");
        SLANG_NAMES_BY_OPERATION.put(SERVICE_CREATE, "create service");
        SLANG_NAMES_BY_OPERATION.put(SERVICE_ADMIN, "administer on services");
        SLANG_NAMES_BY_OPERATION.put(SERVICE_ACCESS, "access on services");
        SLANG_NAMES_BY_OPERATION.put(SERVICE_USE, "use on services");
        SLANG_NAMES_BY_OPERATION.put(DATASPACE_ALLOW_ALL, "all on dataspaces");
        SLANG_NAMES_BY_OPERATION.put(DATASPACE_CREATE, "create dataspace");
        SLANG_NAMES_BY_OPERATION.put(DATASPACE_ADMIN, "administer dataspaces");
        SLANG_NAMES_BY_OPERATION.put(DATASPACE_USE, "use on dataspaces");
        SLANG_NAMES_BY_OPERATION.put(CONNECTION_FACTORY_USE, "use on connection factories");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ALLOW_ALL, "all on clients");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ACCESS_SLANG, "connect");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ACCESS_REPOSITORY, "access on repository");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ACCESS_PRODUCER, "create event producer");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ACCESS_CONSUMER, "create event consumer");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ACCESS_EVENT_CACHE, "create event cache");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ACCESS_DATA_CONSTRAINT, "create data constraint");
        SLANG_NAMES_BY_OPERATION.put(CLIENT_ACCESS_FABRIC_GROUPS, "create communication group");

        // The reverse map is derived from the forward one, so each name maps back to its operation
        // while names stay distinct; a repeated name would keep whichever entry the iteration saw
        // last.
        for (Map.Entry< AccessControlOperation, String > entry : SLANG_NAMES_BY_OPERATION.entrySet())
        {
            SLANG_OPERATIONS_BY_NAME.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Returns null for an operation with no entry in the table.
     */
    public String toSlangName() { return (SLANG_NAMES_BY_OPERATION.get(this)); }

    /**
     * Exact string match; an unknown name gives null.
     */
    public static AccessControlOperation fromSlangName(String name) { return (SLANG_OPERATIONS_BY_NAME.get(name)); }

    public static List< String > slangValues()
    {
        // A new list on each call, in HashMap key order, which is unspecified.
        return (new ArrayList< String >(SLANG_OPERATIONS_BY_NAME.keySet()));
    }
}
