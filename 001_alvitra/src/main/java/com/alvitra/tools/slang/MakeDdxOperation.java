/*
 * Builds a DDX archive for "make ddx at <location>" by passing a directory to StDeployGenerator.
 * convertDslToSl keeps the raw location text from the location modifier. invoke checks that the
 * location exists and turns a file path into its parent directory before generating. The location
 * may be the folder itself or the rtcontext.cdx file inside it.
 */
package com.alvitra.tools.slang;

import com.alvitra.runtime.deploy.StDeployGenerator;
import com.alvitra.runtime.mf.operation.LocalLocationModifier;
import com.alvitra.runtime.mf.operation.LocationModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class MakeDdxOperation extends AbstractSessionOperation
{
    private static final String NAME = "make ddx";
	private static final String RTCONTEXT_CDX = "rtcontext.cdx";
	private static final String HELP_MESSAGE = "Please specify CDX file(rtcontext.cdx) or folder that contains CDX file.";

	MakeDdxOperation()
	{
		createDSLSyntax(NAME);
		syntax.setAction("MAKE DDX")
			.addModifier(
				new LocalLocationModifier()
					.setSyntaxHint(SyntaxHint.SPACE)
			);
		syntax.setDescription("Generates a DDX (stdeploy.jar) out of the specified CDX file(rtcontext.cdx) or in the specified folder.");
		syntax.setExamples("make ddx at 'C:/AlviTra/deploy'\n" +
						   "make ddx at 'C:/AlviTra/deploy/rtcontext.cdx'");
	}

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
    {
        return new Definition(LocationModifier.getValue(dsl));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long requestId) throws Exception
    {
    	// A relative location is resolved against the process working directory when the file
    	// system is queried.
    	Path cdxLocation = Paths.get(((Definition)sl).location);
    	if (!Files.exists(cdxLocation))
		{
			throw new Exception("Location does not exist. " + HELP_MESSAGE);
		}
    	// For example, 'C:/AlviTra/deploy/rtcontext.cdx' becomes 'C:/AlviTra/deploy', and any
    	// other file name is rejected. A directory passes through unchanged, without a check that
    	// it holds rtcontext.cdx.
    	if (Files.isRegularFile(cdxLocation))
		{
			if(!RTCONTEXT_CDX.equals(cdxLocation.getFileName().toString()))
			{
				throw new Exception("Specified file is not '" + RTCONTEXT_CDX + "'. " + HELP_MESSAGE);
			}
    		// toAbsolutePath is applied first because a bare relative name such as "rtcontext.cdx"
    		// has no parent of its own; getParent on it would return null.
    		cdxLocation = cdxLocation.toAbsolutePath().getParent();
		}
		StDeployGenerator.generate(cdxLocation.toFile());
        // On success the response carries no payload.
        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement
    {
		/**
		 * Raw location text as parsed; it is not checked until invoke.
		 */
		private String location;
        Definition(String location)
        {
            super(NAME);
            this.location = location;
        }
    }
}
