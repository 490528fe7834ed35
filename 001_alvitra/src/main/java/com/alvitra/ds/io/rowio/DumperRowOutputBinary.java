package com.alvitra.ds.io.rowio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

/**
 * DumperRowOutputBinary converts Blobs, Clobs and Flobs to byte arrays so that the output does not rely on Dataspace DataFile stored items.
 */
public class DumperRowOutputBinary extends RowOutputBinary{
	private Session session;
	private boolean ignoreFlobs;

	public DumperRowOutputBinary(Session session, int initSize, int growScale) {
		super(initSize, growScale);
		this.session = session;
	}
	
	/**
	 * Writes the id followed by the full content, so the loader can rebuild the blob without the
	 * original data file.
	 */
	@Override
	protected void writeBlob(BlobData blob, Type type) {
		//write blob id
		writeLong(blob.getId());
		/*
		 *  Write actual Blob
		 */
		try (InputStream input = blob.getBinaryStream(session)) {
			writeByteArray(IOUtils.toByteArray(input));
		} catch (IOException  e) {
			throw new DataspaceException(e);
		}
	}
	
	

	

	@Override
	protected void writeClob(ClobData clob, Type type) {
		//write clob id
		writeLong(clob.getId());
		/*
		 *  Write clob data in main file
		 */
		
		try (Reader reader = clob.getCharacterStream(session)) {
			// The characters are encoded with the platform default charset, while
			// LoaderRowInputBinary decodes with the session CCSID; the two must agree for the text
			// to round-trip.
			writeByteArray(IOUtils.toByteArray(reader));
		} catch (IOException e) {
			throw new DataspaceException(e);
		}
	}
	
	@Override
	protected void writeFlob(FlobData flob, Type type) {
		//write flob id
		writeLong(flob.getId());
		
		
		/*
		 *  Write flob metadata
		 */
		FlobData flobData = session.dataspaceStore.flobManager.getFlobData(flob.getId());
		// The location is written as null when it equals the column type's default location, so
		// only non-default locations are stored.
		writeData(Type.STRING, type instanceof FlobType && Objects.equals(((FlobType)type).getLocation(), flobData.getLocation()) ? null : flobData.getLocation());
		writeData(Type.STRING, flobData.getFilename());
		
		/*
		 *  Write Flob content
		 */
		try {
			// A boolean flag comes before the content so the reader knows whether a byte array
			// follows.
			if(!ignoreFlobs) {
				writeBoolean(true);
				// The length is cast to int, so the whole flob is read as one array.
				writeByteArray(session.dataspaceStore.flobManager.getFlobFileManager().getBytes(flobData.getFilename(), flobData.getLocation(), 0, (int) flobData.length(session)));
			}else {
				writeBoolean(false);
			}
			
		} catch (IOException e) {
			throw new DataspaceException(e);
		}
	}
	

	public void setIgnoreFlobs(boolean ignoreFlobs) {
		this.ignoreFlobs = ignoreFlobs;
	}



}
