/*
 * Manages a lock file and a companion failure file under a ".tfcache" folder of a node's startup
 * directory. CurrentNodeLock is a single, lazily created instance rooted at the working directory.
 * It keeps the file, its channel and an OS file lock open, and writes the process id or a restart
 * marker into the file. RemoteNodeLock points at another node's directory and only probes, reads
 * and deletes; a probe takes a lock and releases it at once. The shared base class supplies path
 * setup, probing, reading and deletion to both.
 */
package com.alvitra.sef.container;

import com.alvitra.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class ContainerLockSupport {
	/**
	 * The marker is written as the entire lock-file content, and isLockFileRestartRequired
	 * compares the whole content for exact equality, so any extra byte such as a trailing newline
	 * would not match.
	 */
	public static final String RESTART_REQUIRED = "RESTART REQUIRED";

	/**
	 * Holder idiom: the JVM creates the single CurrentNodeLock on the first call to
	 * getCurrentNodeLock, under its class-initialization locking.
	 */
	private static class CurrentNodeLockHolder {
		private static CurrentNodeLock currentNodeLock = new CurrentNodeLock();
	}

	public static CurrentNodeLock getCurrentNodeLock() {
		return CurrentNodeLockHolder.currentNodeLock;
	}

	/**
	 * Builds a new instance on each call; nothing is cached.
	 */
	public static RemoteNodeLock getRemoteNodeLock(String remoteNodeStartupDir) {
		return new RemoteNodeLock(remoteNodeStartupDir);
	}

	static class AbstractNodeLock {
		protected Path lockFilePath;
		protected Path lockFailFilePath;

		AbstractNodeLock(String dir) {
			setUpDir(dir);
		}

		/**
		 * Both paths sit in a ".tfcache" subfolder, e.g. dir "/opt/node" gives
		 * "/opt/node/.tfcache/lock" and "/opt/node/.tfcache/lock.fail"; neither the folder nor the
		 * files are created here.
		 */
		public void setUpDir(String dir) {
			lockFilePath = FileSystems.getDefault().getPath(dir, ".tfcache", getLockFileName());
			lockFailFilePath = FileSystems.getDefault().getPath(dir, ".tfcache", getLockFailFileName());
		}

		public static String getLockFileName() {
			return "lock";
		}

		public static String getLockFailFileName() {
			return getLockFileName() + ".fail";
		}

		public boolean existsLockFileDirectory() {
			return Files.isDirectory(lockFilePath.getParent());
		}

		public boolean existsLockFile() {
			return Files.exists(lockFilePath);
		}

		public boolean existsLockFailFile() {
			return Files.exists(lockFailFilePath);
		}

		public boolean isLockedByAnotherVM() throws IOException {
			return isLocked(true);
		}

		public boolean isLocked() throws IOException {
			return isLocked(false);
		}

		/**
		 * Opens the file read-write, tries a non-blocking lock and releases it when the try block
		 * ends. A null from tryLock means another process holds the lock, so the result is true.
		 * OverlappingFileLockException means this JVM already holds an overlapping lock, which
		 * counts as locked unless the caller asks only about another VM.
		 */
		synchronized protected boolean isLocked(boolean isByAnotherVM) throws IOException {
			if (!existsLockFile()) {
				return false;
			}

			try (RandomAccessFile file = new RandomAccessFile(lockFilePath.toFile(), "rw")) {
				try (FileChannel channel = file.getChannel()) {
					try (FileLock lock = channel.tryLock()) {
						return (lock == null);
					}
					catch (OverlappingFileLockException e) {
						return !isByAnotherVM;
					}
				}
			}
			catch (FileNotFoundException e) {
				// A file that cannot be opened counts as not locked.
				return false;
			}
		}

		/**
		 * Deletes only when no other process holds the lock; if the probe throws, the error is
		 * logged and the file stays.
		 */
		public void removeLockFile() {
			try {
				if (!isLockedByAnotherVM()) {
					Files.deleteIfExists(lockFilePath);
				}
			}
			catch (IOException e) {
				Trace.logError(this, "Removing lock file '" + lockFilePath + "' failed.");
			}
		}

		public void removeLockFailFile() {
			try {
				Files.deleteIfExists(lockFailFilePath);
			}
			catch (IOException e) {
				Trace.logError(this, "Removing lock file '" + lockFailFilePath + "' failed.");
			}
		}

		public String getLockFailFileError() {
			return getContent(lockFailFilePath);
		}

		public String getLockFileContent() {
			return getContent(lockFilePath);
		}

		public boolean isLockFileRestartRequired() {
			String content = getLockFileContent();
			return (content != null && content.equals(RESTART_REQUIRED));
		}

		/**
		 * Reads the whole file as UTF-8 in 1024-char chunks; flip limits the buffer to the chars
		 * just read and clear readies it for the next read. On an I/O error it logs and returns
		 * what it has gathered, so a missing file yields an empty string rather than null.
		 */
		private String getContent(Path path) {
			StringBuilder builder = new StringBuilder();
			CharBuffer buffer = CharBuffer.allocate(1024);
			try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				while (reader.read(buffer) != -1) {
					buffer.flip();
					for (int i = 0; i < buffer.length(); i++) {
						builder.append(buffer.get(i));
					}
					buffer.clear();
				}
			}
			catch (IOException e) {
				Trace.logError(this, "Reading lock file failed. Cause: " + e.getMessage());
			}
			return builder.toString();
		}
	}

	/**
	 * Holds this process's open file, channel and lock between calls; the path is resolved against
	 * ".", the working directory.
	 */
	static public class CurrentNodeLock extends AbstractNodeLock {
		private RandomAccessFile file;
		private FileChannel channel;
		private FileLock lock;

		CurrentNodeLock() {
			super(".");
		}

		/**
		 * True once lock() has opened the file, even if tryLock found the lock taken; unlock
		 * resets it.
		 */
		public boolean isInitialized() {
			return (file != null);
		}

		/**
		 * The first call opens and keeps the file, creating it if needed; on failure both handles
		 * are reset so a later call retries. Every call then tries the lock again: null is stored
		 * when another process holds it, and an overlap exception leaves the current lock field
		 * unchanged.
		 */
		synchronized public void lock() throws IOException {
			if (file == null) {
				try {
					// RandomAccessFile creates the file but not its folder, so a missing
					// ".tfcache" folder is reported as an IOException.
					if (!Files.isDirectory(lockFilePath.getParent())) {
						throw new IOException("Directory '" + lockFilePath + "' does not exist. Lock file locking failed.");
					}
					file = new RandomAccessFile(lockFilePath.toFile(), "rw");
					channel = file.getChannel();
				} catch (IOException e) {
					file = null;
					channel = null;
					throw e;
				}
			}

			try {
				lock = channel.tryLock();
			} catch (OverlappingFileLockException e) { }
		}

		synchronized public void writePidToLockFile() {
			try {
				String jvmName = ManagementFactory.getRuntimeMXBean().getName();
				// The runtime bean name commonly has the form "pid@host"; the text before '@' is
				// written. With no '@', indexOf gives -1, substring throws, and the catch below
				// logs it.
				writeToLockFile(jvmName.substring(0, jvmName.indexOf('@')).getBytes());
			}
			catch (Exception e) {
				Trace.logError(this, "Obtaining JVM process id failed.");
			}
		}

		/**
		 * Calls lock() first so the file handle exists. Truncating to zero keeps shorter content
		 * from leaving a tail of older bytes, and the sync forces the data to disk so other
		 * processes reading the file see it.
		 */
		synchronized public void writeToLockFile(byte[] data) {
			try {
				lock();
				file.setLength(0);
				file.write(data);
				file.getFD().sync();
			} catch (IOException e) {
				Trace.logError(this, "Writing to lock file failed. Cause: " + e.getMessage());
			}
		}

		synchronized public void writeRestartRequired() {
			writeToLockFile(RESTART_REQUIRED.getBytes());
		}

		/**
		 * Releases the lock before closing the channel, and clears the file so the next lock()
		 * reopens it.
		 */
		synchronized public void unlock() throws IOException {
			if (lock != null) {
				lock.release();
				lock = null;
			}
			if (channel != null) {
				channel.close();
				channel = null;
			}
			file = null;
		}

		@Override
		synchronized protected boolean isLocked(boolean isByAnotherVM) throws IOException {
			if (lock != null) {
				return !isByAnotherVM;
			}
			return super.isLocked(isByAnotherVM);
		}

		@Override
		synchronized public void removeLockFile() {
			removeLockFileInternal(false);
		}

		synchronized public void removeLockFileIfNoRestartRequired() {
			removeLockFileInternal(true);
		}

		/**
		 * Unlocking first clears the lock field, so the inherited removeLockFile probes the file
		 * itself instead of seeing this process's own lock. With ifNoRestartRequired set, a file
		 * whose content is the restart marker is kept.
		 */
		private void removeLockFileInternal(boolean ifNoRestartRequired) {
			try {
				unlock();
			}
			catch (IOException e) {
				Trace.logError(this, "Releasing lock file failed.");
			}

			if (!ifNoRestartRequired || !isLockFileRestartRequired()) {
				super.removeLockFile();
			}
		}

		/**
		 * Replaces the failure file's content with the error text, which getLockFailFileError
		 * reads back.
		 */
		public void writeToLockFailFile(String error) {
			try (BufferedWriter writer = Files.newBufferedWriter (lockFailFilePath, StandardCharsets.UTF_8)) {
				writer.write(error, 0, error.length());
			}
			catch (IOException e) {
				Trace.logError(this, "Writing lock file failed. Cause: " + e.getMessage());
			}
		}
	}

	/**
	 * Points at another node's directory and holds no lock of its own; it only uses the inherited
	 * probing, reading and deletion.
	 */
	static public class RemoteNodeLock extends AbstractNodeLock {
		RemoteNodeLock(String remoteNodeStartupDir) {
			super(remoteNodeStartupDir);
		}
	}
}
