/*
 * Stores applications in the API_KEY_APPLICATIONS table through SQL run by the inherited execute
 * helper. Initialization creates the table and a unique owner/name index, first dropping the token
 * and application collections when the stored layout lacks the DELETED_AT column. Deletion happens
 * in two stages: delete and deleteByApplicationId only stamp DELETED_AT with the current time, and
 * removeDeleted later physically removes rows stamped longer ago than a timeout, in batches
 * through removeDeletedApplications. Update, read and delete paths pass their criteria through
 * addDeletedAt before building the where clause.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.Trace;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationDaoImpl extends AbstractDao implements ApplicationDao {

    @Override
    protected void onInitialize() {
        Trace.logDebug(this, "Initializing Application DAO...");
        try {
            // A missing DELETED_AT column means the stored table has an older layout, so both
            // collections are dropped with cascade and the table is recreated below. A failure
            // here is only logged, and initialization goes on.
            if (!containsDeletedAt()) {
                execute("drop collection API_KEY_TOKENS if exists cascade", "Failed to drop API_KEY_TOKENS.");
                execute("drop collection API_KEY_APPLICATIONS if exists cascade", "Failed to drop API_KEY_APPLICATIONS.");
            }
        } catch (Exception e) {
            Trace.logException(this, e, true);
        }

        try {
            // DELETED_AT defaults to 0, which insert also writes explicitly. A non-zero value is
            // the millisecond time at which delete marked the row.
            execute("create persistent table API_KEY_APPLICATIONS\n" +
                    "(\n" +
                    "NAME string,\n" +
                    "DESCRIPTION string,\n" +
                    "CREATED_AT SqlTimestamp,\n" +
                    "OWNER string,\n" +
                    "APPLICATION_ID string,\n" +
                    "REPLICATED boolean,\n" +
                    "RESOURCES string,\n" +
                    "SECURITY_BINDINGS string,\n" +
                    "LAST_UPDATED_AT SqlTimestamp,\n" +
                    "MASTER_NODE string,\n" +
                    "DELETED_AT long DEFAULT 0,\n" +
                    "PRIMARY KEY (APPLICATION_ID)\n" +
                    ")", "Cannot create API_KEY_APPLICATIONS table.");
        } catch (Exception e) {
            // The table already exists on every start after the first, so only that error is
            // swallowed; any other failure aborts initialization.
            if (!isObjectNameAlreadyExistsException(e)) {
                throw e;
            }
        }

        try {
            // DELETED_AT is part of the unique key, so live rows (all 0) for one owner cannot
            // share a name. Rows already marked deleted carry their deletion time and so do not
            // clash with a new live row of the same name.
            execute("create unique index API_KEY_APPLICATIONS_OWNER_NAME_IDX on API_KEY_APPLICATIONS (OWNER, NAME, DELETED_AT)", "Cannot create index on Application table.");
        } catch (Exception e) {
            if (!isObjectNameAlreadyExistsException(e)) {
                throw e;
            }
        }
        Trace.logDebug(this, "Application DAO initialized.");
    }

    // Checks whether the existing table already has the DELETED_AT column; if it can't be described, assumes it does.
    private boolean containsDeletedAt(){
        try {
            RowSet rowSet = execute("describe collection API_KEY_APPLICATIONS tuples", "Failed to describe API_KEY_APPLICATIONS.");
            while (rowSet.next()) {
                // The first column of each describe row holds a column name; a match ends the scan
                // early.
                if (rowSet.getString(1).equals("DELETED_AT")) {
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            return true;
        }
    }

    @Override
    public void insert(Application apiKey) {
        try {
            // The owner is stored lower-cased, so the owner/name uniqueness check ignores owner
            // case. Times are stored as timestamps built from the model's millisecond values,
            // REPLICATED holds the model's global flag, and DELETED_AT starts at 0 to mark the row
            // live.
            execute("insert into API_KEY_APPLICATIONS (NAME, DESCRIPTION, CREATED_AT, OWNER, APPLICATION_ID, REPLICATED, RESOURCES, SECURITY_BINDINGS,LAST_UPDATED_AT, MASTER_NODE, DELETED_AT) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "Cannot insert new application.",
                    apiKey.getName(),
                    apiKey.getDescription(),
                    new Timestamp(apiKey.getCreatedAt()),
                    apiKey.getOwner().toLowerCase(),
                    apiKey.getApplicationId(),
                    apiKey.isGlobal(),
                    serializeResources(apiKey),
                    serializeSecurityBindings(apiKey.getSecurityBindings()),
                    new Timestamp(apiKey.getLastUpdatedAt()),
                    apiKey.getMasterNode(),
                    0);
        } catch (Exception e) {
            // A clash on the owner/name index becomes a DaoException naming the duplicate; every
            // other failure is rethrown as is.
            if (isUniqueConstraintOrIndexViolations(e, "API_KEY_APPLICATIONS_OWNER_NAME_IDX")) {
                throw new DaoException("Application with name '" + apiKey.getName() + "' for owner user '" + apiKey.getOwner() + "' already exists.");
            } else {
                throw e;
            }
        }
    }

    @Override
    public void updateByApplicationId(Application apiKey) {
        // Updates by id go through update with an id-equality criteria, so the addDeletedAt step
        // there applies here too.
        update(apiKey, Criteria.Builder.eq("APPLICATION_ID", apiKey.getApplicationId()));
    }

    @Override
    public void update(Application apiKey, Criteria criteria) {
        if (criteria == null) {
            // A null criteria becomes the 1=1 condition and matches every row; select, list and
            // delete handle null the same way.
            criteria = Criteria.Builder.tr();
        }
        criteria = addDeletedAt(criteria);
        // MASTER_NODE and DELETED_AT are not in the set list, so an update leaves them as stored.
        // The criteria goes last in the argument call, after the nine set values, matching the
        // order of placeholders in the statement.
        execute("update API_KEY_APPLICATIONS set " +
                "NAME = ?, " +
                "DESCRIPTION = ?, " +
                "CREATED_AT = ?, " +
                "OWNER = ?, " +
                "APPLICATION_ID = ?, " +
                "REPLICATED = ?, " +
                "RESOURCES = ?, " +
                "SECURITY_BINDINGS = ?," +
                "LAST_UPDATED_AT = ? " +
                where(criteria), "Cannot update application.",
                where(apiKey.getName(),
                        apiKey.getDescription(),
                        apiKey.getCreatedAt(),
                        apiKey.getOwner().toLowerCase(),
                        apiKey.getApplicationId(),
                        apiKey.isGlobal(),
                        serializeResources(apiKey),
                        serializeSecurityBindings(apiKey.getSecurityBindings()),
                        new Timestamp(apiKey.getLastUpdatedAt()),
                        criteria));
    }

    @Override
    public Application getByApplicationId(String applicationId, boolean resources) {
        // APPLICATION_ID is the primary key, so at most one row comes back; an empty result gives
        // null.
        List<Application> list = select(Criteria.Builder.eq("APPLICATION_ID", applicationId), resources);
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    public List<Application> select(Criteria criteria, boolean resources) {
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        criteria = addDeletedAt(criteria);
        // RESOURCES is fetched only when asked for. Otherwise setResources is never called on the
        // returned applications, which is why the cache layer stores only loads with resources.
        RowSet rowSet = execute("select " +
                "NAME, " +
                "DESCRIPTION, " +
                "CREATED_AT, " +
                "OWNER, " +
                "APPLICATION_ID, " +
                "REPLICATED, " +
                "SECURITY_BINDINGS, " +
                "LAST_UPDATED_AT, " +
                "MASTER_NODE, " +
                "DELETED_AT" + (resources ? ", RESOURCES" : "") +
                " from  API_KEY_APPLICATIONS " +
                where(criteria), "Cannot select applications.", criteria.getArguments().toArray());
        List<Application> list = new ArrayList<>();
        try {
            while (rowSet.next()) {
                Application application = new Application();
                application.setName(rowSet.getString("NAME"));
                application.setDescription(rowSet.getString("DESCRIPTION"));
                // Stored timestamps are turned back into milliseconds since the epoch, the form
                // the model uses.
                application.setCreatedAt(rowSet.getTimestamp("CREATED_AT").getTime());
                application.setOwner(rowSet.getString("OWNER"));
                application.setApplicationId(rowSet.getString("APPLICATION_ID"));
                application.setGlobal(rowSet.getBoolean("REPLICATED"));
                if (resources) {
                    application.setResources(deserializeResources(rowSet.getString("RESOURCES")));
                }
                application.setSecurityBindings(deserializeSecurityBindings(rowSet.getString("SECURITY_BINDINGS")));
                application.setLastUpdatedAt(rowSet.getTimestamp("LAST_UPDATED_AT").getTime());
                application.setMasterNode(rowSet.getString("MASTER_NODE"));
                application.setDeletedAt(rowSet.getLong("DELETED_AT"));
                list.add(application);
            }
            return list;
        } catch (Exception e) {
            // Any exception while reading or converting rows, including a failed resources
            // deserialization, surfaces as a DaoException wrapping the cause.
            throw new DaoException("Failed to iterate over applications row set.", e);
        }
    }

    @Override
    public List<String> list(Criteria criteria) {
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        criteria = addDeletedAt(criteria);
        // Fetches only ids, with the same null and addDeletedAt handling as select.
        RowSet rowSet = execute("select " +
                "APPLICATION_ID " +
                "from API_KEY_APPLICATIONS " +
                where(criteria), "Cannot select applications.", criteria.getArguments().toArray());
        List<String> list = new ArrayList<>();
        try {
            while (rowSet.next()) {
                list.add(rowSet.getString("APPLICATION_ID"));
            }
            return list;
        } catch (Exception e) {
            throw new DaoException("Failed to iterate over applications row set.", e);
        }
    }

    @Override
    public int deleteByApplicationId(String applicationId) {
        // Deleting by id is a soft delete through delete, so the row stays in the table until
        // removeDeleted purges it.
        return delete(Criteria.Builder.eq("APPLICATION_ID", applicationId));
    }

    @Override
    public int delete(Criteria criteria) {
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        criteria = addDeletedAt(criteria);
        // Marks matching rows deleted by stamping DELETED_AT with the current time in
        // milliseconds. The time is bound before the criteria arguments because its placeholder
        // comes first in the statement.
        RowSet rowSet = execute("update  API_KEY_APPLICATIONS set " +
                "DELETED_AT = ? " +
                where(criteria), "Cannot delete applications.", where(System.currentTimeMillis(), criteria));
        try {
            // The affected row count is read from the first column of the returned row set. No
            // row, or an error while reading it, counts as 0.
            if (!rowSet.next()) {
                return 0;
            }
            return rowSet.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public List<String> removeDeleted(String nodeName, int timeout) {
        // Picks rows whose MASTER_NODE is the given node and that were marked deleted at least
        // timeout seconds ago. Timeout is multiplied by 1000 to match the milliseconds delete
        // writes into DELETED_AT; for example, a timeout of 30 selects rows stamped 30000 ms or
        // more before now.
        RowSet rowSet = execute("select " +
                        "APPLICATION_ID" +
                        " from API_KEY_APPLICATIONS where " +
                        "MASTER_NODE = ? and " +
                        "DELETED_AT > 0 " +
                        "and (long)unixTimestamp(currentTimestamp())-DELETED_AT >= ?",
                "Cannot select deleted api key applications.", nodeName, timeout * 1000);
        List<String> ids = new ArrayList<>();
        try {
            while (rowSet.next()) {
                ids.add(rowSet.getString(1));
            }
        } catch (SQLException e) {
            // A read error is logged, and the ids gathered so far are still purged and returned.
            Trace.logException(this, e, true);
        }
        // The collected ids are physically removed here and then returned, so callers can evict or
        // replicate exactly those rows.
        removeDeletedApplications(ids);
        return ids;
    }

    @Override
    public void removeDeletedApplications(List<String> applicationIds) {
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        for (String applicationId: applicationIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Each id is placed into the SQL text rather than bound, so it is wrapped in single
            // quotes with any embedded quote doubled. A null id becomes the quoted text null.
            sb.append("\'").append(String.valueOf(applicationId).replace("'", "''")).append("\'");
            // Sends at most 30 ids per statement. For example, 65 ids run as three deletes of 30,
            // 30 and 5, the last one from the check after the loop.
            if (++counter == 30) {
                removeApplications(sb);
                counter = 0;
                sb.setLength(0);
            }
        }
        // Flushes the final partial batch; an empty id list runs no statement at all.
        if (counter > 0) {
            removeApplications(sb);
        }
    }

    private void removeApplications(StringBuilder sb) {
        try {
            // A failing batch is logged and skipped, so later batches still run and the caller
            // sees no error.
            execute("delete from API_KEY_APPLICATIONS where APPLICATION_ID in (" + sb.toString() + ")",
                    "Cannot remove api key applications " + sb.toString());
        } catch (Exception e) {
            Trace.logException(this, e, true);
        }
    }

    private String serializeResources(Application application) {
        try {
            // Resources are stored as a JSON string in the RESOURCES column; serializer errors
            // become a DaoException.
            return getJsonSerializer().serialize(application.getResources());
        } catch (SerializerException e) {
            throw new DaoException("Failed to serialize application resources.", e);
        }
    }

    private Set<Application.Resource> deserializeResources(String json) {
        try {
            // The JSON array is read back into a set, so resources that are equal by Resource's
            // equals and hashCode collapse into one.
            return new HashSet<>(Arrays.asList(getJsonSerializer().deserialize(Application.Resource[].class, json)));
        } catch (SerializerException e) {
            throw new DaoException("Failed to deserialize application resources.", e);
        }
    }
}
