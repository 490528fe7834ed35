/*
 * Collects file table options and turns them into a create statement. Without a file descriptor it
 * falls back to the base table SQL but rejects TYPES ONLY and record types. With a descriptor it
 * rejects columns and primary keys, and builds "create file table … constrained by [descriptor]".
 * Every column added through this factory is made nullable.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.tspace.table.TableColumn;
import com.alvitra.ds.schema.collection.tspace.table.TableFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class FileTableFactoryImpl extends TableFactoryImpl {

	private String fileDescriptorName;
	/**
	 * A Boolean, so "never set" (null) differs from an explicit false. getCreateSql treats any
	 * explicit value, even false, as TYPES ONLY being given.
	 */
	private Boolean typesOnly;
	private List<String> recordTypes = new ArrayList<>();

	public FileTableFactoryImpl() {
		super(CollectionType.FILE_TABLE);
	}

	@Override
	public void addColumn(Session session, TableColumn column) {
		super.addColumn(session, column);
		// Nullability is forced after the base add, so whatever the base sets is overridden.
		column.setNullable(true);
	}

	public void setFileDescriptorName(Session session, String fileDescriptorName) {
		this.fileDescriptorName = fileDescriptorName;
	}

	public String getFileDescriptorName(Session session) {
		return fileDescriptorName;
	}

	public void setTypesOnly(Session session, boolean typesOnly) {
		this.typesOnly = typesOnly;
	}

	public boolean getTypesOnly(Session session) {
		return typesOnly != null && typesOnly;
	}

	public void setRecordTypes(Session session, List<String> recordTypes) {
		// May be set to null; getCreateSql checks for null before using it.
		this.recordTypes = recordTypes;
	}

	public List<String> getRecordTypes(Session session) {
		return recordTypes;
	}

	@Override
	public String getCreateSql(Session session, String name) {
		if (fileDescriptorName == null) {
			// e.g. setTypesOnly(false) with no descriptor still throws here, because only null
			// counts as unset.
			if (typesOnly != null) {
				throw new DataspaceException("TYPES ONLY can be specified only with file descriptor.");
			} else if (recordTypes != null && recordTypes.size() > 0) {
				throw new DataspaceException("Record types can be specified only with file descriptor.");
			}
			return super.getCreateSql(session, name);
		}
		if (primaryKeys != null && primaryKeys.size() > 0) {
			throw new DataspaceException("Primary keys cannot be specified with file descriptor.");
		} else if (columns != null && columns.size() > 0) {
			throw new DataspaceException("Columns cannot be specified with file descriptor.");
		}
		StringBuilder builder = new StringBuilder();
		builder.append("create file table ").append(name);
		if (typesOnly != null && typesOnly) {
			builder.append(" types only");
		}
		if (recordTypes != null && recordTypes.size() > 0) {
			builder.append(" for record types (");
			for (String recordType : recordTypes) {
				builder.append("'").append(recordType).append("', ");
			}
			// Cuts the trailing ", ": ['A','B'] gives " for record types ('A', 'B')". Full
			// example: name t, types only, record A, descriptor d → "create file table t types
			// only for record types ('A') constrained by [d]".
			builder.setLength(builder.length() - 2);
			builder.append(")");
		}
		builder.append(" constrained by [").append(fileDescriptorName).append("]");
		return builder.toString();
	}

	@Override
	public AccessibleObjectProxy getProxy() {
		return new FileTableFactory();
	}
}
