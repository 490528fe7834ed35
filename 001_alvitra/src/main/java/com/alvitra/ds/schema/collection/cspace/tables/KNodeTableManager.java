/*
 * Owns the KNODES table in a cspace schema. initialize creates it on first use with an identity
 * key, a three-column graph/type/subject-key index and a foreign key to the kgraph table. The
 * other methods read and write node rows through SQL statements that are compiled on first use and
 * cached in fields. Each data method is synchronized, so callers use the cached statements one at
 * a time. reset clears the cache so the next call compiles again. Nodes are addressed either by
 * KNODE_ID or by the graph id, type name and subject key triple, and come back as KNodeRow values.
 */
package com.alvitra.ds.schema.collection.cspace.tables;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.cspace.instances.KGraphException;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages all things kgraph-node related.
 */
public class KNodeTableManager extends AbstractCSpaceTableManager {

    /**
     * Holds one KNODES row as five values fixed at construction, in the same order as the select
     * lists below; there are no setters.
     */
    public static class KNodeRow {
        private long kGraphId;
        private long kNodeId;
        private String typeName;
        private String subjectKey;
        private Map<String, Object> facets;
        public KNodeRow(long kGraphId, long kNodeId, String typeName, String subjectKey, Map<String, Object> facets) {
            this.kGraphId = kGraphId;
            this.kNodeId = kNodeId;
            this.typeName = typeName;
            this.subjectKey = subjectKey;
            this.facets = facets;
        }
        public long getkGraphId() {
            return kGraphId;
        }
        public long getKNodeId() {
            return kNodeId;
        }
        public String getTypeName() {
            return typeName;
        }
        public String getSubjectKey() {
            return subjectKey;
        }
        public Map<String, Object> getFacets() {
            return facets;
        }

        /**
         * Joins type name and subject key with a colon, so type "person" with key "42" gives
         * "person:42"; the graph id is not part of it, so the same composite key can appear in
         * several graphs.
         */
        public String getCompositeKey() {
            return typeName+":"+subjectKey;
        }
    }


    /**
     * Table name handed to the base class in the constructor.
     */
    public static String TABLE_NAME = "KNODES";
    /**
     * Each statement field is compiled by its matching method on the first call and kept until
     * reset; null means it is not compiled yet.
     */
    private Statement createKNodeStat;
    private Statement updateKNodeStat;
    private Statement getKNodeStat;
    private Statement getKNodeBySubjectKeyStat;
    private Statement removeKNodesForGraph;
    private Statement getKNodesByGraphIdStat;

    public KNodeTableManager(CSpaceSysTablesManager manager) {
        super(manager, TABLE_NAME);
    }

    /**
     * Creates the table only when no collection of that name exists in the cspace schema, so
     * running it against an existing store leaves the table untouched. Columns, primary key and
     * column structures are set up before compile, and the table is registered with the schema
     * manager before the index and foreign key are added through TableWorks.
     */
    @Override
    public void initialize(Session session) {
        // does table exist already?
        Collection tableCollection = (Collection)manager.getStore().schemaManager.findSchemaObject(getTableName(), manager.getCSpace().getObjectName().name, 4);
        if (tableCollection == null) {
            // no, table doesn't exist, create it
            NameManager.ObjectName objectName = manager.getStore().nameManager.newObjectName(getTableName(), false, 4);
            objectName.schema = manager.getCSpace().getObjectName();
            tableCollection = new TableCollection(manager.getStore(), objectName, MemoryModel.PERSISTENT, 6);
            Table table = tableCollection.getBaseTable();

            // KNODE_ID is an identity column, which lets createKNode read the new id from the
            // session's last identity; facets are stored in an OtherType column that carries Map
            // values.
            TableUtil.addIdentityColumn(table, "KNODE_ID", Type.SQL_INTEGER);
            TableUtil.addColumn(table, "KGRAPH_ID", Type.SQL_INTEGER, false);
            TableUtil.addColumn(table, "KNODE_TYPE_NAME", Type.STRING, false);
            TableUtil.addColumn(table, "SUBJECT_KEY", Type.STRING, false);
            TableUtil.addColumn(table, "KNODE_FACETS", new OtherType("map", Map.class), false);

            NameManager.ObjectName constraintName = NameManager.newInfoSchemaObjectName(objectName.name, objectName.isNameQuoted, 21);
            // Primary key on KNODE_ID alone, the column getKNode filters on.
            table.createPrimaryKeyConstraint(constraintName, new int[] { table.getColumnIndex("KNODE_ID") }, true);

            table.setColumnStructures();

            // create table
            tableCollection.compile(session, null);

            // add table to store
            manager.getStore().schemaManager.addSchemaObject(tableCollection);

            // finally, create index
            if (table.getIndexList().length == 1) {
                // Reached only when the compiled table has exactly one index; the index built here
                // covers KGRAPH_ID, KNODE_TYPE_NAME and SUBJECT_KEY, the same triple that
                // updateKNode and getKNodeBySubjectKey filter on.
                TableWorks tableWorks = new TableWorks(session, table);
                NameManager.ObjectName indexName = manager.getStore().nameManager.newAutoName(table.getObjectName().name + "_KGRAPH_ID_TYPE_SUBJECT_KEY",
                        table.getObjectName().schema, table.getObjectName(), 21);
                tableWorks.addIndex(new int[]{
                        table.getColumnIndex("KGRAPH_ID"),
                        table.getColumnIndex("KNODE_TYPE_NAME"),
                        table.getColumnIndex("SUBJECT_KEY")
                }, indexName, true, null);

                // add foreign key to kgraphs table
                Table kgraphTable = (Table)manager.getStore().schemaManager.findSchemaObject(KGraphTableManager.TABLE_NAME, manager.getCSpace().getObjectName().name, 3);
                // The kgraph table is looked up in the same cspace schema, so it has to exist
                // already, which means the kgraph manager must be initialized before this one.
                NameManager.ObjectName fkeyName = manager.getStore().nameManager.newAutoName("FK_KNODE_KGRAPH_ID", table.getSchemaName(), table.getObjectName(), 6);
                // KGRAPH_ID on this table references KGRAPH_ID on the kgraph table, with a
                // one-column set on each side.
                OrderedHashSet refCols = new OrderedHashSet();
                refCols.add("KGRAPH_ID");
                OrderedHashSet mainCols = new OrderedHashSet();
                mainCols.add("KGRAPH_ID");
                Constraint fkey = new Constraint(fkeyName, table.getObjectName(), refCols, kgraphTable.getObjectName(), mainCols, 0, 0,
                        3, 59);
                // set the referenced table explicitly
                fkey.core.mainTable = kgraphTable;
                // Resolves the constraint's column positions against this table before TableWorks
                // adds it.
                fkey.setColumnsIndexes(table);
                tableWorks.addForeignKey(fkey);
            }
        }
    }


    /**
     * Add kgraph node to kgraph table
     */
    public synchronized long createKNode(Session session, Long graphId, String typeName, String key, Map<String, Object> props) {
        // prepare statement if not prepared yet
        if (createKNodeStat == null) {
            // KNODE_ID is left out so the identity column fills it; the four placeholders take
            // graph id, type name, subject key and facets, in the order the execute call passes
            // them.
            String SQL = "insert into "+getFullTableName()+"(" +
                    "  KGRAPH_ID, " +
                    "  KNODE_TYPE_NAME, " +
                    "  SUBJECT_KEY, " +
                    "  KNODE_FACETS" +
                    ")"+
                    "values (?,?,?,?)";
            createKNodeStat = session.compileStatement(SQL);
        }

        // execute statement to create new knode
        Result r = session.executeCompiledStatement(createKNodeStat, new Object[] { graphId, typeName, key, props });
        manager.checkResultNotError(r, "Unable to create KNode '"+typeName+":"+key+"'.");

        // return knodeId from result
        Number id = session.getLastIdentity();
        // Uses the identity value the session recorded for this insert. When the session has none,
        // it reads the row back by graph, type and key, the triple the index from initialize
        // covers.
        if (id != null) {
            return id.longValue();
        } else {
            // if return for last identity is null, do full point lookup
            return getKNodeBySubjectKey(session, graphId, typeName, key).getKNodeId();
        }
    }

    /**
     * Update facets of kgraph node in kgraph table
     */
    public synchronized void updateKNode(Session session, Long graphId, String typeName, String key, Map<String, Object> props) {
        // prepare statement if not prepared yet
        if (updateKNodeStat == null) {
            // Rewrites only the facets and finds the node by graph id, type name and subject key,
            // so the parameters go facets first and then those three.
            String SQL = "update "+getFullTableName()+"" +
                    "set "+
                    "KNODE_FACETS = ? "+
                    "where "+
                    " KGRAPH_ID = ? and "+
                    "  KNODE_TYPE_NAME = ? and "+
                    "  SUBJECT_KEY = ?";
            updateKNodeStat = session.compileStatement(SQL);
        }

        // execute statement to update knode
        Result r = session.executeCompiledStatement(updateKNodeStat, new Object[] { props, graphId, typeName, key });
        manager.checkResultNotError(r, "Unable to create KNode '"+typeName+":"+key+"'.");

        // A count of zero means no node with that triple exists in the graph; it is raised as a
        // KGraphException instead of passing silently, and any count other than one is handled the
        // same way.
        if (r.getUpdateCount() != 1) {
            throw new KGraphException("Unable to update KNode '"+typeName+":"+key+"', knode doesn't exist.");
        }
    }


    /**
     * get knode by id from knode table
     */
    public synchronized KNodeRow getKNode(Session session, String knodeId) {
        // prepare statement if not prepared yet
        if (getKNodeStat == null) {
            // Selects the five columns in the order KNodeRow's constructor takes them, filtered on
            // the primary key, so at most one row comes back.
            String SQL = "select KGRAPH_ID,KNODE_ID,KNODE_TYPE_NAME,SUBJECT_KEY,KNODE_FACETS from "+getFullTableName()+" where KNODE_ID = ?";
            getKNodeStat = session.compileStatement(SQL);
        }

        // execute statement to get knode based on id
        Result r = session.executeCompiledStatement(getKNodeStat, new Object[] { knodeId });
        manager.checkResultNotError(r, "Unable to get KNode '" + knodeId + "'.");

        // get result from cursor
        RowSetNavigator nav = r.navigator;
        // Reads only the first row; the numeric columns are cast through Number so any numeric
        // column type converts to long, and null is returned when no row matches.
        if (nav.next()) {
            return new KNodeRow(
                    ((Number)nav.getCurrent(0)).longValue(),
                    ((Number)nav.getCurrent(1)).longValue(),
                    (String)nav.getCurrent(2),
                    (String)nav.getCurrent(3),
                    (Map<String, Object>)nav.getCurrent(4));
        } else {
            return null;
        }
    }


    /**
     * get all knodes for a graph
     */
    public synchronized List<KNodeRow> getKNodesByGraphId(Session session, Long graphId) {
        // prepare statement if not prepared yet
        if (getKNodesByGraphIdStat == null) {
            // Uses the same column list as getKNode but filters on graph id, so one call returns
            // every node of the graph.
            String SQL = "select KGRAPH_ID,KNODE_ID,KNODE_TYPE_NAME,SUBJECT_KEY,KNODE_FACETS from "+getFullTableName()+" where KGRAPH_ID = ?";
            getKNodesByGraphIdStat = session.compileStatement(SQL);
        }

        // execute statement to get knodes based on graph id
        Result r = session.executeCompiledStatement(getKNodesByGraphIdStat, new Object[] { graphId });
        manager.checkResultNotError(r, "Unable to get KNodes for kgraph '" + graphId + "'.");

        // create list with knodes
        List<KNodeRow> knodes = new ArrayList<>();
        // get result from cursor
        RowSetNavigator nav = r.navigator;
        // Collects every row; a graph with no nodes yields an empty list, not null, and facets go
        // through OtherTypeWrapper.unwrap before the cast to a map.
        while (nav.next()) {
            // get knode from result
            knodes.add(new KNodeRow(
                    ((Number)nav.getCurrent(0)).longValue(),
                    ((Number)nav.getCurrent(1)).longValue(),
                    (String)nav.getCurrent(2),
                    (String)nav.getCurrent(3),
                    (Map<String, Object>) OtherTypeWrapper.unwrap(nav.getCurrent(4))));
        }

        return knodes;
    }


    /**
     * get knode by type name and subject key from knode table
     */
    public synchronized KNodeRow getKNodeBySubjectKey(Session session, Long graphId, String kNodeTypeName, String kNodeSubjectKey) {
        // prepare statement if not prepared yet
        if (getKNodeBySubjectKeyStat == null) {
            // Filters on the graph id, type name and subject key triple covered by the index from
            // initialize.
            String SQL = "select KGRAPH_ID,KNODE_ID,KNODE_TYPE_NAME,SUBJECT_KEY,KNODE_FACETS from "+getFullTableName()+" where KGRAPH_ID = ? && KNODE_TYPE_NAME = ? && SUBJECT_KEY = ?";
            getKNodeBySubjectKeyStat = session.compileStatement(SQL);
        }

        // execute statement to get knode based on subject key
        Result r = session.executeCompiledStatement(getKNodeBySubjectKeyStat, new Object[] { graphId, kNodeTypeName, kNodeSubjectKey });
        manager.checkResultNotError(r, "Unable to get KNode '" + kNodeTypeName+":"+kNodeSubjectKey + "'.");

        // get result from cursor
        RowSetNavigator nav = r.navigator;
        // Returns the first matching row, or null when none match; getKNodeIdBySubjectKey relies
        // on that null.
        if (nav.next()) {
            // get knode from result
            return new KNodeRow(
                    ((Number)nav.getCurrent(0)).longValue(),
                    ((Number)nav.getCurrent(1)).longValue(),
                    (String)nav.getCurrent(2),
                    (String)nav.getCurrent(3),
                    (Map<String, Object>) OtherTypeWrapper.unwrap(nav.getCurrent(4)));
        } else {
            return null;
        }
    }


    /**
     * get knode id via subject key
     */
    public synchronized long getKNodeIdBySubjectKey(Session session, Long graphId, String kNodeTypeName, String kNodeSubjectKey) {
        // A missing node is reported as -1 rather than null, so callers compare the result with
        // -1L.
        KNodeRow knode = getKNodeBySubjectKey(session, graphId, kNodeTypeName, kNodeSubjectKey);
        if (knode != null) {
            return knode.getKNodeId();
        } else {
            return -1L;
        }
    }


    /**
     * deletes knodes for graph
     */
    public synchronized void deleteKNodesByKGraphId(Session session, long graphId) {
        // Deletes every row of the graph in one statement; the update count is not checked, so a
        // graph with no nodes completes without error.
        if (removeKNodesForGraph == null) {
            // prepare statement if not prepared yet
            removeKNodesForGraph = session.compileStatement("delete from "+getFullTableName()+" where KGRAPH_ID = ?");
        }

        // execute statement to remove knodes of the graph
        Result r = session.executeCompiledStatement(removeKNodesForGraph, new Object[] { graphId });
        manager.checkResultNotError(r, "Unable to remove KNodes for graph "+graphId+".");
    }


    /**
     * Drops all six cached statements so each data method compiles its SQL again on its next call.
     */
    @Override
    public void reset() {
        createKNodeStat = null;
        updateKNodeStat = null;
        getKNodeStat = null;
        getKNodeBySubjectKeyStat = null;
        removeKNodesForGraph = null;
        getKNodesByGraphIdStat = null;
    }
}
