/*
 * Implements a command that reports on one shared file of the connected drop box, looked up either
 * by resource ID or by path. The constructor declares a choice between the two forms.
 * convertDslToSl wraps the parsed statement in a Definition, and onInvoke reads it back. By ID, it
 * checks permission and builds a two-column Property/Value row set from the stored resource record
 * plus a live look at the file system. By path, it turns every resource ID registered for that
 * path into its record and passes the list to the listing helper of
 * ListSharedFilesDropBoxOperation.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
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
import com.alvitra.sef.dropbox.dsl.DropBoxPathParameter;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

public class DescribeSharedFileDropBoxOperation extends AbstractDropBoxConnectionOperation {
	
	public static final String NAME = "describe shared file";
	
	public DescribeSharedFileDropBoxOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("DESCRIBE SHARED FILE")
				.addModifier(new ChoiceModifier("FILE_CHOICE")
						.addModifier(new Modifier("BY RESOURCE ID")
								.addParameter(new IdentifierParameter("resource Id").setName("resourceId")
										.setCompletionAdviser(new UnshareFileDropBoxOperation.SharedFileResoucesIdCompleter())))
						.addModifier(new Modifier("BY PATH").addParameter(
								new DropBoxPathParameter("resource path").setName("resourcePath")
										.setEndDelimiterToCommandEnd())));

		syntax.setDescription(
				"Describes shared file corresponding to specified resource ID or specified path.");
		
		syntax.addTag("share");
	}
	
	/**
	 * The statement argument is not read; the name always comes from the connection service held
	 * in callable.
	 */
	protected String getParameterName(DSLStatement dslStatement) {
		return callable.getDropBoxName();
	}

	protected String getParameterNodeName(DSLStatement dslStatement) {
		return callable.getDropBoxAccessor().getDropBox().getNodeName();
	}
	
	/**
	 * Carries the parsed statement from convertDslToSl to onInvoke, which reads the private field
	 * directly because it is nested in the same class.
	 */
	public static class Definition extends AbstractSLStatement {
		private DSLStatement statement;

		public Definition(DSLStatement statement) {
			super(NAME);
			this.statement = statement;
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(dslStatement);
	}

	@Override
	protected SLResponse onInvoke(SLStatement slStatement, MFSession mfSession,
			DropBoxConnectionService callable, DropBoxAccessor accessor) throws Exception {
		Definition definition = (Definition) slStatement;
		DSLStatement dslStatement = definition.statement;

		// Only one form of the choice is given, and the branch below treats a null resourceId as
		// the BY PATH form.
		String resourceId = dslStatement.getParameter("resourceId").getValue();
		String resourcePath = dslStatement.getParameter("resourcePath").getValue();

		DropBox dropBox = accessor.getDropBox();

		// Ownership is judged against this drop box and admin rights against the runtime context,
		// both for the session owner.
		boolean isOwner = DropBoxUtils.isOwner(dropBox, mfSession.getOwnerName());
		boolean isAdmin = DropBoxUtils.isAdmin(getRuntimeContext(), mfSession.getOwnerName());

		if (resourceId != null) {
			DropBoxSharedResources.DropBoxSharedResource resource = dropBox.getSharedResources().getResourceById(resourceId);

			// A missing resource and a denied caller get the same message, so the two cases look
			// alike to the caller. Access is allowed to the owner, an admin, or the user the
			// resource is recorded under, with a case-insensitive name match.
			if ((resource == null)
					|| !(isOwner || isAdmin || resource.getUsername().equalsIgnoreCase(mfSession.getOwnerName()))) {
				throw new DropBoxException("Resource with ID " + resourceId + " not found or no permissions.");
			}

			RowSet rowSet = new RowSet(new RowMetaData()
				.addColumn("Property", String.class)
				.addColumn("Value", String.class));
			
			rowSet.addToRowSet(new Object[] {"Resource Path", resource.getPath()});
			rowSet.addToRowSet(new Object[] {"Resource ID", resource.getResourceId()});
			rowSet.addToRowSet(new Object[] {"Share Method", resource.getShareMethod().name()});
			rowSet.addToRowSet(new Object[] {"Username", resource.getUsername()});				
			// Any expiry of zero or less is shown as "never"; a positive value is formatted and
			// then trimmed of milliseconds.
			rowSet.addToRowSet(new Object[] {"Expires On", 
					resource.getExpiresAt() > 0 ? DataspaceDateTime.trimMills(formatDateMillis(resource.getExpiresAt())) : "never"});
			rowSet.addToRowSet(new Object[] {"Created On", DataspaceDateTime.trimMills(formatDateMillis(resource.getCreatedAt()))});
			rowSet.addToRowSet(new Object[] {"URL", DropBoxSharedResources.buildSharedResourceUrl(dropBox.getName(), resource)});

			// The file system is opened as the session owner with folder path notation, and
			// try-with-resources closes it once the existence and size rows are added.
			try (FileSystem fileSystem = accessor.createFileSystem(mfSession.getOwnerName(), 
					DropBoxAccessor.DropBoxPathNotation.FOLDERS)) {
				if (fileSystem.exists(resource.getPath())) {
					rowSet.addToRowSet(new Object[] {"File Exists", "true"});
					FileInfo info = fileSystem.getInfo(resource.getPath());
					// The raw byte count is converted to whatever size unit SizeUnit judges best
					// for display.
					rowSet.addToRowSet(new Object[] {"File Size", 
							SizeUnit.convertToBestFractional(info.getSize(), SizeUnit.BYTES)});
				} else {
					rowSet.addToRowSet(new Object[] {"File Exists", "false"});
				}
			}

			return new SLResponse(rowSet);
		} else {
			// Every ID registered for the path is mapped back to its record through the same
			// shared-resources object before listing.
			List<DropBoxSharedResources.DropBoxSharedResource> resources = dropBox.getSharedResources().getResourceIdsByPath(resourcePath)
					.stream()
					.map(id -> dropBox.getSharedResources().getResourceById(id))
					.collect(Collectors.toList());
			
			return new SLResponse(ListSharedFilesDropBoxOperation.listSharedFiles(resources, dropBox, getRuntimeContext(), mfSession));
		}
	}
}
