package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.FunctionCreatorWithAlter;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.utils.schemaserialization.manifest.ManifestDefinition;
import com.alvitra.slex.file.SLFileInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads a file written by SchemaDumper: the manifest, the encryption marker, the dependency
 * blocks and the object definitions with their data, and runs the statements that make the
 * objects again.
 */
public abstract class AbstractSchemaSerializationReader extends AbstractSchemaSerialization {

    protected ManifestDefinition manifestDefinition;

    protected AbstractSchemaSerializationReader(Session session, String filename, boolean compressed,
            List<String> includeObjects, List<String> excludeObjects) throws Exception {
        super(session, filename, compressed, includeObjects, excludeObjects);
    }

    /**
     * Mirrors the dumper's stream layers: the file, a buffer, gzip when compressed, a buffer.
     */
    protected InputStream getInputStream() throws Exception {
        InputStream input = SessionData.createFileInputStream(session, filename, false, true, null);
        if (input instanceof SLFileInputStream) {
            ((SLFileInputStream) input).setVerbose(false);
        }
        if (compressed) {
            input = new GZIPInputStream(new BufferedInputStream(input));
        }
        return new BufferedInputStream(input);
    }

    /**
     * Reads only the manifest of the file.
     */
    public ManifestDefinition loadManifest() throws Exception {
        try (InputStream input = getInputStream()) {
            return readManifest(input);
        }
    }

    /**
     * Reads the manifest, the plain block at the start of the file; it tells whether the rest is
     * encrypted.
     */
    protected ManifestDefinition readManifest(InputStream input) throws Exception {
        setIgnoreEnc(true);
        try {
            ManifestDefinition definition = (ManifestDefinition) deserialize(new String(readBytes(input)));
            passwordProtected = definition.isPasswordProtected();
            return definition;
        } finally {
            setIgnoreEnc(false);
        }
    }

    /**
     * Checks the marker that a password protected dump has after its manifest; it reads back
     * only under the password the dump was made with.
     */
    protected void readEncryptHeader(InputStream input) throws Exception {
        if (passwordProtected) {
            byte[] header = "ST_AES".getBytes();
            byte[] bytes = new byte[header.length];
            doRead(input, bytes, 0, bytes.length);
            if (!Arrays.equals(header, bytes)) {
                throw new DataspaceException("Invalid password for the dump '" + filename + "'.");
            }
        }
    }

    /**
     * Returns the next object definition, or null at the end of the file.
     */
    protected SchemaObjectDef readObjectDefinition(InputStream input) throws Exception {
        byte[] lengthBytes = new byte[4];
        int count = input.readNBytes(lengthBytes, 0, lengthBytes.length);
        if (count == 0) {
            return null;
        }
        if (count < lengthBytes.length) {
            throw new EOFException("Unexpected end of the dump '" + filename + "'.");
        }
        decrypt(lengthBytes, 0, lengthBytes.length);
        byte[] bytes = new byte[toInt(lengthBytes)];
        doRead(input, bytes, 0, bytes.length);
        return (SchemaObjectDef) deserialize(new String(bytes));
    }

    /**
     * Reads a length-prefixed block.
     */
    public byte[] readBytes(InputStream input) throws Exception {
        byte[] bytes = new byte[doReadInt(input)];
        doRead(input, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Reads a 4-byte big-endian int, as SchemaDumper.doWriteInt writes it.
     */
    public int doReadInt(InputStream input) throws IOException {
        byte[] bytes = new byte[4];
        doRead(input, bytes, 0, bytes.length);
        return toInt(bytes);
    }

    /**
     * Reads exactly length bytes, decrypting them when the dump is password protected.
     */
    public void doRead(InputStream input, byte[] bytes, int offset, int length) throws IOException {
        if (input.readNBytes(bytes, offset, length) < length) {
            throw new EOFException("Unexpected end of the dump '" + filename + "'.");
        }
        decrypt(bytes, offset, length);
    }

    private void decrypt(byte[] bytes, int offset, int length) throws IOException {
        if (!isIgnoreEnc() && passwordProtected) {
            try {
                cipher.update(bytes, offset, length, bytes, offset);
            } catch (Exception e) {
                throw new IOException("Unable to decrypt the dump '" + filename + "'.", e);
            }
        }
    }

    private static int toInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * Runs the statement that creates the object. A function or routine is created first as a
     * declaration, so that functions that call each other can all be made; its body is set by
     * executeObjectStatement2.
     */
    protected Result executeObjectStatement(SchemaObjectDef def) {
        if (def.type == SchemaObject.FUNCTION || def.type == SchemaObject.ROUTINE) {
            return FunctionCreatorWithAlter.createFunctionDeclaration(session, def.sql, null);
        }
        return session.executeDirectStatement(def.sql);
    }

    /**
     * Sets the body of a function created by executeObjectStatement.
     */
    protected Result executeObjectStatement2(SchemaObjectDef def) {
        return FunctionCreatorWithAlter.alterFunction(session, def.sql, null);
    }

    /**
     * Drops an object of the current dataspace, by the keyword of its type.
     */
    protected void dropSchemaObject(String name, int type, boolean cascade) {
        String typeName = ObjectType.getNameByCode(type == SchemaObject.ROUTINE ? SchemaObject.FUNCTION : type);
        if (typeName == null) {
            throw new DataspaceException("Unable to drop object '" + name + "' of type " + type + ".");
        }
        Result result = session.executeDirectStatement("drop " + typeName.toLowerCase() + " [" + name + "]"
                + (cascade ? " cascade" : ""));
        if (result.isError()) {
            throw result.getException();
        }
    }
}
