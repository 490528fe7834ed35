/*
 * Declares a file store addressed by path. It covers existence and type checks, delete and rename,
 * and directory creation, and it returns listings either as name strings or as FSFile details.
 * File content can be read back as a String or a byte array, or written into an OutputStream.
 * Files can be created, replaced or appended from a byte array, a File, or an InputStream with an
 * explicit length, and creation also takes an expiry value. Every operation reports failure
 * through RepositoryException.
 */
package com.alvitra.repository.filesystem;

import com.alvitra.repository.RepositoryException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

public interface IFileRepository {

	// General
	FSFile getRootDirectory() throws RepositoryException;

	boolean isDirectory(String path) throws RepositoryException;

	boolean isFile(String path) throws RepositoryException;

	boolean exists(String path) throws RepositoryException;

	// File/Folder operations
	void deleteDirectory(String path, boolean cascade)
			throws RepositoryException;

	void deleteFile(String path) throws RepositoryException;

	/**
	 * The FSFile overload returns an FSFile for the renamed artifact, while the path overload
	 * returns nothing.
	 */
	FSFile renameArtifact(FSFile artifact, String newName)
			throws RepositoryException;

	void renameArtifact(String path, String newName)
			throws RepositoryException;

	// Folder creation
	void createDirectory(FSFile parent, String name)
			throws RepositoryException;

	FSFile createDirectory(String path) throws RepositoryException;

	// Folder listing
	List<String> listFiles(String path) throws RepositoryException;

	List<String> listDirectories(String path) throws RepositoryException;

	List<String> listAll(String path) throws RepositoryException;

	// Get Folder detail
	FSFile getDetails(String path) throws RepositoryException;

	List<FSFile> getFilesDetails(String path) throws RepositoryException;

	List<FSFile> getDirectoriesDetails(String path)
			throws RepositoryException;

	List<FSFile> getAllDetails(String path) throws RepositoryException;

	/**
	 * Batch form of getDetails that returns one list for a whole collection of paths.
	 */
	List<FSFile> getDetails(Collection<String> paths)
			throws RepositoryException;

	// File retrieval
	String getContent(String path) throws RepositoryException;

	byte[] getContentBytes(String path) throws RepositoryException;

	void getContent(String path, OutputStream stream)
			throws RepositoryException;

	// File creation
	void createFile(String path, byte[] content, long expires)
			throws RepositoryException;

	void createFile(String path, File content, long expires)
			throws RepositoryException;

	/**
	 * The stream overloads take the length as an int, so a single call can carry at most
	 * 2,147,483,647 bytes.
	 */
	void createFile(String path, InputStream content, int length,
			long expires) throws RepositoryException;

	// File modification
	void updateFile(String path, byte[] content) throws RepositoryException;

	void updateFile(String path, File content) throws RepositoryException;

	void updateFile(String path, InputStream content, int length)
			throws RepositoryException;

	/**
	 * Here the expiry is given in seconds.
	 */
	void setFileExpiration(String path, long seconds)
			throws RepositoryException;

	// File Append
	void appendFile(String path, byte[] content) throws RepositoryException;

	void appendFile(String path, File content) throws RepositoryException;

	void appendFile(String path, InputStream content, int length)
			throws RepositoryException;

}
