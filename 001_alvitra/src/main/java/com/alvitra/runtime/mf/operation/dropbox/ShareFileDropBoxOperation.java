/*
 * Implements SHARE FILE: it reads a path, an optional resource ID, a PUBLIC flag and an optional
 * absolute or relative expiry from the parsed statement, resolves the path against the
 * connection's current folder and shares that file. Before creating the shared resource it
 * confirms through the dropbox file system that the path exists and is a file, checks the caller's
 * access and rejects an explicit ID that is already in use. The new resource's ID is the command's
 * result, and the dropbox is identified from the connection rather than from the statement.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.dsl.AbstractDropBoxConnectionOperation;
import com.alvitra.sef.dropbox.dsl.DropBoxPathParameter;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.parameter.TimeUnitParameter;

import java.util.Calendar;

public class ShareFileDropBoxOperation extends AbstractDropBoxConnectionOperation
{
	public static final String NAME="share file";

	public static class Definition extends AbstractSLStatement
	{
		private DSLStatement statement;

		public Definition(DSLStatement statement)
		{
			super(NAME);
			this.statement=statement;
		}
	}

	public ShareFileDropBoxOperation()
	{
		super();
		createDSLSyntax(NAME);
		syntax.setAction("SHARE FILE")
			.addActionParameter(new DropBoxPathParameter("path", DropBoxAccessor.DropBoxPathNotation.FOLDERS));
		syntax.addModifier(new Modifier("AS")
				.addParameter(new IdentifierParameter("resource Id").setName("resourceId")).setRequired(false));
		syntax.addModifier(new Modifier("PUBLIC").setRequired(false));
		// At most one of EXPIRES ON (a date string) or EXPIRES IN (a number plus a time unit) can
		// be given; onInvoke checks expiresAt first.
		syntax.addModifier(new ChoiceModifier("EXPIRES_CHOICE").setRequired(false)
				.addModifier(new Modifier("EXPIRES ON")
						.addParameter(new StringParameter("expiration date").setName("expiresAt")))
				.addModifier(new Modifier("EXPIRES IN")
						.addParameter(new LongParameter("interval").setName("expiresIn"))
						.addParameter(new TimeUnitParameter().setName("expiresInTimeUnit"))));
		syntax.setDescription("Shares specified DropBox file and returns unique resource ID.\n"+
			"\n"+
			"URI for shared resource can be changed in API customizer:\n"+
			"\n"+
			"    alter acceptor HTTP.Default add rule AnyRule (externalURI='/myfiles/{+}', httpMethod='GET', returnCode='200', customizedUri='/dropbox/share/sampledropbox/uri{+}', customizedMethod='GET', redirect='false')\n"+
			"\n"+
			"or directly to file\n"+
			"\n"+
			"    alter acceptor HTTP.Default add rule AnyRule (externalURI='/myfile', httpMethod='GET', returnCode='200', customizedUri='/dropbox/share/sampledropbox/myfile', customizedMethod='GET', redirect='false')\n"+
			"\n"+
			"NOTE: also need to add realm for external URI\n"+
			"\n"+
			"Parameters:\n"+
			"\n"+
			"   path        - resource path in DropBox\n"+
			"   resourceId  - resource ID which will be shown to user or auto-generated\n"+
			"   public      - if specified then resources is available to registered users only otherwise to everyone\n"+
			"   expires on  - date when token expires in format yyyy-mm-dd hh:mm:ss.SSS\n"+
			"   expires in  - expiration interval since creation\n"+
			"");
		syntax.setExamples("share file myfolder/myfile.txt as 'myfile'\n"+
			"share file myfolder/myfile.txt expires on '2022-09-05 11:11:11.000'\n"+
			"share file myfolder/myfile.txt expires in 10 sec"
		);
		syntax.addTag("share");
	}

	/**
	 * Ignores the statement; the target is the dropbox the current connection is bound to.
	 */
	protected String getParameterName(DSLStatement statement)
	{
		return callable.getDropBoxName();
	}

	protected String getParameterNodeName(DSLStatement statement)
	{
		return callable.getDropBoxAccessor().getDropBox().getNodeName();
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new ShareFileDropBoxOperation.Definition(statement);
	}

	@Override
	protected SLResponse onInvoke(SLStatement definition, MFSession session, DropBoxConnectionService callable, DropBoxAccessor accessor) throws Exception {
		DSLStatement statement = ((ShareFileDropBoxOperation.Definition) definition).statement;

		String path = statement.getParameter("path").getValue();
		String resourceId = statement.<String>getParameter("resourceId").getValue();
		// PUBLIC selects the PUBLIC share method; without it the resource is created as SHARED.
		DropBoxSharedResources.DropBoxSharedResource.ShareMethod shareMethod = statement.existsModifier("PUBLIC") ?
				DropBoxSharedResources.DropBoxSharedResource.ShareMethod.PUBLIC :
				DropBoxSharedResources.DropBoxSharedResource.ShareMethod.SHARED;
		// Holds 0 when no expiry modifier is given, which the shared-file listing shows as
		// "never".
		Long[] expiresAt = { 0L };
		if (statement.existsParameter("expiresAt")) {
			Calendar calendar = DataspaceDateTime.getCalendar();
			// Parses the date string as a SQL timestamp in the configured timezone, converts it
			// through the dataspace calendar and stores the result divided by 1000.
			long convertedMilliseconds = DataspaceDateTime.convertMillisToCalendar(calendar,
					DataspaceDateTime.getSqlTimestampMilliseconds(statement.getParameter("expiresAt").getValue(), DataspaceDateTime.getTimezone().toString())) / 1000L;
			expiresAt[0] = convertedMilliseconds;
		} else if (statement.existsParameter("expiresIn")) {
			// Converts the interval to milliseconds with the parsed unit; e.g. "expires in 10 sec"
			// gives 10000 when the unit is seconds, which is added to the current clock.
			Long interval = TimeUnitParameter.parseValue(statement.getParameter("expiresInTimeUnit").getValue()).toMillis(Long.valueOf(statement.getParameter("expiresIn").getValue()));
			expiresAt[0] = System.currentTimeMillis() + interval;
		}
		String fullPath;
		// A relative path is joined to the session's current folder unless that folder is empty or
		// ".". For example, current folder "docs" and path "a.txt" are normalized as "docs/a.txt".
		if (DropBoxUtils.isEmptyOrDotPath(callable.getCurrentPath())) {
			fullPath = path;
		} else {
			fullPath = DropBoxUtils.normalizePath(callable.getCurrentPath() + "/" + path);
		}
		// The file system is opened as the session owner and closed right after the two checks; a
		// missing path or a folder stops the command before any access check or resource creation.
		try (FileSystem fileSystem = accessor.createFileSystem(session.getOwnerName(), DropBoxAccessor.DropBoxPathNotation.FOLDERS)) {
			if (!fileSystem.exists(fullPath))
				throw new DropBoxException("Specified path doesn't exist: " + fullPath);
			if (!fileSystem.isFile(fullPath))
				throw new DropBoxException("Specified path is not file: " + fullPath);
		}
		// The access check uses the resolved full path, so it applies to the actual file being
		// shared.
		DropBoxUtils.checkFullAccessAny(accessor.getDropBox(), session.getOwnerName(), fullPath, DropBoxAccessor.DropBoxPathNotation.FOLDERS);
		// Only an explicit ID is checked for collisions; a null ID is passed on, and the returned
		// ID is whatever the created resource holds.
		if (resourceId != null && accessor.getDropBox().getSharedResources().getResourceById(resourceId) != null)
			throw new DropBoxException("Resource with ID " + resourceId + " already exists.");
		DropBoxSharedResources.DropBoxSharedResource resource = accessor.createSharedResource(fullPath, resourceId, expiresAt[0], session.getOwnerName(), shareMethod);
		return new SLResponse(resource.getResourceId());
	}
}
