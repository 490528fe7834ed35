package com.alvitra.sef.network.http.server.utils;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Helper class for parsing multipart/form-data. All parts are parsed with org.apache.commons.fileupload library.
 * 
 */
public class MultipartFormDataHelper
{
	/**
	 * Request attribute key that caches parsed parts so the body, which can only be read once, is
	 * parsed a single time.
	 */
	public static String PARSED_MULTIPARTS = MultipartFormDataHelper.class.getName() + ".parsed.multiparts";

	/**
	 * Checks the content type.
	 * 
	 * @param request to check
	 * @return whether the request parts are multipart/form-data
	 */
	public static boolean isMultipartFormDataRequest(HttpServletRequest request)
	{
		String contentType = request.getContentType();
		// Prefix match so that content types carrying a boundary parameter still qualify.
		return contentType != null && contentType.startsWith("multipart/form-data");
	}

	/**
	 * Gets the parsed file items or null, if none have been parsed yet.
	 */
	public static List<FileItem> getMultiParts(HttpServletRequest request)
	{
		return (List<FileItem>)request.getAttribute(PARSED_MULTIPARTS);
	}

	/**
	 * Returns already parsed parts or parses multipart/form-data with default parameters from configuration. Throws
	 * IOException if an error occurred.
	 */
	public static List<FileItem> getOrParseMultiParts(HttpServletRequest request,
			HTTPAcceptorConfiguration configuration, int maxFilesCount) throws IOException
	{
		JettyAdvancedProperties.Properties properties = null;

		if (configuration != null)
			properties = JettyAdvancedProperties.build(configuration);

		return getOrParseMultiParts(request, properties, maxFilesCount);
	}

	private static List<FileItem> getOrParseMultiParts(HttpServletRequest request,
			JettyAdvancedProperties.Properties properties, int maxFilesCount) throws IOException
	{

		int maxDataSizeInMemory;
		// When configuration is absent the file size is unlimited and the container's default
		// temporary directory is used.
		int maxFileSize = -1;
		String tmpDirectory = null;

		if (properties != null)
		{
			maxDataSizeInMemory = properties.getIntProperty("jetstream.multipart.form.data.max.size.in.memory");
			maxFileSize = properties.getIntProperty("jetstream.multipart.form.data.max.size");
			tmpDirectory = properties.getStringProperty("jetstream.tmp.directory");
		}
		else
		{
			// Unboxing throws if the default property is missing or not an Integer.
			maxDataSizeInMemory = (Integer)JettyAdvancedProperties
					.getDefaultProperty("jetstream.multipart.form.data.max.size.in.memory");
		}

		return getOrParseMultiParts(request, maxDataSizeInMemory, maxFileSize, tmpDirectory, maxFilesCount);
	}

	/**
	 * Returns already parsed parts or parses multipart/form-data. Throws IOException if an error occurred.
	 */
	public static List<FileItem> getOrParseMultiParts(HttpServletRequest request, int maxPartSizeInMemory,
			int maxFileSize, String tmpDirectory, int maxFilesCount) throws IOException
	{
		List<FileItem> parts = getMultiParts(request);
		// Returns the cached list; later limits passed by the caller are ignored once parts have
		// been parsed.
		if (parts != null)
			return parts;

		parts = parseMultiParts(request, maxPartSizeInMemory, maxFileSize, tmpDirectory, maxFilesCount);
		// A null result, meaning the request is not multipart, is cached too, but a cached null
		// does not stop the next call from parsing again.
		request.setAttribute(PARSED_MULTIPARTS, parts);
		return parts;
	}

	private static List<FileItem> parseMultiParts(HttpServletRequest request, int maxPartSizeInMemory, int maxFileSize,
			String tmpDirectory, int maxFilesCount) throws IOException
	{
		// Returning null here lets callers pass any request through without checking its content
		// type first.
		if (!isMultipartFormDataRequest(request))
			return null;

		// Create a factory for disk-based file items
		CustomizedDiskFileItemFactory factory = new CustomizedDiskFileItemFactory();
		// maximum size that will be stored in memory
		factory.setSizeThreshold(maxPartSizeInMemory);
		// maximum count of files allowed
		factory.setMaxFilesCount(maxFilesCount);

		// A blank path is treated as unset rather than as the current directory.
		if (tmpDirectory != null && tmpDirectory.trim().length() > 0)
		{
			factory.setRepository(new File(tmpDirectory));
		}

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);

		// Zero or negative leaves the upload library's own file size limit in place.
		if (maxFileSize > 0)
			upload.setFileSizeMax(maxFileSize);

		try
		{
			// Parse the request
			return (List<FileItem>)upload.parseRequest(request);
		}
		catch (FileUploadException exception)
		{
			// The original exception is kept as the cause so the parse failure can be traced.
			throw new IOException("Failed to process request multipart/form-data. Cause: " + exception.getMessage(),
					exception);
		}
	}

	/**
	 * Removes any temporary multipart files associated to the request.
	 * 
	 * @param request
	 */
	public static void removeTemporaryMultiPartsFiles(HttpServletRequest request)
	{
		List<FileItem> items = getMultiParts(request);
		if (items != null)
		{
			for (FileItem item : items)
			{
				removeTemporaryMultiPartFile(item);
			}
			// Clears the cache so a later call does not hand back items whose temporary files were
			// already deleted.
			request.setAttribute(PARSED_MULTIPARTS, null);
		}
	}

	/**
	 * Removes any temporary file associated to the item.
	 * 
	 * @param item
	 */
	public static void removeTemporaryMultiPartFile(FileItem item)
	{
		// In-memory items and other FileItem types have no file on disk, so only stored
		// DiskFileItems are removed.
		if (item instanceof DiskFileItem && !item.isInMemory())
		{
			File file = ((DiskFileItem)item).getStoreLocation();
			if (file != null)
			{
				try
				{
					// The boolean result is ignored; a file that fails to delete is not reported,
					// and only thrown errors are logged.
					file.delete();
				}
				catch (Throwable exception)
				{
					Trace.logError(MultipartFormDataHelper.class,
							"Failed to remove tmp file '" + file.getAbsolutePath() + "'.");
					Trace.logException(MultipartFormDataHelper.class, exception, true);
				}
			}
		}
	}

}
