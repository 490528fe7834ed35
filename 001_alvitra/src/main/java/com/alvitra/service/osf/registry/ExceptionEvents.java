/*
 * Keeps a list of exception event ids. On add, it rejects null ids, ids that fail
 * StringUtils.validateEventId and duplicates, each with a ServiceConfigurationException. Removal
 * requires the id to be present, and listing returns a sorted copy.
 */
package com.alvitra.service.osf.registry;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.ExceptionsConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exception events
 */

public class ExceptionEvents extends CloneableDataObject implements ExceptionsConfiguration {
    /**
     * Ids are kept in insertion order; contains and remove use String.equals, so matching is
     * case-sensitive.
     */
    private List<String> exceptionsTable = new ArrayList<>();

    /**
     * Default constructor.
     */
    public ExceptionEvents() {
    }

    @Override
    public void addException(final String eventId) throws ServiceConfigurationException {
        // Null is tested first, so validateEventId is never called with null.
        if (eventId == null) {
            throw new ServiceConfigurationException("Null eventId specified.");
        }
        if (!StringUtils.validateEventId(eventId)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
        }
        if (this.exceptionsTable.contains(eventId)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Duplicate Exception Event ID specified [%1$s].", eventId));
        }

        this.exceptionsTable.add(eventId);
    }

    @Override
    public void removeException(final String eventId) throws ServiceConfigurationException {
        // There is no null or format check here; any id not in the list, null included, raises the
        // exception.
        if (!this.exceptionsTable.contains(eventId)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Specified Exception Event ID [%1$s] does not exist.", eventId));
        }
        // Because addException rejects duplicates, removing the first occurrence removes the only
        // one.
        this.exceptionsTable.remove(eventId);
    }

    @Override
    public void removeAllExceptions() {
        this.exceptionsTable.clear();
    }

    @Override
    public boolean hasExceptions() {
        return !this.exceptionsTable.isEmpty();
    }

    @Override
    public List<String> listExceptions() {
        // The copy is sorted, so the stored order is left unchanged and callers cannot alter the
        // table through the result.
        List<String> result = new ArrayList<>(this.exceptionsTable);
        Collections.sort(result);
        return result;
    }

    @Override
    public boolean existsException(final String eventId) {
        return this.exceptionsTable.contains(eventId);
    }

    @Override
    public ExceptionEvents clone() {
        // Nothing beyond super.clone is done here; exceptionsTable gets no extra handling.
        return (ExceptionEvents) super.clone();
    }
}
