/*
 * Serves file requests carried as SLFileMessage objects against the local file system, and keeps
 * open streams between calls in a map keyed by file name. process copies the request into a
 * response and looks up or creates a FileDescriptor for stream operations. It rejects a request
 * whose session differs from the one that opened the file, then runs the operation. Streams follow
 * an order: OPEN_FOR_READ, OPEN_FOR_WRITE, OPEN_FOR_APPEND or CREATE registers the descriptor,
 * READ, WRITE, SKIP and AVAILABLE_FOR_READ use it, and CLOSE_READING or CLOSE_WRITING removes it.
 * Operations that change state pass verbose requests on to listeners.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.slex.lang.parameter.LocalPathCompleter;
import com.alvitra.slex.slang.SLMessageListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SLFileMessageProcessor
{
    /**
     * Pairs a file name and its opening session with at most one open stream, input or output;
     * checkNotOpened keeps a descriptor from being opened twice until it is closed.
     */
    private static class FileDescriptor
    {
        String filename;
        String mfSessionId;
        InputStream input;
        OutputStream output;

        FileDescriptor(String filename, String mfSessionId)
        {
            this.filename = filename;
            this.mfSessionId = mfSessionId;
        }

        void openInput(boolean debug) throws IOException
        {
            checkNotOpened();

            logDebug("Opening file " + this.filename + " for reading...", debug);
            this.input = new FileInputStream(this.filename);
        }

        void openOutput(boolean debug) throws IOException
        {
            checkNotOpened();

            logDebug("Opening file " + this.filename + " for writing...", debug);
            this.output = new FileOutputStream(this.filename);
        }

        void openOutputForAppend(boolean debug) throws IOException
        {
            checkNotOpened();

            logDebug("Opening file " + this.filename + " for append...", debug);
            this.output = new FileOutputStream(this.filename, true);
        }

        /**
         * Either stream being set is enough to fail, so a file open for writing cannot also be
         * opened for reading through the same descriptor, and the reverse.
         */
        void checkNotOpened() throws IOException
        {
			if (this.input != null) {
				throw new IOException("File '" + this.filename + "' is already opened for reading.");
			}
			if (this.output != null) {
				throw new IOException("File '" + this.filename + "' is already opened for writing.");
			}
        }

        /**
         * A failing close is only logged and the field is cleared anyway, so closing never throws
         * and checkNotOpened stops seeing the stream.
         */
        void closeInput()
        {
            try {
                if (this.input != null) {
                    this.input.close();
                }
            } catch (IOException exception) {
                Trace.logError(this, exception.getMessage());
            }
            this.input = null;
        }

        void closeOutput()
        {
            try {
                if (this.output != null) {
                    this.output.close();
                }
            } catch (IOException exception) {
                Trace.logError(this, exception.getMessage());
            }
            this.output = null;
        }

        void close()
        {
            closeInput();
            closeOutput();
        }
    }

	/**
	 * Decides whether logDebug writes anything; the public constructor turns it on.
	 */
	private boolean debug;
    /**
     * Open descriptors by file name exactly as sent. This is a plain HashMap, and close,
     * close(String) and process, the methods that touch it, are synchronized.
     */
    private Map<String, FileDescriptor> files = new HashMap<String, FileDescriptor>();
	/**
	 * Gets every verbose message, whatever its session.
	 */
	private SLMessageListener slMessageListener = null;
	/**
	 * Keyed by session name; only the entry matching a message's session name is called.
	 */
	private Map<String, SLMessageListener> slMessageListeners = new ConcurrentHashMap<String, SLMessageListener>();

    public SLFileMessageProcessor()
    {
        this(true);
    }

    SLFileMessageProcessor(boolean debug)
    {
        this.debug = debug;
    }

    public synchronized void close()
    {
        for (FileDescriptor file : this.files.values()) {
            file.close();
        }
        this.files.clear();
    }

    /**
     * Closes and drops only the descriptors opened by the given session. Descriptors with a null
     * session are kept, and a null argument matches none.
     */
    public synchronized void close(String mfSessionId)
    {
        for (Iterator<FileDescriptor> it = this.files.values().iterator(); it.hasNext(); ) {
            FileDescriptor descriptor = it.next();
            if (descriptor.mfSessionId != null && descriptor.mfSessionId.equals(mfSessionId)) {
                descriptor.close();
                it.remove();
            }
        }
    }

    public synchronized SLFileMessage process(SLFileMessage request) throws IOException
    {
        // The response starts as a copy of the request's fields; the cases below then add a
        // length, bytes, a file list or file infos.
        SLFileMessage response = new SLFileMessage();
        response.setOperation(request.getOperation());
        response.setFilename(request.getFilename());
        response.setLengthProcessed(request.getLengthProcessed());
        response.setLengthTotal(request.getLengthTotal());
        response.setComponentName(request.getComponentName());
        response.setSLSessionName(request.getSLSessionName());
        response.setDstFilename(request.getDstFilename());
        response.setRecursive(request.isRecursive());
        response.setPermissions(request.getPermissions());
        response.setUsername(request.getUsername());
        response.setGroupname(request.getGroupname());
        response.setOverwrite(request.isOverwrite());
        logDebug("File operation '" + request + "' received.");

        // The lookup uses the name string as sent, so two spellings of one path get separate
        // descriptors.
        FileDescriptor descriptor = this.files.get(request.getFilename());
		// A fresh descriptor is made but not yet registered, and only for stream operations; path
		// operations keep it null. READ, WRITE or SKIP on a file that is not open therefore find
		// no stream and throw.
		if (descriptor == null &&
				// Operations requiring no open FileDescriptor
				request.getOperation() != SLFileMessage.FileOperation.EXISTS &&
				request.getOperation() != SLFileMessage.FileOperation.IS_DIRECTORY &&
				request.getOperation() != SLFileMessage.FileOperation.LIST_DIRECTORY &&
				request.getOperation() != SLFileMessage.FileOperation.CREATE_DIRECTORY &&
				request.getOperation() != SLFileMessage.FileOperation.REMOVE &&
				request.getOperation() != SLFileMessage.FileOperation.COMPLETE &&
				request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_GET_FILE_INFO &&
				request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_LIST &&
		        request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_COPY &&
		        request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_MOVE &&
		        request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_RENAME &&
		        request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_SET_OWNER &&
		        request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_SET_PERMISSIONS &&
				request.getOperation() != SLFileMessage.FileOperation.FILE_SYSTEM_CREATE_NEW_FILE)
		{
			descriptor = new FileDescriptor(request.getFilename(), request.getSLSessionName());
		}

        // A registered descriptor opened by session "A" rejects a request from session "B". A
        // fresh descriptor took its session from this request, so it always passes.
        if (descriptor != null && !Utils.equalsNullSafe(descriptor.mfSessionId, request.getSLSessionName())) {
			logDebug("Processing SL file message '" + request + "' failed.");
        	String errorMessage = "File '" + request.getFilename() + "' locked by session '" + descriptor.mfSessionId + "' but not '" + request.getSLSessionName() + "'. Close first session first.";
			Trace.logError(this, errorMessage);
        	throw new IOException(errorMessage);
        }

        switch (request.getOperation()) {
            // Missing files fail with FileNotFoundException before any stream is opened. The size
            // goes into both the response length and the request total, so listeners see it.
            case OPEN_FOR_READ: {
				File f = new File(request.getFilename());
				if (!f.exists()) {
					throw new FileNotFoundException(request.getFilename());
				}

				descriptor.openInput(this.debug);
				// The descriptor is registered only after the open succeeds, so a failed open
				// leaves no entry.
				this.files.put(descriptor.filename, descriptor);

            	response.setLength(f.length());
            	request.setLengthTotal(response.getLength());

            	raiseSLMessage(request);
                break;
			}
            case OPEN_FOR_WRITE: {
                descriptor.openOutput(this.debug);
                this.files.put(descriptor.filename, descriptor);

            	raiseSLMessage(request);
                break;
			}
            case OPEN_FOR_APPEND: {
				// The current size, for example 1024 for a 1 KB file, is put into the request
				// length before appending; File.length gives 0 for a missing file.
				File f = new File(request.getFilename());

				descriptor.openOutputForAppend(this.debug);
                this.files.put(descriptor.filename, descriptor);

            	request.setLength(f.length());
            	raiseSLMessage(request);
                break;
			}
        	// An existing file fails unless overwrite is set. With overwrite it is deleted and
        	// checked to be gone, then created with the requested permissions and opened for
        	// writing.
        	case CREATE: {
				File f = new File(request.getFilename());
				if (f.exists()) {
					if (!response.isOverwrite()) {
						throw new IOException("File '" + request.getFilename() + "' already exists.");
					}
					
					f.delete();
					if (f.exists()) {
						throw new IOException("Failed to overwrite file '" + request.getFilename() + "'.");
					}
				}
				logDebug("Creating file '" + descriptor.filename + "'...");
				LocalFileSystem fs = new LocalFileSystem();
				fs.createNewFile(f.getAbsolutePath(), response.getPermissions());
				
                descriptor.openOutput(this.debug);
                this.files.put(descriptor.filename, descriptor);
                
            	raiseSLMessage(request);
                break;
			}
            case READ: {
            	if (descriptor.input == null) {
            		throw new IOException("File is not opened for reading.");
				}
				// The buffer is sized from the requested length, but read may return fewer bytes.
				// Asking 4096 with 1000 left gives 1000 bytes, trimmed to 1000. At end of stream
				// read gives -1: bytes become null, the request length becomes 0, and no listener
				// is called.
				byte[] bytes = new byte[(int) request.getLength()];
            	response.setLength(descriptor.input.read(bytes, 0, (int) request.getLength()));
            	if (response.getLength() == -1L) {
            		bytes = null;
				} else if (bytes.length > response.getLength()) {
            		bytes = Arrays.copyOfRange(bytes, 0, (int) response.getLength());
				}
            	response.setBytes(bytes);
				request.setLength(response.getLength());
				if (request.getLength() == -1L) {
					request.setLength(0L);
				}
				if (request.getLength() > 0) {
					raiseSLMessage(request);
				}
                break;
			}
            case WRITE: {
            	if (descriptor.output == null) {
            		throw new IOException("File is not opened for writing.");
				}
				// Writes the first length bytes of the request's array and flushes on every call,
				// so the data has reached the stream before the response returns.
				descriptor.output.write(request.getBytes(), 0, (int) request.getLength());
				descriptor.output.flush();
				response.setLength(request.getLength());
				if (request.getLength() > 0) {
					raiseSLMessage(request);
				}
                break;
			}
            case SKIP: {
            	if (descriptor.input == null) {
            		throw new IOException("File is not opened for reading.");
				}
				// skip may pass over fewer bytes than asked, so the count actually skipped is
				// returned and reported.
				response.setLength(descriptor.input.skip(request.getLength()));
				request.setLength(response.getLength());
				raiseSLMessage(request);
                break;
			}
            case AVAILABLE_FOR_READ: {
            	if (descriptor.input == null) {
            		throw new IOException("File is not opened for reading.");
				}
				response.setLength(descriptor.input.available());
                break;
			}
            // Both cases close input and output and unregister the descriptor. On a file that is
            // not open, the fresh descriptor is discarded and the listener is still called.
            case CLOSE_READING:
            case CLOSE_WRITING: {
				descriptor.close();
				this.files.remove(descriptor.filename);

            	raiseSLMessage(request);
                break;
			}
			case EXISTS: {
                // Boolean answers travel in the length field: 1 means true, 0 means false.
                response.setLength((new File(response.getFilename()).exists()) ? 1L : 0L);
				break;
			}
			case IS_DIRECTORY: {
				response.setLength((new File(response.getFilename()).isDirectory()) ? 1L : 0L);
				break;
			}
			// For a directory, the result holds only the names of plain files directly inside it,
			// as returned by File.list, not full paths. For a file, it holds that file's path.
			case LIST_DIRECTORY: {
				File f = new File(response.getFilename());
				if (!f.exists()) {
					throw new FileNotFoundException(response.getFilename());
				}

				List<String> files = new ArrayList<String>();
				if (f.isDirectory()) {
					files = Arrays.stream(f.list())
							.filter((file) -> {
								return new File(response.getFilename(), file).isFile();
							})
							.collect(Collectors.toList());
				} else {
					files.add(response.getFilename());
				}
				response.setFiles(files);
				break;
			}
			// The single FileInfo is wrapped in a one-element array so it fits the same field that
			// FILE_SYSTEM_LIST fills.
			case FILE_SYSTEM_GET_FILE_INFO: {
				File f = new File(response.getFilename());
				if (!f.exists()) {
					throw new FileNotFoundException(response.getFilename());
				}

				LocalFileSystem fileSystem = new LocalFileSystem();
				FileInfo fileInfo = fileSystem.getInfo(f.getAbsolutePath());
				response.setFileInfos(new FileInfo[]{fileInfo});
				break;
			}
			case FILE_SYSTEM_LIST: {
				File f = new File(response.getFilename());
				if (!f.exists()) {
					throw new FileNotFoundException(response.getFilename());
				}

				LocalFileSystem fileSystem = new LocalFileSystem();
				response.setFileInfos(fileSystem.list(
                        f.getAbsolutePath(),
                        request.isRecursive()).toArray(new FileInfo[0]));
				break;
			}
			// Copy, move, rename, set owner, set permissions and create new file pass the names as
			// received and call no listener.
			case FILE_SYSTEM_COPY: {
				LocalFileSystem fileSystem = new LocalFileSystem();
				fileSystem.copy(response.getFilename(), response.getDstFilename());
				break;
			}
			case FILE_SYSTEM_MOVE: {
				LocalFileSystem fileSystem = new LocalFileSystem();
				fileSystem.move(response.getFilename(), response.getDstFilename());
				break;
			}
			case FILE_SYSTEM_RENAME: {
				LocalFileSystem fileSystem = new LocalFileSystem();
				fileSystem.rename(response.getFilename(), response.getDstFilename());
				break;
			}
			case FILE_SYSTEM_SET_OWNER: {
				LocalFileSystem fileSystem = new LocalFileSystem();
				fileSystem.setOwner(
                        response.getFilename(),
                        response.getUsername(),
                        response.getGroupname());
				break;
			}
			case FILE_SYSTEM_SET_PERMISSIONS: {
				LocalFileSystem fileSystem = new LocalFileSystem();
				fileSystem.setPermissions(
                        response.getFilename(),
                        response.getPermissions());
				break;
			}
			case FILE_SYSTEM_CREATE_NEW_FILE: {
				LocalFileSystem fileSystem = new LocalFileSystem();
				fileSystem.createNewFile(
                        response.getFilename(),
                        response.getPermissions());
				break;
			}
			// An existing directory counts as success and calls no listener; an existing plain
			// file at that path is an error.
			case CREATE_DIRECTORY: {
				File f = new File(request.getFilename());
				if (f.exists() && f.isDirectory()) {
					break;
				}
				if (f.exists() && !f.isDirectory()) {
					throw new IOException("File '" + request.getFilename() + "' already exists.");
				}

				logDebug("Creating directory '" + request.getFilename() + "'...");
				try {
					LocalFileSystem fs = new LocalFileSystem();
					fs.mkdir(f.getAbsolutePath(), request.getPermissions());
				} catch (IOException ex) {
					// failure is detected by the existence check below
				}
				if (!f.exists()) {
					throw new IOException("Creating directory '" + request.getFilename() + "' failed.");
				}
            	raiseSLMessage(request);
				break;
			}
			// A missing path counts as success and calls no listener. Otherwise the delete honours
			// the recursive flag, and any path still present afterwards is an error.
			case REMOVE: {
				File f = new File(request.getFilename());
				if (!f.exists()) {
					break;
				}

				logDebug("Removing file '" + request.getFilename() + "'...");
				LocalFileSystem fs = new LocalFileSystem();
				fs.delete(f.getAbsolutePath(), request.isRecursive());
				if (f.exists()) {
					throw new IOException("Removing file '" + request.getFilename() + "' failed.");
				}
            	raiseSLMessage(request);
				break;
			}
			case COMPLETE: {
				// Returns completions of the partial local path held in the file name.
				response.setDSLCompletion(new LocalPathCompleter().completePath(request.getFilename()));
				break;
			}
        }

        logDebug("Returning response '" + response + "'...");

        return response;
    }

	public void setSLMessageListener(SLMessageListener slMessageListener)
	{
		this.slMessageListener = slMessageListener;
	}

	public void addSLMessageListener(String mfSessionId, SLMessageListener slMessageListener) {
		this.slMessageListeners.put(mfSessionId, slMessageListener);
	}

	public void removeSLMessageListener(String mfSessionId) {
		this.slMessageListeners.remove(mfSessionId);
	}

    /**
     * Does nothing unless the message is verbose. The session's own listener runs first, then the
     * general one, so both may get the same message.
     */
    private void raiseSLMessage(SLFileMessage slFileMessage)
    {
        if (slFileMessage.isVerbose()) {
            if (slFileMessage.getSLSessionName() != null) {
				SLMessageListener slMessageListener = this.slMessageListeners.get(slFileMessage.getSLSessionName());
				if (slMessageListener != null) {
					slMessageListener.onMessage(slFileMessage);
				}
			}
            if (this.slMessageListener != null) {
                this.slMessageListener.onMessage(slFileMessage);
            }
        }
    }

    private void logDebug(String debug)
    {
        logDebug(debug, this.debug);
    }

    /**
     * Static, with the flag as a parameter, so the static nested FileDescriptor can log using the
     * processor's setting.
     */
    private static void logDebug(String debug, boolean debugEnabled)
    {
        if (debugEnabled) {
        	Trace.logDebug(SLFileMessageProcessor.class, debug);
        }
    }
}
