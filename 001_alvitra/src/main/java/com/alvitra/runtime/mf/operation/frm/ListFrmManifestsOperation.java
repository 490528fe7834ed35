/*
 * Slang operation LIST FRM MANIFESTS: it makes sure the repository's manifest folder exists, lists
 * its files and returns a one-column row set holding the name of each manifest file without its
 * extension.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;

public class ListFrmManifestsOperation extends AbstractFrmOperation<RuntimeContext> {

    public static final String NAME = "list frm manifests";

    public ListFrmManifestsOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST FRM MANIFESTS");
        syntax.setDescription("Lists existing Fabric Resource Module manifests in the current node.");
        syntax.setExamples(NAME);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // The command takes no arguments, so the parsed statement is not read and an empty
        // Definition is returned.
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long operationTimeout) throws Exception {
        Definition stmt = (Definition) statement;

        // Creates the folder when it is absent, so the listing below has a folder to read on a
        // node that has none yet.
        if (!callable.getRepositoryAccessor().existsFile(FrmManifest.FRM_MANIFEST_FOLDER)) {
            callable.getRepositoryAccessor().createDirectory(FrmManifest.FRM_MANIFEST_FOLDER);
        }
        List<String> manifestListInFabric = callable.getRepositoryAccessor().listFiles(FrmManifest.FRM_MANIFEST_FOLDER);

        RowMetaData rowMeta = new RowMetaData();
        addColumn(rowMeta, "Manifest");

        RowSet rowSet = new RowSet(rowMeta);
        for (String manifest : manifestListInFabric) {
            // Only names ending in '.frmm' become rows, with the extension cut off, e.g.
            // 'prod.frmm' gives 'prod'; other files are left out.
            if (manifest.endsWith(FrmManifest.FRM_MANIFEST_EXT)) {
                rowSet.addToRowSet(new Object[]{
                        manifest.substring(0, manifest.length() - FrmManifest.FRM_MANIFEST_EXT.length())
                });
            }
        }
        return new SLResponse(rowSet);
    }

    public static class Definition extends AbstractSLStatement {

        public Definition() {
            super(NAME);
        }
    }
}
