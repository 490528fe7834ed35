/*
 * Keeps domain and range constraints as Exchange-specific instances and reports changes to
 * subclasses through three abstract hooks for add, remove and update. The protected factory
 * methods set the stored types, and the package-level create, get, add and set methods wrap them
 * in FabricDomainConstraintImpl and FabricRangeConstraintImpl for callers. Two synchronize methods
 * load definitions from reference maps: one adds them all, and the other adds missing ones and
 * replaces differing ones. Drops go through overrides of dropDomain and dropRange, so a removal is
 * reported whether a caller asks for it or a replacement during synchronization causes it.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.DataConstraint;
import com.alvitra.lib.dispatcher.DataConstraintStore;
import com.alvitra.lib.dispatcher.DomainConstraint;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.RangeConstraint;

import java.util.Map;
import java.util.Set;

/**
 * This class implements data constraint stores.
 */
@SuppressWarnings("unchecked")
abstract class ExchangeDataConstraintStore extends DataConstraintStore
{
    /**
     * Returns the ExchangeDomainConstraint type that the casts in dropDomain, getDomainConstraint
     * and setDomain expect.
     */
    protected DomainConstraint createDomainInstance(String domainName,
                                                    String description,
                                                    Set<Object> values)
    {
        return new ExchangeDomainConstraint(domainName, description, values);
    }

    /**
     * Range counterpart of createDomainInstance; the casts in dropRange, getRangeConstraint and
     * setRange expect ExchangeRangeConstraint.
     */
    protected RangeConstraint createRangeInstance(String rangeName,
                                                  String description,
                                                  Object minValue,
                                                  Object maxValue)
        throws EventDispatcherException
    {
        return new ExchangeRangeConstraint(rangeName, description, minValue, maxValue);
    }

    protected void clear()
    {
        super.clear();
    }

    /**
     * Adds the given domain and range constraint definitions to this store.
     * 
     * @param domainConstraints The fabric domain constraint definitions
     * @param rangeConstraints The fabric range constraint definitions
     */
    synchronized void synchronizeInSysplex(Map<String,DomainConstraintReferenceImpl> domainConstraints,
                                           Map<String,RangeConstraintReferenceImpl> rangeConstraints)
    {
        // Adds every reference without looking up existing entries by name, unlike
        // synchronizeInNode.
        for (DomainConstraintReferenceImpl reference: domainConstraints.values())
            addConstraint(reference, domains);
        for (RangeConstraintReferenceImpl reference: rangeConstraints.values())
            addConstraint(reference, ranges);
    }

    /**
     * Updates the in-node data constraint store with the given definitions: missing constraints
     * are added and constraints that differ from the given definitions are replaced.
     * 
     * @param domainConstraints The fabric domain constraint definitions
     * @param rangeConstraints The fabric range constraint definitions
     */
    synchronized void synchronizeInNode(Map<String,DomainConstraintReferenceImpl> domainConstraints,
                                        Map<String,RangeConstraintReferenceImpl> rangeConstraints)
    {
        // A stored domain equal to the reference's constraint is kept. An unequal one is dropped
        // through the overridden dropDomain and then re-added, which fires onRemoveConstraint and
        // then onAddConstraint. A missing one is only added. Stored domains with no matching
        // reference are left alone.
        for (DomainConstraintReferenceImpl reference: domainConstraints.values()) {
            DomainConstraint domain = getDomain(reference.getName());
            if (domain != null) {
                if (!domain.equals(reference.getUnderlyingConstraint())) {
                    dropDomain(reference.getName());
                    addConstraint(reference, domains);
                }
            } else
                addConstraint(reference, domains);
        }
        // Applies the same keep, replace or add rule to ranges.
        for (RangeConstraintReferenceImpl reference: rangeConstraints.values()) {
            RangeConstraint range = getRange(reference.getName());
            if (range != null) {
                if (!range.equals(reference.getUnderlyingConstraint())) {
                    dropRange(reference.getName());
                    addConstraint(reference, ranges);
                }
            } else
                addConstraint(reference, ranges);
        }
    }

    private <Constraint extends DataConstraint> void addConstraint(ExchangeDataConstraintReference<Constraint> reference,
                                                                   Values<Constraint> store)
    {
        // The reference is bound before the store add, so it stays bound even if addValue or
        // onAddConstraint throws. Any exception is caught here and ends work on this reference
        // only, so the synchronize loops go on to the next one. The cast requires the underlying
        // constraint to implement ExchangeDataConstraint.
        Constraint constraint = reference.getUnderlyingConstraint();
        reference.bind();
        try {
            store.addValue(constraint, null);
            onAddConstraint((ExchangeDataConstraint)constraint);
        } catch (Exception e) {
        }
    }

    private <Constraint extends DataConstraint> void addToStoreWithoutException(Constraint constraint,
                                                                                Values<Constraint> store)
    {
        try {
            store.addValue(constraint, null);
        } catch (EventDispatcherException e) {
        }
    }

    FabricDomainConstraintImpl createDomainConstraint(String domainName,
                                                      String description,
                                                      Set<Object> values)
        throws EventDispatcherException, ExchangeException
    {
        // The cast needs createDomain to return an ExchangeDomainConstraint, the type
        // createDomainInstance builds. onAddConstraint runs after the wrapper exists, and if it
        // throws ExchangeException the caller gets no wrapper.
        FabricDomainConstraintImpl result = new FabricDomainConstraintImpl((ExchangeDomainConstraint)createDomain(domainName, description, values));
        onAddConstraint(result.underlyingDomain);
        return result;
    }

    FabricDomainConstraintImpl createDomainConstraint(ExchangeDomainConstraint domain)
        throws EventDispatcherException, ExchangeException
    {
        // With an ExchangeDomainConstraint argument this resolves to the inherited addDomain, not
        // the FabricDomainConstraintImpl overload below, so onAddConstraint is not called on this
        // path.
        addDomain(domain);
        return new FabricDomainConstraintImpl(domain);
    }

    public synchronized DomainConstraint dropDomain(String domainName)
    {
        // Synchronized on the store like the synchronize methods, so a direct drop cannot
        // interleave with a replacement. The hook fires only when a domain with that name was
        // removed; a null result means none existed.
        ExchangeDomainConstraint result = (ExchangeDomainConstraint)super.dropDomain(domainName);
        if (result != null)
            onRemoveConstraint(result);
        return result;
    }

    FabricDomainConstraintImpl getDomainConstraint(String domainName)
    {
        ExchangeDomainConstraint domain = (ExchangeDomainConstraint)getDomain(domainName);
        // Returns null for an unknown name. For a known name, the domain's fabricImpl must already
        // be set through bind, and the caller gets what prepareForUpdate returns from that
        // wrapper.
        return domain != null ? domain.fabricImpl.prepareForUpdate() : null;
    }

    FabricRangeConstraintImpl createRangeConstraint(String rangeName,
                                                    String description,
                                                    Object minValue,
                                                    Object maxValue)
        throws EventDispatcherException, ExchangeException
    {
        // Follows the same flow as the domain variant: the cast needs createRange to yield an
        // ExchangeRangeConstraint, and the hook runs once the wrapper is built.
        FabricRangeConstraintImpl result =
            new FabricRangeConstraintImpl((ExchangeRangeConstraint)createRange(rangeName, description, minValue, maxValue));
        onAddConstraint(result.underlyingRange);
        return result;
    }

    FabricRangeConstraintImpl createRangeConstraint(ExchangeRangeConstraint range)
        throws EventDispatcherException, ExchangeException
    {
        // Like the domain overload, this reaches the inherited addRange and fires no
        // onAddConstraint.
        addRange(range);
        return new FabricRangeConstraintImpl(range);
    }

    public synchronized RangeConstraint dropRange(String rangeName)
    {
        ExchangeRangeConstraint result = (ExchangeRangeConstraint)super.dropRange(rangeName);
        if (result != null)
            onRemoveConstraint(result);
        return result;
    }

    FabricRangeConstraintImpl getRangeConstraint(String rangeName)
    {
        ExchangeRangeConstraint range = (ExchangeRangeConstraint)getRange(rangeName);
        return range != null ? range.fabricImpl.prepareForUpdate() : null;
    }

    void addDomain(FabricDomainConstraintImpl domain)
        throws EventDispatcherException, ExchangeException
    {
        // The add comes first, so if the inherited addDomain throws, no notification is sent.
        addDomain(domain.underlyingDomain);
        onAddConstraint(domain.underlyingDomain);
    }

    void addRange(FabricRangeConstraintImpl range)
        throws EventDispatcherException, ExchangeException
    {
        addRange(range.underlyingRange);
        onAddConstraint(range.underlyingRange);
    }

    boolean setDomain(FabricDomainConstraintImpl.Updater updater)
        throws EventDispatcherException, ExchangeException
    {
        // Looks the domain up by the updater's name. A missing one raises EventDispatcherException
        // before any update, e.g. the name colors gives "Domain 'colors' does not exist.".
        ExchangeDomainConstraint domain = (ExchangeDomainConstraint)getDomain(updater.name);
        checkExistence(domain, "Domain", updater.name);
        return update(domain, updater);
    }

    boolean setRange(FabricRangeConstraintImpl.Updater updater)
        throws EventDispatcherException, ExchangeException
    {
        ExchangeRangeConstraint range = (ExchangeRangeConstraint)getRange(updater.name);
        checkExistence(range, "Range", updater.name);
        return update(range, updater);
    }

    private boolean update(ExchangeDataConstraint dataConstraint,
                           AbstractFabricDataConstraint.Updater updater)
        throws ExchangeException
    {
        // The constraint applies the updater under its own lock, not the store's, and
        // onUpdateConstraint fires only when it reports a change. For a domain, an updater with
        // just a new description returns true and notifies; one with no description and empty
        // value sets returns false and does not.
        boolean updated = dataConstraint.update(updater);
        if (updated)
            onUpdateConstraint(dataConstraint);
        return updated;
    }

    /**
     * Notify that a constraint has been added.
     * 
     * @param dataConstraint The newly added constraint
     * 
     * @throws ExchangeException When the constraint is invalid.
     */
    protected abstract void onAddConstraint(ExchangeDataConstraint dataConstraint)
        throws ExchangeException;

    /**
     * Notify that a constraint has been removed.
     * 
     * @param dataConstraint The removed constraint
     */
    protected abstract void onRemoveConstraint(ExchangeDataConstraint dataConstraint);

    /**
     * Notify that a constraint has been updated.
     * 
     * @throws ExchangeException When the constraint is invalid.
     */
    protected abstract void onUpdateConstraint(ExchangeDataConstraint dataConstraint)
        throws ExchangeException;

    private static void checkExistence(ExchangeDataConstraint dataConstraint,
                                       String constraintType,
                                       String name)
        throws EventDispatcherException
    {
        if (dataConstraint == null)
            throw new EventDispatcherException(constraintType+" '"+name+"' does not exist.");
    }
}
