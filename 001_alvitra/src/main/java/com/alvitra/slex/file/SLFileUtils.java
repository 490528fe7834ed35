package com.alvitra.slex.file;

import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * An object of this class is used to perform alvitraLink file transfer related operations between a client and a memberlet.
 * Files can be created from a byte[] array or an input stream, read into a byte[] array or an output stream,
 * and directories can be created, listed and deleted. Filesystem metadata operations (file info, list, copy,
 * move, rename, owner and permissions) are raised as file messages against the alvitraLink server.
 */
public class SLFileUtils {

	private SLFileMessageRaiser raiser;
	private String filename;
	private int transferBufferSize;
	private boolean verbose = true;
	
	/**
	 * Create alvitraLink file stream to perform file based operations on given filename against the raiser server.
	 * @param raiser the server to raise file operations through.
	 * @param filename the name of the file the file stream connects to.
	 * @param transferBufferSize the number of bytes to transfer to/from the addressed alvitraLink server.
	 */
	public SLFileUtils( SLFileMessageRaiser raiser, String filename, int transferBufferSize ) {
		this.raiser						=	raiser;
		this.filename					=	filename;
		this.transferBufferSize			=	transferBufferSize;
	}
	
	/**
	 * Returns the name of the file that this file stream connects to.
	 * @return the name of the file that this file stream connects to.
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Set the name of the file that this alvitraLink file stream connects to.
	 * @param filename the name of the file that this alvitraLink file stream connects to. 
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	/**
	 * Returns the transfer buffer size to be used for this stream.
	 * @return the transfer buffer size to be used for this stream.
	 */
	public int getTransferBufferSize() {
		return transferBufferSize;
	}

	/**
	 * Create, or replace if a file with the same name exists, the file stream
	 * name with the specified content.
	 * @param content the content of the file to be created as a byte[] array.
	 * @param overwrite if true then replace any file with the specified name,
	 * otherwise throw an exception.
	 * @throws IOException thrown if an error occurs creating or writing the file.
	 * @see #createFile(InputStream, boolean)
	 */
	public void createFile(byte[] content, boolean overwrite)
			throws IOException {
		createFile(filename, content, overwrite);
	}

	/**
	 * Create a new file with the specified filename containing the specified stream of contents.
	 * If overwrite == false then create the file with filename only if it
	 * doesn't already exist.
	 * If overwrite == true then create the file, if it doesn't exist. If the file
	 * with that name already exists, then truncate it.
	 * This call will read the content stream until it reaches EOF (end of file).
	 * @param content the input stream containing the content for the created file.
	 * @see InputStream#available() For the value that the contents size will be set to.
	 * @param overwrite if true then replace any file with the specified name, otherwise throw an exception.
	 * @throws IOException IOException is thrown if a possible connectivity problem exists with
	 * the StreamcapeLink Server, or an error occurs reading the content.
	 */
	public void createFile(InputStream content, boolean overwrite)
			throws IOException {
		createFile(filename, content, overwrite);
	}

	/**
	 * Create a new file with the specified filename containing the specified stream of contents.
	 * If overwrite == false then create the file with filename only if it
	 * doesn't already exist.
	 * If overwrite == true then create the file, if it doesn't exist. If the file
	 * with that name already exists, then truncate it.
	 * @param contentSize the number of bytes from in that will be written to the new created file.
	 * @param content the input stream containing the content for the created file.
	 * @param overwrite if true then replace any file with the specified name, otherwise throw an exception.
	 * @throws IOException IOException is thrown if a possible connectivity problem exists with
	 * the StreamcapeLink Server, or an error occurs reading the content.
	 */
	public void createFile(InputStream content, long contentSize, boolean overwrite)
			throws IOException {
		createFile(filename, content, contentSize, overwrite);
	}

	/**
	 * Create a new file with the specified filename containing the specified content.
	 * If overwrite == false then create the file with filename only if it
	 * doesn't already exist.
	 * If overwrite == true then create the file, if it doesn't exist. If the file
	 * with that name already exists, then truncate it.
	 * @param filename the filename of the file to be created.
	 * @param content the content in a byte[] array for the created file.
	 * @param overwrite if true then replace any file with the specified name, otherwise throw an exception.
	 * @throws IOException IOException is thrown if a possible connectivity problem exists with
	 * the StreamcapeLink Server.
	 */
	public void createFile(String filename, byte[] content, boolean overwrite)
			throws IOException {
		// ByteArrayInputStream is built before the null check. A null content therefore fails
		// here, before the size expression is reached.
		createFile(filename, new ByteArrayInputStream(content),
				(content == null? 0 : content.length),
				overwrite);
	}

	/**
	 * Create a new file with the specified filename containing the specified stream of contents.
	 * If overwrite == false then create the file with filename only if it
	 * doesn't already exist.
	 * If overwrite == true then create the file, if it doesn't exist. If the file
	 * with that name already exists, then truncate it, and open the file.
	 * This call will read the content stream until it reaches EOF (end of file).
	 * @param filename the filename of the file to be created.
	 * @param content the input stream containing the content for the created file.
	 * @param overwrite if true then replace any file with the specified name, otherwise throw an exception.
	 * @throws IOException IOException is thrown if a possible connectivity problem exists with
	 * the StreamcapeLink Server, or an error occurs reading the content.
	 */
	public void createFile(String filename, InputStream content, boolean overwrite)
			throws IOException {
		// -1 means the size is unknown: it is taken from available() and the stream is read to
		// EOF.
		createFile(filename, content, -1, overwrite);
	}

	/**
	 * Create a new file with the specified filename containing the specified stream of contents.
	 * If overwrite == false then create the file with filename only if it
	 * doesn't already exist.
	 * If overwrite == true then create the file, if it doesn't exist. If the file
	 * with that name already exists, then truncate it, and open the file.
	 * The number of bytes of the contents stream in is specified in contentSize.
	 * If contentSize == -1, then the file size is taken from available() and the content
	 * stream is read until it reaches EOF.
	 * If an error occurs while writing, the output stream is marked as in error before the exception is rethrown.
	 * @param filename the filename of the file to be created.
	 * @param content the input stream containing the content for the created file.
	 * @param contentSize the number of bytes from content to write, or -1 to read until EOF.
	 * @param overwrite if true then replace any file with the specified name, otherwise throw an exception.
	 * @throws IOException IOException is thrown if a possible connectivity problem exists with
	 * the StreamcapeLink Server, or an error occurs reading the content.
	 */
	public void createFile(String filename, InputStream content, long contentSize,
			boolean overwrite)
			throws IOException {
		// Declared outside the try so the catch can mark the stream as in error and the finally
		// can close it; it stays null if creating the stream throws.
		SLFileOutputStream out = null;
		
		try {
			out = createSLFileOutputStream( filename );
			// The size is set before open or create, so the server learns the expected length up
			// front. With -1 it falls back to available(), which reports only what can be read
			// without blocking and may be less than the full stream.
			out.setFileSize( (contentSize == -1? content.available() : contentSize) );
		
			// With overwrite the stream is opened, which replaces an existing file. Without it the
			// stream is created, which fails if the file already exists.
			if( overwrite ) 
				out.open();
			else
				out.create();
			
			// A null content still creates the file, at the size given: zero when the byte[]
			// overload is passed null.
			if(content != null) {
				byte[] buffer = new byte[transferBufferSize];
				int numRead = 0;
				
				// A contentSize of 0 stops the loop before any read. A negative size reads full
				// buffers until EOF. A positive size caps each read at what remains, so no bytes
				// past contentSize are consumed. For example, 12 MB with a 5 MB buffer reads 5, 5,
				// then 2.
				while((contentSize != 0) && (numRead = content.read(buffer, 0, 
			         ((contentSize < 0) || (contentSize > transferBufferSize)? transferBufferSize : (int)contentSize))) > 0) {
					
					// Only a known size counts down. A -1 size must stay negative so the loop
					// keeps reading until EOF.
					if( contentSize > 0 )
						contentSize -= numRead;
					out.write(buffer, 0, numRead);
				}
			}
		} catch(IOException e) {
			// The stream is flagged as in error before close in the finally, so close can tell a
			// failed transfer from a complete one.
			if(out != null)
				out.setError();
			throw e;
		} finally {
			if( out != null )
				out.close();
		}
	}

	/**
	 * Gets the content of the file pointed to by this file stream as a byte[] array.
	 * @return the contents of the file as a byte[] array.
	 * @see #getFileContent(String)
	 * @see #readFile(OutputStream)
	 * @see #readFile(String, OutputStream)
	 * @throws IOException thrown if an error occurred accessing the file referenced by the filename in the alvitraLink file stream.
	 */
	public byte[] getFileContent()
			throws IOException {
		return getFileContent(filename);
	}

	/**
	 * Gets the content of the file as a byte[] array pointed to by this file
	 * stream with the specified file name.
	 * @param filename the filename to get the contents of.
	 * @return the contents of the file as a byte[] array.
	 * @see #getFileContent()
	 * @see #readFile(OutputStream)
	 * @see #readFile(String, OutputStream)
	 * @throws IOException thrown if an error occurred accessing the file referenced by the filename in the alvitraLink file stream.
	 */
	public byte[] getFileContent(String filename)
			throws IOException {
		// The whole file is held in memory, so large files need matching heap.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		readFile(filename, out);
		return out.toByteArray();
	}

	/**
	 * Reads the file pointed to by this file stream, and writes its contents to the
	 * specified writable stream.
	 * If an exception is thrown while reading, the input stream is marked as in error before the exception is rethrown.
	 * @param out the stream to write the contents read from the alvitraLink filename file from.
	 * @see #getFileContent()
	 * @see #getFileContent(String)
	 * @see #readFile(String, OutputStream)
	 * @throws IOException thrown if an error occurred accessing the file referenced by the filename in the alvitraLink file stream.
	 */
	public void readFile(OutputStream out)
			throws IOException {
		readFile(filename, out);
	}

	/**
	 * Reads the file pointed to by the filename parameter, and writes its contents to the
	 * specified writable stream.
	 * If an exception is thrown while reading, the input stream is marked as in error before the exception is rethrown.
	 * @param filename the filename of the alvitraLink file to be read
	 * @param out the stream to write the contents read from the alvitraLink filename file from.
	 * @see #getFileContent()
	 * @see #getFileContent(String)
	 * @see #readFile(OutputStream)
	 * @throws IOException thrown if an error occurred accessing the file referenced by the filename in the alvitraLink file stream.
	 */
	public void readFile(String filename, OutputStream out)
			throws IOException {
		SLFileInputStream in = null;
		
		try {
			in = createSLFileInputStream( filename );
			in.open();
			
			// One buffer of transferBufferSize bytes is reused for every chunk; the 5 MB factory
			// default allocates that much per call.
			byte[] buffer = new byte[transferBufferSize];
			int numRead = 0;
			// offset is always 0, so each read fills the buffer from its start and each write
			// starts at index 0.
			int offset = 0;

			// The loop ends on the first read that returns 0 or less, which is treated as end of
			// file.
			while((numRead = in.read(buffer, offset,
					transferBufferSize)) > 0) {
				out.write(buffer, 0, numRead);
			}
		} catch(IOException e) {
			if(in != null)
				in.setError();
			throw e;
		} finally {
			if( in != null )
				in.close();
		}
	}

	/**
	 * Create a new alvitraLink file input stream to the default file
	 * pointed to by this file stream.
	 * @return a alvitraLink file input stream to read from the file pointed to by this file stream.
	 * @see #createSLFileInputStream(String)
	 * @see #createSLFileOutputStream()
	 */
	public SLFileInputStream createSLFileInputStream()
			throws IOException {
		return doCreateSLFileInputStream(filename);
	}

	/**
	 * Create a new alvitraLink file input stream to the file
	 * pointed to by the given filename.
	 * @param filename the name of the file to read from.
	 * @return a alvitraLink file input stream to read from the file pointed to by the given file name.
	 * @see #createSLFileInputStream()
	 * @see #createSLFileOutputStream(String)
	 * @throws IOException thrown if an error occurried creating the alvitraLink file input stream.
	 */
	public SLFileInputStream createSLFileInputStream( String filename )
		throws IOException {
		return doCreateSLFileInputStream(filename);
	}
	
	/**
	 * Every stream this class creates takes the current verbose setting. Changing verbose later
	 * does not alter streams already created.
	 */
	private SLFileInputStream doCreateSLFileInputStream( String filename ) 
		throws IOException {
		SLFileInputStream	fileStream			=	new SLFileInputStream(raiser, filename);
		
		fileStream.setVerbose(verbose);
		
		return fileStream;
	}

	/**
	 * Create a new alvitraLink file output stream to the default file
	 * pointed to by this file stream.
	 * @return a alvitraLink file output stream to write to the file pointed to by this file stream.
	 * @see #createSLFileOutputStream(String)
	 * @see #createSLFileInputStream()
	 */
	public SLFileOutputStream createSLFileOutputStream()
			throws IOException {
		return doCreateSLFileOutputStream(filename);
	}

	/**
	 * Create a new alvitraLink file output stream to the file
	 * pointed to by the given filename.
	 * @param filename the name of the file to write to.
	 * @return a alvitraLink file output stream to write to the file pointed to by the given file name.
	 * @see #createSLFileOutputStream()
	 * @see #createSLFileInputStream(String)
	 * @throws IOException thrown if an error occurried creating the alvitraLink file output stream.
	 */
	public SLFileOutputStream createSLFileOutputStream( String filename )
		throws IOException {
		return doCreateSLFileOutputStream(filename);
	}
	
	private SLFileOutputStream doCreateSLFileOutputStream( String filename ) 
		throws IOException {
		SLFileOutputStream	fileStream			=	new SLFileOutputStream(raiser, filename);
		
		fileStream.setVerbose(verbose);
		
		return fileStream;
	}

	
	/**
	 * Returns true if verbose messages are to be sent when opening files on the remote
	 * alvitraLink server, which is the default, and false otherwise. If verbose is enabled then when an exception
	 * is thrown on the remote alvitraLink server, then additional information including the source of the error
	 * will also be returned to the client.
	 * @return true if verbose messages are to be sent when opening files on the remote
	 * alvitraLink server, which is the default, and false otherwise.
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Set verbose to true if, when an exception is thrown on the remote alvitraLink server,
	 * additional information, including the source of the error, is wished to be
	 * passed back to the client. If set to false, then only the exception will be thrown,
	 * and no other information will be passed back to the client.
	 * @param verbose if true then additional information, such as the source of the error on the remote alvitraLink server, will be done, otherwise not.
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Returns true if the file referenced by this file stream exists, and
	 * false otherwise.
	 * @return true if the file referenced by this file stream exists, and false otherwise.
	 * @see #isDirectory(String)
	 * @see #supportsExistsOperation()
	 * @see #exists(String)
	 * @throws UnsupportedOperationException if this operation is not supported. 
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public boolean exists()
		throws IOException {
		return exists(filename);
	}
	
	/**
	 * Returns true if the file referenced by the file name argument exists, and
	 * false otherwise.
	 * @param filename the name of the filesystem node to determine if it exists or not.
	 * @return true if the file referenced by the file name argument exists, and false otherwise.
	 * @see #isDirectory(String)
	 * @see #supportsExistsOperation()
	 * @see SLFileInputStream#exists()
	 * @throws UnsupportedOperationException if this operation is not supported. 
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public boolean exists( String filename )
		throws IOException {
		// A new input stream is made for each query and is never opened or closed here.
		return createSLFileInputStream(filename).exists();
	}
	
	/**
	 * Returns true if the exists() operation is supported.
	 * @return true if the exists() operation is supported.
	 */
	public boolean supportsExistsOperation() 
	throws IOException {
		try {
			exists();
			return true;
		}
		catch( UnsupportedOperationException uoe ) {
			return false;
		}
	}

	/** Returns true, if the file referenced by this file stream is a directory, and
	 * false otherwise.
	 * @return true, if the file referenced by the name is a directory, and false otherwise.
	 * @see #exists(String)
	 * @see SLFileInputStream#isDirectory()
	 * @throws UnsupportedOperationException if the isDirectory() operation is not supported. 
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public boolean isDirectory()
		throws IOException {
		return isDirectory(filename);
	}
	
	/** Returns true, if the file referenced by the filename argument is a directory, and
	 * false otherwise.
	 * @param filename the name of the filesystem node to check.
	 * @return true, if the file referenced by the filename argument is a directory, and false otherwise.
	 * @see #exists(String)
	 * @see #supportsIsDirectoryOperation()
	 * @see SLFileInputStream#isDirectory()
	 * @throws UnsupportedOperationException if the isDirectory() operation is not supported. 
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public boolean isDirectory( String filename )
		throws IOException {
		return createSLFileInputStream(filename).isDirectory();
	}
	
	/**
	 * Returns true if the isDirectory() operation is supported.
	 * @return true if the isDirectory() operation is supported.
	 * @see #isDirectory()
	 * @see #isDirectory(String)
	 * @see SLFileInputStream#isDirectory()
	 */
	public boolean supportsIsDirectoryOperation() 
	throws IOException {
		try {
			isDirectory();
			return true;
		}
		catch( UnsupportedOperationException uoe ) {
			return false;
		}
	}

	
	/**
	 * Creates the directory named by this stream's filename specification.
	 * @throws IOException if the directory could not be created or a communications error occured.
	 * @see #createDirectory(String)
	 * @see #listDirectory()
	 * @see SLFileInputStream#createDirectory()
	 */
	public void createDirectory()
		throws IOException {
		createDirectory(filename);
	}
	
	/**
	 * Creates the directory named by the filename argument. 
	 * @param filename the name of the filesystem node to create a directory for.
	 * @throws IOException if the directory could not be created or a communications error occured.
	 * @see #createDirectory()
	 * @see #listDirectory()
	 * @see SLFileInputStream#createDirectory()
	 */
	public void createDirectory( String filename )
		throws IOException {
		createSLFileInputStream(filename).createDirectory();
	}
	
	/**
	 * Same as createDirectory(filename), except that the file permissions for the created directory object are
	 * also set when created, provided the underlying filesystem can also create these permissions.
	 * @param filename the directory name that will be created by this operation
	 * @param permissions the permissions that will be applied to the node when created. The filesystem may
	 * reject these permissions if does not allow for them to be set at create time.
	 */
	public void createDirectory( String filename, FilePermissions permissions )
		throws IOException {
		createSLFileInputStream(filename).createDirectory( permissions );
	}
	
	/**
	 * Returns true if the createDirectory() operation is supported.
	 * @return true if the createDirectory() operation is supported.
	 * @see #createDirectory()
	 * @see #createDirectory(String)
	 */
	public boolean supportsCreateDirectoryOperation() 
	throws IOException {
		// The probe calls isDirectory(), not createDirectory(), so the answer reflects isDirectory
		// support.
		try {
			isDirectory();
			return true;
		}
		catch( UnsupportedOperationException uoe ) {
			return false;
		}
	}

	/**
	 * Lists all the file names contained in the directory that this file stream is
	 * pointing to.
	 * @return a list of file names contained in the directory that this file stream is
	 * pointing to in a list of Strings.
	 * @see #listDirectory(String)
	 * @see SLFileInputStream#listDirectory()
	 * @see #createDirectory()
	 */
	public List<String> listDirectory()
			throws IOException {
		return listDirectory(filename);
	}

	/**
	 * Lists all the file names contained in the directory with the given
	 * directory name argument.
	 * @param filename the name of the directory to list all child filesystem entries from.
	 * @return all the file names contained in the directory with the given
	 * directory name as a list of Strings.
	 * @see #listDirectory()
	 * @see SLFileInputStream#listDirectory()
	 * @see #createDirectory(String)
	 */
	public List<String> listDirectory( String filename )
		throws IOException {
		return createSLFileInputStream(filename).listDirectory();
	}
	
	/**
	 * Deletes the filesystem entry with the filename referenced by this file stream, non-recursively.
	 * @see #delete(String)
	 * @see #delete(String, boolean)
	 * @see #exists(String)
	 * @see SLFileInputStream#delete(boolean)
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void delete()
		throws IOException {
		delete( filename );
	}

	/**
	 * Deletes the filesystem entry with the given filename, non-recursively.
	 * @param filename the name of the filesystem to delete.
	 * @see #delete()
	 * @see #delete(String, boolean)
	 * @see #exists(String)
	 * @see SLFileInputStream#delete(boolean)
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void delete( String filename )
		throws IOException {
		delete( filename, false );
	}

	/**
	 * Deletes the filesystem entry with the given filename and recursion state.
	 * If the filesystem node is a directory, then the recursive argument is honoured.
	 * If recursive == true, then the directory referenced by filename is deleted along with all its
	 * child nodes recursively.
	 * @param filename the name of the filesystem to delete.
	 * @param recursive if true then delete all children in filename directory.
	 * @see #delete()
	 * @see #delete(String)
	 * @see #exists(String)
	 * @see SLFileInputStream#delete(boolean)
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void delete( String filename, boolean recursive )
		throws IOException {
		createSLFileInputStream(filename).delete( recursive );
	}
	
	/**
	 * Returns a series of strings that are possible or legal to read from the file
	 * pointed to by the filename.
	 * @return a DSLCompletion containing a series of strings that are possible to read
	 * from the file pointed to by the filename.
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 * @see SLFileInputStream#complete()
	 * @see #complete(String)
	 */
	public DSLCompletion complete()
			throws IOException {
		return complete(filename);
	}

	/**
	 * Returns a series of strings that are possible or legal to read from the given
	 * filename.
	 * @param filename the name of the filesystem node to return options for the next level in that filesystem node hierarchy.
	 * @return a DSLCompletion containing a series of strings that are possible to read
	 * from the file pointed to by the filename provided.
	 * @see SLFileInputStream#complete()
	 * @see #complete()
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public DSLCompletion complete(String filename)
			throws IOException {
		return createSLFileInputStream(filename).complete();	
	}
	
	/**
	 * Get the file info for the file this file stream connects to.
	 * @return file info for the file this file stream connects to.
	 * @see #list(String, boolean)
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public FileInfo getFileInfo( String path )
	throws IOException {
		
		// The raiser is opened before every metadata request.
		raiser.open();
		
		// The request targets this object's filename field, set in createFileMessage; the path
		// argument is not placed in the message.
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_GET_FILE_INFO);
		
		SLFileMessage response = raiseSLFileMessage( request);
				
		checkUnsupportedOperation( response );
		
		// Only the first FileInfo is returned. An empty array throws
		// ArrayIndexOutOfBoundsException.
		return response.getFileInfos()[0];
	}

	
	/**
	 * List all files that exist in the path this file stream connects to.
	 * @param recursive if true then recursively list all file infos in sub-directories, otherwise do not.
	 * @return the list of all fileinfos for the path filesystem contents.
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public List<FileInfo> list( String path, boolean recursive )
		throws IOException {
		
		raiser.open();
		
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_LIST);

		request.setRecursive(recursive);
		
		SLFileMessage response = raiseSLFileMessage( request);
				
		checkUnsupportedOperation( response );
		
		// Arrays.asList returns a fixed-size view over the response array, so callers cannot add
		// to or remove from it.
		return Arrays.asList(response.getFileInfos());
	}

	
	/**
	 * Copies the filesystem object this file stream connects to, to the destination dst path.
	 * @param dst the target fullpath to copy the filesystem object to
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void copy( String src, String dst )
			throws IOException {
		
		raiser.open();
		
		// The source sent is the filename field; src is not placed in the message. The same holds
		// for move and rename.
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_COPY);
		
		request.setDstFilename(dst);
		
		SLFileMessage response = raiseSLFileMessage( request);

		checkUnsupportedOperation( response );
	}

	
	/**
	 * Moves the filesystem object this file stream connects to, to the destination dst path.
	 * @param dst the target fullpath to move the filesystem object to
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void move( String src, String dst )
			throws IOException {
		
		raiser.open();
		
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_MOVE);
		
		request.setDstFilename(dst);
		
		SLFileMessage response = raiseSLFileMessage( request);

		checkUnsupportedOperation( response );
	}

	
	/**
	 * Renames the filesystem object this file stream connects to, to the filesystem hierarchical name dst path.
	 * @param dst the filesystem node specification that the node will be renamed to
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void rename( String src, String dst )
			throws IOException {
		
		raiser.open();
		
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_RENAME);
		
		request.setDstFilename(dst);
		
		SLFileMessage response = raiseSLFileMessage( request);

		checkUnsupportedOperation( response );
	}
	
	
	/**
	 * Sets the owner and group of the node that the filename filestream connects to.
	 * @param username the username the user to set as the owner to the node that the filename filestream connects to.
	 * @param groupname the groupname that will also be applied as part of the chown.
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void setOwner( String username, String groupname )
			throws IOException {
		
		raiser.open();
		
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_SET_OWNER);
		
		request.setUsername(username);
		request.setGroupname(groupname);
		
		SLFileMessage response = raiseSLFileMessage( request);

		checkUnsupportedOperation( response );
	}
	
	
	/**
	 * Change the permissions for a filesystem node referenced by the filsystem node specified in the filesystem filename filestream member.
	 * @param permissions the permissions settings that will overwrite the permissions for the filesystem node referenced by this filesystems fullpath..
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void setPermissions( FilePermissions permissions )
			throws IOException {
		
		raiser.open();
		
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_SET_PERMISSIONS);
		
		request.setPermissions(permissions);
		
		SLFileMessage response = raiseSLFileMessage( request);

		checkUnsupportedOperation( response );
	}
	
	
	/**
	 * Create a new file with the specified permissions.
	 * @param permissions the permissions to apply to the newly created object
	 * @throws IOException a communications or network or alvitraLink server error occured.
	 */
	public void createNewFile( FilePermissions permissions )
		throws IOException {
		raiser.open();
		
		SLFileMessage request = createFileMessage(SLFileMessage.FileOperation.FILE_SYSTEM_CREATE_NEW_FILE);
		
		request.setPermissions( permissions );
		
		SLFileMessage response = raiseSLFileMessage( request);

		checkUnsupportedOperation( response );
	}
	
	/**
	 * Every message carries the operation, this object's filename and the verbose flag, so the
	 * other setters only add operation-specific fields.
	 */
	protected SLFileMessage createFileMessage(SLFileMessage.FileOperation op) {
		
		SLFileMessage request = new SLFileMessage();

		request.setOperation(op);
		request.setFilename(filename);
		request.setVerbose(verbose);
		
		return request;
	}

	protected SLFileMessage raiseSLFileMessage( SLFileMessage request ) 
		throws IOException {
		
		// -1L is passed as the raise argument for every file message sent through this method.
		return raiser.raise(request, -1L);	
	}
	
	/**
	 * A not-supported reply is turned into an unchecked UnsupportedOperationException. The
	 * supportsXxx probes depend on that exception type.
	 */
	private void checkUnsupportedOperation ( SLFileMessage response ) {
		if( response.isNotSupported() )
			throw new UnsupportedOperationException( response.toString() );
	}
	
}
