/*
 * Local-file form of the "describe frm manifest" command, offered only while the tool is not
 * connected. The syntax takes the manifest path as a mandatory local-path action parameter.
 * Describing is left to the generic base class, whose invoke is called unchanged. getManifest
 * overrides the base hook to read the manifest bytes straight from the local file.
 */
package com.alvitra.tools.slang;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.runtime.mf.operation.frm.AbstractDescribeFrmManifestOperation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.parameter.LocalPathParameter;

import java.io.File;
import java.io.FileNotFoundException;

public class DescribeFrmManifestOperation extends AbstractDescribeFrmManifestOperation<SLANGTool> {

    public static final String NAME = "describe frm manifest";

    public DescribeFrmManifestOperation() {
        createDSLSyntax(NAME); //defines the operation syntax

        //Action parameter is mandatory parameter that precedes operation parameters and modifiers
        syntax.setAction("DESCRIBE FRM MANIFEST")
                .addActionParameter( new LocalPathParameter("ManifestPath") );

        syntax.setDescription("Describes the specified Fabric Resource Module manifest.");

        syntax.setExamples("describe frm manifest 'c:/AlviTra/TestManifest.frmm'");
    }

    @Override
    public boolean isVisible(MFSession mfSession) {
        // Hidden once the tool is connected, so this local variant is listed only in disconnected
        // mode.
        return !callable.isConnected();
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession mfSession, long serRef) throws Exception {
        return super.invoke(definition, mfSession, serRef);
    }

    @Override
    protected byte[] getManifest(String path) throws Exception {
        try {
            return FileIOUtils.getFileContent(new File(path));
        } catch (UtilitiesException ue) {
            // A missing file is reported as a plain Exception with a readable message, and the
            // original exception is not attached as its cause. Any other read failure is rethrown
            // unchanged.
            if (ue.getCause() instanceof FileNotFoundException) {
                throw new Exception("File '" + path + "' not found.");
            } else {
                throw ue;
            }
        }
    }

}
