package com.alvitra.sdo.rowset;

import com.alvitra.ds.utils.RowSetFactoryForDSResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * This class implements a factory used to generate remotely visible
 * {@link ResultSet} objects.
 */
public class RowSetClientFactory extends AbstractRowSetFactory<RowSetClientFactory> {

    /**
     * Return a RowSetClient instance that serves as a RowSet server-side
     * connector.
     * 
     * @param statement
     *            DS or JDBC statement wrapper.
     * @param query
     *            statement query string.
     * 
     * @return A RowSetClientResultSetImpl instance, a RowSet instance or
     *         null if the statement produced no result
     * @throws SQLException
     *            if the statement results can't be read.
     */
    public Object createRowSetClientResponse(Statement statement, String query)
            throws SQLException {
        ResultSet resultSet = statement.getResultSet();
        if (resultSet == null) {
            // With no result set, the first update count is kept before getMoreResults moves past
            // it.
            int updateCount = statement.getUpdateCount();
            boolean isUpdateCount = RowSetFactoryForDSResult
                    .isUpdateCountResult(query, updateCount);
            // Skips update counts and looks for the first later result set. The loop stops when no
            // more results exist.
            while (statement.getMoreResults()) {
                if (statement.getUpdateCount() == -1) {
                    resultSet = statement.getResultSet();
                    if (resultSet != null) {
                        break;
                    }
                }
            }
            // An update-count response wins over warnings.
            if ((resultSet == null) && isUpdateCount) {
                return RowSetFactoryForDSResult
                        .createUpdateCountRowSet(updateCount);
            }
            // Warnings are returned as a one-column row set, one row for each chained warning.
            if ((resultSet == null) && (statement.getWarnings() != null)) {
                RowMetaData meta = new RowMetaData(1);
                meta.addColumn("WARNING", String.class);
                RowSet rowSet = new RowSet(meta);
                SQLWarning warning = statement.getWarnings();
                while (warning != null) {
                    rowSet.addToRowSet(new Object[] { warning.getMessage() });
                    warning = warning.getNextWarning();
                }
                return rowSet;
            }
            if (resultSet == null) {
                return null;
            }
        }
        // A negative fetchSize means the driver default is left unchanged.
        if (fetchSize >= 0) {
            resultSet.setFetchSize(fetchSize);
        }
        RowSet rowSet = new RowSetFactory().set(this).createRowSet(resultSet);
        // A live server-side client is returned only when more rows may remain to fetch or the
        // rows hold LOB proxies. Otherwise the fully read row set is returned directly.
        if (((resultSet.getFetchSize() > 0) && (!resultSet.isAfterLast()) && (rowSet
                .getRowCount() != 0)) || rowSet.containsLobProxies()) {
            return new RowSetClientResultSetImpl(resultSet, rowSet, withBlobs,
                    blobSize, notation);
        }
        return rowSet;
    }

}
