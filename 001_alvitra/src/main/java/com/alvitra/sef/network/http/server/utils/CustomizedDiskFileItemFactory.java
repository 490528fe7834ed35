package com.alvitra.sef.network.http.server.utils;

import com.alvitra.Trace;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Builds file items that are kept in memory up to the size threshold and in temporary files
 * beyond it, whose field may be renamed, and limits how many non-form-field items one factory
 * creates.
 */
public class CustomizedDiskFileItemFactory extends DiskFileItemFactory
{
	public static class CustomizedDiskFileItem extends DiskFileItem
	{
		private String oldFieldName;
		private String failure;

		/**
		 * @param failure when not null, the reason why the item can't take its content; writing
		 *            to it then fails with this message.
		 */
		public CustomizedDiskFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
				int sizeThreshold, File repository, String failure)
		{
			super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
			this.failure = failure;
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			// The upload parser reports an IOException here as a failed upload.
			if (failure != null)
				throw new IOException(failure);
			return super.getOutputStream();
		}

		public void setNewFieldName(String name)
		{
			// Keeps the previous name so it can be read back through getOldFieldName.
			oldFieldName = getFieldName();
			setFieldName(name);
		}

		public String getOldFieldName()
		{
			return oldFieldName;
		}
	}

	private int maxFilesCount = -1;
	/**
	 * Counts across every createItem call on this factory, which serves one request.
	 */
	private int filesCount = 0;

	/**
	 * Sets the maximum count of files allowed. The -1 parameter means unlimited count of files.
	 * 
	 * @param maxFilesCount Max count of files
	 */
	public void setMaxFilesCount(int maxFilesCount)
	{
		this.maxFilesCount = maxFilesCount;
	}

	/**
	 * @return Gets the maximum count of files allowed
	 */
	public int getMaxFilesCount()
	{
		return maxFilesCount;
	}

	@Override
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName)
	{
		String failure = null;
		if (!isFormField)
		{
			// Form fields are not counted toward the file limit.
			++filesCount;
			if (maxFilesCount > 0 && filesCount > maxFilesCount)
			{
				failure = "Max files count " + maxFilesCount + " reached.";
				Trace.logError(this, failure);
			}
		}

		CustomizedDiskFileItem item = new CustomizedDiskFileItem(fieldName, contentType, isFormField, fileName,
				getSizeThreshold(), getRepository(), failure);
		item.setDefaultCharset(getDefaultCharset());
		return item;
	}
}
