package com.alvitra.sdo.rowset;

/**
 * Implements thin client event.
 *
 */
public class RowSetChangedEvent {

    private RowSet rowSet;
    // -1 if change caused by rowset change in general
    private int rowIndex = -1;
    private Row row = null;

    /**
     * Constructor instantiates thin client rowSetChanged event.
     *
     * @param  rowSet the rowSet snapshot to be used for rowSet representation.
     * @param  rowIndex the index of the changed row.
     * @param  row the changed row.
     */
    RowSetChangedEvent(RowSet rowSet, int rowIndex, Row row) {
        this.rowSet = rowSet;
        this.rowIndex = rowIndex;
        this.row = row;
    }

    /**
     * Constructor instantiates thin client rowSetChanged event.
     *
     * @param  rowSet the rowSet snapshot to be used for rowSet representation.
     * @param  deletedRow the deleted row.
     */
    RowSetChangedEvent(RowSet rowSet, Row deletedRow) {
        this.rowSet = rowSet;
        // For a deleted row, the index is -1 and the row object carries the identity.
        this.rowIndex = -1;
        this.row = deletedRow;
    }

    /**
     * Return rowSet snapshot when event occurred.
     *
     * @return rowset snapshot assigned to thin client event.
     */
    public RowSet getRowSet() {
        return rowSet;
    }

    /**
     * Return the index of changed or deleted row.
     *
     * @return the index of changed or deleted row or -1 if rowset has been explicitly changed.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Return changed or deleted row.
     *
     * @return changed or deleted row.
     */
    public Row getRow() {
        return row;
    }

}
