/*
 * Implements LIST SHARED FILES for the dropbox bound to the current connection and returns one row
 * per shared resource the caller may see. onInvoke takes the dropbox from the accessor and passes
 * its shared resources to the static listSharedFiles, which applies the visibility rule and
 * formats the dates and URLs.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.dsl.AbstractDropBoxConnectionOperation;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.sql.SQLException;
import java.util.List;

public class ListSharedFilesDropBoxOperation extends AbstractDropBoxConnectionOperation
{
	public static final String NAME="list shared files";

	public static class Definition extends AbstractSLStatement
	{
		private DSLStatement statement;

		public Definition(DSLStatement statement)
		{
			super(NAME);
			this.statement=statement;
		}
	}

	public ListSharedFilesDropBoxOperation()
	{
		super();
		createDSLSyntax(NAME);
		syntax.setAction("LIST SHARED FILES");
		syntax.setDescription("Returns list of shared files in this DropBox.");
		syntax.addTag("share");
	}

	/**
	 * Ignores the statement and names the dropbox the connection is bound to.
	 */
	protected String getParameterName(DSLStatement statement)
	{
		return callable.getDropBoxName();
	}

	/**
	 * The node comes from the connection's accessor, so the command always targets the dropbox's
	 * own host node.
	 */
	protected String getParameterNodeName(DSLStatement statement)
	{
		return callable.getDropBoxAccessor().getDropBox().getNodeName();
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new ListSharedFilesDropBoxOperation.Definition(statement);
	}

	@Override
	protected SLResponse onInvoke(SLStatement statement, MFSession session, DropBoxConnectionService callable, DropBoxAccessor accessor) throws Exception
	{
		DropBox dropBox = accessor.getDropBox();
		// An accessor without a dropbox ends the command with an error rather than an empty list.
		if (dropBox == null) {
			throw new Exception("Specified dropbox doesn't exist.");
		}

		return new SLResponse(listSharedFiles(dropBox.getSharedResources().getResources(), dropBox, getRuntimeContext(), session));
	}

	/**
	 * Public and static so other code can build the same row set from any resource list; it reads
	 * only its arguments.
	 */
	public static RowSet listSharedFiles(List<DropBoxSharedResources.DropBoxSharedResource> resources, DropBox dropBox, RuntimeContext runtimeContext, MFSession session) throws SQLException
	{
		RowSet rowSet=new RowSet(new RowMetaData()
			.addColumn("Path",String.class)
			.addColumn("Resource ID",String.class)
			.addColumn("Share Method",String.class)
			.addColumn("Owner",String.class)
			.addColumn("Expires",String.class)
			.addColumn("Created",String.class)
			.addColumn("URL",String.class)
		);

		// The dropbox owner and administrators see every resource; other users see only those
		// whose username matches theirs, ignoring case.
		boolean isOwner = DropBoxUtils.isOwner(dropBox, session.getOwnerName());
		boolean isAdmin = DropBoxUtils.isAdmin(runtimeContext, session.getOwnerName());

		for (DropBoxSharedResources.DropBoxSharedResource resource: resources) {
			if (isOwner || isAdmin || resource.getUsername().equalsIgnoreCase(session.getOwnerName())) {
				rowSet.addToRowSet(new Object[]{
					resource.getPath(),
					resource.getResourceId(),
					resource.getShareMethod().name(),
					resource.getUsername(),
					resource.getExpiresAt() > 0 ? DataspaceDateTime.trimMills(formatDateMillis(resource.getExpiresAt())) : "never",
					DataspaceDateTime.trimMills(formatDateMillis(resource.getCreatedAt())),
					DropBoxSharedResources.buildSharedResourceUrl(dropBox.getName(), resource)
				});
			}

		}
		return rowSet;
	}
}
