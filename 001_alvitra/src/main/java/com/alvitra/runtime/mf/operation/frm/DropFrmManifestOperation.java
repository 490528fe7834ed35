/*
 * Implements "drop frm manifest", which deletes resources/<name>.frmm from the node's repository.
 * convertDslToSl wraps the single name parameter in a Definition, and invoke checks that the file
 * exists before deleting it. Completion values are taken from column 1 of the rows returned by
 * "list frm manifests".
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class DropFrmManifestOperation extends AbstractFrmOperation<RuntimeContext> {

	public static final String NAME = "drop frm manifest";
	
	public DropFrmManifestOperation() {
		super();
		createDSLSyntax(NAME);
					
		syntax.setAction("DROP FRM MANIFEST")
			.addActionParameter(new IdentifierParameter("ManifestName"));
		
		syntax.setDescription("Drops the specified Fabric Resource Module manifest in the current node.");
		syntax.setExamples("drop frm manifest TestManifest");
		syntax.addCompletionCommand("list frm manifests");
	}
	
	public static class Definition extends AbstractSLStatement {
		/**
		 * Holds the manifest name given on the command, exposed through getManifestName.
		 */
		private String moduleName;
		
	    public Definition(String moduleName)
	    {
	        super(NAME);
	        this.moduleName = moduleName;
	    }
	    
	    public String getManifestName() {
	    	return moduleName;
	    }
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(dsl.getParameter("ManifestName").getValue());
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long timeout) throws Exception {
		Definition definition = (Definition) slStatement;
		
		String filePath = "resources/" + definition.getManifestName() + ".frmm";
		
		// A missing manifest produces a false response with a message rather than an exception, so
		// deleteFile is reached only for an existing file.
		if(!callable.getRepositoryAccessor().existsFile(filePath)) {
			return new SLResponse("Manifest not found.", false);
		}
		
		callable.getRepositoryAccessor().deleteFile(filePath);
		
		return new SLResponse();
	}
	
	@Override
	protected void doInternalParseCompletionResponse(SLResponse response, List<String> contextVals) {
		RowSet rs = response.getRowSet();
		try {
			rs.beforeFirst();
			while(rs.next()) {
				// Unlike the describe command's parser, a row that fails to read is logged here
				// before the loop moves on to the next row.
				try {
					String manifest = rs.getString(1);
					contextVals.add(manifest);
				} catch (Exception e) {
					Trace.logException(this, e, false);
				}
			}			
		} catch (Exception exc){
			Trace.logException(this, exc, false);
		}
	}
}
