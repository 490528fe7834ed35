/*
 * Reads rows in the layout DumperRowOutputBinary writes and turns the embedded large-object bytes
 * back into stored objects for the given session. For each clob, blob or flob, the stored id is
 * read and discarded, and new storage is allocated from the bytes, so loaded rows get fresh ids.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

/**
 * LoaderRowInputBinary converts Blobs, Clobs and Flobs written as byte arrays. <br>
 * Reads the output of DumperRowOutputBinary.
 */
public class LoaderRowInputBinary extends RowInputBinary {
	private Session session;
	private boolean ignoreFlobs;

	public LoaderRowInputBinary(Session session, byte[] buf) {
		super(buf);
		this.session = session;
	}


	@Override
	protected ClobData readClob() throws IOException {
		try {
			// Skips the dumped id; the clob gets a new id from the allocation below.
			readLong();
			
			// The bytes are decoded with the session's CCSID.
			ClobDataID newClobDataId = SqlUtils.allocateClob(session, new String(readByteArray(), session.getSessionCCSID()).toCharArray());
			return new ClobDataID(newClobDataId.getId());
		} catch (SQLException  e) {
			throw new DataspaceException(e);
		}
	}

	
	@Override
	protected BlobData readBlob() throws IOException {
		try {
			readLong();
			
			BlobDataID newBlobId = SqlUtils.allocateBlob(session, readByteArray());
			return new BlobDataID(newBlobId.getId());
		} catch (SQLException  e) {
			throw new DataspaceException(e);
		}

	}
	
	@Override
	protected FlobData readFlob(Type type) throws IOException {
		readLong();
		
		// The dumper writes a null location when the flob's location matches the column type's
		// location.
		String location = (String)readData(Type.STRING);
		String fileName = (String)readData(Type.STRING);
		
		
		// When the stored location equals the type's location, a copy of the type is used with
		// that location set, leaving the original type object unchanged.
		if(type instanceof FlobType && Objects.equals(((FlobType)type).getLocation(), location)) {
			type = new FlobType((FlobType)type);
			((FlobType)type).setLocation(location);
		}
		
		FlobData flob = session.createFlob(type, fileName, null, true, true, true);
		
		// The flag tells whether content bytes follow. With ignoreFlobs set, the bytes are still
		// read, which keeps the buffer position on the next field, but they are not stored.
		boolean containsFlobData = readBoolean();
		
		if(containsFlobData) {
			byte[] bytes = readByteArray();
			if(!ignoreFlobs) {
				session.dataspaceStore.flobManager.setBytes(flob, new ByteArrayInputStream(bytes), bytes.length);
			}
		}
		return flob;
	}


	/**
	 * Only controls whether flob bytes read from the input are written into the new flob.
	 */
	public void setIgnoreFlobs(boolean ignoreFlobs) {
		this.ignoreFlobs = ignoreFlobs;
	}
}
