package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.FieldResolver;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;

/**
 * Custom JSerialSupport to efficiently store RowSet instances.
 */
@SuppressWarnings("unchecked")
public class RowSetSerialSupport extends AbstractSerialSupport {

	/** RowSet state that has no public accessor. */
	private static final Field ROWS = FieldResolver.getField(RowSet.class, "rows");
	private static final Field OUT_PARAMETER_VALUES = FieldResolver.getField(RowSet.class, "outParameterValues");
	private static final Field ENCRYPTED_PASSWORD = FieldResolver.getField(RowSet.class, "encryptedPassword");

	/**
	 * Writes the meta data and the return code, a 4-byte count of out parameter values (-1 when
	 * there are none) and the values, a 4-byte row count and, for each row, a 4-byte value count
	 * and the values, then the read-only flag and the password digest. Rows are written by value
	 * only, because each row refers back to the row set as its meta data provider; the cursor and
	 * the listeners are not written.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			RowSet rowSet = (RowSet)serializable;
			
			serialize(serializer, rowSet.getMeta(), target);
			serialize(serializer, rowSet.getReturnCodeValue(), target);
			
			Object[] outParameterValues = (Object[])FieldResolver.get(OUT_PARAMETER_VALUES, rowSet);
			target.writeInt(outParameterValues != null ? outParameterValues.length : -1);
			if (outParameterValues != null) {
				for (Object value : outParameterValues) {
					serialize(serializer, value, target);
				}
			}
			
			List<Row> rows = (List<Row>)FieldResolver.get(ROWS, rowSet);
			target.writeInt(rows.size());
			for (Row row : rows) {
				Object[] data = row.getRawData();
				target.writeInt(data.length);
				for (Object value : data) {
					serialize(serializer, value, target);
				}
			}
			
			target.writeBoolean(rowSet.isReadOnly());
			serialize(serializer, FieldResolver.get(ENCRYPTED_PASSWORD, rowSet), target);
		}
		catch (IOException | IllegalAccessException ex) {
			throw new JSerializerException(3014, ex);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			RowSet rowSet = createRowSet((RowMetaData)deserialize(serializer, source));
			
			rowSet.setReturnCodeValue(deserialize(serializer, source));
			
			int count = source.readInt();
			Object[] outParameterValues = count >= 0 ? new Object[count] : null;
			for (int idxValue=0; idxValue < count; idxValue++) {
				outParameterValues[idxValue] = deserialize(serializer, source);
			}
			FieldResolver.set(OUT_PARAMETER_VALUES, rowSet, outParameterValues);
			
			// Rows are made by the row set itself, so it becomes their meta data provider.
			List<Row> rows = (List<Row>)FieldResolver.get(ROWS, rowSet);
			count = source.readInt();
			for (int idxRow=0; idxRow < count; idxRow++) {
				Object[] data = new Object[source.readInt()];
				for (int idxValue=0; idxValue < data.length; idxValue++) {
					data[idxValue] = deserialize(serializer, source);
				}
				Row row = rowSet.newRow();
				row.setRawData(data);
				rows.add(row);
			}
			
			// The flag is set before the digest, as a protected row set refuses to change it.
			rowSet.setReadOnly(source.readBoolean());
			FieldResolver.set(ENCRYPTED_PASSWORD, rowSet, deserialize(serializer, source));
			return rowSet;
		}
		catch (IOException | IllegalAccessException | RowException | SQLException ex) {
			throw new JSerializerException(3015, ex);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

	/**
	 * Creates the empty row set that instantiate() fills.
	 */
	protected RowSet createRowSet(RowMetaData meta) {
		return new RowSet(meta);
	}

}
