package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.FieldResolver;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.rowset.DataRow;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowMetaData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Custom JSerialSupport to efficiently store RowArray instances.
 */
@SuppressWarnings("unchecked")
public class RowArraySerialSupport extends AbstractSerialSupport {

	/** RowArray state that has no public accessor. */
	private static final Field ROW_ARRAY = FieldResolver.getField(RowArray.class, "rowArray");
	private static final Field ROW_ID = FieldResolver.getField(RowArray.class, "rowId");

	/**
	 * Writes the meta data, the next row id as 4 bytes, the MRU flag and a 4-byte entry count (-1
	 * for an array that was never initialized), then for each entry in insertion order its key, a
	 * 4-byte value count and the row values. Rows are written by value only, because each row
	 * refers back to the array as its meta data provider.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		try {
			RowArray rowArray = (RowArray)serializable;
			
			serialize(serializer, rowArray.getMeta(), target);
			target.writeInt(FieldResolver.getInt(ROW_ID, rowArray));
			target.writeBoolean(rowArray.isMRUEnabled());
			
			Map<Object, DataRow> rows = (Map<Object, DataRow>)FieldResolver.get(ROW_ARRAY, rowArray);
			target.writeInt(rows != null ? rows.size() : -1);
			if (rows != null) {
				for (Map.Entry<Object, DataRow> entry : rows.entrySet()) {
					serialize(serializer, entry.getKey(), target);
					Object[] data = entry.getValue().getRawData();
					target.writeInt(data.length);
					for (Object value : data) {
						serialize(serializer, value, target);
					}
				}
			}
		}
		catch (IOException | IllegalAccessException ex) {
			throw new JSerializerException(3014, ex);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		try {
			RowMetaData meta = (RowMetaData)deserialize(serializer, source);
			RowArray rowArray = meta != null ? new RowArray(meta) : new RowArray();
			
			FieldResolver.setInt(ROW_ID, rowArray, source.readInt());
			rowArray.setMRUEnabled(source.readBoolean());
			
			int count = source.readInt();
			// Entries go straight into the map under their stored keys, so row ids are not handed
			// out again and the insertion order is kept.
			Map<Object, DataRow> rows = (Map<Object, DataRow>)FieldResolver.get(ROW_ARRAY, rowArray);
			for (int idxRow=0; idxRow < count; idxRow++) {
				Object key = deserialize(serializer, source);
				Object[] data = new Object[source.readInt()];
				for (int idxValue=0; idxValue < data.length; idxValue++) {
					data[idxValue] = deserialize(serializer, source);
				}
				DataRow row = rowArray.newRow();
				row.setRawData(data);
				rows.put(key, row);
			}
			return rowArray;
		}
		catch (IOException | IllegalAccessException | SDOException ex) {
			throw new JSerializerException(3015, ex);
		}
	}

	@Override
	public void deserialize(Object serializable, DataInputStream source, JSerializer serializer) throws JSerializerException {
		// do nothing as all is complete in instantiate()
	}

}
