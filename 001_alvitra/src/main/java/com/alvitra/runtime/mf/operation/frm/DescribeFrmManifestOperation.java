/*
 * Implements "describe frm manifest", which accepts either a local path or the name of a manifest
 * kept in the repository. getManifest supplies the superclass with the stored bytes for a name.
 * doInternalParseCompletionResponse turns the rows returned by "list frm manifests" into
 * completion values.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;

import java.util.List;

public class DescribeFrmManifestOperation extends AbstractDescribeFrmManifestOperation<RuntimeContext> {

	public static final String NAME = "describe frm manifest";
	
	public DescribeFrmManifestOperation() {
		super();
		createDSLSyntax(NAME);
					
		// The choice modifier takes exactly one of its alternatives: a local file path
		// (ManifestPath) or a repository manifest name (ManifestName).
		syntax.setAction("DESCRIBE FRM MANIFEST")
			.addModifier((AbstractModifier) ((ChoiceModifier) ((ChoiceModifier) new ChoiceModifier()
				.setSyntaxHint(SyntaxHint.SPACE))
				.addParameter(new LocalPathParameter("ManifestPath")))
				.addParameter(new IdentifierParameter("ManifestName")));
				
		syntax.setDescription("Describes the specified Fabric Resource Module manifest.");
		syntax.setExamples("describe frm manifest TestManifest\n" +
				"describe frm manifest 'c:/AlviTra/TestManifest.frmm'");
		syntax.addCompletionCommand("list frm manifests");
	}
	
	@Override
	protected byte[] getManifest(String manifestName) throws Exception {
		// Even a read-only describe creates the resources directory when it is absent.
		if(!callable.getRepositoryAccessor().existsFile("resources")) {
			callable.getRepositoryAccessor().createDirectory("resources");
		}
		
		String filePath = "resources/" + manifestName + ".frmm";
		// A missing manifest ends the command with an exception. The create and drop commands
		// report a false response instead.
		if(!callable.getRepositoryAccessor().existsFile(filePath)) {
			throw new Exception("Manifest not found.");
		}
		
		return callable.getRepositoryAccessor().getFileContentBytes(filePath);
	}
	
	@Override
	protected void doInternalParseCompletionResponse(SLResponse response, List<String> contextVals) {
		RowSet rs = response.getRowSet();
		try {
			// The cursor is rewound first, and then column 1 of each row becomes a completion
			// value. A row that fails to read is skipped silently, while failures of the cursor
			// itself are logged.
			rs.beforeFirst();
			while(rs.next()) {
				try {
					contextVals.add(rs.getString(1));
				} catch (Exception e) {}
			}			
		} catch (Exception exc){
			Trace.logException(this, exc, false);
		}
	}
}
