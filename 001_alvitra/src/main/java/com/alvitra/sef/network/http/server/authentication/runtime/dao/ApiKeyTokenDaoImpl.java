/*
 * Stores API key tokens in the API_KEY_TOKENS table, using SQL statements run through the
 * inherited execute. onInitialize builds the schema on each start: it replaces a table that lacks
 * DELETE_TIMEOUT_AFTER_EXPIRATION, then creates the table, a unique index and a trigger that
 * copies an application's soft deletion onto its tokens. It also back-fills tokens of applications
 * that were already deleted. Deletion has two stages: delete and deleteExpired set DELETED_AT to a
 * millisecond time, and removeDeleted later removes rows whose DELETED_AT is old enough, in
 * batches. Every criteria-based method passes its criteria through addDeletedAt before building
 * the where clause.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.Trace;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Api key token DAO
 *
 */
public class ApiKeyTokenDaoImpl extends AbstractDao implements ApiKeyTokenDao {

    public static final String API_KEY_APPLICATIONS_UPDATE_EVENT_ID =
            "event.SDS.API_KEY_APPLICATIONS.afterUpdate";

    /**
     * The same name is used to check, drop, create and call the store-side function, so these
     * statements all refer to one function.
     */
    public static final String DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION = "deleteTokenForDeletedApplications";

    /**
     * The steps run in order: the table must exist before its index, and the foreign key and
     * trigger refer to API_KEY_APPLICATIONS, so that table has to exist first. Each "already
     * exists" error is swallowed, so running this again on restart leaves the existing objects in
     * place.
     */
    @Override
    protected void onInitialize() {
        Trace.logDebug(this, "Initializing ApiKeyToken DAO...");
        try {
            // The table is dropped only when a describe succeeds and shows no
            // DELETE_TIMEOUT_AFTER_EXPIRATION column. The cascade also removes the stored tokens.
            // Errors here are only logged.
            if (!containsDeletedTimeoutAfterExpiration()) {
                execute("drop collection API_KEY_TOKENS if exists cascade ", "Failed to drop API_KEY_TOKENS.");
            }
        } catch (Exception e) {
            Trace.logException(this, e, true);
        }
        try {
            execute("create persistent table API_KEY_TOKENS\n" +
                    "(\n"+
                    "NAME string,\n" +
                    "DESCRIPTION string,\n" +
                    "CREATED_AT SqlTimestamp,\n" +
                    "LAST_ACCESSED_AT SqlTimestamp,\n"+
                    "EXTEND_PERIOD int,\n" +
                    "EXPIRES_IN int,\n" +
                    "DELETE_TIMEOUT_AFTER_EXPIRATION int,\n" +
                    "OWNER string,\n"+
                    "TOKEN_ID string,\n" +
                    "APPLICATION_ID string,\n" +
                    "REPLICATED boolean,\n" +
                    "SECURITY_BINDINGS string,\n" +
                    "SECURITY_BINDINGS_VALUES string,\n" +
                    "SECURITY_TOKEN_ID string,\n"+
                    "LAST_UPDATED_AT SqlTimestamp,\n" +
                    "MASTER_NODE string,\n" +
                    "DELETED_AT long DEFAULT 0,\n" +
                    "PRIMARY KEY (TOKEN_ID),\n" +
                    "CONSTRAINT API_KEY_TOKENS_API_KEY_APPLICATIONS_FK FOREIGN KEY (APPLICATION_ID) REFERENCES API_KEY_APPLICATIONS(APPLICATION_ID) on delete cascade\n"+
                    ")", "Cannot create ApiKeyToken table.");
        } catch (Exception e) {
            // Only "already exists" is tolerated; any other failure to create the table propagates
            // and stops initialization.
            if (!isObjectNameAlreadyExistsException(e)) {
                throw e;
            }
        }
        try {
            // DELETED_AT is part of the key, so a name must be unique per owner among live tokens
            // (DELETED_AT 0) while deleted copies do not collide. For example, owner "a" can hold
            // "ci" with DELETED_AT 5000 and a new "ci" with 0. Because insert lowercases OWNER,
            // owners that differ only in case share names.
            execute("create unique index API_KEY_TOKENS_OWNER_NAME_IDX on API_KEY_TOKENS (OWNER, NAME, DELETED_AT)", "Cannot create index on ApiKeyToken table.");
        } catch (Exception e){
            if (!isObjectNameAlreadyExistsException(e)) {
                throw e;
            }
        }

        /*
         * This trigger propagates the soft deletion (DELETED_AT) of an application
         * to the tokens of that application in API_KEY_TOKENS.
         */
        try {
            // The trigger reads the application id and the deletion time by position (indexes 5
            // and 11 of the row after the update), so it depends on the column order of
            // API_KEY_APPLICATIONS. The DELETED_AT = 0 test leaves tokens that were deleted
            // earlier with their own time.
            execute("create event trigger API_KEY_APPLICATIONS_DELETE_TRIGGER \n" +
                    "    on API_KEY_APPLICATIONS \n" +
                    "    event scope local \n" +
                    "    after update  \n" +
                    "    new data as NewRow\n" +
                    "    actionable event as RowChangeEvent\n" +
                    "    when(NewRow.DELETED_AT > 0) \n" +
                    "    as \n" +
                    "    {\n" +
                    "        string applicationId = RowChangeEvent.rowAfter.data[5];\n" +
                    "        long deletedAt = RowChangeEvent.rowAfter.data[11];\n" +
                    "        update API_KEY_TOKENS set DELETED_AT = deletedAt where DELETED_AT = 0 and APPLICATION_ID=applicationId;\n" +
                    "    } \n" +
                    "    enable\n", "Cannot create application update trigger.");
        } catch (Exception e) {
            if (!isObjectNameAlreadyExistsException(e)) {
                throw e;
            }
        }
        try {
            // Enabling runs on its own, so a trigger that already existed, and was therefore not
            // recreated above, is still switched on. A failure here is only logged.
            execute("enable event trigger API_KEY_APPLICATIONS_DELETE_TRIGGER", "Cannot enable API_KEY_APPLICATIONS_DELETE_TRIGGER trigger.");
        } catch (Exception e) {
            Trace.logException(this, e, true);
        }

        try {
            // Any failure of the check, not just "does not exist", marks the function as missing
            // so that it is dropped and recreated. Only unexpected errors are logged.
            boolean functionExists = true;

            try {
                execute("check function "+DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION, "Cannot check function " + DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION + ".");
            } catch (Exception e) {
                if (!isObjectDoesnotExistException(e)) {
                    Trace.logException(this, e, true);
                }
                functionExists = false;
            }

            if (!functionExists){
                try {
                    // A failed drop is ignored, because the create that follows reports its own
                    // errors.
                    execute("drop function " + DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION + " if exists", "");
                } catch (Exception e) {
                }

                // The trigger only fires on a later update of an application. The function is
                // still needed for applications that already carry DELETED_AT > 0, copying each
                // application's time onto its still-live tokens.
                try {
                    //iterate through the apps with DELETED_AT > 0.
                    //Find corresponding tokens, and update for that DELETED_AT field.
                    execute("create function " + DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION + "() returns int\n" +
                            "{\n" +
                            "    RowSet r = (select APPLICATION_ID,DELETED_AT from API_KEY_APPLICATIONS where DELETED_AT > 0);\n" +
                            "\n" +
                            "    while(r.next())\n" +
                            "    {\n" +
                            "        update API_KEY_TOKENS set DELETED_AT=r.getLong(2) where DELETED_AT = 0 and APPLICATION_ID=r.getString(1);\n" +
                            "    }\n" +
                            "\n" +
                            "    return 0;\n" +
                            "}\n", "Failed to create " + DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION + " function.");
                } catch (Exception e) {
                    if (!isObjectNameAlreadyExistsException(e)) {
                        Trace.logException(this, e, true);
                    }
                }
            }

            try {
                // This second check only logs a failure. The call below then fails on its own and
                // ends in the outer catch.
                execute("check function "+DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION, "Cannot check function " + DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION + ".");
            } catch (Exception e) {
                Trace.logException(this, e, true);
            }

            //now call the function
            execute("call "+DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION+"()", "Failed to execute "+DELETE_TOKEN_FOR_DELETED_APPLICATIONS_FUNCTION+" function.");

        } catch (Exception e) {
            // A failure anywhere in the function setup or call is logged and not rethrown, so
            // initialization finishes even without the back-fill.
            Trace.logException(this, e, true);
        }

        Trace.logDebug(this, "ApiKeyToken DAO initialized.");
    }

    /**
     * Reports whether the existing table has the DELETE_TIMEOUT_AFTER_EXPIRATION column, reading
     * the column name from the first field of each described row. Any exception returns true, so a
     * failed describe never causes the drop. False results only from a successful describe without
     * that column.
     */
    private boolean containsDeletedTimeoutAfterExpiration() {
        try {
            RowSet rowSet = execute("describe collection API_KEY_TOKENS tuples", "Failed to describe API_KEY_TOKENS.");

            while (rowSet.next()) {
                String colName = rowSet.getString(1);
                if (colName.equals("DELETE_TIMEOUT_AFTER_EXPIRATION")) {
                    return true;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }
	
    /**
     * Insert new api key token record
     *
     * @param model new api key token instance to insert
     * @throws com.alvitra.sef.network.http.server.authentication.runtime.dao.DaoException
     */
    @Override
    public void insert(ApiKeyToken model) {
        // A new row always starts live with DELETED_AT 0. The owner is lowercased to match how
        // update writes it and how the owner/name index compares. The isGlobal flag is stored in
        // REPLICATED, and the epoch-millisecond fields are wrapped in Timestamp.
        try {
            execute("insert into API_KEY_TOKENS " +
                            "(NAME, DESCRIPTION, CREATED_AT, LAST_ACCESSED_AT, EXTEND_PERIOD, EXPIRES_IN, DELETE_TIMEOUT_AFTER_EXPIRATION, OWNER, TOKEN_ID, APPLICATION_ID, REPLICATED, SECURITY_BINDINGS, SECURITY_TOKEN_ID, SECURITY_BINDINGS_VALUES, LAST_UPDATED_AT, MASTER_NODE, DELETED_AT) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "Cannot insert new api key token.", model.getName(), model.getDescription(), new Timestamp(model.getCreatedAt()),
                    new Timestamp(model.getLastAccessedAt()), model.getExtendPeriod(), model.getExpiresIn(), model.getDeleteTimeoutAfterExpiration(),
                    model.getOwner().toLowerCase(), model.getTokenId(), model.getApplicationId(), model.isGlobal(), serializeSecurityBindings(model.getSecurityBindings()),
                    model.getSecurityTokenId(), serializeSecurityBindingsValues(model.getSecurityBindingsValues()), new Timestamp(model.getLastUpdatedAt()),
                    model.getMasterNode(), 0);
        } catch (Exception e) {
            // A clash on the owner/name index becomes a readable duplicate-name DaoException, and
            // a missing parent application becomes a not-found DaoException. All other errors are
            // rethrown unchanged.
            if (isUniqueConstraintOrIndexViolations(e, "API_KEY_TOKENS_OWNER_NAME_IDX")) {
                throw new DaoException("API Key token with name '" + model.getName() + "' for owner user '" + model.getOwner() +
                        "' already exists.");
            }
            if (isForeignKeyNoParentViolations(e)) {
                throw new DaoException("Application with specified id '" +
                        model.getApplicationId() + "' doesn't exist.");
            }
            throw e;
        }

    }


    /**
     * Update existing api key token by token id.
     *
     * @param model Api key token instance to update.
     * @throws DaoException
     */
    @Override
    public void updateByTokenId(ApiKeyToken model) {
        // Routes through update, so the addDeletedAt step applies here too.
        update(model, Criteria.Builder.eq("TOKEN_ID", model.getTokenId()));
    }

    /**
     * Update api key token record.
     *
     * @param model    new api key token record
     * @param criteria criteria to build where clause
     * @throws DaoException
     */
    @Override
    public void update(ApiKeyToken model, Criteria criteria) {
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        // Null criteria are replaced before this step, so addDeletedAt always receives an object.
        criteria = addDeletedAt(criteria);

        // LAST_ACCESSED_AT, MASTER_NODE and DELETED_AT are not set, so they keep their stored
        // values. There are 14 set placeholders, and their values are passed to where in the same
        // order, followed by the criteria. Adding a column means changing both lists together.
        execute("update API_KEY_TOKENS set " +
                "NAME = ?, " +
                "DESCRIPTION = ?, " +
                "CREATED_AT = ?, " +
                "EXTEND_PERIOD = ? , " +
                "EXPIRES_IN = ?, " +
                "DELETE_TIMEOUT_AFTER_EXPIRATION = ?, " +
                "OWNER = ?, " +
                "TOKEN_ID = ?, " +
                "APPLICATION_ID = ?, " +
                "REPLICATED = ?, " +
                "SECURITY_TOKEN_ID = ?, " +
                "SECURITY_BINDINGS = ?, " +
                "SECURITY_BINDINGS_VALUES = ?, " +
                "LAST_UPDATED_AT = ? " +
                where(criteria), "Cannot update api key token.",
                       where(model.getName(), model.getDescription(), new Timestamp(model.getCreatedAt()), model.getExtendPeriod(),
                             model.getExpiresIn(), model.getDeleteTimeoutAfterExpiration(), model.getOwner().toLowerCase(),
                             model.getTokenId(), model.getApplicationId(), model.isGlobal(), model.getSecurityTokenId(),
                             serializeSecurityBindings(model.getSecurityBindings()), serializeSecurityBindingsValues(model.getSecurityBindingsValues()),
                             new Timestamp(model.getLastUpdatedAt()),
                        criteria));
    }

    /**
     * Update last accessed by token id.
     *
     * @param model Api key token instance to update with implied token id and last accessed at fields.
     * @throws DaoException
     */
    @Override
    public void updateTokenLastAccessedAt(ApiKeyToken model) {
        // Only LAST_ACCESSED_AT changes, and it has no DELETED_AT condition. deleteExpired
        // measures idle time from this column, so each recorded access postpones expiry.
        execute("update API_KEY_TOKENS set " +
                        "LAST_ACCESSED_AT = ? " +
                        "WHERE TOKEN_ID = ?", "Cannot update api key token.",
                new Timestamp(model.getLastAccessedAt()), model.getTokenId());
    }

    /**
     * Get api token by token id
     *
     * @param tokenId token id to perform select
     * @return Api key token instance if token exists with given token id, otherwise null
     * @throws DaoException
     */
    @Override
    public ApiKeyToken getByTokenId(String tokenId) {
        // TOKEN_ID is the primary key, so at most one row can match. An empty result gives null.
        List<ApiKeyToken> results = select(Criteria.Builder.eq("TOKEN_ID", tokenId));
        return results.size() > 0 ? results.get(0) : null;
    }

    /**
     * Select api key token records.
     *
     * @param criteria criteria to build where clause
     * @return list of api key token records matching applied criteria
     */
    @Override
    public List<ApiKeyToken> select(Criteria criteria) {
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        criteria = addDeletedAt(criteria);
        // Placeholders in the where clause are filled from criteria.getArguments(), in order.
        RowSet rowSet = execute("select " +
                "NAME, " +
                "DESCRIPTION, " +
                "CREATED_AT, " +
                "LAST_ACCESSED_AT, " +
                "EXTEND_PERIOD, " +
                "EXPIRES_IN, " +
                "DELETE_TIMEOUT_AFTER_EXPIRATION, " +
                "OWNER, " +
                "TOKEN_ID, " +
                "APPLICATION_ID, " +
                "REPLICATED, " +
                "SECURITY_BINDINGS, " +
                "SECURITY_TOKEN_ID, " +
                "SECURITY_BINDINGS_VALUES, " +
                "LAST_UPDATED_AT, " +
                "MASTER_NODE, " +
                "DELETED_AT " +
                "from  API_KEY_TOKENS " +
                where(criteria), "Cannot select api key tokens.", criteria.getArguments().toArray());

        List<ApiKeyToken> tokens = new ArrayList<>();
        try {
            while (rowSet.next()) {
                ApiKeyToken token = new ApiKeyToken();
                token.setName(rowSet.getString("NAME"));
                token.setDescription(rowSet.getString("DESCRIPTION"));
                // Stored timestamps are converted back to epoch milliseconds for the model.
                token.setCreatedAt(rowSet.getTimestamp("CREATED_AT").getTime());
                token.setLastAccessedAt(rowSet.getTimestamp("LAST_ACCESSED_AT").getTime());
                token.setExtendPeriod(rowSet.getInt("EXTEND_PERIOD"));
                token.setExpiresIn(rowSet.getInt("EXPIRES_IN"));
                token.setDeleteTimeoutAfterExpiration(rowSet.getInt("DELETE_TIMEOUT_AFTER_EXPIRATION"));
                token.setOwner(rowSet.getString("OWNER"));
                token.setTokenId(rowSet.getString("TOKEN_ID"));
                token.setApplicationId(rowSet.getString("APPLICATION_ID"));
                // The REPLICATED column holds the model's global flag.
                token.setGlobal(rowSet.getBoolean("REPLICATED"));
                token.setSecurityTokenId(rowSet.getString("SECURITY_TOKEN_ID"));
                token.setSecurityBindings(deserializeSecurityBindings(rowSet.getString("SECURITY_BINDINGS")));
                token.setSecurityBindingsValues(deserializeSecurityBindingsValues(rowSet.getString("SECURITY_BINDINGS_VALUES")));
                token.setLastUpdatedAt(rowSet.getTimestamp("LAST_UPDATED_AT").getTime());
                token.setMasterNode(rowSet.getString("MASTER_NODE"));
                token.setDeletedAt(rowSet.getLong("DELETED_AT"));
                tokens.add(token);
            }
        } catch (Exception e) {
            // Any failure while reading or converting a row, including in deserialization, is
            // wrapped here. No partial list is returned.
            throw new DaoException("Failed to iterate over api key tokens row set.", e);
        }

        return tokens;
    }

    /**
     * List api key token records.
     *
     * @param criteria criteria to build where clause
     * @return list of api key token ids records matching applied criteria
     */
    @Override
    public List<String> list(Criteria criteria) {
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        // The same filtering as select, but only the TOKEN_ID values are read.
        criteria = addDeletedAt(criteria);
        RowSet rowSet = execute("select TOKEN_ID " +
                        "from API_KEY_TOKENS "+ where(criteria),
                "Cannot select api key tokens.", criteria.getArguments().toArray());
        List<String> tokens = new ArrayList<>();
        try {
            while (rowSet.next()) {
                tokens.add(rowSet.getString("TOKEN_ID"));
            }
        } catch (Exception e) {
            throw new DaoException("Failed to iterate over api key token row set.", e);
        }
        return tokens;
    }

    /**
     * Delete token by id
     *
     * @param tokenId token id to perform delete
     * @return number of deleted rows
     * @throws DaoException
     */
    @Override
    public int deleteByTokenId(String tokenId) {
        // This is a soft delete, because delete only stamps DELETED_AT.
        return delete(Criteria.Builder.eq("TOKEN_ID", tokenId));
    }

    /**
     * Delete api key tokens.
     *
     * @param criteria criteria to build where clause
     * @return number of rows were deleted.
     */
    @Override
    public int delete(Criteria criteria) {
        // Rows are stamped with the current time in milliseconds rather than removed. This also
        // frees their owner/name pair in the unique index. The count comes from the first field of
        // the first returned row, and 0 is returned when there is no row or an SQLException
        // occurs.
        if (criteria == null) {
            criteria = Criteria.Builder.tr();
        }
        criteria = addDeletedAt(criteria);

        // The deletion time goes first in the arguments because its placeholder comes before the
        // where clause.
        RowSet rowSet = execute("update  API_KEY_TOKENS set DELETED_AT = ? "+ where(criteria), "Cannot delete api ket token.", where(System.currentTimeMillis(),criteria));

        try {
            if (rowSet.next()) {
                return rowSet.getInt(1);
            }
        } catch (SQLException e) {
            Trace.logException(this, e, true);
        }
        return 0;
    }

    /**
     * Soft-deletes this node's tokens with EXPIRES_IN > 0 once the seconds since the last access
     * reach EXPIRES_IN plus DELETE_TIMEOUT_AFTER_EXPIRATION. For example, 3600 + 600 means
     * deletion after 4200 idle seconds. Tokens with EXPIRES_IN of 0 or less never match. The
     * caller supplies deletedAt, so every node can stamp the same value.
     */
    @Override
    public int deleteExpired(String masterNodeName, long deletedAt){
        RowSet rowSet = execute("update API_KEY_TOKENS SET DELETED_AT = ? where MASTER_NODE = ? and EXPIRES_IN > 0 and DELETED_AT = 0 and DELETE_TIMEOUT_AFTER_EXPIRATION + EXPIRES_IN " +
                        "<= timestampDiff(SQL_TSI_SECOND, LAST_ACCESSED_AT, currentTimestamp())"
                ,"Cannot delete expired tokens.", deletedAt, masterNodeName);

        try {
            if (rowSet.next()) {
                return rowSet.getInt(1);
            }
        } catch (SQLException e) {
            Trace.logException(this, e, true);
        }
        return 0;
    }

    /**
     * Finds this node's tokens whose deletion is at least the given number of seconds old and
     * hard-deletes them, returning their ids. The seconds are turned into milliseconds in int
     * arithmetic, for example 86400 becomes 86400000, so the input must stay under 2147484 to
     * avoid wrapping. On an SQLException while reading, the ids collected so far are still removed
     * and returned.
     */
    @Override
    public List<String> removeDeleted(
            String masterNodeName,
            int removeDeletedRecordsAfterDeletedSeconds
    ){
        RowSet rowSet = execute("select TOKEN_ID from API_KEY_TOKENS where MASTER_NODE = ? and DELETED_AT > 0 and " +
                "(long)unixTimestamp(currentTimestamp())-DELETED_AT >= ?","Cannot select deleted api key token.",
                masterNodeName, (removeDeletedRecordsAfterDeletedSeconds * 1000));
        List<String> tokenIds = new ArrayList<>();

        try{
            while(rowSet.next()){
                tokenIds.add(rowSet.getString(1));
            }
        } catch (SQLException e) {
            Trace.logException(this, e, true);
        }

        removeDeletedTokens(tokenIds);

        return tokenIds;
    }

    /**
     * For example, 65 ids produce three statements of 30, 30 and 5 ids. An empty list runs no
     * statement.
     */
    @Override
    public void removeDeletedTokens(List<String> tokenIds) {
        //hard deletes the tokens in batches of 30 ids
        StringBuilder builder = new StringBuilder();
        int totalRemoved = 0;
        for(String tokenId : tokenIds){
            if (builder.length() > 0){
                builder.append(",");
            }
            builder.append("'");
            // Single quotes are doubled because ids are placed directly into the SQL text.
            // String.valueOf turns a null id into the text null.
            builder.append(String.valueOf(tokenId).replace("'", "''"));
            builder.append("'");
            totalRemoved ++;

            if(totalRemoved == 30){
                totalRemoved = 0;
                removeTokens(builder);

                // The buffer is cleared after each batch so that the next batch starts without a
                // leading comma.
                builder.setLength(0);
            }
        }

        if (totalRemoved > 0){
            removeTokens(builder);
        }
    }

    /**
     * A failed batch is logged and not rethrown, so the later batches still run.
     */
    private void removeTokens(StringBuilder builder) {
        try{
            execute("delete from API_KEY_TOKENS where TOKEN_ID in (" + builder.toString() + ")", "Cannot remove api key tokens "+builder.toString());
        }catch (Exception e){
            Trace.logException(this, e, true);
        }
    }

    /**
     * A null or empty map is stored as null. Otherwise it is written as JSON, and a serializer
     * failure becomes a DaoException.
     */
    protected String serializeSecurityBindingsValues(Map<ApiKeySecurityBinding, String> bindingsValues) {
        if (bindingsValues == null || bindingsValues.size() == 0) {
            return null;
        }

        try {
            return getJsonSerializer().serialize(bindingsValues);
        } catch (SerializerException e) {
            throw new DaoException("Failed to serialize security bindings values.", e);
        }
    }

    /**
     * Null, blank or the literal text "null" gives a new empty HashMap. JSON keys come back as
     * strings, so each key equal to an ApiKeySecurityBinding constant's toString is swapped for
     * that constant. Keys that match no constant remain strings. A null from the serializer is
     * returned as is.
     */
    @SuppressWarnings("unchecked")
    protected Map<ApiKeySecurityBinding, String> deserializeSecurityBindingsValues(String str) {
        if (str == null || str.trim().length() == 0 || str.equals("null")) {
            return new HashMap<>();
        }

        try {
            Map bindings = getJsonSerializer().deserialize(Map.class, str);

            if (bindings != null) {
                    for (ApiKeySecurityBinding item : ApiKeySecurityBinding.values()) {
                        Object value = bindings.getOrDefault(item.toString(), null);
                        if(value != null) {
                            bindings.remove(item.toString());
                            bindings.put(item, value);
                        }
                    }
            }

            return bindings;
        } catch (SerializerException e) {
            throw new DaoException("Failed to deserialize security bindings values.", e);
        }
    }

}
