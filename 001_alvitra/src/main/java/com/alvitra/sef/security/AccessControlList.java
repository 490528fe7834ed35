/*
 * Holds a set of granted operations and keeps group grants and individual grants consistent.
 * ALLOW_ALL covers everything, and each group grant (client, service, dataspace) covers the
 * operations that follow it in AccessControlOperation's ordinal order; the clear and add helpers
 * work on those ordinal ranges. Adding a grant drops the narrower entries it covers. Removing one
 * operation from under a grant expands the grant into its remaining pieces, so isAllowed can
 * answer with plain set lookups. listOperations and toString render the set, the former sorted by
 * ordinal.
 */
package com.alvitra.sef.security;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AccessControlList extends CloneableDataObject
{
    private HashSet< AccessControlOperation > operations = new HashSet< AccessControlOperation >();

    AccessControlList() {}

    synchronized boolean addOperation(AccessControlOperation operation)
    {
        // Adding a wide grant removes the entries it covers; for example, adding CLIENT_ALLOW_ALL
        // to {CLIENT_ACCESS_SLANG, SERVICE_USE} leaves {SERVICE_USE, CLIENT_ALLOW_ALL}.
        switch (operation)
        {
            case ALLOW_ALL:

                if (!operations.contains(AccessControlOperation.ALLOW_ALL))
                {
                    // Every other entry is redundant under ALLOW_ALL, so the whole set is
                    // replaced.
                    operations.clear();
                    operations.add(AccessControlOperation.ALLOW_ALL);
                    return (true);
                }
                // False means the grant was already there and nothing changed.
                return (false);

            case CLIENT_ALLOW_ALL:

                if (!operations.contains(AccessControlOperation.CLIENT_ALLOW_ALL))
                {
                    clearClientOperations();
                    operations.add(AccessControlOperation.CLIENT_ALLOW_ALL);
                    return (true);
                }
                return (false);

            case SERVICE_ALLOW_ALL:

                if (!operations.contains(AccessControlOperation.SERVICE_ALLOW_ALL))
                {
                    clearServiceOperations();
                    operations.add(AccessControlOperation.SERVICE_ALLOW_ALL);
                    return (true);
                }
                return (false);

            case DATASPACE_ALLOW_ALL:

                if (!operations.contains(AccessControlOperation.DATASPACE_ALLOW_ALL))
                {
                    clearDataspaceOperations();
                    operations.add(AccessControlOperation.DATASPACE_ALLOW_ALL);
                    return (true);
                }
                return (false);

            default:

                // Individual operations are added as they are, even when a covering grant is
                // present; the result is false only for a duplicate.
                return (operations.add(operation));
        }
    }

    synchronized boolean removeOperation(AccessControlOperation operation)
    {
        switch (operation)
        {
            case ALLOW_ALL:

                // Removing ALLOW_ALL revokes every grant, individual or grouped, and reports
                // whether anything was there.
                if (!operations.isEmpty())
                {
                    operations.clear();
                    return (true);
                }
                return (false);

            // Removing a group grant also removes that group's individual operations.
            case CLIENT_ALLOW_ALL: return (clearClientOperations());
            case SERVICE_ALLOW_ALL: return (clearServiceOperations());
            case DATASPACE_ALLOW_ALL: return (clearDataspaceOperations());
            default:

                // Direct removal is tried first; only when the operation was not itself in the set
                // is it carved out of a covering grant.
                if (!operations.remove(operation))
                {
                    if (operations.contains(AccessControlOperation.ALLOW_ALL))
                    {
                        // Example: from {ALLOW_ALL}, removing SERVICE_USE leaves CLIENT_ALLOW_ALL,
                        // DATASPACE_ALLOW_ALL, CONNECTION_FACTORY_USE, SERVICE_CREATE,
                        // SERVICE_ADMIN and SERVICE_ACCESS.
                        removeOperationFromAll(operation);
                        return (true);
                    }
                    else if (operation.isClient())
                    {
                        if (operations.contains(AccessControlOperation.CLIENT_ALLOW_ALL))
                        {
                            // The grant is swapped for its individual operations minus the removed
                            // one: {CLIENT_ALLOW_ALL} minus CLIENT_ACCESS_PRODUCER becomes the
                            // other six client operations.
                            operations.remove(AccessControlOperation.CLIENT_ALLOW_ALL);
                            addClientOperations(operation);
                            return (true);
                        }
                    }
                    else if (operation.isService())
                    {
                        if (operations.contains(AccessControlOperation.SERVICE_ALLOW_ALL))
                        {
                            operations.remove(AccessControlOperation.SERVICE_ALLOW_ALL);
                            addServiceOperations(operation);
                            return (true);
                        }
                    }
                    else if (operation.isDataspace())
                    {
                        if (operations.contains(AccessControlOperation.DATASPACE_ALLOW_ALL))
                        {
                            operations.remove(AccessControlOperation.DATASPACE_ALLOW_ALL);
                            addDataspaceOperations(operation);
                            return (true);
                        }
                    }
                    // The operation was held neither directly nor through a matching grant, so
                    // nothing changed.
                    return (false);
                }
                return (true);
        }
    }

    void clear() { operations.clear(); }

    boolean clearClientOperations()
    {
        // Removes ordinals 1 through 8, the grant itself and every client operation; the end index
        // is exclusive.
        return (clearOperations(AccessControlOperation.CLIENT_ALLOW_ALL.ordinal(),
                    AccessControlOperation.SERVICE_ALLOW_ALL.ordinal()));
    }

    boolean clearServiceOperations()
    {
        // Covers ordinals 9 to 13: SERVICE_ALLOW_ALL and the four service operations.
        return (clearOperations(AccessControlOperation.SERVICE_ALLOW_ALL.ordinal(),
                    AccessControlOperation.DATASPACE_ALLOW_ALL.ordinal()));
    }

    boolean clearDataspaceOperations()
    {
        // Covers ordinals 14 to 18; CONNECTION_FACTORY_USE at 19 is the exclusive end and stays.
        return (clearOperations(AccessControlOperation.DATASPACE_ALLOW_ALL.ordinal(),
                    AccessControlOperation.CONNECTION_FACTORY_USE.ordinal()));
    }

    /**
     * Returns true if at least one entry in [startIndex, endIndex) was present and removed.
     */
    private boolean clearOperations(int startIndex, int endIndex)
    {
        boolean result = false;
        for (int i = startIndex; i < endIndex; ++i)
        {
            if (operations.remove(AccessControlOperation.values()[i]))
            {
                result = true;
            }
        }
        return (result);
    }

    //Replaces ALLOW_ALL with the group-wide grants, leaving out the given operation
    void removeOperationFromAll(AccessControlOperation operation)
    {
        // Starts from an empty set, so ALLOW_ALL and any other entries are dropped before the
        // replacement grants are added.
        operations.clear();

        if (operation.isClient())
        {
            addClientOperations(operation);
            operations.add(AccessControlOperation.SERVICE_ALLOW_ALL);
            operations.add(AccessControlOperation.DATASPACE_ALLOW_ALL);
            operations.add(AccessControlOperation.CONNECTION_FACTORY_USE);
        }
        else
        if (operation.isService())
        {
            addServiceOperations(operation);
            operations.add(AccessControlOperation.CLIENT_ALLOW_ALL);
            operations.add(AccessControlOperation.DATASPACE_ALLOW_ALL);
            operations.add(AccessControlOperation.CONNECTION_FACTORY_USE);
        }
        else
        if (operation.isDataspace())
        {
            addDataspaceOperations(operation);
            operations.add(AccessControlOperation.CLIENT_ALLOW_ALL);
            operations.add(AccessControlOperation.SERVICE_ALLOW_ALL);
            operations.add(AccessControlOperation.CONNECTION_FACTORY_USE);
        }
        else
        {
            // Reached for an operation outside the three groups, such as CONNECTION_FACTORY_USE:
            // the three group grants are kept and that operation is left out.
            operations.add(AccessControlOperation.CLIENT_ALLOW_ALL);
            operations.add(AccessControlOperation.SERVICE_ALLOW_ALL);
            operations.add(AccessControlOperation.DATASPACE_ALLOW_ALL);
        }
    }

    void addClientOperations(AccessControlOperation excludedOperation)
    {
        // Starts one past CLIENT_ALLOW_ALL so the grant itself is not added; this adds ordinals 2
        // to 8.
        addOperations(AccessControlOperation.CLIENT_ALLOW_ALL.ordinal() + 1,
                    AccessControlOperation.SERVICE_ALLOW_ALL.ordinal(), excludedOperation);
    }

    void addServiceOperations(AccessControlOperation excludedOperation)
    {
        // Adds ordinals 10 to 13.
        addOperations(AccessControlOperation.SERVICE_ALLOW_ALL.ordinal() + 1,
                    AccessControlOperation.DATASPACE_ALLOW_ALL.ordinal(), excludedOperation);
    }

    void addDataspaceOperations(AccessControlOperation excludedOperation)
    {
        // Adds ordinals 15 to 18.
        addOperations(AccessControlOperation.DATASPACE_ALLOW_ALL.ordinal() + 1,
                    AccessControlOperation.CONNECTION_FACTORY_USE.ordinal(), excludedOperation);
    }

    void addOperations(int startIndex, int endIndex, AccessControlOperation excludedOperation)
    {
        for (int i = startIndex; i < endIndex; ++i)
        {
            AccessControlOperation operation = AccessControlOperation.values()[i];
            // Skips only the excluded operation; passing one outside the range adds the whole
            // range.
            if (!operation.equals(excludedOperation))
            {
                operations.add(operation);
            }
        }
    }

    /**
     * Orders by declaration position, so listOperations follows the enum order rather than the
     * set's hash order.
     */
    private static final Comparator< AccessControlOperation > COMPARATOR =
                    Comparator.comparingInt(Enum::ordinal);

    public synchronized List< AccessControlOperation > listOperations()
    {
        // The copy is made under the lock, so later changes to the set do not reach the returned
        // list.
        List< AccessControlOperation > result =
                    new ArrayList< AccessControlOperation >(operations);
        result.sort(COMPARATOR);
        return (result);
    }

    public synchronized boolean isAllowed(AccessControlOperation operation)
    {
        // An empty list allows nothing. Otherwise an operation passes if it is held directly,
        // under ALLOW_ALL, or under its group grant; for example, {SERVICE_ALLOW_ALL} allows
        // SERVICE_ADMIN but not CLIENT_ACCESS_SLANG or CONNECTION_FACTORY_USE.
        return ((!operations.isEmpty()) &&
                        (operations.contains(operation) ||
                            operations.contains(AccessControlOperation.ALLOW_ALL) ||
                                isClientOperation(operation) ||
                                    isServiceOperation(operation) ||
                                        isDataspaceOperation(operation)));
    }

    boolean isClientOperation(AccessControlOperation operation)
    {
        // False for CLIENT_ALLOW_ALL itself, since isClient excludes the grant constant.
        return ((operation.isClient()) &&
                    (operations.contains(AccessControlOperation.CLIENT_ALLOW_ALL)));
    }

    boolean isServiceOperation(AccessControlOperation operation)
    {
        return ((operation.isService()) &&
                    (operations.contains(AccessControlOperation.SERVICE_ALLOW_ALL)));
    }

    boolean isDataspaceOperation(AccessControlOperation operation)
    {
        return ((operation.isDataspace()) &&
                    (operations.contains(AccessControlOperation.DATASPACE_ALLOW_ALL)));
    }

    boolean contains(AccessControlOperation operation) { return (operations.contains(operation)); }

    boolean isEmpty() { return (operations.isEmpty()); }

    int size() { return (operations.size()); }

    /**
     * Merges rather than replaces: entries already here are kept.
     */
    void copy(AccessControlList other) { operations.addAll(other.operations); }

    //Returns a clone with its own copy of the operation set.
    @Override
    public AccessControlList clone()
    {
        AccessControlList result = (AccessControlList)super.clone();
        result.operations = (operations != null ? (HashSet< AccessControlOperation >)operations.clone() : null);
        return (result);
    }

    ///// OBJECT OVERRIDES /////

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (AccessControlOperation operation : operations)
        {
            // The order follows HashSet iteration, so it can differ from listOperations.
            if (i++ > 0) { builder.append(","); }
            builder.append(operation);
        }
        return (builder.toString());
    }
}
