/*
 * Variant of the shared CDX/DDX generation command that writes the deployment descriptor archive.
 * It sets only the name, description and examples. doSave hands the target file and descriptor to
 * StDeployGenerator.generate.
 */
package com.alvitra.tools.slang;

import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.StDeployGenerator;

import java.io.File;

class GenerateDdxOperation extends AbstractGenerateCdxDdxOperation {

    private static final String NAME = "generate ddx";

    GenerateDdxOperation() {

        createDSLSyntax(NAME);

        syntax.setDescription("Generates the deployment descriptor archive (stdeploy.jar) for the specified node with the specified properties.");

        syntax.setExamples("generate ddx node TestNode at 'C:/AlviTra'\n" +
                "generate ddx node TestNode at 'C:/AlviTra' set properties (user = 'Bob', password = '123')");

    }

    /**
     * Same hook as in the CDX variant, but it uses StDeployGenerator.generate instead of
     * generateCdx.
     */
    @Override
    void doSave(File ddx, CtxDeploymentDescriptor parms) throws Exception {
        StDeployGenerator.generate( ddx, parms );
    }
}
