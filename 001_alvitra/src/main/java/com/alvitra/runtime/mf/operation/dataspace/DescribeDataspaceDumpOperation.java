/*
 * Describes a dataspace dump file: the command carries the file path, and the response lists the
 * dump's manifest as name/value rows. invoke takes the SDS session from the runtime service
 * session and opens a SchemaLoader over the file. It then adds each row returned by
 * DumpLoadUtil.describeDataspaceColumns to a two-column RowSet.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.DumpLoadUtil;
import com.alvitra.ds.utils.schemaserialization.SchemaLoader;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractRuntimeServiceMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;

public class DescribeDataspaceDumpOperation extends AbstractDataspaceOperation {

	public static final String NAME = "describe dataspace dump";
	
	public static class Definition extends AbstractSLStatement {
		private String fileName;
		
		public Definition(String fileName) {
			super(NAME);
			this.fileName = fileName;
		}
		
		public String getFileName() {
			return fileName;
		}
	}
	
	public DescribeDataspaceDumpOperation() {
		super();
		createDSLSyntax(DescribeDataspaceDumpOperation.NAME);
		syntax.setAction(DescribeDataspaceDumpOperation.NAME.toUpperCase());
		syntax.addActionParameter(new SLFilePathParameter("FilePath"));
		syntax.setDescription("Shows manifest of specified database dump file");
		syntax.setInitialVersion("3.8 Build 14");
 	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(statement.getParameter("FilePath").getValue());
	}

	private static RowMetaData createResultDescriptor() {
		// Only Name and Value columns are added; rows from describeDataspaceColumns are added as
		// returned and are matched to these columns by position.
		RowMetaData rowMetaData = new RowMetaData(10);
		addColumn(rowMetaData, "Name");
		addColumn(rowMetaData, "Value");
		return rowMetaData;
	}  
	
	  
	
	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		String dumpFileName = ((Definition)statement).getFileName();
		// The cast requires an AbstractRuntimeServiceMFSession; any other session type fails here
		// with ClassCastException.
		Session sdsSession = ((AbstractRuntimeServiceMFSession)session).getDataspaceSDSSession();
		
		// A new loader is built on each call with false as its third argument and is not kept
		// after the response is returned.
		SchemaLoader loader = new SchemaLoader(sdsSession, dumpFileName, false);
		RowSet result = new RowSet(createResultDescriptor());
        
        for (Object[] row : DumpLoadUtil.describeDataspaceColumns(loader)) {
        	result.addToRowSet(row);
        }
        
		return new SLResponse(result);
	}
}
