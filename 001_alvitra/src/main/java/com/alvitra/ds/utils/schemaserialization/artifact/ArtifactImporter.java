/*
 * Loads exported artifact bytes back into the repository. It opens its own fabric connection and
 * SL session, writes the bytes to a temporary file, and issues an import command naming the
 * artifacts to take and, optionally, the names to map them to. The connection, session and file
 * are released in finally, and any failure surfaces as a DataspaceException naming the type and
 * the requested names.
 */
package com.alvitra.ds.utils.schemaserialization.artifact;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.AbstractSchemaSerialization;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.slang.SLSession;

import java.io.File;
import java.util.LinkedHashSet;

import org.apache.commons.io.FileUtils;

public class ArtifactImporter extends AbstractArtifact {

    public ArtifactImporter(Session session, AbstractSchemaSerialization.Logger logger) {
        super(session, logger);
    }

    /**
     * Imports artifact into repository (sdo, factories, prototypes, etc)
     */
    public void load(Type type,
                     byte[] bytes,
                     LinkedHashSet<String> rawNames,
                     LinkedHashSet<String> rawNamesTo,
                     boolean ignoreErrors,
                     boolean local) throws Exception {
        // Empty input, as from an export that wrote no file, means there is nothing to import; a
        // null array throws here.
        if (bytes.length < 1) return;

        File frmFile = null;
        FabricConnection connection = null;
        SLSession slSession = null;
        try {
            connection = (new FabricConnectionFactory()).createConnection();
            connection.open();
            slSession = connection.createSLSession();
            frmFile = createTmpFile();
            FileUtils.writeByteArrayToFile(frmFile, bytes);

            // With no source names, the pattern * selects everything in the file.
            String namesStr = "*";
            if (rawNames != null) {
                namesStr = String.join(",", rawNames);
            }

            // Target names follow the source list in their own parentheses, for example
            // (http/request/B/W/).
            String namesStrTo = "";
            if (rawNamesTo != null) {
                namesStrTo = "(" + String.join(",", rawNamesTo) + ")";
            }

            String localOption = "";
            // global false is added only when local is requested and the type is SDO or PACKAGE.
            if (local && (Type.SDO.equals(type) || Type.PACKAGE.equals(type))) {
                localOption = "global false";
            }

            String command = "import " + type.title + " (" + namesStr + ") " + namesStrTo +
                    " from '" + frmFile + "' " + localOption + " with wait ";
            SLResponse slResp = slSession.slangRequest(command, 30000L);

            if (!slResp.isOK()) {
                String error = "Import '" + type.title + "' failed: ";
                if (slResp.getException() != null) {
                    Trace.logException(this, slResp.getException(), true);
                    error = error + slResp.getException().getMessage();
                }
                if (!ignoreErrors) {
                    throw new DataspaceException(error);
                } else {
                    logger.logError(error, false);
                }
            }
        } catch (Throwable e) {
            Trace.logException(this, e, true);
            throw new DataspaceException("Failed to load '" + type.title + "', objects: " + rawNames);
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (slSession != null) {
                slSession.close();
            }
            if (frmFile != null) {
                frmFile.delete();
            }
        }
    }
}
