/*
 * Static helpers shared by the full-text result code. They cover key and column name lookups, JSON
 * serialization through FullTextSerializer, and score-based relevance and ordering of a
 * DocumentResultSet. They also resolve large-object file paths, open a session bound to the SDS
 * schema, and flatten scalar collections inside decoded documents into "key value" text.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.Trace;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.serializer.SerializerException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FullTextUtils {

    public static List<String> getPrimaryColumnNames(Table table) {
        return table.getColumnNameList(table.getPrimaryKey()).stream().map(o -> o.name).collect(Collectors.toList());
    }

    public static List<String> getColumnFullNames(List<FullTextTuple> tuples) {
        return tuples.stream().map(FullTextTuple::getFullName).collect(Collectors.toList());
    }

    public static String serialize(Object res) throws SerializerException {
        return FullTextSerializer.getSerializer().serialize(res);
    }

    public static Object deserialize(String res) throws SerializerException {
        return FullTextSerializer.getSerializer().deserialize(res);
    }

    public static Map<String, DocumentResultSet.ResultRow> indexByPKString(List<DocumentResultSet.ResultRow> rows) {
        HashMap<String, DocumentResultSet.ResultRow> res = new HashMap<>();
        // If two rows share a key string, the later row replaces the earlier one.
        rows.forEach(row -> res.put(row.getPkString(), row));
        return res;
    }

    public static Pair<String, String> parseFullColumnName(String fullColumnName) {
        // Splits on every dot and keeps the first two parts: "t.c" gives (t, c), "t.c.x" drops
        // "x", and a name without a dot throws ArrayIndexOutOfBoundsException.
        String[] res = fullColumnName.split("\\.");
        return new Pair<String, String>(res[0], res[1]);
    }


    public static String getFullColumnName(CollectionColumn column) {
        return column.getColumn().getTableNameString() + "." + column.getIndexColumn().getFullPath();
    }


    /**
     * Relevance is each score as a percentage of the float sum over all rows, so scores 2, 3 and 5
     * give 20, 30 and 50.
     */
    public static void calculateRelativeParameters(DocumentResultSet resultSet) {
        //score and relevance
        float totalScore = 0;
        for (DocumentResultSet.ResultRow row : resultSet.getRows()) {
            totalScore += row.getScore();
        }
        for (DocumentResultSet.ResultRow row : resultSet.getRows()) {
            row.setRelevance((row.getScore() / totalScore) * 100);
        }
    }

    public static void sortByScoreAsc(DocumentResultSet resultSet) {
        // Collections.sort is stable, so equal scores keep their earlier order in both directions.
        Collections.sort(resultSet.getRows(), (a, b) -> Float.compare(a.getScore(), b.getScore()));
    }

    public static void sortByScoreDesc(DocumentResultSet resultSet) {
        Collections.sort(resultSet.getRows(), (a, b) -> Float.compare(b.getScore(), a.getScore()));
    }

    public static String getFlobPath(Session session, FlobDataID dataId) {
        return session.getDataspaceStore().flobManager.getFlobFileManager().
                getAbsoluteFilePath(dataId.getLocation(), dataId.getFilename());
    }

    public static Session retrieveSDSSession(Session session) {
        // Opens a new session for the same user and store, with its current dataspace set to the
        // schema named SDS. Nothing here keeps or closes it.
        Session sdsSession = session.dataspaceStore.getSessionManager().newSession(session.dataspaceStore, session.getUser(), false, true);
        sdsSession.dataspaceStore = session.dataspaceStore;
        NameManager.ObjectName sdsSchemaName = session.dataspaceStore.schemaManager.findSchema("SDS").getObjectName();
        sdsSession.setCurrentDataspaceName(sdsSchemaName);
        return sdsSession;
    }

    // replaces scalar lists and nested scalars inside maps with flattened "key value" strings
    public static void processExplicitCollections(Object obj, String key, Map pMap, String pKey) {
        // key is the entry name obj was found under, pMap is the map holding that entry, and pKey
        // is the key of pMap's own parent entry. A top-level call passes nulls for all three.
        if (obj instanceof List) {
            List list = (List)obj;
            for (Object item: list) {
                // On the first scalar element the whole list is replaced and the loop stops, so in
                // a mixed list such as [1, {...}] the maps are never visited.
                if (key != null && pMap != null && (item instanceof String || item instanceof Number)) {
                    pMap.put(key, expandExplicitList(key, list));
                    return;
                } else {
                    processExplicitCollections(item, null, null, null);
                }
            }
        } else if (obj instanceof Map) {
            try {
                Map<String, Object> subMap = (Map<String, Object>)obj;
                for (Map.Entry<String, Object> entry : subMap.entrySet()) {
                    String k = entry.getKey();
                    Object value = entry.getValue();
                    // The current map's key goes on as pKey, so only scalars at least two map
                    // levels deep are rewritten; top-level entries keep their values.
                    processExplicitCollections(value, k, subMap, key);
                }
            } catch (ClassCastException e) {
                Trace.logException(FullTextUtils.class, e, true);
            }
        } else {
            if (pKey != null  && pMap != null && (obj instanceof String || obj instanceof Number)) {
                // For example, {"addr": {"city": "Rome"}} turns city into "addr city Rome".
                pMap.put(key, pKey + " " + key + " " + obj);
            }
        }
    }

    /**
     * Repeats the key before each element, so "tags" with ["a", 2] gives "tags a tags 2".
     */
    private static String expandExplicitList(String key, List<Object> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(key).append(" ").append(o).append(" ");
        }
        return sb.toString().trim();
    }

    public static String mserialize(Object res) throws SerializerException {
        return FullTextSerializer.getMSerializer().serialize(res);
    }
}
