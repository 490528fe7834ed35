/*
 * Variant of the shared CDX/DDX generation command that writes a CDX file. It sets only the name,
 * description and examples here, and the rest of the syntax and flow come from
 * AbstractGenerateCdxDdxOperation. doSave hands the target file and descriptor to
 * StDeployGenerator.generateCdx.
 */
package com.alvitra.tools.slang;

import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.StDeployGenerator;

import java.io.File;

class GenerateCdxOperation extends AbstractGenerateCdxDdxOperation {

    private static final String NAME = "generate cdx";

    GenerateCdxOperation() {

        createDSLSyntax(NAME);

        syntax.setDescription("Generates the CDX file (rtcontext.cdx) for the specified node with the specified properties.\n" +
                "This file can be used for creation of DDX file (stdeploy.jar).");

        syntax.setExamples("generate cdx node TestNode at 'C:/AlviTra'\n" +
                "generate cdx node TestNode at 'C:/AlviTra' set properties (user = 'Bob', password = '123')");

    }

    /**
     * Called by the base class with the target file and the descriptor it built from the command's
     * properties.
     */
    @Override
    void doSave(File cdx, CtxDeploymentDescriptor ddx) throws Exception {
        StDeployGenerator.generateCdx( cdx, ddx );
    }


}
