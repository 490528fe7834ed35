package com.alvitra.sdo.rowset;

/**
 * Utility class to hold client side RowSetLob and its location in rowset. Used to access lob methods.
 */
class RowSetLobHolder {
	
	/**
	 * rowIndex is the 0-based row; columnIndex is the 1-based JDBC column.
	 */
	private AbstractRowSetLobClient lob;
	private int rowIndex;
	private int columnIndex;
	
	RowSetLobHolder(AbstractRowSetLobClient lob, int rowIndex, int columnIndex) {
		this.lob = lob;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
	}
	
	public AbstractRowSetLobClient getLob() {
		return lob;	
	}
	public int getRowIndex() {
		return rowIndex;
	}
	public int getColumnIndex() {
		return columnIndex;
	}
}
