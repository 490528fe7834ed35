/*
 * Handles the ENABLE SERVICE MANIFEST command, which takes no parameters. The constructor declares
 * the syntax, convertDslToSl returns an empty Definition, and invoke switches the service
 * manager's persistent manifest on.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * MF operation implementation.
 */
public class EnableServiceManifestOperation extends AbstractServiceOperation {
	/** Operation name. */
	public static final String NAME = "enable service manifest";

	/**
	 * Constructor.
	 */
	public EnableServiceManifestOperation() {
		// create operation syntax
		createDSLSyntax(NAME);
		
		syntax
			.setAction("ENABLE SERVICE MANIFEST");
		
		// This text is only the help description; the behaviour it describes is carried out inside
		// enableManifest, not in this class.
		syntax.setDescription("Enables a use of the persistent Service Manifest.\n" +
		                      "All existing transient services will be added to the end of the persistent Service Manifest.\n" +
		                      "All newly registered services will be added to the persistent Service Manifest.\n" +
		                      "All registered services will not be lost after the node restart.");
	}
	
	/**
	 * Definition holder class.
	 */
	public static class Definition extends AbstractSLStatement {
		
		public Definition() {
			super(NAME);
		}				
	}	

	@Override
	public SLStatement convertDslToSl(final DSLStatement st)
			throws ParsingException {
		// No parameters are read, because the syntax declares none.
		return new Definition();
	}

	@Override
	public SLResponse invoke(final SLStatement st, final MFSession mfSession,
			long id) throws Exception {
		// Called directly rather than through a FeedbackOperationInvoker, so the response holds no
		// feedback lines; st and id are not used.
		callable.getServiceManager().enableManifest(true);
			
		return new SLResponse();
	}
		
}
