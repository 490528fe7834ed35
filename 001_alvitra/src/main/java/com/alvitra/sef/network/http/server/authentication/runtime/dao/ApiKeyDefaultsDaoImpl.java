/*
 * Stores API key defaults in a persistent API_KEY_DEFAULTS table keyed by NAME. On initialization
 * it creates the table, tolerating one that already exists, and then reconciles the stored rows
 * with the built-in defaults from ApiKeyDefaultsServiceImpl. Values are stored as strings through
 * String.valueOf, so a null value becomes the text null.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.Trace;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyDefault;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyDefaultsServiceImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApiKeyDefaultsDaoImpl extends AbstractDao implements ApiKeyDefaultsDao {

    @Override
    protected void onInitialize() {
        Trace.logDebug(this, "Initializing ApiKeyDefaultsDao DAO...");
        try {
            execute("create persistent table API_KEY_DEFAULTS\n" +
                "(\n" +
                "NAME string,\n" +
                "VALUE string,\n" +
                "DESCRIPTION string,\n" +
                "PRIMARY KEY (NAME)\n" +
                ")", "Cannot create API_KEY_DEFAULTS table.");
        } catch (Exception exception) {
            // Any other failure aborts initialization.
            if (!isObjectNameAlreadyExistsException(exception)) {//duplicate table
                throw exception;
            }
        }
        initDefaults();
        Trace.logDebug(this, "ApiKeyDefaultsDao DAO initialized.");
    }

    /**
     * Reconciles in three passes against the built-in map: rows whose name is no longer a default
     * are deleted, rows whose description differs get only the description rewritten, and missing
     * names are inserted with their default value. Stored VALUE entries are not overwritten here,
     * so values already present are kept.
     */
    private void initDefaults() {
        List<ApiKeyDefault> properties = select(null);


        Map<String, ApiKeyDefault> defaults = ApiKeyDefaultsServiceImpl.getDefaults();


        // For example, stored names {a, b} against defaults {b, c} delete a, compare b's
        // description and insert c.
        List<String> toDelete = properties.stream().filter(p -> !defaults.containsKey(p.getName())).map(p -> p.getName()).collect(Collectors.toList());
        List<ApiKeyDefault> toUpdateDescription = properties.stream().filter(p -> defaults.containsKey(p.getName()) && !defaults.get(p.getName()).getDescription().equals(p.getDescription())).map(p -> defaults.get(p.getName())).collect(Collectors.toList());
        List<ApiKeyDefault> toInsert = defaults.values().stream().filter(d -> properties.stream().filter(p -> p.getName().equals(d.getName())).count() == 0).collect(Collectors.toList());
        if (toDelete.size() > 0) {
            String toDeleteKeyNames = toDelete.stream().map(k -> "'" + k + "'").collect(Collectors.joining(","));
            // Builds the IN list by quoting each name, giving for example ('a','b').
            delete(Criteria.Builder.in("NAME", "("+toDeleteKeyNames+")"));
        }
        for (ApiKeyDefault property: toUpdateDescription) {
            // Each description update runs on its own and a failure is only logged, so one bad row
            // does not stop the others or the inserts.
            try {
                execute("update API_KEY_DEFAULTS set DESCRIPTION=? where NAME = ?", "Cannot update api key default description for property "+property.getName(), property.getDescription(), property.getName());
            } catch (Exception exception) {
                Trace.logException(this, exception, true);
            }
        }
        toInsert.forEach(this::insert);
    }

    @Override
    public int insert(ApiKeyDefault value) {
        return getUpdateCount(execute("insert into API_KEY_DEFAULTS (NAME, VALUE, DESCRIPTION) " +
                "VALUES (?, ?, ?)", "Cannot insert new api key defaults.", value.getName(), String.valueOf(value.getValue()), value.getDescription()));
    }

    @Override
    public int update(ApiKeyDefault value) {
        return getUpdateCount(execute("update API_KEY_DEFAULTS set VALUE = ?, DESCRIPTION=? where NAME = ?", "Cannot update api key defaults.", String.valueOf(value.getValue()), value.getDescription(), value.getName()));
    }

    @Override
    public List<ApiKeyDefault> select(Criteria criteria) {
        // Null criteria are replaced with Criteria.Builder.tr() so the where clause and argument
        // list can be built from an object; initDefaults passes null here.
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        List<ApiKeyDefault> result = new ArrayList<>();
        RowSet rowSet = execute("select NAME, VALUE, DESCRIPTION from API_KEY_DEFAULTS " + where(criteria), "Cannot select api key defaults.", criteria.getArguments().toArray());
        try {
            while (rowSet.next()) {
                result.add(new ApiKeyDefault(rowSet.getString(1), rowSet.getString(2), rowSet.getString(3)));
            }
        } catch (SQLException exception) {
            Trace.logException(this, exception, true);
            throw new DaoException("Cannot select api key defaults.", exception);
        }
        return result;
    }

    @Override
    public int delete(Criteria criteria) {
        // As in select, null becomes Criteria.Builder.tr().
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        return getUpdateCount(execute("delete from API_KEY_DEFAULTS " + where(criteria), "Cannot delete api key defaults.", criteria.getArguments().toArray()));
    }
}
