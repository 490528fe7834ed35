/*
 * Serves files and directory listings over HTTP for URL paths that map through configured aliases
 * onto local directories, and accepts multipart uploads into those directories. handle resolves
 * the target with getRealPath, which refuses any path that leaves its alias base. It then routes
 * GET and HEAD to handleGet and POST to handleUpload; after an upload that commits no error, the
 * request falls through to handleGet and answers with the directory listing. Uploads under a
 * ".tfcache" path go to a repository through processUploadToTFCache, and acceptor definitions go
 * through updateAcceptor; all other uploads are written to disk. init must run before any request,
 * because every path reads the context, configuration and directory it stores.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProvider;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.util.URIUtil;

/**
 * Takes a request only when its target resolves through an alias. An unresolved target is left
 * unhandled, and the wrapped handler is not called for it.
 */
public class DirectoryHandler extends HandlerWrapper
{
	/**
	 * Source of the acceptor manager and the semantic type cache used when acceptor uploads are
	 * recognised and applied.
	 */
	private RuntimeContext                  context;
	/**
	 * Supplies the URL-to-path alias map, the compression flag and the multipart parsing settings.
	 */
	private HTTPAcceptorConfiguration       configuration;
	/**
	 * Base directory that is prefixed to alias targets that are not absolute paths.
	 */
	private String                          htmlDirectory;
	/**
	 * Resolves content types from file extensions; one instance serves every request.
	 */
	private MimeTypes                       mimeTypes = new MimeTypes();

	/**
	 * Only stores the arguments; with no configuration set, getRealPath would fail on the first
	 * request.
	 */
	public void init(RuntimeContext context, HTTPAcceptorConfiguration configuration, String htmlDirectory)
	{
		this.context = context;
		this.configuration = configuration;
		this.htmlDirectory = htmlDirectory;
	}

	@Override
	public void handle(
				String 			target, 
				Request 		baseRequest, 
				HttpServletRequest 	request, 
				HttpServletResponse 	response) throws IOException, ServletException 
	{
		// Another handler has already answered this request.
		if (baseRequest.isHandled())
		{
			return;
		}
		// Null means there is no alias map, the first path segment is not an alias, or the
		// resolved path lies outside the alias base.
		String realPath = getRealPath(target);
		if (realPath == null)
		{
			return;
		}
		// We handle response
		baseRequest.setHandled(true);

		// Select method
		boolean skipContent = false;
		// sendError commits the response, so a failed upload ends here. A successful upload
		// continues to handleGet and returns the refreshed listing of the target directory.
		if (HttpMethod.POST.is(request.getMethod())) 
		{
			handleUpload(realPath, request, response);
			if (response.isCommitted())
			{
				return;
			}
		} 
		else if (HttpMethod.HEAD.is(request.getMethod())) 
		{
			// HEAD sends the same headers as GET but no body.
			skipContent = true;
		} 
		else if (!HttpMethod.GET.is(request.getMethod()))
		{
			// If it is not GET call super class and exit from handle.
			super.handle(target, baseRequest, request, response);
			return;
		}

		handleGet(realPath, request, response, skipContent);
	}

	/**
	 * A missing path gives 404 and an unreadable one gives 403; otherwise directories are listed
	 * and files are streamed.
	 */
	private void handleGet(String path, HttpServletRequest request, HttpServletResponse response, boolean skipContent) throws IOException
	{
		File file = new File(path);

		if (file.exists()) 
		{
			if (!file.canRead()) 
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			else if (file.isDirectory()) 
			{
				handleGetDirecotry(request, response, path);
			} 
			else 
			{
				handlerGetFile(request, response, file, skipContent);
			}
		} 
		else 
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private void handleGetDirecotry(HttpServletRequest request, HttpServletResponse response, String path) throws IOException
	{
		// The redirect makes the relative hrefs in the listing resolve inside the directory, for
		// example "/repository/lib" becomes "/repository/lib/".
		if (!request.getPathInfo().endsWith("/")) 
		{
			// Add trailing / to directory request
			String newPath = URIUtil.addPaths(request.getRequestURI(), "/");
			response.sendRedirect(response.encodeRedirectURL(newPath));
			return;
		}

		File directory = new  File(path);
		boolean isUploadFormNeeded = isUploadFormNeeded(request);
		// File.list returns null when the directory cannot be read, which is reported as 403 and
		// not as an empty listing.
		String[] names = directory.list();
		if (names == null) 
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Can't access " + request.getRequestURI());
			return;
		}

		// An empty path is shown as ".", an absolute path in its canonical form, and a relative
		// path as canonicalised by HTTPUtils.
		String title = "Index of " + (path.length() == 0 ? "." : (new File(path).isAbsolute() ? new File(path).getCanonicalPath()
								: HTTPUtils.canonicalizePath(path)));

		StringBuilder builder = new StringBuilder();

		builder.append("<head>");
		if (isUploadFormNeeded)
		{
			builder.append(getUploadFormStyle()).append("\n");
		}
		builder.append("</head><body><br>\n");
		builder.append("<h2>").append(title).append("</h2>\n");
		builder.append("<pre>\n");
		builder.append("Mode         Bytes    Last Changed    Name\n");
		builder.append("<hr>\n");

		// Sorts by String natural order, so names are case-sensitive and uppercase letters sort
		// first.
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
		{
			File file = new File(directory, names[i]);
			// Builds an ls-style mode column: "d" for a directory, "-" for a regular file, "?" for
			// anything else, then r, w and x as seen by this process.
			String fileType = file.isDirectory() ? "d" : (file.isFile() ? "-" : "?");
			String fileRead = file.canRead() ? "r" : "-";
			String fileWrite = file.canWrite() ? "w" : "-";
			String fileExec = file.canExecute() ? "x" : "-";
			// Right-aligns the size in 12 characters, for example 1234 gets eight leading spaces;
			// longer values are not cut.
			String fileSize = addSpaces(new DecimalFormat("#").format(file.length()), 12);
			String fileDate = addSpaces(HTTPUtils.lsDateStr(new Date(file.lastModified())), 14);
			String fileDirsuf = file.isDirectory() ? "/" : "";
			String fileSuf = file.isDirectory() ? "/" : "";

			// The href uses the encoded name while the link text shows the raw name; directories
			// get a trailing "/" in both.
			builder.append(fileType + fileRead + fileWrite + fileExec + "  " + fileSize + "  " + fileDate + "    <a href=\"" 
							+ HTTPUtils.encodeString(names[i]) + fileDirsuf + "\">" + names[i] + fileSuf + "</a>\n");
		}

		builder.append("<br>Total Entries: " + names.length).append("\n");
		builder.append("</pre>\n");
		if (isUploadFormNeeded)
		{
			builder.append(getUploadForm()).append("\n");
		}
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().println(SorServletCss.makeFullHtml(title, builder.toString()));
	}

	/**
	 * Streams one file, honours If-Modified-Since, and optionally gzips text content.
	 */
	private void handlerGetFile(HttpServletRequest request, HttpServletResponse response, File file, boolean skipContent) throws IOException
	{
		try
		{
			// Called only to see whether it throws; a path that cannot be canonicalised is
			// answered with 403.
			file.getCanonicalPath();
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden, exception:" + e);
			return;
		}

		// lastModified is 0 when the time is unknown, and then the conditional check is skipped.
		long lastModified = file.lastModified();
		if (lastModified > 0)
		{
			long ifModified = request.getDateHeader(HttpHeader.IF_MODIFIED_SINCE.asString());
			// Compares whole seconds because HTTP dates carry no milliseconds. A file changed at
			// 10:00:00.700 with a header of 10:00:00 gives equal seconds and a 304. getDateHeader
			// returns -1 when the header is absent.
			if (ifModified > 0 && (lastModified / 1000) <= (ifModified / 1000))
			{
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		}
		String contentType = getContentType(request, file);
		if (contentType != null) 
		{
			response.setContentType(contentType);
		}
		boolean doCompress = false;
		// Gzip is used only when the configuration enables it, the type starts with "text", and
		// the client's Accept-Encoding allows gzip.
		if (configuration.getCompressResponse() && (contentType != null) && contentType.startsWith("text") 
						&& (HTTPUtils.isGzipAccepted(request.getHeader("Accept-Encoding")) > 0))
		{
			response.setHeader("Content-Encoding", "gzip");
			doCompress = true;
		}

		// The length is set only when it matches the bytes sent, or on HEAD, which reports the
		// uncompressed file size.
		if (!doCompress || skipContent)
		{
			long fileLength = file.length();
			// setContentLength takes an int, so larger sizes are written as a header string.
			if (fileLength < Integer.MAX_VALUE)
			{
				response.setContentLength((int)fileLength);
			}
			else
			{
				response.setHeader("Content-Length", Long.toString(fileLength));
			}
		}
		response.setStatus(HttpServletResponse.SC_OK);
		if (skipContent)
		{
			return;
		}

		InputStream input = null;
		OutputStream output = doCompress ? new GZIPOutputStream(response.getOutputStream()) : response.getOutputStream();

		// Paths containing ".tfcache" are read through a tfcache URL inside a
		// SemanticObjectReferenceStore transaction instead of from disk.
		int tfcacheIndex = file.getPath().indexOf(".tfcache");
		try
		{
			if (tfcacheIndex != -1)
			{
				SemanticObjectReferenceStore.beginXact();
				tfcacheIndex = file.getPath().indexOf(File.separatorChar, tfcacheIndex);
				String pathInTFCache = file.getPath().substring(tfcacheIndex);
				// replaceAll takes a regex, so the separator is escaped; on Windows this turns
				// backslashes into forward slashes.
				pathInTFCache = pathInTFCache.replaceAll("\\" + File.separatorChar, "/");
				input = new URL("tfcache://" + pathInTFCache).openStream();
			}
			else
			{
				input = new FileInputStream(file);
			}
			HTTPUtils.copyStream(input, output);
		}
		catch (Throwable error)
		{
			// Setting the index to -1 after the abort stops the finally block from also committing
			// the transaction.
			if (tfcacheIndex != -1)
			{
				SemanticObjectReferenceStore.abortXactSafe();
				tfcacheIndex = -1;
			}
			// Every failure, including Errors, is rethrown as an IOException that carries only the
			// error's text.
			throw new IOException(error.toString());
		}
		finally
		{
			// A failed commit is only logged, so the content that was already sent stands.
			try
			{
				if (tfcacheIndex != -1)
				{
					SemanticObjectReferenceStore.commitXact();
				}
			}
			catch (Exception criticalError)
			{
				Trace.logError(this, "Can't end TFCache transaction: " + criticalError);
			}
			if (input != null)
			{
				input.close();
			}
			// finish writes the gzip trailer without closing the servlet stream.
			if (doCompress)
			{
				((GZIPOutputStream)output).finish();
			}
		}
	}

	/**
	 * Parses the multipart body and stores only the first part that is not a plain form field,
	 * then stops.
	 */
	private void handleUpload(String path, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		List<FileItem> items = null;
		try
		{
			items = MultipartFormDataHelper.getOrParseMultiParts(request, configuration, 1);
		}
		catch (Exception exception)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Failed to parse post request. Cause: " + exception.getMessage());
			return;
		}

		for (FileItem item : items)
		{
			if (item.isFormField())
			{
				continue; 
			}
			// The file name is appended directly to the canonicalised target path, using platform
			// separators.
			path = HTTPUtils.canonicalizePath(path);
			path = path.replace('/', File.separatorChar);
			// Only the bare file name is used, so the upload stays in the target directory
			path = path + new File(item.getName()).getName();
			File file = new File(path);
			File oldFile = null;
			// An existing file is backed up to "<name>.old" after any earlier backup is deleted.
			// Under acceptor URIs the delete still happens but no copy is made.
			if (file.exists())
			{
				oldFile = new File(path + ".old");
				if (oldFile.exists())
				{
					oldFile.delete();
				}
				if (getAcceptorType(request.getRequestURI()) == null)
				{
					try
					{
						FileIOUtils.copy(file, oldFile);
					}
					catch (Exception e)
					{
						Trace.logDebug(this, "Copying file to " + item.getName() + ".old failed");
					}
				}
			}
			// Targets under ".tfcache" go to the repository instead of disk; item.get loads the
			// whole upload into memory.
			int tfcacheIndex = path.indexOf(".tfcache");
			if (tfcacheIndex != -1)
			{
				processUploadToTFCache(request, response, item.getName(), item.get());
			}
			else
			{
				try
				{
					item.write(new File(path));
				}
				catch (Exception exception)
				{
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Failed to uppload file '" + path + "'. Cause: " + exception.getMessage());
					return;
				}
			}
			// Errors commit the response, so the backup is kept when the upload failed and deleted
			// when it succeeded.
			if (!response.isCommitted() && oldFile != null && oldFile.exists())
			{
				oldFile.delete();
			}
			// TODO Potential confusion, here we handle only first multi part file.
			break;
		}
	}

	/**
	 * Looks the type up by file name, then by request path info. The trace log file is forced to
	 * download, and the ".sco", ".sdo" and ".type" endings override both as XHTML. For example
	 * "text/html" becomes "text/html; charset=UTF-8", while a null type stays null and no content
	 * type is set.
	 */
	private String getContentType(HttpServletRequest request, File file)
	{
		String mime = mimeTypes.getMimeByExtension(file.getName());
		if (mime == null)
		{
			mime = mimeTypes.getMimeByExtension(request.getPathInfo());
		}
		// The trace log file is offered as a download.
		if (   TraceConfigurator.getInstance().getLogFile() != null
			&& file.getAbsolutePath().equals(TraceConfigurator.getInstance().getLogFile().getAbsolutePath()))
		{
			mime = "application/x-download";
		}
		String[] xmlEndings = { ".sco", ".sdo", ".type" };
		String name = file.getName();

		for (String xmlEnding : xmlEndings) 
		{
			if (name.endsWith(xmlEnding))
			{
				mime = "application/xhtml+xml";
				break;
			}
		}
		if ((mime != null) && (mime.indexOf(";charset=") == -1))
		{
			mime += "; charset=UTF-8";
		}
		return mime;
	}

	/**
	 * Uses the first path segment as the alias key. For "/docs/a/b.html" the key is "docs" and the
	 * rest is "/a/b.html". A relative alias "web" then yields htmlDirectory + "/web/a/b.html". For
	 * "/docs" alone the rest is empty and the alias directory itself is returned.
	 */
	private String getRealPath(String path)
	{
		if (configuration.getUrlToPathAliases() != null)
		{
			int index = path.indexOf('/', 1);
			if (index == -1) index = path.length();
			String realPath = (String)configuration.getUrlToPathAliases().get(path.substring(1, index));
			path  = path.substring(index);
			if (realPath != null)
			{
				String basePath = realPath;
				realPath += path;
				if (!new File(realPath).isAbsolute())
				{
					realPath = htmlDirectory + "/" + realPath;
					basePath = htmlDirectory + "/" + basePath;

				}
				realPath = realPath.replace('/', File.separatorChar);
				basePath = basePath.replace('/', File.separatorChar);
				if (!isInsideDirectory(basePath, realPath))
				{
					return null;
				}
				return realPath;
			}
		}
		return null;
	}

	/**
	 * normalize removes ".." segments before the check, so "/base/sub/../../etc" becomes "/etc"
	 * and is refused. Path.startsWith compares whole name elements, so "/base2" is not inside
	 * "/base". Any exception counts as outside.
	 */
	private boolean isInsideDirectory(String basePath, String path)
	{
		try
		{
			java.nio.file.Path base = new File(basePath).toPath().toAbsolutePath().normalize();
			java.nio.file.Path target = new File(path).toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch (Exception e)
		{
			return false;
		}
	}

// Upload handling
	private boolean isUploadFormNeeded(HttpServletRequest request)
	{
		// The upload form appears only under "/repository/"; index 12 is the first character after
		// that prefix, where the artifact category name must start.
		String uri = request.getRequestURI();
		if (uri.startsWith("/repository"))
		{
			int index = "/repository".length() + 1;
			return uri.startsWith("clients", index)
							 || uri.startsWith("jdbc", index)
							 || uri.startsWith("services", index)
							 || uri.startsWith("transports", index)
							 || uri.startsWith("ext", index)
							 || uri.startsWith("lib", index)
							 || isAcceptorUri(uri);
		}
		return false;
	}

	/**
	 * Derives each factory's type by dropping the 15 characters of "AcceptorFactory" and
	 * lowercasing the rest, for example "HTTPAcceptorFactory" gives "http". The URI's first
	 * segment is then skipped, and the rest is matched against
	 * "objects/sys/network/acceptors/<type>". Names no longer than that suffix are ignored.
	 */
	private String getAcceptorType(String uri)
	{
		List<String> registeredFactories = context.getAcceptorManager().listRegisteredFactories();
		int dirIndex = uri.indexOf('/', 1) + 1;
		for (String registeredFactory : registeredFactories)
		{
			int l = registeredFactory.length() - "AcceptorFactory".length();
			String factoryType = l > 0 ? registeredFactory.substring(0, l).toLowerCase() : null;
			if (factoryType != null && uri.startsWith("objects/sys/network/acceptors/" + factoryType,dirIndex))
			{
				return factoryType;
			}
		}
		return null;
	}

	private boolean isAcceptorUri(String uri)
	{
		return getAcceptorType(uri) != null;
	}

	/**
	 * Requires a session and a fabric connection, then picks the action from the URI's second
	 * segment. Archives under "lib" are replaced; archives under "ext" cannot be overwritten.
	 * Every other upload is deserialized from XML and stored by removing any entry with the same
	 * name and type and saving the new one.
	 */
	protected void processUploadToTFCache(
							HttpServletRequest   request,
							HttpServletResponse  response,
							String               fileName,
							byte[]               fileData) throws IOException 
	{
		HttpSession session = request.getSession();
		if (session == null)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "User not authorized or session expired.");
			return;
		}
		HTTPServerFabricConnection fabricConnection = FabricConnectionsProvider.getConnectionFromRequest(request);
		if (fabricConnection == null)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "User not authorized or session expired.");
			return;
		}
		Object dataObject = null;
		try
		{
			RepositoryAccessor accessor = fabricConnection.getRepositoryAccessor();
			String uri = request.getRequestURI();
			// Skips the first segment, so for "/repository/jdbc/x" the comparisons start at
			// "jdbc".
			int dirIndex = uri.indexOf('/', 1) + 1;
			if (uri.startsWith("lib", dirIndex))
			{
				if (accessor.existsArchive(fileName))
				{
					accessor.removeArchive(fileName);
				}
				accessor.addArchive(fileName, fileData);
			}
			else if (uri.startsWith("ext", dirIndex))
			{
				if (accessor.existsExtensionArchive(fileName))
				{
					throw new ServletException("Extension archive '" + fileName + "' already exist and can not be overwritten.");
				}
				accessor.addExtensionArchive(fileName, fileData);
			}
			else
			{
				dataObject = HTTPUtils.getXmlSerializer().deserialize(fileData);
				if (uri.startsWith("clients", dirIndex))
				{
					if (!(dataObject instanceof ClientFactory))
					{
						throw new ServletException("Wrong Client Factory file: " + fileName);
					}
					ClientFactory factory = (ClientFactory) dataObject;
					String name = factory.getFactoryName();
					String type = factory.getFactoryType();
					if (accessor.existsClientFactory(name, type))
					{
						accessor.removeClientFactory(name, type);
					}
					accessor.saveClientFactory(factory);
				}
				else if (uri.startsWith("jdbc", dirIndex))
				{
					if (!(dataObject instanceof JDBCFactory))
					{
						throw new ServletException("Wrong JDBC Factory file: " + fileName);
					}
					JDBCFactory factory = (JDBCFactory) dataObject;
					String name = factory.getFactoryName();
					String type = factory.getFactoryType();
					if (accessor.existsJDBCFactory(name, type))
					{
						accessor.removeJDBCFactory(name, type);
					}
					accessor.saveJDBCFactory(factory);
				}
				else if (uri.startsWith("transports", dirIndex))
				{
					if (!(dataObject instanceof TransportFactory))
					{
						throw new ServletException("Wrong Transport Factory file: " + fileName);
					}
					TransportFactory factory = (TransportFactory) dataObject;
					String name = factory.getFactoryName();
					String type = factory.getFactoryType();
					if (accessor.existsTransportFactory(name, type))
					{
						accessor.removeTransportFactory(name, type);
					}
					accessor.saveTransportFactory(factory);
				}
				else if (uri.startsWith("services", dirIndex))
				{
					if (!(dataObject instanceof ServiceConfigurationObject))
					{
						throw new ServletException("Wrong Service Configuration file: " + fileName);
					}
					ServiceConfigurationObject sco = (ServiceConfigurationObject) dataObject;
					String name = sco.getServiceName();
					String type = sco.getServiceType();
					if (accessor.existsServiceConfiguration(name, type))
					{
						accessor.removeServiceConfiguration(name, type);
					}
					accessor.saveServiceConfiguration(sco);
				}
				else if (isAcceptorUri(uri))
				{
					updateAcceptor(uri, dataObject);
				}
				else
				{
					throw new ServletException("Upload is supported only for: Client Factory (/clients), JDBC Factory (/jdbc),"
									+ " Transport Factory (/transports) and Service Configuration (/services)");
				}
			}
		}
		catch (ServletException exception)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
		}
		catch (Exception exception)
		{
			if (dataObject == null)
			{
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "XML deserialization failed for file: " + fileName);
			}
			else
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
			}
		}
	}

	/**
	 * Checks in order that the URI names an acceptor type, that the object is an Acceptor, that
	 * the factory exists and that it supports the object's semantic type. Only then does it
	 * initialise the acceptor and save it.
	 */
	private void updateAcceptor (String uri, Object acceptorObject) throws ServletException
	{
		String acceptorType = getAcceptorType(uri);
		if (acceptorType == null)
		{
			throw new ServletException("Uri is not acceptor uri.");
		}
		if (!(acceptorObject instanceof Acceptor))
		{
			throw new ServletException("Provided file is not acceptor.");
		}
		AcceptorFactory factory = context.getAcceptorManager().lookupFactory(acceptorType.toUpperCase() + "AcceptorFactory");
		if (factory == null)
		{
			throw new ServletException("Factory for acceptor type '" + acceptorType + "' doesn't exist.");
		}

		SemanticType acceptorSemanticType = context.getSemanticTypeCache().lookupSemanticClass(acceptorObject.getClass());
		if (acceptorSemanticType == null)
		{
			Trace.logError(this, "Semantic type for provided acceptor '" + acceptorObject.getClass() + "' doesn't exist.");
			throw new ServletException("Invalid acceptor provided. Semantic type for provided acceptor doesn't exist.");
		}

		if (!factory.listSupportedModels().contains(acceptorSemanticType.getTypeName()))
		{
			throw new ServletException("Invalid acceptor provided. Acceptor model is not supported by factory " 
							+ factory.getName() + ".");
		}
		Acceptor acceptor = (Acceptor) acceptorObject;
		try
		{
			acceptor.init(context);
		}
		catch (Exception exception)
		{
			Trace.logError(this, "Initialization of acceptor failed. Cause: " + exception.getMessage());
			throw new ServletException("Initialization of acceptor failed.");
		}

		// The previous acceptor with the same name is read before saving so that it can be saved
		// back if the save fails; a failed restore is only logged.
		Acceptor oldAcceptor = factory.lookupAcceptor(acceptor.getName());
		try
		{
			factory.saveAcceptor(acceptor);
		}
		catch (Exception exception)
		{
			String error = "Saving new acceptor failed. Cause: " + exception.getMessage(); 
			Trace.logError(this, error);
			try
			{
				factory.saveAcceptor(oldAcceptor);
			}
			catch (Exception e)
			{
				Trace.logError(this, "Restoring of old acceptor failed. Cause: " + e.getMessage());
			}
			throw new ServletException(error);
		}
	}

	/**
	 * Left-pads with spaces up to the given width; strings already that long are returned
	 * unchanged.
	 */
	private String addSpaces(String str, int length)
	{
		while (str.length() < length) 
		{
			str = " " + str;
		}
		return str;
	}


	/**
	 * Places the visible text field and Browse button under a file input with opacity 0 and a
	 * higher z-index, so clicks on the visible controls reach the real file input.
	 */
	private String getUploadFormStyle()
	{
		return "<style type=\"text/css\">\n"
		+"#FileUpload\n"
		+"{\n"
		+"position:relative;\n"
		+"}\n"
		+"#BrowserVisible\n"
		+"{\n"
		+"    position: absolute;\n"
		+"    top: 0px;\n"
		+"    left: 0px;\n"
		+"    z-index: 1;\n"
		+"    height:20px;\n"
		+"    width:340px;\n"
		+"}\n"
		+"#FileField\n"
		+"{\n"
		+"    width:260px;\n"
		+"    height:20px;\n"
		+"    border:solid 1px #000;\n"
		+"}\n"
		+"#BrowserHidden\n"
		+"{\n"
		+"    position:relative;\n"
		+"    width:340px;\n"
		+"    height:20px;\n"
		+"   text-align: right;\n"
		+"   -moz-opacity:0;\n"
		+"    filter:alpha(opacity: 0);\n"
		+"    opacity: 0;\n"
		+"    z-index: 2;\n"
		+"}\n"
		+"</style>\n";

	}
	/**
	 * The form has no action attribute, so it posts to the listed directory's own URL, which
	 * handle sends to handleUpload; onchange copies the chosen file name into the visible text
	 * field.
	 */
	private String getUploadForm()
	{
		return "<hr>\n"
		+ "<h4>Configuration Artifact Upload</h4>\n"
		+ "<div id=\"FileUpload\">\n"
		+ "  <form method=\"post\" enctype=\"multipart/form-data\">\n"
		+ "    <table><tr>\n"
		+ "      <td><input type=\"file\" name=\"name\" id=\"BrowserHidden\" onchange=\"getElementById('FileField').value = getElementById('BrowserHidden').value;\"></td>\n"
		+ "      <td><input type=\"submit\" value=\"Upload\" class='" + SorServletCss.DEPLOY_BUTTON_STYLE + "'></td>\n"
		+ "    </tr></table>\n"
		+ "  </form>\n"
		+ "  <div id=\"BrowserVisible\">\n"
		+ "    <table><tr>\n"
		+ "      <td><input type=\"text\" id=\"FileField\"/></td><td>&nbsp;</td>\n"
		+ "      <td><input type=\"button\" value=\"Browse\"/ class='" + SorServletCss.DEPLOY_BUTTON_STYLE + "'></td>\n"
		+ "    </tr></table>\n"
		+ "  </div>\n"
		+ "</div>\n"; 
	}
}
