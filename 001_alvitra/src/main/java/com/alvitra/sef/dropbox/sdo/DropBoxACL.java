/*
 * Keeps granted operations in a compact form and a derived extended form. In the compact set FULL
 * stands alone; the extended set also holds every non-NONE operation when FULL is present. Each
 * add or remove rebuilds the extended set through initOperationsExtended, which the query methods
 * also call to fill it lazily. The static isAllowed applies implication rules: PUBLIC grants READ,
 * WRITE and LIST, and READ or WRITE grants LIST. isAllowedExact checks membership only.
 */
package com.alvitra.sef.dropbox.sdo;

import com.alvitra.sdo.CloneableObject;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This object contains (a part of) ACL to a folder or to a DropBox
 */
public class DropBoxACL implements CloneableObject
{
    public static final Set<DropBoxAccessControlOperation> NONE_EXTENDED = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    DropBoxAccessControlOperation.NONE
            )));

    /**
     * Every operation except NONE, so it includes FULL and PUBLIC.
     */
    public static final Set<DropBoxAccessControlOperation> FULL_EXTENDED = Collections.unmodifiableSet(new HashSet<>(
            Arrays.stream(DropBoxAccessControlOperation.values())
                    .filter((v) -> v != DropBoxAccessControlOperation.NONE)
                    .collect(Collectors.toList())
    ));

    public static final Set<DropBoxAccessControlOperation> PUBLIC_EXTENDED = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    DropBoxAccessControlOperation.PUBLIC
            )));


    /**
     * Compact form: either FULL alone or a set of individual operations; NONE is never stored.
     */
    private final Set<DropBoxAccessControlOperation> operations = new HashSet<>();

    /**
     * Contains operations in extended form: DropBoxAccessControlOperation.FULL is expanded
     * to all operations except NONE (FULL_EXTENDED).
     */
    private transient Set<DropBoxAccessControlOperation> operationsExtended = new HashSet<>();

    public DropBoxACL()
    {
    }

    /**
     * Duplicates in the varargs collapse in the set; passing NONE together with anything else
     * throws DropBoxException.
     */
    public DropBoxACL(DropBoxAccessControlOperation... ops)
    {
        addOperations(new HashSet<>(Arrays.asList(ops)));
    }

    public DropBoxACL(Set<DropBoxAccessControlOperation> ops)
    {
        addOperations(ops);
    }

    public boolean isAllowed(DropBoxAccessControlOperation op)
    {
        initOperationsExtended();
        return isAllowed(operationsExtended, op);
    }

    public boolean isAllowedExact(DropBoxAccessControlOperation op)
    {
        initOperationsExtended();
        return isAllowedExact(operationsExtended, op);
    }

    public DropBoxACL add(DropBoxAccessControlOperation... op)
    {
        addOperations(new HashSet<>(Arrays.asList(op)));
        return this;
    }

    public DropBoxACL remove(DropBoxAccessControlOperation... op)
    {
        removeOperations(new HashSet<>(Arrays.asList(op)));
        return this;
    }

    public Set<DropBoxAccessControlOperation> getOperations()
    {
        return new HashSet<>(operations);
    }

    public Set<DropBoxAccessControlOperation> getOperationsExtended()
    {
        initOperationsExtended();
        return new HashSet<>(operationsExtended);
    }

    /**
     * An ACL built only from NONE ends up with no operations at all, so it counts as empty.
     */
    public boolean isEmpty()
    {
        initOperationsExtended();
        return operationsExtended == null || operationsExtended.isEmpty()
                || (operationsExtended.size() == 1 && operationsExtended.contains(DropBoxAccessControlOperation.NONE));
    }

    @Override
    public DropBoxACL clone()
    {
        DropBoxACL clone = new DropBoxACL();
        clone.operations.addAll(this.operations);
        // Copied as well, so the clone answers queries without rebuilding.
        if (this.operationsExtended != null)
        {
            clone.operationsExtended.addAll(this.operationsExtended);
        }
        return clone;
    }

    /**
     * NONE must arrive alone and acts as a reset, because remove(FULL) clears the whole set.
     * Otherwise the new operations are merged, and if FULL is in the result everything else is
     * dropped: {READ} plus {FULL, LIST} becomes {FULL}.
     */
    private void addOperations(Set<DropBoxAccessControlOperation> ops)
    {
        if (ops.contains(DropBoxAccessControlOperation.NONE) && ops.size() > 1)
        {
            throw new DropBoxException("ACL NONE cannot be combined with others.");
        }
        else if (ops.contains(DropBoxAccessControlOperation.NONE))
        {
            remove(DropBoxAccessControlOperation.FULL);
            return;
        }

        operations.addAll(ops);

        if (operations.contains(DropBoxAccessControlOperation.FULL))
        {
            operations.clear();
            operations.add(DropBoxAccessControlOperation.FULL);
        }


        // Replacing the set with an empty one forces initOperationsExtended to rebuild from the
        // new compact set, since it only rebuilds when the set is empty.
        operationsExtended = new HashSet<>();
        initOperationsExtended();
    }

    /**
     * Removing FULL clears everything. Removing anything else from a FULL ACL first spells FULL
     * out: FULL minus WRITE becomes READ, WRITE, LIST, PUBLIC, and then READ, LIST, PUBLIC.
     */
    private void removeOperations(Set<DropBoxAccessControlOperation> ops)
    {
        // Alters the set it is given; remove passes a fresh HashSet, so the caller's varargs array
        // is untouched.
        ops.remove(DropBoxAccessControlOperation.NONE);
        if (ops.size() == 0)
        {
            return;
        }

        if (ops.contains(DropBoxAccessControlOperation.FULL))
        {
            // Removing FULL removes all operations
            operations.clear();
        }
        else
        {
            if (operations.contains(DropBoxAccessControlOperation.FULL))
            {
                operations.remove(DropBoxAccessControlOperation.FULL);

                // place 'extended full'
                operations.addAll(Arrays.asList(DropBoxAccessControlOperation.values()));
                operations.remove(DropBoxAccessControlOperation.NONE);
                operations.remove(DropBoxAccessControlOperation.FULL);
            }

            operations.removeAll(ops);
        }

        operationsExtended = new HashSet<>();
        initOperationsExtended();
    }

    private void initOperationsExtended()
    {
        // The rebuild runs whenever the set is empty, so an ACL with no operations recomputes on
        // every query, which costs only an empty copy.
        if (operationsExtended == null || operationsExtended.size() == 0)
        {
            operationsExtended = new HashSet<>();
            operationsExtended.addAll(operations);

            if (operationsExtended.contains(DropBoxAccessControlOperation.FULL))
            {
                operationsExtended.addAll(FULL_EXTENDED);
                operationsExtended.remove(DropBoxAccessControlOperation.NONE);
            }
        }
    }

    public static boolean isAllowed(Set<DropBoxAccessControlOperation> operations,
            DropBoxAccessControlOperation expectedOperation)
    {
        // Examples: {READ} allows READ and LIST but not WRITE; {PUBLIC} allows READ, WRITE and
        // LIST; {WRITE} allows LIST.
        return operations.contains(expectedOperation) ||
                (expectedOperation == DropBoxAccessControlOperation.WRITE
                        && operations.contains(DropBoxAccessControlOperation.PUBLIC)) ||
                (expectedOperation == DropBoxAccessControlOperation.READ
                        && operations.contains(DropBoxAccessControlOperation.PUBLIC)) ||
                (expectedOperation == DropBoxAccessControlOperation.LIST
                        && operations.contains(DropBoxAccessControlOperation.PUBLIC)) ||
                (expectedOperation == DropBoxAccessControlOperation.LIST
                        && (operations.contains(DropBoxAccessControlOperation.WRITE) ||
                        operations.contains(DropBoxAccessControlOperation.READ)));
    }

    public static boolean isAllowedExact(Set<DropBoxAccessControlOperation> operations,
            DropBoxAccessControlOperation expectedOperation)
    {
        return operations.contains(expectedOperation);
    }
}
