/*
 * Base for HTML pages that show a RowSet as a list table. Subclasses either fill the table
 * themselves or copy it from another RowSet, and the body is the title header followed by the
 * table in alternating row styles.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;

import java.sql.SQLException;

public abstract class AbstractHtmlTable extends AbstractHtmlPage {
	
	protected RowSet table;
	
	public RowSet getRowSet() {
		return this.table;
	}
	
	/**
	 * Copies only the column names, all left-aligned, and replaces whatever table was held before.
	 */
	protected void initTableMetaFrom(RowSet sourceTable) {
		ExtendedRowMetaData metaData = new ExtendedRowMetaData();
		for(String columnName : sourceTable.getMeta().getColumnNames()) {
			metaData.addColumn(columnName, ExtendedRowMetaData.Align.LEFT);
		}
		this.table = new RowSet(metaData);
	}

	protected void initTableDataFrom(RowSet sourceTable) {
		initTableMetaFrom(sourceTable);
		
		try {
			while(sourceTable.next()) {
				this.table.addToRowSet(sourceTable.getCurrentRow());
			}
		} catch (SQLException e) {
			Trace.logException(this, e, false);
		}
	}

	@Override
	public String getHtml() {
		return this.getHeaderHtml() + this.getTableHtml();
	}
	
	protected String getTableHtml() {
		RowSetHtmlFormatter formatter = new RowSetHtmlFormatter(SorServletCss.TABLE_LIST_STYLE, SorServletCss.TABLE_LIST_STYLE_ALT);
		return formatter.formatHorizontal(this.table);
	}
}
