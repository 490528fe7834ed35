/*
 * Implements "show directory table", which returns the directory table in one row of one column.
 * The constructor declares an optional "AS" clause whose value is a choice between XML and JSON.
 * convertDslToSl reduces the parsed statement to two flags, one per choice. invoke uses those
 * flags to decide whether the cell holds XML text, JSON text or the DirectoryTable object itself.
 */
package com.alvitra.runtime.mf.operation.discovery;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

public class ShowDirectoryTableOperation extends AbstractDiscoveryOperation
{
	//
	// Constants
	//
	
	public static final String NAME = "show directory table";

	//
	// Constructors
	//

	public ShowDirectoryTableOperation()
	{
		super(false, true);
		
		createDSLSyntax(NAME);

        syntax.setAction("SHOW DIRECTORY TABLE ");
		
        // The whole "AS" compound is optional, so a bare "show directory table" parses with
        // neither format value present.
        syntax.addModifier(
			new CompoundModifier("AsFormat", false)
			   .addModifier(new Modifier("AS"))
			   .addModifier(
					new ChoiceModifier("Format")
			   	      .addPossibleValues("XML", "JSON")));
		
		syntax.setDescription(
			NAME + " - Shows the Directory Table in the specified format (default format is XML).\n" +
			"\n" +
			"Optional parameters:\n" +
			"\n" +
			"   as xml  - Shows the table in XML format.\n" +
			"   as json - Shows the table in JSON format.");
    }
	
	//
	// AbstractSELOperation Implementation
	//
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// Each flag is true only when that choice value appears in the parsed statement. With no
		// AS clause, both flags are false.
		return new Definition(
			dslStatement.existsModifier("XML"),
			dslStatement.existsModifier("JSON"));
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long async) throws Exception
	{
		Definition statement = (Definition) slStatement;

		RowSet result = new RowSet(createResultDescriptor());
		
		DirectoryTable directoryTable = getDirectoryTable();
		
		// XML is tested first, so it would win if both flags were set. With neither flag set, the
		// DirectoryTable instance itself goes into the cell, and its rendering is left to whatever
		// reads the row set.
		if (statement.asXML)
		{
			result.addToRowSet(new Object[] { directoryTable.asXML() });
		}
		else if (statement.asJSON)
		{
			result.addToRowSet(new Object[] { directoryTable.asJSON() });
		}
		else
		{
			result.addToRowSet(new Object[] { directoryTable });
		}

		return new SLResponse(result);
	}
	
	/**
	 * Declares exactly one column, which matches the one-element arrays added in invoke.
	 */
	private static RowMetaData createResultDescriptor()
	{
		RowMetaData metaData = new RowMetaData();
		
		addColumn(metaData, "Directory Table");
		
		return metaData;
	}
	
	//
	// Definition
	//
	
	public static class Definition extends AbstractSLStatement
	{
		//
		// Fields
		//
		
		private boolean asXML = false;
		private boolean asJSON = false;
		
		//
		// Constructors
		//

		public Definition(
			boolean asXML,
			boolean asJSON)
		{
			super(NAME);
			
			this.asXML = asXML;
			this.asJSON = asJSON;
		}
		
		//
		// Access
		//
		
		public boolean isAsXML()
		{
			return asXML;
		}
		
		public boolean isAsJSON()
		{
			return asJSON;
		}
	}
}
