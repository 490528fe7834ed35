/*
 * Serializes a BLOB, CLOB or FLOB value through the dumper's writeBytes as a single byte array,
 * reading the content with the dumper's session. A null value, or a FLOB whose backing file does
 * not exist, is written as a zero-length array instead of being skipped.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FlobData;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Utility methods, for writing LOBs to an output stream
 *
 */

public class LobUtil {
    public static void writeBlob(final SchemaDumper dumper,
            OutputStream output, BlobDataID blobId) throws Exception {
        if (blobId == null) {
            dumper.writeBytes(output, new byte[0]);
            return;
        } 

        // The try-with-resources closes the LOB stream even when writing fails.
        try (InputStream lobInputStream = blobId.getBinaryStream(dumper.session)) {
            dumper.writeBytes(output, IOUtils.toByteArray(lobInputStream));
        } 
    } 

    public static void writeClob(final SchemaDumper dumper,
            OutputStream output, ClobDataID clobId) throws Exception {
        if (clobId == null) {
               dumper.writeBytes(output, new byte[0]);
               return;
        } 

        try (Reader lobReader = clobId.getCharacterStream(dumper.session)) {
            // IOUtils.toByteArray on a Reader encodes the characters with the platform default
            // charset.
            dumper.writeBytes(output, IOUtils.toByteArray(lobReader));
        } 
    } 

    public static void writeFlob(final SchemaDumper dumper,
            OutputStream output, FlobData flob) throws Exception {

        if ((flob != null) && 
            (!dumper.session.dataspaceStore.flobManager.getFlobFileManager().isFlobFileExists(flob))) { 
            flob = null;
        } 
        if (flob == null) {
            dumper.writeBytes(output, new byte[0]);
            return;    
       } 
        byte[] bt = dumper.session.dataspaceStore.flobManager.getFlobFileManager()
                .getBytes(flob.getFilename(), flob.getLocation(), 0L, (int)flob.length(dumper.session));
        dumper.writeBytes(output, bt);
    } 
}
