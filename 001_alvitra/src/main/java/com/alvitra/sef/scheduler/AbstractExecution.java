package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorEvaluationException;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.VariableSelectorExpression;
import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds start and end times and named facets. Facets also back selector variable lookups.
 */
public abstract class AbstractExecution extends CloneableDataObject implements Execution
{
    /**
     * Constructor for the AbstractExecution Object
     */
    public AbstractExecution()
    {
    }

    /**
     * Returns the date when execution started.
     *
     * @return the date when execution started.
     */
    public Date getStartTime()
    {
        return startTime;
    }

    void doSetStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    void doSetStartTime()
    {
        doSetStartTime(new Date());
    }

    /**
     * Returns the date when execution ended.
     *
     * @return the date when execution ended;
     */
    public Date getEndTime()
    {
        return endTime;
    }

    void doSetEndTime(Date endTime)
    {
        this.endTime = endTime;
    }

    void doSetEndTime()
    {
        doSetEndTime(new Date());
    }

    /**
     * Returns the facet identified by the specified name.
     *
     * @param name the facet name.
     * @return the facet.
     */
    public Object getFacet(String name)
    {
        return facets != null ? facets.get(name) : null;
    }

    /**
     * Verifies if an execution has the specified facet.
     *
     * @param name the facet name.
     * @return {@code true} if the execution has the facet, {@code false} otherwise.
     */
    synchronized public Object existsFacet(String name)
    {
        return facets != null && facets.containsKey(name);
    }

    /**
     * Returns the list of all facet names.
     *
     * @return the list of all facet names.
     */
    public List<String> listFacets()
    {
        return facets != null ? new ArrayList<>(facets.keySet()) : new ArrayList<>();
    }

    /**
     * Returns a shallow copy of the map containing all facets.
     *
     * @return a the shallow copy of the map containing all facets.
     */
    public Map<String, Object> getFacets()
    {
        // Returns null, not an empty map, when there are no facets, unlike listFacets which
        // returns an empty list.
        return facets != null ? new HashMap<>(facets) : null;
    }

    void doSetFacets(Map<String, Object> facets)
    {
        // Stores the caller's map as is, without copying it.
        this.facets = facets;
    }

    /**
     * Returns all facets.
     *
     * @return all facets.
     */
    Map<String, Object> doGetFacets()
    {
        return facets;
    }

    @Override
    public Object getValue(VariableSelectorExpression exp) throws SelectorEvaluationException
    {
        if (facets != null)
        {
            // An exists-style expression yields a Boolean. Otherwise the facet value is returned,
            // or null when there are no facets.
            return exp.forExists() ? facets.containsKey(exp.getVariableName()) : facets.get(exp.getVariableName());
        }
        return null;
    }

    @Override
    public boolean matchesCondition(SelectorExpression condition)
    {
        return condition.matches(this);
    }

    private Date startTime;
    private Date endTime;
    private Map<String, Object> facets;
}
