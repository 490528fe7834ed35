package com.alvitra.omf.java.defaults;

import com.alvitra.omf.java.FieldResolver;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Custom JSerialSupport to efficiently store RowSetProxy instances.
 */
public class RowSetProxySerialSupport extends RowSetSerialSupport {

	/** RowSetProxy state that has no public accessor. */
	private static final Field OFFSET = FieldResolver.getField(RowSetProxy.class, "offset");

	/**
	 * Writes the row set part, which carries the rows of the current page, then the proxy's id as
	 * 8 bytes, the fetch size and the page offset as 4 bytes each and the scrollable flag. The
	 * rebuilt proxy fetches further pages through its id.
	 */
	@Override
	public void serialize(Object serializable, DataOutputStream target,	JSerializer serializer) throws JSerializerException {
		super.serialize(serializable, target, serializer);
		try {
			RowSetProxy proxy = (RowSetProxy)serializable;
			target.writeLong(proxy.getId());
			target.writeInt(proxy.getFetchSize());
			target.writeInt(FieldResolver.getInt(OFFSET, proxy));
			target.writeBoolean(proxy.isScrollable());
		}
		catch (IOException | IllegalAccessException | SQLException ex) {
			throw new JSerializerException(3014, ex);
		}
	}

	@Override
	public Object instantiate(DataInputStream source, JSerializer serializer) throws JSerializerException {
		RowSetProxy proxy = (RowSetProxy)super.instantiate(source, serializer);
		try {
			proxy.setId(source.readLong());
			proxy.setFetchSize(source.readInt());
			FieldResolver.setInt(OFFSET, proxy, source.readInt());
			proxy.setIsScrollable(source.readBoolean());
			return proxy;
		}
		catch (IOException | IllegalAccessException | SQLException ex) {
			throw new JSerializerException(3015, ex);
		}
	}

	@Override
	protected RowSet createRowSet(RowMetaData meta) {
		return new RowSetProxy(meta);
	}

}
