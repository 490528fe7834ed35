/*
 * Exposes one drop box as a file system for a single user, below a current folder, by turning drop
 * box paths into OS paths under the drop box root folder and passing each call to an underlying
 * FileSystem. Paths can be folder names, "$" shortcuts or "dropbox:/" URLs. The path notation
 * (FOLDERS or OS) set at construction decides how they resolve. Nearly every operation first
 * checks the accessor and the opened file system, then path containment, then the user's access to
 * the affected folder, and rewrites OS paths in results and exception messages back into drop box
 * URLs. open() must succeed before any file operation, and close() hands the file system back.
 * listDropBox builds on list, getInfo, exists and isDirectory to label entries as managed folders,
 * directories or files.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.ds.persist.RandomAccessInputStream;
import com.alvitra.lib.fs.client.AbstractFileSystem;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.local.Wildcard;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dropbox.dsl.LsDropBoxOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.sef.network.http.server.dropbox.FolderType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DropBoxFileSystemImpl extends AbstractFileSystem implements AccessibleObject, DropBoxFileSystem {
	private DropBoxImpl dropBoxImpl;
	private DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation;

	/**
	 * OS path of the current folder relative to the drop box root folder, resolved once in the
	 * constructor; "." stands for the root. checkPath and getFullOsPath build on it.
	 */
	private final String currentOsPath;
	/**
	 * Current folder in drop box notation; getFolderPath and getFolderParentPath resolve user
	 * paths against it for access checks.
	 */
	private String currentPath;
	private String username;
	/**
	 * Null until open() and again after close(); checkAccessorAndFileSystemIsOk rejects every file
	 * operation while it is null.
	 */
	private FileSystem fileSystem;

	public DropBoxFileSystemImpl(DropBoxImpl dropBoxImpl, String currentPath, String username,
			DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation) {
		this.dropBoxImpl = dropBoxImpl;
		this.dropBoxPathNotation = dropBoxPathNotation;
		this.currentPath = currentPath;
		this.username = username;
		// In FOLDERS notation the current path starts with a folder name and is mapped through
		// that folder's OS path; otherwise "$" shortcuts are resolved to OS paths. A null or empty
		// result becomes "." so later normalisation has a base.
		String currentOsPathThis = (dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS)
				? resolveDropBoxFolderPathToOsPath(currentPath)
				: DropBoxUtils.resolveFolderShortcutToOsPath(dropBoxImpl.getDropBox(), currentPath);
		if (currentOsPathThis == null || currentOsPathThis.length() == 0) {
			currentOsPathThis = ".";
		}
		this.currentOsPath = currentOsPathThis;
	}

	@Override
	public void open() {
		// The accessor check runs before the already-open test, so open() throws on a closed
		// accessor even when a file system is still held.
		checkAccessorIsOk();
		// Repeated open() calls reuse the file system already created instead of asking the
		// factory again.
		if (this.fileSystem != null) {
			return;
		}
		this.fileSystem = dropBoxImpl.getFileSystemFactory().createFileSystem(null);
	}

	@Override
	public void close() {
		// The file system goes back to the factory that created it; nulling the field lets a later
		// open() obtain a fresh one.
		if (this.fileSystem != null) {
			dropBoxImpl.getFileSystemFactory().releaseFileSystem(this.fileSystem);
			this.fileSystem = null;
		}
	}

	@Override
	public URI getPathURI(String path) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);

		return fileSystem.getPathURI(getFullOsPath(path));
	}

	@Override
	public FileInfo getInfo(String path) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);

		// Any one of LIST, READ or WRITE on the folder holding the path is enough to read its
		// info.
		checkFullAccessOneOf(getFolderPath(path), DropBoxAccessControlOperation.LIST,
				DropBoxAccessControlOperation.READ, DropBoxAccessControlOperation.WRITE);

		try {
			FileInfo fileInfo = fileSystem.getInfo(getFullOsPath(path));
			if (fileInfo != null) {
				// The returned info is rewritten into drop box terms: the path becomes the parent
				// with shortcuts replaced by folder names, and the absolute path becomes the drop
				// box URL of the requested path.
				fileInfo.setPath(DropBoxUtils.replaceFolderShortcutToFolderName(getFolderParentPath(path)));
				fileInfo.setAbsolutePath(
						DropBoxUtils.getDropBoxURL(dropBoxImpl.getDropBox().getName(), DropBoxUtils.normalizePath(path)));
			}
			return fileInfo;
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	private String addTailingSlashForS3(String path) {
		if (isS3FileSystem() && !path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}

	@Override
	public List<FileInfo> list(String path, boolean recursive) throws IOException {
		// The wildcard is split off before the checks, so checkPath and the access check see only
		// the directory part. It is applied again to the full OS path when listing.
		Wildcard wildcard = null;
		if (Wildcard.isWildcard(path)) {
			wildcard = Wildcard.extractWildcard(path);
			path = Wildcard.extractWildcardPath(path);
		}

		checkAccessorAndFileSystemIsOk();
		checkPath(path);

		// Listing the top of the drop box (current folder and path both empty or ".") needs no
		// LIST right. Any other listing needs LIST on the target folder.
		if (!DropBoxUtils.isEmptyOrDotPath(currentPath) || !DropBoxUtils.isEmptyOrDotPath(path)) {
			checkFullAccess(getFolderPath(path), DropBoxAccessControlOperation.LIST);
		}

		try {
			String fullPath = getFullOsPath(path);
			List<FileInfo> fileInfos = fileSystem.list(wildcard != null ? wildcard.format(fullPath) : fullPath, recursive);

			String localPath = path;
			if (DropBoxUtils.isDropBoxURL(localPath)) {
				localPath = DropBoxUtils.normalizePath(DropBoxUtils.getDropBoxPathFromURL(localPath));
			}
			String absolutePath = DropBoxUtils.getDropBoxURL(dropBoxImpl.getDropBox().getName(), localPath);
			if (!DropBoxUtils.isEmptyOrDotPath(currentPath)) {
				absolutePath += "/" + DropBoxUtils.replaceFolderShortcutToFolderName(currentPath);
			}

			// Each entry's path is made relative to the listed directory. All entries get the same
			// absolute path: the drop box URL of the listed path with the current folder appended.
			for (FileInfo fileInfo : fileInfos) {
				String parent = DropBoxUtils.pathGetParent(fileInfo.getPath());
				if (parent != null) {
					fileInfo.setPath(DropBoxUtils.pathRelativize(fullPath, parent != null ? parent : "."));
				}
				fileInfo.setAbsolutePath(absolutePath);
			}

			// Entries outside any configured folder, or inside a DISABLED folder, are kept only
			// for users holding FULL on that path.
			fileInfos = fileInfos.stream()
					.filter(fileInfo -> hasAccessToSystemOrDisabledFolder(
							DropBoxUtils.getDropBoxPathFromURL(fileInfo.getAbsolutePath())))
					.collect(Collectors.toList());


			return fileInfos;
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public List<DropBoxFileInfo> listDropBox(String path, boolean recursive) throws IOException {
		if (path == null) {
			path = ".";
		}
		List<FileInfo> fileInfos = new ArrayList<>();

		// A top-level listing is a FOLDERS-notation listing with both the current folder and the
		// path at the top. It lists the configured folders themselves rather than the root
		// directory's contents.
		boolean topLs = dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS
				&& DropBoxUtils.isEmptyOrDotPath(currentPath) && DropBoxUtils.isEmptyOrDotPath(path);

		boolean isOwnerOrFull = DropBoxUtils.isOwner(dropBoxImpl.getDropBox(), username)
				|| DropBoxUtils.hasUserAccess(dropBoxImpl.getDropBox(), username, DropBoxAccessControlOperation.FULL);

		if (topLs) { // for top level ls, return list of all available folders and their shortcuts

			for (DropBoxFolder dropBoxFolder : dropBoxImpl.getDropBox().getFolders()) {
				FileInfo info = null;
				// A folder whose info cannot be read, for example because its directory is absent,
				// still appears as a synthetic directory entry.
				try {
					info = getInfo(dropBoxFolder.getName());
				} catch (Exception exception) {
					// try to create artificial info with folder name
					info = new FileInfo(dropBoxFolder.getName(), currentPath);
					info.setDirectory(true);
				}
				info.setName(DropBoxUtils.normalizePath(dropBoxFolder.getPath()));
				fileInfos.add(info);

				if (recursive && info.isDirectory() && exists(dropBoxFolder.getName())) {
					// Children of each folder are listed recursively, and their paths are prefixed
					// with the folder name so they stay distinguishable across folders.
					fileInfos
							.addAll(list(dropBoxFolder.getName(), recursive)
									.stream()
									.map(fileInfo -> {
										fileInfo.setPath(dropBoxFolder.getName()
												+ ((fileInfo.getPath() == null || fileInfo.getPath().length() <= 0)
												? ""
												: ("/" + fileInfo.getPath())));
										return fileInfo;
									})
									.collect(Collectors.toList()));
				}
			}
		} else {

			// On S3 a directory may exist only under a key ending in "/". A non-wildcard path that
			// is not a known directory is retried with a trailing slash before it is treated as a
			// single file. A null info is dropped, giving an empty list.
			if (isS3FileSystem()) {

				if (!Wildcard.isWildcard(path)
						&& (!exists(path) || !isDirectory(path))) {
					if (isDirectory(path + "/")) {
						fileInfos = list(path + "/", recursive);
					} else {
						FileInfo fileInfo = getInfo(path);
						if (fileInfo != null) {
							fileInfos.add(fileInfo);
						}
					}
				} else {
					fileInfos = list(path, recursive);
				}

			} else {

				// Elsewhere a non-directory, non-wildcard path yields a one-element list from
				// getInfo.
				if (isDirectory(path) || Wildcard.isWildcard(path)) {
					fileInfos = list(path, recursive);
				} else {
					fileInfos = Arrays.asList(getInfo(path));
				}
			}
		}
		List<DropBoxFileInfo> dropBoxFileInfos = new ArrayList<>();

		for (FileInfo info : fileInfos) {
			FolderType folderType = null;
			LsDropBoxOperation.DropBoxResourceType resourceType = LsDropBoxOperation.DropBoxResourceType.FILE;
			String managedResourceName = null;
			// The entry's location is rebuilt from the current folder, the requested path, the
			// entry's relative path ("." when absent) and its name. It is used only to find the
			// folder that holds the entry.
			String directoryPath = DropBoxUtils.pathNormalize(currentPath, path, info.getPath() != null ? info.getPath() : ".", info.getName());
			if (directoryPath == null || directoryPath.length() == 0) {
				directoryPath = ".";
			}
			// The owning folder is looked up first as an OS path and then, failing that, as a
			// folder-name path.
			DropBoxFolder bestFolder = DropBoxUtils
					.getDropBoxFolderAndPathOrNull(dropBoxImpl.getDropBox(), directoryPath, DropBoxAccessor.DropBoxPathNotation.OS).first;
			if (bestFolder == null) {
				bestFolder = DropBoxUtils
						.getDropBoxFolderAndPathOrNull(dropBoxImpl.getDropBox(), directoryPath, DropBoxAccessor.DropBoxPathNotation.FOLDERS).first;
			}

			if (bestFolder != null) {
				folderType = bestFolder.getType();
				managedResourceName = bestFolder.getName();
			}

			// Directories start as UNMANAGED_RESOURCE. A directory that is itself a configured
			// folder becomes MANAGED_RESOURCE, and a directory merely inside a folder becomes
			// DIRECTORY. Files stay FILE.
			if (info.isDirectory()) {
				resourceType = LsDropBoxOperation.DropBoxResourceType.UNMANAGED_RESOURCE;
				if (dropBoxImpl.getDropBox()
						.getFolderByPath(DropBoxUtils.replaceFolderShortcutToFolderName(directoryPath)) != null) {

					resourceType = LsDropBoxOperation.DropBoxResourceType.MANAGED_RESOURCE;

					// At top level a managed folder whose "$" shortcut does not exist is reported
					// as MISSING_RESOURCE. If the existence check itself throws, the entry is left
					// out of the result entirely.
					if (topLs && bestFolder != null) {
						try {
							boolean exists = exists("$" + bestFolder.getName());
							if (!exists) {
								resourceType = LsDropBoxOperation.DropBoxResourceType.MISSING_RESOURCE;
							}
						} catch (Exception exception) {
							continue;
						}
					}

				} else if (bestFolder != null) {
					resourceType = LsDropBoxOperation.DropBoxResourceType.DIRECTORY;
				}
			}

			String dropBoxPath = null;
			List<DropBoxSharedResources.DropBoxSharedResource> sharedResources = new ArrayList<>();
			if (managedResourceName != null) {
				// The path inside the drop box is recovered from the entry's URL, relative path
				// and name. S3 directories get a trailing slash to match their keys. The notation
				// used to parse it is FOLDERS whenever a current folder is set.
				String filePath = DropBoxUtils.removeDropBoxPrefixAndName(
						info.getAbsolutePath() + "/" + info.getPath() + "/" + info.getName());

				if (filePath == null) {
					filePath = ".";
				}
				if (info.isDirectory() && isS3FileSystem()) {
					filePath += "/";
				}
				Pair<DropBoxFolder, String> folderAndPath = DropBoxUtils.getDropBoxFolderAndPathOrNull(
						dropBoxImpl.getDropBox(), filePath, DropBoxUtils.isEmptyOrDotPath(currentPath) ? dropBoxPathNotation
								: DropBoxAccessor.DropBoxPathNotation.FOLDERS);
				if (folderAndPath.first != null) {
					dropBoxPath = DropBoxUtils
							.normalizePath(folderAndPath.first.getName() + "/" + folderAndPath.second);
					// Shared resources are looked up by the "folder/relative" drop box path, and
					// only for plain files; directories keep an empty list.
					if (resourceType == LsDropBoxOperation.DropBoxResourceType.FILE) {
						sharedResources = dropBoxImpl.getDropBox().getSharedResources()
								.getResourceIdsByPath(dropBoxPath).stream()
								.map(resourceId -> dropBoxImpl.getDropBox().getSharedResources().getResourceById(resourceId))
								.collect(Collectors.toList());
					}


				}
			}

			String name = info.getName();
			// The displayed name joins relative path and name, adding a slash only when the path
			// lacks one. For example path "sub" and name "a.txt" give "sub/a.txt"; an empty result
			// is shown as ".".
			if (info.getPath() != null && info.getPath().length() > 0) {
				name = info.getPath() + (info.getPath().endsWith("/") ? "" : "/") + info.getName();
			}
			name = DropBoxUtils.normalizePath(name);
			if (name.length() == 0) {
				name = ".";
			}
			// Users who are neither owner nor FULL holders see top-level entries by folder
			// shortcut instead of by OS path, so folder locations are not shown to them.
			if (topLs && !isOwnerOrFull) { // for top level listing show folder shortcuts (not paths)
				if (resourceType == LsDropBoxOperation.DropBoxResourceType.MANAGED_RESOURCE) {
					name = DropBoxUtils.buildFolderShortcut(managedResourceName);
				} else {
					name = DropBoxUtils.buildFolderShortcut(info.getPath()) + "/" + info.getName();
				}
			}
			info.setName(name);
			DropBoxFileInfo dropBoxFileInfo = new DropBoxFileInfo(info);
			dropBoxFileInfo.setDropBoxPath(dropBoxPath);
			dropBoxFileInfo.setFolderType(folderType);
			dropBoxFileInfo.setResourceType(resourceType);
			dropBoxFileInfo.setManagedResourceName(managedResourceName);
			dropBoxFileInfo.setSharedResources(new ArrayList<DropBoxSharedResources.DropBoxSharedResource>(sharedResources));
			dropBoxFileInfos.add(dropBoxFileInfo);
		}

		return dropBoxFileInfos;
	}

	@Override
	public void mkdir(String path, FilePermissions permissions) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		// Creating an entry needs WRITE on the folder that contains it, not on the entry itself.
		// The same rule applies to the other create, write, owner and permission operations below.
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.mkdir(getFullOsPath(path), permissions);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public String createTempFile(String path, String prefix, String suffix) throws IOException {
		checkPath(path);
		checkAccessorAndFileSystemIsOk();
		// The access check uses a path inside the target directory (path plus prefix), so WRITE is
		// required on the target directory itself.
		checkFullAccess(getFolderParentPath(path + "/" + prefix), DropBoxAccessControlOperation.WRITE);

		try {
			String fullPathOS = getFullOsPath(path);
			String tempFileFullPath = fileSystem.createTempFile(fullPathOS, prefix, suffix);
			// The caller gets a drop box URL built from the requested directory and the temp
			// file's name, not the OS path the file system returned.
			return getDropBoxPath(path, new File(tempFileFullPath).getName());
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public void createNewFile(String path, FilePermissions permissions) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.createNewFile(getFullOsPath(path), permissions);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize)
			throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			// Output streams are wrapped in OutputStreamAccessibleObject before being returned;
			// create, append and openForWrite all do this.
			return new OutputStreamAccessibleObject(
					fileSystem.create(getFullOsPath(path), overwrite, permissions, bufferSize));
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public OutputStream append(String path, int bufferSize) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);
		try {
			return new OutputStreamAccessibleObject(fileSystem.append(getFullOsPath(path), bufferSize));
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public boolean delete(String path, boolean recursive) throws IOException {
		Wildcard wildcard = null;
		if (Wildcard.isWildcard(path)) {
			wildcard = Wildcard.extractWildcard(path);
			path = Wildcard.extractWildcardPath(path);
		}
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		// Deleting the current folder itself (null or ".") requires FULL on the whole drop box,
		// not WRITE on a folder.
		if (path == null || ".".equals(path)) {
			DropBoxUtils.checkUserAccess(dropBoxImpl.getDropBox(), username, DropBoxAccessControlOperation.FULL);
		} else {
			if (wildcard != null) {
				// For a wildcard delete WRITE is checked on the directory the wildcard applies to,
				// since the matched entries can be files or folders.
				checkFullAccess(com.alvitra.ds.persist.FlobManager.unifyPath(path), DropBoxAccessControlOperation.WRITE);
			} else {
				// A file needs WRITE on its parent folder, while a directory needs WRITE on the
				// folder it resolves to itself.
				if (fileSystem.isFile(getFullOsPath(path))) { // check full access if destination is file not a directory
					checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);
				} else {
					checkFullAccess(getFolderPath(path), DropBoxAccessControlOperation.WRITE);
				}
			}
		}

		try {
			String fullPath = getFullOsPath(path);
			return fileSystem.delete(wildcard != null ? wildcard.format(fullPath) : fullPath, recursive);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public boolean exists(String path) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);

		// Same top-of-drop-box exemption as list, so an empty or "." path can be probed without
		// LIST rights.
		if (!DropBoxUtils.isEmptyOrDotPath(currentPath) || !DropBoxUtils.isEmptyOrDotPath(path)) {
			checkFullAccess(getFolderPath(path), DropBoxAccessControlOperation.LIST);
		}

		try {
			return fileSystem.exists(getFullOsPath(path));
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public boolean isFile(String path) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderPath(path), DropBoxAccessControlOperation.LIST);

		try {
			return fileSystem.isFile(getFullOsPath(path));
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public boolean isDirectory(String path) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);

		if (!DropBoxUtils.isEmptyOrDotPath(currentPath) || !DropBoxUtils.isEmptyOrDotPath(path)) {
			checkFullAccess(getFolderPath(path), DropBoxAccessControlOperation.LIST);
		}

		try {
			return fileSystem.isDirectory(getFullOsPath(path));
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public InputStream open(String path, int bufferSize) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		// Reading file content needs READ on the folder that contains the file. openForRandomRead
		// uses the same rule but returns the stream unwrapped.
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.READ);

		try {
			return new InputStreamAccessibleObject(fileSystem.open(getFullOsPath(path), bufferSize));
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public RandomAccessInputStream openForRandomRead(String path, int bufferSize) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.READ);

		try {
			return fileSystem.openForRandomRead(getFullOsPath(path), bufferSize);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public OutputStream openForWrite(String path, int bufferSize) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			return new OutputStreamAccessibleObject(fileSystem.openForWrite(getFullOsPath(path), bufferSize));
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public void writeFileFromInputStream(String path, InputStream inputStream, int bufferSize) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.writeFileFromInputStream(getFullOsPath(path), inputStream, bufferSize);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public void copy(String src, String dst) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(src);
		checkPath(dst);

		// The isDirectory call performs its own LIST check on dst. When dst is a directory the
		// source file name is appended, so copying "a/x.txt" to "b" targets "b/x.txt".
		if (isDirectory(dst)) { // if dst is directory - copy to subdirectory with file name
			dst = dst + (dst.endsWith("/") ? "" : "/") + DropBoxUtils.pathGetFilename(src);
		}

		// Access is checked after dst is extended, so WRITE is required on the real target's
		// folder; the source needs READ on its folder.
		checkFullAccess(getFolderParentPath(src), DropBoxAccessControlOperation.READ);
		checkFullAccess(getFolderParentPath(dst), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.copy(getFullOsPath(src), getFullOsPath(dst));
		} catch (IOException exception) {
			throw convertIOException(exception, src, dst);
		}
	}

	@Override
	public void rename(String src, String dst) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(src);
		checkPath(dst);
		checkFullAccess(getFolderParentPath(src), DropBoxAccessControlOperation.READ);
		checkFullAccess(getFolderParentPath(dst), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.rename(getFullOsPath(src), getFullOsPath(dst));
		} catch (IOException exception) {
			throw convertIOException(exception, src, dst);
		}
	}

	@Override
	public void renameInternal(String src, String dst) throws IOException { // internal rename without user access checks
		checkAccessorAndFileSystemIsOk();
		checkPath(src);
		checkPath(dst);

		try {
			fileSystem.rename(getFullOsPath(src), getFullOsPath(dst));
		} catch (IOException exception) {
			throw convertIOException(exception, src, dst);
		}
	}

	@Override
	public void move(String src, String dst) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(src);
		checkPath(dst);

		// Same directory handling as copy: moving "a/x.txt" to an existing directory "b" moves it
		// to "b/x.txt".
		if (isDirectory(dst)) { // if dst is directory - move to subdirectory with file name
			dst = dst + (dst.endsWith("/") ? "" : "/") + DropBoxUtils.pathGetFilename(src);
		}
		checkFullAccess(getFolderParentPath(src), DropBoxAccessControlOperation.READ);
		checkFullAccess(getFolderParentPath(dst), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.move(getFullOsPath(src), getFullOsPath(dst));
		} catch (IOException exception) {
			throw convertIOException(exception, src, dst);
		}
	}

	@Override
	public void setOwner(String path, String username, String groupname) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.setOwner(getFullOsPath(path), username, groupname);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public void setPermissions(String path, FilePermissions permissions) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			fileSystem.setPermissions(getFullOsPath(path), permissions);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	@Override
	public boolean isLocal() {
		// Always reports a local file system, whatever root folder or backing store is in use.
		return true;
	}

	@Override
	public long truncate(String path, long size) throws IOException {
		checkAccessorAndFileSystemIsOk();
		checkPath(path);
		checkFullAccess(getFolderParentPath(path), DropBoxAccessControlOperation.WRITE);

		try {
			return fileSystem.truncate(getFullOsPath(path), size);
		} catch (IOException exception) {
			throw convertIOException(exception, path);
		}
	}

	private void checkAccessorIsOk() {
		if (!dropBoxImpl.isOpen()) {
			throw new DropBoxException("DropBox accessor is not opened.");
		}
	}

	private void checkAccessorAndFileSystemIsOk() {
		checkAccessorIsOk();
		if (fileSystem == null) {
			throw new DropBoxException("DropBox accessor file system is not opened.");
		}
	}

	private void checkPath(String path) {
		// With FOLDERS notation and a current folder below the top, any ".." in the raw path is
		// rejected outright. After that, a path that still contains ".." once it is normalised
		// against currentOsPath is rejected as leaving the drop box.
		if (dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS
				&& currentOsPath != null && currentOsPath.length() > 0 && !currentOsPath.equals(".")
				&& path.contains("..")) {
			throw new DropBoxException("Path cannot point out of DropBox folder.");
		}
		if (DropBoxUtils.pathNormalize(currentOsPath, getDropBoxRelativePath(path)).contains("..")) {
			throw new DropBoxException("Path points out of dropbox.");
		}
	}

	private String getDropBoxRelativePath(String path) {
		String originalPath = path;
		// Only "dropbox:/" URLs are rewritten; other paths pass straight through to unifyPath. The
		// URL must start with this drop box's name. The name and the current folder (or current OS
		// path in OS notation) are then stripped, so "dropbox:/box/sub/f" with name "box" and
		// current folder "sub" leaves "/f" before unifyPath.
		if( path.startsWith("dropbox:/") ) {
			path = path.substring("dropbox:/".length());
			while( path.startsWith("/") ) {
				path = path.substring(1);
			}
			if (!path.startsWith(dropBoxImpl.getDropBox().getName())) {
				throw new DropBoxException("Invalid drop box path '" + originalPath + "'. Points to another dropbox.");
			}
			path = path.substring(dropBoxImpl.getDropBox().getName().length());
			if( path.startsWith("/") ) {
				path = path.substring(1);
			}
			if (dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS) {
				if (currentPath != null && currentPath.length() > 0 && !currentPath.equals(".")) {
					if (!path.startsWith(currentPath)) {
						throw new DropBoxException("Invalid drop box path '" + originalPath
								+ "'. Points to out of current DropBox folder.");
					}
					path = path.substring(currentPath.length());
				}
			} else {
				if (currentOsPath != null && !currentOsPath.equals(".") && !currentOsPath.equals("/")) {
					if (!path.startsWith(currentOsPath)) {
						throw new DropBoxException("Invalid drop box path '" + originalPath
								+ "'. Points to another path.");
					}
					path = path.substring(currentOsPath.length());
				}
			}
		}
		return com.alvitra.ds.persist.FlobManager.unifyPath(path);
	}

	@Override
	public String getFullOsPath(String path) {
		String fullOsPath = null;
		if (dropBoxPathNotation == DropBoxAccessor.DropBoxPathNotation.FOLDERS) {
			// In FOLDERS notation shortcuts become folder names first. Below the top the relative
			// path is appended directly to root plus currentOsPath. At the top its first component
			// is a folder name that must be mapped to that folder's OS path.
			String dropBoxRelativePath = getDropBoxRelativePath(DropBoxUtils.replaceFolderShortcutToFolderName(path));
			if (!DropBoxUtils.isEmptyOrDotPath(currentOsPath)) {
				fullOsPath = DropBoxUtils.pathNormalize(dropBoxImpl.getRootFolder(), currentOsPath, dropBoxRelativePath);
			} else {
				fullOsPath = DropBoxUtils
						.pathNormalize(dropBoxImpl.getRootFolder(), currentOsPath, resolveDropBoxFolderPathToOsPath(dropBoxRelativePath));
			}
		} else {
			// In OS notation "$" shortcuts are resolved straight to OS paths and joined under the
			// root folder and currentOsPath.
			String dropBoxRelativePath = getDropBoxRelativePath(
					DropBoxUtils.resolveFolderShortcutToOsPath(dropBoxImpl.getDropBox(), path));
			fullOsPath = DropBoxUtils.pathNormalize(dropBoxImpl.getRootFolder(), currentOsPath, dropBoxRelativePath);
		}

		// A trailing slash on the input is carried onto the result on S3, where it tells a
		// directory key from a file key.
		if (isS3FileSystem() && path.endsWith("/")) {
			fullOsPath += "/";
		}

		return fullOsPath;

	}

	private String resolveDropBoxFolderPathToOsPath(String path) {
		if (DropBoxUtils.isEmptyOrDotPath(path)) {
			return ".";
		}

		// The pair holds the folder matched by the path's leading part and the remainder. A folder
		// with OS path "store/d" and remainder "a.txt" gives "store/d/a.txt".
		Pair<DropBoxFolder, String> pair = DropBoxUtils.getDropBoxFolderAndPath(dropBoxImpl.getDropBox(), path);

		return DropBoxUtils.normalizePath(pair.first.getPath() + "/" + pair.second);
	}

	private String getDropBoxPath(String dropBoxPath, String name) {
		return convertPathToDropBoxURL(dropBoxPath + "/" + name);
	}

	/**
	 * Gives the drop box folder-notation path (current folder plus relative path) that access
	 * checks run against, not an OS path.
	 */
	private String getFolderPath(String path) {
		return DropBoxUtils.pathNormalize(currentPath, getDropBoxRelativePath(path));
	}

	private String getFolderParentPath(String path) {
		path = getDropBoxRelativePath(path);
		path = DropBoxUtils.pathNormalize(currentPath, path);

		// The top of the drop box and paths without a parent both map to ".". Otherwise the parent
		// of the resolved path is returned unified, e.g. "sub/a.txt" at top level checks folder
		// "sub".
		if (path.equals("") || path.equals(".")) {
			return ".";
		}
		path = DropBoxUtils.pathGetParent(path);
		if (path == null) {
			return ".";
		}
		if (path.equals("")) {
			return ".";
		}
		return com.alvitra.ds.persist.FlobManager.unifyPath(path);
	}

	private void checkFullAccessOneOf(String path, DropBoxAccessControlOperation... operations) {
		DropBoxUtils.checkFullAccessOneOf(dropBoxImpl.getDropBox(), username, path, dropBoxPathNotation, operations);
	}

	private void checkFullAccess(String path, DropBoxAccessControlOperation operation) {
		// A null folder path is refused before delegating; the given path is resolved through
		// getFolderPath for the access check.
		if (path == null) {
			throw new DropBoxException("Operations in the root dropbox folder are not allowed.");
		}
		String dropBoxRelativePath = getFolderPath(path);
		DropBoxUtils.checkFullAccess(dropBoxImpl.getDropBox(), username, operation, dropBoxRelativePath, dropBoxPathNotation);
	}

	private IOException convertIOException(IOException exception, String path) {
		// Occurrences of the full OS path in the message are replaced by the drop box URL, so
		// messages show drop box paths rather than the root folder location. The cause is kept
		// unless it is the exception itself.
		String fullPath = getFullOsPath(path);

		if (exception.getMessage().contains(fullPath)) {
			// the replacement may contain '$' from folder shortcuts, so it has to be quoted
			exception = new IOException(exception.getMessage().replaceAll(Pattern.quote(fullPath),
					Matcher.quoteReplacement(convertPathToDropBoxURL(path))),
					exception.getCause() == exception ? null : exception.getCause());
		}
		return exception;
	}

	private IOException convertIOException(IOException exception, String path1, String path2) {
		// Replacements are applied one after another, so a message naming both source and
		// destination has both paths rewritten.
		return convertIOException(convertIOException(exception, path1), path2);
	}

	private String convertPathToDropBoxURL(String path) {
		// Each pair of consecutive backslashes in the folder path is turned into "/" before the
		// URL is built.
		return DropBoxUtils.getDropBoxURL(this.dropBoxImpl.getDropBox().getName(), getFolderPath(path).replaceAll(Pattern.quote("\\\\"), "/"));
	}

	@Override
	public AccessibleObjectProxy getProxy() {
		// A new proxy object is created on every call.
		return new DropBoxFileSystemProxy();
	}

	public DropBoxImpl getDropBoxImpl() {
		return dropBoxImpl;
	}

	public String getUsername() {
		return username;
	}

	private boolean hasAccessToSystemOrDisabledFolder(String path) {
		DropBoxFolder folder = DropBoxUtils.getDropBoxFolderAndPathOrNull(dropBoxImpl.getDropBox(), path, dropBoxPathNotation).first;
		// Paths in a configured, non-disabled folder pass. Paths in no folder or in a DISABLED
		// folder pass only if the user's merged ACL for that path contains FULL.
		if (folder == null || folder.getType() == FolderType.DISABLED) {
			return DropBoxUtils.getUserAclMerged(getDropBoxImpl().getDropBox(), username, path, dropBoxPathNotation, DropBoxAccessControlOperation.FULL).contains(DropBoxAccessControlOperation.FULL);
		}
		return true;
	}

	private boolean isS3FileSystem() {
		// Decided from the root folder path on every call, so the S3 handling follows the root
		// folder in use.
		return DropBoxUtils.isS3Path(dropBoxImpl.getRootFolder());
	}

}
