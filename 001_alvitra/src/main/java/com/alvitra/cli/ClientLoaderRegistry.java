package com.alvitra.cli;

import com.alvitra.lib.utils.ArchiveException;

import java.util.List;

/**
 * The interface of the client-side Loader Registry.
 */
public interface ClientLoaderRegistry
{
	/**
	 * Add an archive to the Loader Registry.
	 * 
	 * @param packageName
	 * @param bytes
	 * @param archiveTimestamp
	 * @throws ArchiveException
	 */
	void addArchive(String packageName, byte[] bytes, long archiveTimestamp)
			throws ArchiveException;

	/**
	 * Gets an archive from the Loader Registry given a package name.
	 * @param packageName
	 * @return
	 */
	byte[] getArchive(String packageName);

	/**
	 * Checks whether an archive exists in the Loader Registry given a package
	 * name.
	 * @param packageName
	 * @return
	 */
	boolean existsArchive(String packageName);

	/**
	 * Gets a list of archive names in the Loader Registry.
	 * @return
	 */
	List<String> listArchives();

	/**
	 * Gets a list of archive names that contain a class.
	 * @param className
	 * @return
	 * @throws ArchiveException
	 */
	List<String> listArchivesByClass(String className)
			throws ArchiveException;
}
