/*
 * Base for repository accessors that are tied to a fabric connection, a user name and a remote
 * node reference, with an opened flag that subclasses test through checkOpened before they do any
 * work. Each package operation that takes a full name splits it with Package.parseFullName and
 * passes the type and short name to the matching typed overload, which a subclass supplies. Static
 * helpers read bytes from a file or a stream and turn any failure into a RepositoryException with
 * code 4002.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sef.moderator.FabricNodeReference;

import java.io.File;
import java.io.InputStream;

import javax.naming.NamingException;

abstract class AbstractRepositoryAccessor implements RepositoryAccessor
{
	AbstractFabricConnection connection;
	String userName;
	/**
	 * Target node for this accessor; setNode can replace it later, and getNodeName reads whichever
	 * reference is current.
	 */
	FabricNodeReference node;

	/**
	 * Starts true in the constructor, so a new accessor is usable without calling open().
	 */
	boolean isOpened;
	
	AbstractRepositoryAccessor(AbstractFabricConnection current, FabricNodeReference remote)
	{
		// The user name is read from the connection once, at construction; later user changes on
		// the connection do not reach this accessor.
		this(current, current.getCurrentUserName(), remote);
	}
	
	AbstractRepositoryAccessor(AbstractFabricConnection current, String user, FabricNodeReference remote)
	{
		connection = current;
		userName = user;
		node = remote;
		isOpened = true;
	}
	
	public String getNodeName()
	{
		return node.getName();
	}

	public boolean isOpened()
	{
		return isOpened;
	}
	
	void checkOpened() throws RepositoryAccessorException
	{
		// Callers use this guard to reject work on a closed accessor with error code 4053.
		if (!isOpened)
			throw new RepositoryAccessorException(4053, "Accessor is closed.");
	}
	
	/**
	 * Runs the check and set under the instance lock, and calling it on an opened accessor changes
	 * nothing; close() follows the same rule.
	 */
	synchronized void open()
	{
		if (isOpened)
			return;
		
		isOpened = true;
	}
	
	synchronized void close()
	{
		if (!isOpened)
			return;

		isOpened = false;
	}
	
	void setNode(FabricNodeReference n)
	{
		node = n;
	}

	static byte[] getContent(File f) throws RepositoryException
	{
		// Every exception from the read, checked or unchecked, is wrapped with code 4002 and kept
		// as the cause.
		try { return FileIOUtils.getFileContent(f); }
		catch (Exception e) { throw new RepositoryException(4002, e); }
	}
	
	static byte[] getContent(InputStream is, long length) throws RepositoryException
	{
		try { return FileIOUtils.getStreamContent(is, length); }
		catch (Exception e) { throw new RepositoryException(4002, e); }
	}
	
	public Package getPackage(String fullPackName) throws RepositoryAccessorException, NamingException, RepositoryException
	{
		// The first part of the pair is the package type and the second is the name passed on to
		// the typed overload; the other full-name methods below split the name the same way.
		Pair<PackageType, String> nm = Package.parseFullName(fullPackName);
		return getPackage(nm.first, nm.second);
	}
	
	public void removePackage(String fullPackName, boolean withJars) throws RepositoryAccessorException, NamingException, RepositoryException
	{
		Pair<PackageType, String> nm = Package.parseFullName(fullPackName);
		removePackage(nm.first, nm.second, withJars);
	}
	
	public boolean existsPackage(String fullPackName) throws RepositoryAccessorException, NamingException, RepositoryException
	{
		Pair<PackageType, String> nm = Package.parseFullName(fullPackName);
		return existsPackage(nm.first, nm.second);
	}

	public void importPackage(String directory, String fullPackName) throws RepositoryAccessorException, NamingException, RepositoryException
	{
		Pair<PackageType, String> nm = Package.parseFullName(fullPackName);
		importPackage(directory, nm.first, nm.second);
	}
	
	public void exportPackage(String directory, String fullPackName) throws RepositoryAccessorException, NamingException, RepositoryException
	{
		Pair<PackageType, String> nm = Package.parseFullName(fullPackName);
		exportPackage(directory, nm.first, nm.second);
	}
}
