/*
 * Base for the data-access classes: it runs parameterized queries on a pooled dataspace accessor,
 * converts security bindings to and from JSON, builds where clauses from Criteria and classifies
 * dataspace errors by SQL state. The pool and runtime context must be set before init, which
 * builds the JSON serializer and then calls the subclass's onInitialize, so subclass setup can
 * already query and serialize. Every query failure reaches callers as a DaoException carrying the
 * caller's message.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.DataspaceAccessorsPool;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractDao {

    private DataspaceAccessorsPool pool;
    private RuntimeContext context;
    private JSONSerializer serializer;

    public void setDataspaceAccessorsPool(DataspaceAccessorsPool pool) {
        this.pool = pool;
    }

    public void setRuntimeContext(RuntimeContext context) {
        this.context = context;
    }

    public void init() {
        serializer = HTTPUtils.getJsonSerializerForJaxrx(context);
        onInitialize();
    }

    /**
     * Borrows an accessor and holds its monitor for the query so no other thread uses it at the
     * same moment, then returns it to the pool in finally even when the query fails. Any
     * Throwable, errors included, is rethrown as DaoException.
     */
    protected RowSet execute(String query, String errorMessage, Object... parameters) {
        RowSet result;
        DataspaceAccessor accessor = null;
        try {
            accessor = pool.get();
            Object mutex = accessor;
            synchronized (mutex) {
                result = accessor.executeQuery(query, parameters);
            }
        } catch (Throwable exception) {
            throw new DaoException(errorMessage, exception);
        } finally {
            if (accessor != null) {
                pool.release(accessor);
            }
        }
        return result;
    }

    protected JSONSerializer getJsonSerializer() {
        return serializer;
    }

    protected String serializeSecurityBindings(Set<ApiKeySecurityBinding> securityBindings) {
        // A null set is serialized as an empty set.
        if (securityBindings == null) {
            securityBindings = new HashSet<>();
        }
        final String result;
        try {
            result = getJsonSerializer().serialize(securityBindings);
        } catch (SerializerException exception) {
            throw new DaoException("Failed to serialize security bindings.", exception);
        }
        return result;
    }

    protected Set<ApiKeySecurityBinding> deserializeSecurityBindings(String string) {
        // Null, blank or the literal text null all mean no bindings, and the empty set returned
        // then is immutable, while parsed results come back as a mutable HashSet.
        if (string == null || string.trim().length() == 0 || string.equals("null")) {
            return Collections.emptySet();// there are no security bindings
        }
        final Set<ApiKeySecurityBinding> result;
        try {
            result = new HashSet<>(Arrays.asList((ApiKeySecurityBinding[]) getJsonSerializer().deserialize(ApiKeySecurityBinding[].class, string)));
        } catch (SerializerException exception) {
            throw new DaoException("Failed to deserialize security bindings.", exception);
        }
        return result;
    }

    protected abstract void onInitialize();

    /**
     * Prepends DELETED_AT = 0 with AND unless the criteria already constrain that column, so
     * callers can still ask for deleted rows explicitly.
     */
    protected Criteria addDeletedAt(Criteria criteria) {
        //append 'deleted_at=0' if there is no deleted_at in criteria !
        if (criteria.lookupCriteriaForColumn("DELETED_AT") == null) {
            criteria = Criteria.Builder.and(Criteria.Builder.eq("DELETED_AT", 0), criteria);
        }
        return criteria;
    }

    /**
     * Null criteria give an empty string, so the query has no filter.
     */
    protected String where(Criteria criteria) {
        if (criteria == null) {
            return "";
        }
        return "where " + criteria.getTemplate();
    }

    /**
     * Flattens a trailing Criteria argument into its bound values: (a, b, criteria with [x, y])
     * becomes [a, b, x, y]. Arrays without a trailing Criteria come back as given.
     */
    protected Object[] where(Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Criteria) {
            List<Object> list = new ArrayList<>(Arrays.asList(args));
            Criteria criteria = (Criteria) list.remove(list.size() - 1);
            list.addAll(criteria.getArguments());
            args = list.toArray();
        }
        return args;
    }

    /**
     * Reads the count from the first column of the first row. No row, or a read error (which is
     * logged), gives 0.
     */
    protected int getUpdateCount(RowSet rowSet) {
        try {
            return rowSet.next() ? rowSet.getInt(1) : 0;
        } catch (SQLException exception) {
            Trace.logException(this, exception, true);
        }
        return 0;
    }

    /**
     * Each of these checks looks for a DataspaceException anywhere in the cause chain and compares
     * its SQL state; a chain without one gives false.
     */
    protected boolean isObjectNameAlreadyExistsException(Exception exception) {
        final DataspaceException e = Utils.getCause(exception, DataspaceException.class);
        return e != null && ("42504".equals(e.getSQLState()) || "42605".equals(e.getSQLState()));
    }

    protected boolean isObjectDoesnotExistException(Exception exception) {
        final DataspaceException e = Utils.getCause(exception, DataspaceException.class);
        return e != null && "42501".equals(e.getSQLState());
    }

    protected boolean isForeignKeyAlreadyExistsException(Exception exception) {
        final DataspaceException e = Utils.getCause(exception, DataspaceException.class);
        return e != null && "42528".equals(e.getSQLState());
    }

    /**
     * Also requires the given identifier in the message, so a violation of some other constraint
     * returns false.
     */
    protected boolean isUniqueConstraintOrIndexViolations(Exception exception, String identifier) {
        final DataspaceException e = Utils.getCause(exception, DataspaceException.class);
        return e != null && "23505".equals(e.getSQLState()) && e.getMessage().contains(identifier);
    }

    protected boolean isForeignKeyNoParentViolations(Exception exception) {
        final DataspaceException e = Utils.getCause(exception, DataspaceException.class);
        return e != null && "23503".equals(e.getSQLState());
    }
}
