/*
 * Writes each log message as a line to a file through an auto-flushing print stream. After each
 * println it checks the file size against ContainerLoggerParameters, raising a threshold advisory
 * once per generation and rotating when the maximum is reached. Rotation closes the stream,
 * renames the file to an archive named by timestamp or sequence number, trims the oldest archives,
 * reopens an empty file, and may raise a generation advisory. Until setParameters is called there
 * are no size checks and timestamp naming applies. The stream, archive deque and counters are
 * guarded by the logger's monitor.
 */
package com.alvitra.sef.container;

import com.alvitra.Logger;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ContainerLogger implements Logger {
	public static final String FILENAME_SUFFIX = ".log";

	private String                    filename;
	private File                      dir;
	private File                      file;
	private ContainerLoggerParameters parameters;
	/**
	 * Ordered oldest first: checkArchivedFiles appends existing archives sorted by modification
	 * time, rotate appends new ones at the end, and trimming polls from the front.
	 */
	private Deque<File>               archivedFiles = new ArrayDeque<File>();
	/**
	 * Next number for sequence-named archives; checkArchivedFiles raises it above the highest
	 * number found on disk.
	 */
	private int                       sequence = 1;
	/**
	 * Rotations since construction, compared with the advisory generation; it is never reset.
	 */
	private int                       iRotation = 0;
	/**
	 * Limits the threshold advisory to once per log generation; rotate clears it.
	 */
	private boolean                   isThresholdAdvisorySent = false;

    private FileOutputStream          writer;
    private LoggerPrintStream         printStream;

    private boolean                   isSystemOutputRedirected = false;

	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM.dd.yyyy-HH.mm.ss");	//for synchronized(format) in getArchiveFileName()
	private static final Pattern		  TIMESTAMP_FORMAT_PATTERN = Pattern.compile("^\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d" + Pattern.quote(FILENAME_SUFFIX) + "$");
	/**
	 * Matches the suffix after "<name>.", e.g. "7.log"; the timestamp pattern above matches a
	 * suffix shaped like "MM.dd.yyyy-HH.mm.ss.log".
	 */
	private static final Pattern		  SEQUENCE_FORMAT_PATTERN  = Pattern.compile("^\\d+" + Pattern.quote(FILENAME_SUFFIX) + "$");

	public ContainerLogger(String filename, String defaultFilename) throws IOException {
		this(filename, defaultFilename, true);
	}

	/**
	 * If the primary file fails and a default is given, the default is tried once, and a second
	 * failure propagates. Passing false for append truncates the file.
	 */
	public ContainerLogger(String filename, String defaultFilename, boolean append) throws IOException {
		try {
			init(filename, append);
		}
		catch (IOException e) {
			if (defaultFilename == null) {
				throw e;
			}

			System.err.println("WARNING: Log file cannot be written: " + e.toString());
			System.err.println("WARNING: Trying to use default log file '" + defaultFilename + "'.");
			init(defaultFilename, append);
		}
		System.out.println("Log file: " + file.getPath() + ".");
	}

	/**
	 * Opens the file, creating its folder if needed, and closes it at once to test that it is
	 * writable; any failure is thrown.
	 */
	public static void checkLogger(String filename) throws IOException {
		new ContainerLogger(filename).close();
	}

	private ContainerLogger(String filename) throws IOException {
		init(filename, true);
	}

	/**
	 * Adds ".log" unless it is already present, e.g. "logs/node" becomes the canonical
	 * ".../logs/node.log" while the filename field keeps "node". A path without a parent is
	 * rejected, and missing folders are created.
	 */
	private void init(String filename, boolean append) throws IOException {
		file = new File(filename.endsWith(FILENAME_SUFFIX) ? filename : filename + FILENAME_SUFFIX).getCanonicalFile();
		if ((dir = file.getParentFile()) == null) {
			throw new IOException("Invalid log file '" + file.getPath() +"'.");
		}
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException("Creating directory '" + dir.getPath() +"' for log file failed.");
			}
		}
		this.filename = removeSuffix(file.getName());

		openWriter(append);
	}

	@Override
	public void logDebug(String message) {
		write(message);
	}

	@Override
	public void logInfo(String message) {
		write(message);
	}

	@Override
	public void logError(String message) {
		write(message);
	}

	public ContainerLoggerParameters getParameters() {
		return parameters;
	}

	/**
	 * Scanning the log folder here lets trimming and sequence numbering count archives left by
	 * earlier runs.
	 */
	synchronized public void setParameters(ContainerLoggerParameters parameters) {
		this.parameters = parameters;
		checkArchivedFiles();
	}

	/**
	 * Sends stdout and stderr into this log. The flag makes LoggerPrintStream's error paths write
	 * through the log itself, because System.err now points back into it.
	 */
	public void redirectSystemOutput() {
		System.setOut(printStream);
		System.setErr(printStream);

		isSystemOutputRedirected = true;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * The print stream flushes on each println. A fresh or truncated file gets its creation time
	 * set to now, so it shows when this generation began; failures to set the time are ignored.
	 */
	synchronized private void openWriter(boolean append) throws IOException {
		writer = new FileOutputStream(file, append);
		printStream = new LoggerPrintStream(writer);

		if (!append) {
			setCreationTime(file, System.currentTimeMillis());
		}
	}

	synchronized void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
		if (printStream != null) {
			printStream.close();
			printStream = null;
		}
	}

    public File getFile() {
        return file;
	}

    private String getFullFilename() {
		return filename + FILENAME_SUFFIX;
	}

	synchronized private void write(String message) {
		printStream.println(message);
	}

	/**
	 * Runs after every line. Example: maxSize 10000000 and threshold 80 raise the advisory once
	 * size reaches 8000000 and rotate at 10000000. A maxSize of 0 disables both.
	 */
	synchronized private void checkSizeLimit() throws IOException {
		if (parameters != null && parameters.getMaxSize() > 0) {
			long logSize = writer.getChannel().size();

			if (parameters.getAdvisoryThreshold() > 0 && !isThresholdAdvisorySent) {
				double ratio = parameters.getAdvisoryThreshold() / 100.;

				if (logSize >= parameters.getMaxSize() * ratio) {
					parameters.raiseAdvisory(new LogThresholdAdvisory(parameters.getAdvisoryThreshold(), logSize));
					isThresholdAdvisorySent = true;
				}
			}
			if (parameters.getMaxSize() > 0 && logSize >= parameters.getMaxSize()) {
				rotate();
			}
		}
	}

	/**
	 * The size is captured before closing for the generation advisory. The file is archived only
	 * when archiving is on and maxFiles is not 0; otherwise, or if the rename fails,
	 * openWriter(false) truncates it and its content is lost. An existing file with the archive
	 * name, e.g. from two rotations in the same second, is deleted first.
	 */
	synchronized public void rotate() throws IOException {
		long logSize = writer.getChannel().size();
		close();

		if (parameters != null && parameters.isArchive()) {
			if (parameters.getMaxFiles() != 0) {
				File archivedFile = new File(dir, getArchiveFileName(filename));

				archivedFile.delete();

				if (file.renameTo(archivedFile)) {
					archivedFiles.add(archivedFile);
				}
			}

			deleteOldArchivedFiles();
		}

		// short pause before the log file is reopened
		Utils.sleep(100);

		openWriter(false);

		++iRotation; isThresholdAdvisorySent = false;

		// With the default -1 every rotation raises the advisory; with 3 it is raised on the
		// fourth rotation and each one after.
		if (parameters != null && iRotation > parameters.getAdvisoryGeneration()) {
			parameters.raiseAdvisory(new LogGenerationAdvisory(parameters.getAdvisoryGeneration(), iRotation, logSize));
		}
	}

	/**
	 * Example: maxFiles 3 with 5 tracked archives deletes the 2 oldest; a negative maxFiles keeps
	 * all of them.
	 */
	private void deleteOldArchivedFiles() {
		if (parameters.getMaxFiles() >= 0) {
			for (int removedFilesCount = archivedFiles.size() - parameters.getMaxFiles(); removedFilesCount > 0; --removedFilesCount) {
				archivedFiles.pollFirst().delete();
			}
		}
	}

	/**
	 * Adds the folder's archives of this log, sorted by last modification. In sequence mode it
	 * parses the number after "<name>." so that, e.g., archives node.3.log and node.7.log set
	 * sequence to 8. A listing failure is ignored and leaves the deque as it was.
	 */
	private void checkArchivedFiles() {
		try {
			archivedFiles.addAll(Arrays.stream(FileIOUtils.directoryList(dir.getPath(), null))
											 .filter(file -> file.isFile() && isArchive(file.getName()))
											 .sorted(Comparator.comparingLong(File::lastModified))
											 .collect(Collectors.toList()));
			if (!isTimestampFormat()) {
				for (File archivedFile : archivedFiles) {
					String archivedFileSuffix = removeSuffix(archivedFile.getName()).substring(filename.length() + 1);
					int archivedFileSequence = Integer.parseInt(archivedFileSuffix);

					if (sequence <= archivedFileSequence) {
						sequence = archivedFileSequence + 1;
					}
				}
			}
		}
		catch (UtilitiesException e) {}
	}

	synchronized public void resetSequence() {
		sequence = 1;
	}

	/**
	 * The pattern follows the current naming mode, so "node.7.log" counts as an archive only in
	 * sequence mode.
	 */
	public boolean isArchive(String rotationFilename) {
		return rotationFilename.startsWith(filename + ".") && (isTimestampFormat() ? TIMESTAMP_FORMAT_PATTERN : SEQUENCE_FORMAT_PATTERN).matcher(rotationFilename.substring(filename.length() + 1)).matches();
	}

	/**
	 * Accepts either naming form whatever the mode, e.g. ("node.log", "node.12.log") gives true.
	 */
	public static boolean isArchive(String filename, String rotationFilename) {
		filename = removeSuffix(filename);

		if (rotationFilename.startsWith(filename + ".")) {
			String suffix = rotationFilename.substring(filename.length() + 1);

			return ( TIMESTAMP_FORMAT_PATTERN.matcher(suffix).matches() ||
					 SEQUENCE_FORMAT_PATTERN.matcher(suffix).matches() );
		}
		return false;
	}

	/**
	 * Each call in sequence mode uses up one number, taken inside the lock.
	 */
	private String getArchiveFileName(String filename) {
		filename = removeSuffix(filename);

		synchronized(TIMESTAMP_FORMAT) {
			return filename + "." + (isTimestampFormat() ? TIMESTAMP_FORMAT.format(new Date()) : Integer.toString(sequence++)) + FILENAME_SUFFIX;
		}
	}

	public static String getArchiveFileNameWithTimestamp(String filename) {
		filename = removeSuffix(filename);

		synchronized(TIMESTAMP_FORMAT) {
			return filename + "." + TIMESTAMP_FORMAT.format(new Date()) + FILENAME_SUFFIX;
		}
	}

	private static String removeSuffix(String filename) {
		return filename.endsWith(FILENAME_SUFFIX) ? filename.substring(0, filename.length() - FILENAME_SUFFIX.length()) : filename;
	}

	/**
	 * Timestamp naming applies unless parameters are set and request sequence numbers.
	 */
	private boolean isTimestampFormat() {
		return (parameters == null || !parameters.isSequence());
	}

	private void setCreationTime(File file, long time) {
		try {
			Files.setAttribute(file.toPath(), "creationTime", FileTime.fromMillis(time));
		}
		catch (IOException e) {}
	}

	/**
	 * Only println(String) is overridden. It holds the logger's monitor across the write and the
	 * size check so a rotation cannot interleave with a write; other print methods skip the size
	 * check.
	 */
	private class LoggerPrintStream extends PrintStream {
        LoggerPrintStream(FileOutputStream writer) {
            super(writer, true);
        }

        @Override
        public void println(String info) {
            synchronized(ContainerLogger.this) {
                super.println(info);

                try {
                    checkSizeLimit();
                } catch (ClosedChannelException e) {
                    try {
                        ContainerLogger.this.openWriter(true);
                        super.println("Trace log file reopened.");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace(System.err);
                        // When output is redirected, System.err is this stream, so printing there
                        // would re-enter println; the message goes to the underlying stream
                        // instead.
                        if (isSystemOutputRedirected) {
                            super.println("ERROR: " + "Reopening trace log file failed.");
                        }
                        else {
                            System.err.println("ERROR: " + "Reopening trace log file failed.");
                        }
                    }

                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                    if (isSystemOutputRedirected) {
                        super.println("ERROR: " + "Checking log size in ContainerLogger failed.");
                    }
                    else {
                        System.err.println("ERROR: " + "Checking log size in ContainerLogger failed.");
                    }
                }
            }
		}
	}
}
