/*
 * Supplies commons-fileupload with file items that are held wholly in memory. Each item writes
 * into its own growable byte buffer, which refuses bytes beyond a per-item size limit. The factory
 * counts uploaded files across all its createItem calls and returns null once the file limit is
 * passed. Both limits come from the factory setters, and values of zero or below mean no limit.
 */
package com.alvitra.sef.network.http.server.utils;

import com.alvitra.Trace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemHeaders;

public class MemoryFileItemFactory implements FileItemFactory, Serializable
{
	public static class SerializableByteArrayOutputStream extends OutputStream implements Serializable
	{

		/**
		 * Starts at 10 KiB and doubles whenever it is full; size marks how many bytes are valid.
		 */
		private byte[] buff = new byte[10 * 1024];
		private int size = 0;
		private int maxFileSize;

		SerializableByteArrayOutputStream(int maxFileSize)
		{
			this.maxFileSize = maxFileSize;
		}

		/**
		 * Returns a copy trimmed to size, so callers cannot change the buffer.
		 */
		public byte[] get()
		{
			return Arrays.copyOf(buff, size);
		}

		/**
		 * Only the count is cleared; the allocated buffer keeps its capacity for later writes.
		 */
		public void reset()
		{
			size = 0;
		}

		public int size()
		{
			return size;
		}

		@Override
		public void write(int b) throws IOException
		{
			// The check runs before the byte is stored, so at most maxFileSize bytes are kept. For
			// example, with a limit of 3 the fourth write throws.
			if (maxFileSize > 0 && size >= maxFileSize)
			{
				throw new IOException("Max file size " + maxFileSize + " exceeded.");
			}

			if (size >= buff.length)
			{
				buff = Arrays.copyOf(buff, buff.length * 2); // realloc
			}
			buff[size++] = (byte)b;
		}
	}

	public static class MemoryFileItem implements FileItem
	{
		private String ctype;
		private String fname;
		private String oldfname;
		private String name;
		private boolean formfield;
		private SerializableByteArrayOutputStream data;
		private FileItemHeaders headers;

		/**
		 * Constructs memory implementation of file item.
		 * 
		 * @param contentType Content type mime type
		 * @param fieldName Form field parameter name
		 * @param fileName File name
		 * @param isFormField Whether the element is form field or not
		 * @param maxFileSize Max file size allowed
		 */
		public MemoryFileItem(String contentType, String fieldName, String fileName, boolean isFormField,
				int maxFileSize)
		{
			ctype = contentType;
			fname = fieldName;
			name = fileName;
			formfield = isFormField;
			data = new SerializableByteArrayOutputStream(maxFileSize);
		}

		@Override
		public void delete()
		{
			data.reset();
		}

		@Override
		public byte[] get()
		{
			return data.get();
		}

		@Override
		public String getContentType()
		{
			return ctype;
		}

		public void setContentType(String ctype)
		{
			this.ctype = ctype;
		}

		@Override
		public String getFieldName()
		{
			return fname;
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			// Reads the live buffer without copying, limited to the bytes written so far.
			return new ByteArrayInputStream(data.buff, 0, data.size);
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			return data;
		}

		@Override
		public long getSize()
		{
			return data.size();
		}

		@Override
		public String getString()
		{
			// Decodes the bytes with the platform default charset.
			return new String(get());
		}

		@Override
		public String getString(String encoding) throws UnsupportedEncodingException
		{
			return new String(get(), encoding);
		}

		@Override
		public boolean isFormField()
		{
			return formfield;
		}

		@Override
		public boolean isInMemory()
		{
			return true;
		}

		@Override
		public void setFieldName(String name)
		{
			fname = name;
		}

		public void setNewFieldName(String name)
		{
			// Keeps the previous name so getOldFieldName can report it; setFieldName does not
			// record it.
			oldfname = fname;
			fname = name;
		}

		public String getOldFieldName()
		{
			return oldfname;
		}

		@Override
		public void setFormField(boolean state)
		{
			formfield = state;
		}

		@Override
		public void write(File file) throws Exception
		{
			FileOutputStream fout = null;
			try
			{
				fout = new FileOutputStream(file);
				fout.write(get());
			}
			finally
			{
				if (fout != null)
				{
					fout.close();
				}
			}
		}

		@Override
		public FileItemHeaders getHeaders()
		{
			// Null until setHeaders is called.
			return headers;
		}

		@Override
		public void setHeaders(FileItemHeaders headers)
		{
			this.headers = headers;
		}
	}

	private int maxFileSize = -1;
	private int maxFilesCount = -1;
	/**
	 * Counts non-form items over every createItem call on this factory; no method here resets it.
	 */
	private int filesCount = 0;

	/**
	 * Sets the maximum file size allowed. The -1 parameter means unlimited file size.
	 * 
	 * @param maxFileSize Max file size
	 */
	public void setMaxFileSize(int maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	/**
	 * @return Gets the maximum file size allowed
	 */
	public int getMaxFileSize()
	{
		return maxFileSize;
	}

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
	public FileItem createItem(final String fieldName, final String contentType, final boolean isFormField,
			final String fileName)
	{
		if (!isFormField)
		{
			++filesCount;
			// Form fields are not counted. Example: with a limit of 2, the third file item raises
			// the count to 3, is logged and gets null. A limit of 0 or -1 disables the check.
			if (maxFilesCount > 0 && filesCount > maxFilesCount)
			{
				Trace.logError(this, "Max files count " + maxFilesCount + " reached.");
				return null;
			}
		}

		// Each item takes the factory's maxFileSize at creation, so a later change affects only
		// items created afterwards.
		return new MemoryFileItem(contentType, fieldName, fileName, isFormField, maxFileSize);
	}

}
