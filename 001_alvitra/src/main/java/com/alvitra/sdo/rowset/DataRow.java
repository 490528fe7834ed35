/*
 * Defines a row of column values that can be read and written by index or by name, with its
 * structure described by a RowMetaData. It also exposes each column's SQL type and Java class,
 * null checks, an iterator over the values, and bulk access to the raw value array.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.sdo.CloneableObject;

import java.util.Iterator;

public interface DataRow extends CloneableObject {

    RowMetaData getMetaData();

    void setColumn(String name, Object value) throws RowException;
	
	void setColumn(int index, Object value) throws RowException, MetaDataException;
	
	Object getColumn(int index) throws RowException;

    Object getColumn(String name) throws RowException;

    void clear();

    void setColumnNull(int index) throws RowException;
	
	boolean isColumnNull(int index) throws RowException;

    boolean isColumnNull(String name) throws RowException;

    Iterator<Object> iterator();

    int getColumnSQLType(int index) throws RowException;

    Class<?> getColumnClass(int index) throws RowException;

    int getColumnCount() throws RowException;

    boolean hasRowId() throws RowException;

    int findColumn(String name) throws RowException;

    void setRawData(Object[] values) throws RowException;
	
	Object[] getRawData();
	
}
