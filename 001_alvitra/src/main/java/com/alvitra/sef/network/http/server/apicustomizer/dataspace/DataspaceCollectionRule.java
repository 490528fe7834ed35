package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts into, updates, selects from or deletes from a dataspace collection. The collection name,
 * the selector (the where condition) and the column values may hold macros; the wrapper checks
 * which of them the operation takes.
 */
public class DataspaceCollectionRule extends AbstractDataspaceRule {

    public enum DataspaceCollectionOperation {
        INSERT,
        UPDATE,
        SELECT,
        DELETE
    }

    /**
     * A column of the collection and the value (or macro) it gets; SELECT names columns without
     * values.
     */
    public static class Column {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    private String collectionName;
    private DataspaceCollectionOperation operation;
    private List<Column> columns = new ArrayList<>();
    private String selector;

    public String getCollectionName() {
        return collectionName;
    }

    public DataspaceCollectionOperation getOperation() {
        return operation;
    }

    /**
     * Never null; a rule read without columns gives an empty list.
     */
    public List<Column> getColumns() {
        return columns != null ? columns : new ArrayList<>();
    }

    public String getSelector() {
        return selector;
    }

    @Override
    public AbstractRuleWrapper createWrapper() throws APICustomizerException {
        return new DataspaceCollectionRuleWrapper(this);
    }
}
