/*
 * Exports repository artifacts to bytes. It sends an export command over a session on the system
 * connection of the schema named SDS, which writes into a temporary file, and then reads that file
 * back. The session and the file are released in finally on every path.
 */
package com.alvitra.ds.utils.schemaserialization.artifact;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.AbstractSchemaSerialization;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ArtifactExporter extends AbstractArtifact {

    public ArtifactExporter(Session session, AbstractSchemaSerialization.Logger logger) {
        super(session, logger);
    }

    /**
     * Exports artifacts (sdo, factories, prototypes, packages, etc)
     * @return byte array that contains binary artifact
     */
    public byte[] export(Type type, Set<String> rawNames, boolean ignoreErrors) throws Exception {
        File frmFile = null;
        SLSession slSession = null;
        try {
            frmFile = createTmpFile();
            slSession = getSLSession(session);
            SLResponse slResp = slSession.slangRequest("export " + type.title + "(" +
                    String.join(",", rawNames) + ") to '" + frmFile + "' with wait", 60000L);

            // A failed response throws unless ignoreErrors is set. In that case the error is
            // logged and the method still reads whatever file exists.
            if (!slResp.isOK()) {
                String error = "Export '" + type.title + "' failed: ";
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
            // If no file was written the result is empty; ArtifactImporter.load returns early on
            // empty input, so nothing is imported.
            byte[] bytes = new byte[0];
            if (frmFile.exists()) {
                bytes = FileUtils.readFileToByteArray(frmFile);
                frmFile.delete();
            }
            return bytes;
        } finally {
            if (slSession != null) {
                slSession.close();
            }
            if (frmFile != null) {
                frmFile.delete();
            }
        }
    }

    /**
     * Opens a new SL session on the SDS schema's system connection; the caller closes it.
     */
    private SLSession getSLSession(Session session) throws FabricConnectionException, SLSessionException {
        return session.dataspaceStore.
                schemaManager.findSchema("SDS").getSystemConnection().createSLSession();
    }
}
