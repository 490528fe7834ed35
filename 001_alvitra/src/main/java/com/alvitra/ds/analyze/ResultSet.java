package com.alvitra.ds.analyze;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects found by a schema search, gathered from all finders in their order.
 */
public class ResultSet {

    private final List<ResultRow> rows = new ArrayList<>();

    public void addRows(List<ResultRow> found) {
        rows.addAll(found);
    }

    public List<ResultRow> getRows() {
        return rows;
    }
}
