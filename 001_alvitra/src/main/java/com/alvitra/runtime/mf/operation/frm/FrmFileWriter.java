package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.Trace;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.zip.ArchiveEntry;
import com.alvitra.lib.zip.ArchiveOutputStream;
import com.alvitra.lib.zip.TarArchiveOutputStream;
import com.alvitra.lib.zip.ZipArchiveOutputStream;
import com.alvitra.lib.zip.ZipEncArchiveOutputStream;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.cache.CacheMissException;
import com.alvitra.repository.cache.TFCache;
import com.alvitra.runtime.mf.operation.repository.ImportOperation;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.utils.Utils;
import com.alvitra.tools.mnode.ManagementNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes an FRM file as a ZIP or TAR archive.
 */
public class FrmFileWriter extends FrmFile {

	String filename;
	File frmFile;
	ArchiveOutputStream archive;
	TFCache cache;
	boolean withoutData;
	boolean ignoreAddFileErrors;
	List<String> failedFiles = new ArrayList<>();

	/**
	 * Creates an object to produce ZIP file with the specified file named.
	 * 
	 * @param filename name of the file that will be created.
	 */
	public FrmFileWriter(String filename) throws IOException {
		this(filename, Files.newOutputStream(Paths.get(filename)));
	}

	/**
	 * Creates an object to produce zip file to the specified stream.
	 * 
	 * @param filename name of the FRM file.
	 * @param output ZIP-file stream.
	 */
	public FrmFileWriter(String filename, OutputStream output) throws IOException {
		this(filename, output, true, null);
	}

	/**
	 * Creates an object to produce FRM file to the specified stream.
	 * 
	 * @param filename name of the FRM file.
	 * @param output FRM-file stream.
	 * @param asZip true if file format should be a .zip file, otherwise a tar file is produced.
	 * @param password password for an encrypted zip archive or null for a regular unencrypted archive.
	 */
	public FrmFileWriter(String filename, OutputStream output, boolean asZip, String password) throws IOException {
		this.filename = filename;
		this.frmFile = new File(filename).getAbsoluteFile();
		if(asZip) {
			if (password != null){
		    	this.archive = new ZipEncArchiveOutputStream(output, password);
		    } else {
				this.archive = new ZipArchiveOutputStream(output);
		    }
		} else {
			this.archive = new TarArchiveOutputStream(output);
		}
	}

	/**
	 * @param cache
	 *            that is used to extract the binary content of the artifacts, objects and evenproto.
	 * 
	 */
	public void setTFCache(TFCache cache) {
		this.cache = cache;
	}

	/**
	 * @param withoutData
	 *            true if output file should be without data, otherwise set false.
	 * 
	 */
	public void setWithoutData(boolean withoutData) {
		this.withoutData = withoutData;
	}

	/**
	 * Creates new entry and writes the content of the given file to it.
	 * 
	 * @param entryName name of the FRM entry.
	 * @param file some file that needs to be added to FRM file.
	 */
	public void addFile(String entryName, File file) throws IOException {
		SLOperationLogger.log(this, String.format("Adding entry '%s'...", entryName.replace(File.separatorChar, '/')));
		archive.putArchiveEntry(archive.createArchiveEntry(file, entryName.replace(File.separatorChar, '/')));

		try (InputStream input = Files.newInputStream(file.toPath())) {
			int count;
			while ((count = input.read(BUFFER)) > 0) {
				archive.write(BUFFER, 0, count);
			}
		} catch (Exception exception) {
			if (ignoreAddFileErrors) {
				failedFiles.add(file.toString());
			} else {
				throw exception;
			}
		}
		archive.closeArchiveEntry();
		SLOperationLogger.log(this, " Done.\n");
	}

	/**
	 * Creates new entry and writes the content of the file.
	 * 
	 * @param entryName name of the FRM entry.
	 */
	public boolean addFile(String entryName) throws IOException {
		try {
			SLOperationLogger.log(this, String.format("Adding entry '%s'...", entryName.replace(File.separatorChar, '/')));
			archive.putArchiveEntry(archive.createArchiveEntry(new File(entryName), entryName.replace(File.separatorChar, '/')));

			String tfcacheRelativePath = getCacheRelativePath(entryName);

			// Archives are read from the TFCache as byte arrays.
			if (entryName.startsWith(FrmEntityType.ARCHIVE.getRelativePath())) {
				tfcacheRelativePath = getCacheRelativePath(tfcacheRelativePath);
				byte[] archiveContent = cache.getArchive(tfcacheRelativePath);
				archive.write(archiveContent, 0, archiveContent.length);
			} else {
				try {
					RandomAccessFile file = cache.getEntityAsFile(tfcacheRelativePath);
					// A null file from the cache still produces an entry, but with empty content.
					if (file != null) {
						file.seek(0);
						int count;
						while ((count = file.read(BUFFER)) > 0) {
							archive.write(BUFFER, 0, count);
						}
					}
				} catch (CacheMissException error) {
					if (!isSpecialEntry(entryName)) {
						return false;
					}
					// Special entries are loaded as system objects from the cache and written to the entry.
					Object obj = cache.loadSystemObject(tfcacheRelativePath);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					cache.saveSystemObject(obj, output);
					archive.write(output.toByteArray());
					archive.closeArchiveEntry();
					SLOperationLogger.log(this, " Done.\n");
					return true;
				}
			}
			archive.closeArchiveEntry();
			SLOperationLogger.log(this, " Done.\n");
			return true;
		} catch (Exception error) {
			throw new IOException(error);
		}
	}

	private static final List<String> SPECIAL_ENTRIES = new ArrayList<>(Arrays.asList(
			File.separator + "security" + File.separator,
			File.separator + "serializer" + File.separator,
			File.separator + "mf" + File.separator));
	
	private static boolean isSpecialEntry(String entryName) {
		return SPECIAL_ENTRIES.stream().anyMatch(entryName::contains);
	}

	/**
	 * Creates new entry.
	 * 
	 * @param entryName name of the FRM entry.
	 * @param data content of the entry.
	 */
	public void addFile(String entryName, byte data[]) throws IOException {
		SLOperationLogger.log(this, String.format("Adding entry '%s'...", entryName.replace(File.separatorChar, '/')));
		archive.putArchiveEntry(archive.createArchiveEntry(new File(entryName), entryName.replace(File.separatorChar, '/')));
		InputStream input = new ByteArrayInputStream(data);
		int count;
		while ((count = input.read(BUFFER)) > 0) {
			archive.write(BUFFER, 0, count);
		}
		archive.closeArchiveEntry();
		SLOperationLogger.log(this, " Done.\n");
	}

	public void addDirectory(String entryName, File dir) throws IOException {
		archive.putArchiveEntry(archive.createArchiveEntry(dir, entryName.replace(File.separatorChar, '/')));
		archive.closeArchiveEntry();
	}

	public interface FeedbackSender {
		void send(String message) throws Exception;
	}

	/**
	 * Copies the data from the given working dir accordingly to the given manifest. Note, that this method is blocking and can take a lot
	 * of time.
	 * 
	 * @param sourceDir an internal working dir of the Environment (not the User, but internal, like _TFWD/env_1).
	 * @param ddxDir a deployment descriptor directory
	 * @param manifest the manifest describing what needs to be included or excluded from the FRM file.
	 * @param feedbackSender feedback sender, may be null
	 */
	public void generate(File sourceDir, File ddxDir, FrmManifest manifest, FeedbackSender feedbackSender) throws Exception {
		// First of all, let's initialize maps to avoid NPEs.
		for (FrmEntityType type : FrmEntityType.values()) {
			manifest.getExcludeEntities().putIfAbsent(type, new HashSet<>());
			manifest.getIncludeEntities().putIfAbsent(type, new HashSet<>());
		}

		sendFeedback(feedbackSender, "Processing working directory...\n");
		// The working directory is written before the deployment descriptor so that ddxAdded can
		// prevent stdeploy.jar from being written twice.
		processRootDir(sourceDir, manifest);
		addDeploymentDescriptor(ddxDir, feedbackSender);

		sendFeedback(feedbackSender, "Processing .tfcache directory...\n");
		processDir(sourceDir, FrmEntityType.CLIENT_FACTORY, manifest);
			
		processDir(sourceDir, FrmEntityType.EXT_ARCHIVE, manifest);	
		processDir(sourceDir, FrmEntityType.ARCHIVE, manifest);
		processDir(sourceDir, FrmEntityType.GVAR, manifest);
		processDir(sourceDir, FrmEntityType.JDBC_FACTORY, manifest);
		processDir(sourceDir, FrmEntityType.TRANSPORT_FACTORY, manifest);
		processDir(sourceDir, FrmEntityType.PACKAGE, manifest);
		processDir(sourceDir, FrmEntityType.SEMANTIC_TYPE, manifest);
		processDir(sourceDir, FrmEntityType.EVENT_PROTOTYPE, manifest);
		processDir(sourceDir, FrmEntityType.SERVICE, manifest);
		processDirWithNamespaces(sourceDir, FrmEntityType.MLCACHE, manifest);
		processDirWithNamespaces(sourceDir, FrmEntityType.ARTIFACT, manifest);
		processDirWithNamespaces(sourceDir, FrmEntityType.OBJECT, manifest);

		sendFeedback(feedbackSender, "Processing .dscache directory...\n");
		// Without data, only the dataspace directory and a metadata log generated from dtspace.log
		// are written, and no dataspace files are copied.
		if (withoutData) {
			extractDataspaceMetadata(sourceDir);
		} else {
			processDirWithNamespaces(sourceDir, FrmEntityType.DATASPACE, manifest);
		}

		sendFeedback(feedbackSender, "Processing .htcache directory...\n");
		processHtCacheDir(sourceDir, manifest);
	}

	private boolean ddxAdded = false;

	void addDeploymentDescriptor(File ddxDir, FeedbackSender feedbackSender) throws Exception {
		if (ddxDir != null && !ddxAdded) {
			sendFeedback(feedbackSender, "Adding deployment descriptor...\n");
			addFile("stdeploy.jar", new File(ddxDir, "stdeploy.jar"));
		}
	}

	private static void sendFeedback(FeedbackSender feedbackSender, String message) throws Exception {
		if (feedbackSender != null) {
			feedbackSender.send(message);
		}
	}

	/**
	 * Errors are logged and not thrown, so a failed metadata extraction still leaves a usable
	 * archive. An entry that was already opened may end up truncated.
	 */
	public void extractDataspaceMetadata(File sourceDir) {
		try {
			// First add dataspace folder, then add the log file
			File dir = new File(sourceDir, FrmEntityType.DATASPACE.getRelativePath());
			addDirectory(FrmEntityType.DATASPACE.getRelativePath(), dir);
			String entityName = FrmEntityType.DATASPACE.getRelativePath() + File.separator + "dtspace.log";
			File logFile = new File(sourceDir + File.separator + entityName);

			String realEntryName = entityName.replace(File.separatorChar, '/');	
			ArchiveEntry entry = archive.createArchiveEntry(logFile, realEntryName);
			archive.putArchiveEntry(entry);
		
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			SqlUtils.extractDataspaceMetadata(logFile.getAbsolutePath(), output);
			archive.write(output.toByteArray());
			archive.closeArchiveEntry();
			
		} catch (Exception error) {
			Trace.logError(this, "Unable to extract dataspace metadata. " + error.getMessage());
		}
	}

	public void extractDataspaceFlobs(File sourceDir, List<String> locations, FrmManifest manifest) {
		try {
			// Skip locations that the working directory inclusion already covers
			Predicate workingDirectoryInclusionPredicate = getPredicate("", FrmEntityType.WORKING_DIR, manifest);

			Path dataspacePath = Paths.get(sourceDir.getAbsolutePath(), FrmEntityType.DATASPACE.getRelativePath()).toAbsolutePath();
			Path tfcachePath = Paths.get(sourceDir.getAbsolutePath()).toAbsolutePath();
			for (String location : locations) {
				Path absoluteLocation = dataspacePath.resolve(location).normalize().toAbsolutePath();
				// Only locations that fall outside the dataspace directory but inside the working
				// directory are written. Paths inside the dataspace directory are already covered,
				// and outside paths cannot be expressed as relative entries.
				if (!absoluteLocation.startsWith(dataspacePath) && absoluteLocation.startsWith(tfcachePath)) {
					Path relativeLocation = tfcachePath.relativize(absoluteLocation);
					// A location already selected by the working-directory rules is skipped, so
					// its files are not written twice.
					if (workingDirectoryInclusionPredicate == null
							|| !workingDirectoryInclusionPredicate.check(new FrmEntity(relativeLocation.toString(), ""))) {
						addDirectory(relativeLocation.toString(), absoluteLocation.toFile());
						File[] files = FileIOUtils.directoryList(absoluteLocation.toString(), "");
						for (File file : files) {
							if (file.isFile()) {
								addFile(new File(relativeLocation.toString(), file.getName()).getPath(), file);
							}
						}
					}
				}
			}
		} catch (Exception error) {
			Trace.logError(this, "Unable to add FLOB files. " + error.getMessage());
		}
	}

	/**
	 * Copies the tfcache from given tf working dir accordingly to the given manifest. Note, that this method is blocking and can take a lot
	 * of time.
	 * 
	 * @param sourceDir an internal working dir of the Environment (not the User, but internal, like _TFWD/env_1).
	 * @param manifest the manifest describing what needs to be included or excluded from the FRM file.
	 * @param cache that is used to extract the binary content of the artifacts, objects and evenproto.
	 */
	public void processTfCache(File sourceDir, FrmManifest manifest, TFCache cache) throws IOException, UtilitiesException {
		// First of all, let's initialize maps to avoid NPEs.
		for (FrmEntityType type : FrmEntityType.values()) {
			manifest.getExcludeEntities().putIfAbsent(type, new HashSet<>());
			manifest.getIncludeEntities().putIfAbsent(type, new HashSet<>());
		}

		this.processDir(sourceDir, FrmEntityType.CLIENT_FACTORY, manifest);
		this.processDir(sourceDir, FrmEntityType.EXT_ARCHIVE, manifest);	
		this.processDir(sourceDir, FrmEntityType.ARCHIVE, manifest);
		this.processDir(sourceDir, FrmEntityType.GVAR, manifest);
		this.processDir(sourceDir, FrmEntityType.JDBC_FACTORY, manifest);
		this.processDir(sourceDir, FrmEntityType.TRANSPORT_FACTORY, manifest);
		this.processDir(sourceDir, FrmEntityType.PACKAGE, manifest);
		this.processDir(sourceDir, FrmEntityType.SEMANTIC_TYPE, manifest);
		this.processDir(sourceDir, FrmEntityType.EVENT_PROTOTYPE, manifest);
		this.processDir(sourceDir, FrmEntityType.SERVICE, manifest);
		this.processDirWithNamespaces(sourceDir, FrmEntityType.ARTIFACT, manifest);
		this.processDirWithNamespaces(sourceDir, FrmEntityType.OBJECT, manifest);
	}

	/**
	 * Copies the htcache from the given internal working dir accordingly to the given manifest. Note, that this method is blocking and can
	 * take a lot of time.
	 * 
	 * @param sourceDir an internal working dir of the Environment (not the User, but internal, like _TFWD/env_1).
	 * @param manifest the manifest describing what needs to be included or excluded from the FRM file.
	 */
	public void processHtCacheDir(File sourceDir, FrmManifest manifest) throws UtilitiesException, IOException {
		File dir = new File(sourceDir.getAbsolutePath(), FrmEntityType.HTTP_ACCEPTOR.getRelativePath());
		if (dir.exists()) {
			List<String> namespaces = FileIOUtils.directorySublist(dir.getAbsolutePath(), false);
			for (String namespace : namespaces) {
				this.processHttpAcceptorDirWithNamespaces(dir, namespace, manifest);
			}
		}
	}

	/**
	 * The empty string is excluded as well, so a blank subdirectory name never reprocesses the
	 * root. The cache directories are written by their own entity types.
	 */
	private static final Set<String> ROOT_DIR_EXCLUSIONS = new HashSet<>(Arrays.asList(""));

	static {
		// Cache directories are not processed as part of the root directory.
		ROOT_DIR_EXCLUSIONS.add(".tfcache");
		ROOT_DIR_EXCLUSIONS.add(".dscache");
		ROOT_DIR_EXCLUSIONS.add(".htcache");
		ROOT_DIR_EXCLUSIONS.add(".mlcache");
	}

	public void processRootDir(File workingDir, FrmManifest manifest) throws UtilitiesException, IOException {
		// Recursion into subdirectories happens only when the root's manifest filter lets
		// something through.
		if (this.processDir(workingDir, "", FrmEntityType.WORKING_DIR, manifest, true)) {
			List<String> subdirs = FileIOUtils.directorySublist(workingDir.getAbsolutePath(), false);
			for (String subdir : subdirs) {
				if (!ROOT_DIR_EXCLUSIONS.contains(subdir)) {
					this.processDirWithNamespaces(workingDir, new File(subdir).getName(), FrmEntityType.WORKING_DIR, manifest);
				}
			}
		}
	}

	private boolean processHttpAcceptorDir(File workingDir, String namespace, FrmManifest manifest) throws UtilitiesException,
			IOException {
		File dir = new File(workingDir, namespace);
		if (!dir.exists()) {
			return false;
		}
		
		this.addDirectory(FrmEntityType.HTTP_ACCEPTOR.getRelativePath() + (!namespace.isEmpty() ? File.separator + namespace : ""), dir);

		// The namespace directory entry is added before filtering, so excluded namespaces still
		// appear as empty directories.
		Predicate fileInclusionPredicate = getPredicate(namespace, FrmEntityType.HTTP_ACCEPTOR, manifest);
		if (fileInclusionPredicate == null) {
			return false;
		}
		
		File[] files = FileIOUtils.directoryList(dir.getAbsolutePath(), "");
		for (File file : files) {
			String entryName = FrmEntityType.HTTP_ACCEPTOR.getRelativePath() + (!namespace.isEmpty() ? File.separator + namespace : "") + File.separator + file.getName();
			if (fileInclusionPredicate.check(new FrmEntity(file.getName(), namespace))) {
				addFile(entryName, file);
			}
		}

		return true;
	}

	public void processDirWithNamespaces(File workingDir, FrmEntityType type, FrmManifest manifest) throws UtilitiesException, IOException {
		this.processDirWithNamespaces(workingDir, "", type, manifest);
	}

	private void processDirWithNamespaces(File workingDir, String namespace, FrmEntityType type, FrmManifest manifest)
			throws UtilitiesException, IOException {
		if (this.processDir(workingDir, namespace, type, manifest, false)) {
			// Namespaces are joined with the platform separator. Nested namespace "a" plus subdir
			// "b" gives "a/b" on Unix. The empty root namespace gets no leading separator.
			String s = !namespace.isEmpty() ? File.separator : "";
			List<String> namespaces = FileIOUtils.directorySublist(workingDir.getAbsolutePath() + File.separator + type.getRelativePath()
					+ s + namespace, true);
			for (String subdir : namespaces) {
				this.processDirWithNamespaces(workingDir, namespace + s + new File(subdir).getName(), type, manifest);
			}
		}
	}

	private void processHttpAcceptorDirWithNamespaces(File acceptorDir, String namespace, FrmManifest manifest)
			throws UtilitiesException, IOException {
		if (this.processHttpAcceptorDir(acceptorDir, namespace, manifest)) {
			String s = !namespace.isEmpty() ? File.separator : "";
			// acceptorDir and namespace are concatenated directly with no separator when namespace
			// is non-empty, unlike in processHttpAcceptorDir.
			List<String> namespaces = FileIOUtils.directorySublist(acceptorDir.getAbsolutePath() + s + namespace, true);
			for (String subdir : namespaces) {
				this.processHttpAcceptorDirWithNamespaces(acceptorDir, namespace + s + new File(subdir).getName(), manifest);
			}
		}
	}

	private boolean processDir(File workingDir, FrmEntityType type, FrmManifest manifest) throws UtilitiesException,
			IOException {
		return this.processDir(workingDir, "", type, manifest, false);
	}

	/**
	 * Normalizes an entity before manifest matching. For MLCACHE and OBJECT, a name holding a path
	 * is split so that "ns/sub/x" becomes name "x" in namespace "ns/sub".
	 */
	public static FrmEntity convertFrmEntity(FrmEntityType entityType, FrmEntity entity) {
		if(entityType == FrmEntityType.EVENT_PROTOTYPE) {
			entity = new FrmEntity(ImportOperation.convertEventPrototypeFileToId(entity.getName()), entity.getNamespace());
		}
		else if(entityType == FrmEntityType.MLCACHE) {
			entity = new FrmEntity(new File(entity.getName()).getName(), FrmFileReader.toFrmPath(new File(entity.getName()).getParent()));
		}
		else if(entityType == FrmEntityType.OBJECT) {
			entity = new FrmEntity(new File(entity.getName()).getName(), FrmFileReader.toFrmPath(new File(entity.getName()).getParent()));
		}
		return entity;
	}
	
	/**
	 * Writes one directory of one entity type and returns whether callers should recurse into its
	 * subdirectories. It returns false when the directory is missing or the manifest selects
	 * nothing for this namespace. When isRootDir is true the working directory itself is scanned
	 * and the entity type adds no path.
	 */
	private boolean processDir(File workingDir, String namespace, FrmEntityType type, FrmManifest manifest, boolean isRootDir)
			throws UtilitiesException, IOException {
		String typePath = isRootDir ? "" : type.getPath(namespace);// Root dir doesn't have entity type represented by path.

		// Objects located under the event prototype path are skipped
		if(type == FrmEntityType.OBJECT && typePath.startsWith(FrmEntityType.EVENT_PROTOTYPE.getRelativePath())) {
			return false;
		}
		
		File dir = new File(workingDir, typePath);
		if (!dir.exists()) {
			return false;
		}

		// The root directory needs no entry of its own. Other types get their directory entry
		// before filtering, so an excluded namespace can still appear as an empty directory.
		boolean dirAdded = isRootDir;
		if (type != FrmEntityType.WORKING_DIR) {
			dirAdded = addDir(typePath, dir);
		}
		Predicate fileInclusionPredicate = getPredicate(namespace, type, manifest);

		if (fileInclusionPredicate == null) {
			return false;
		}

		List<String> subdirectories = new ArrayList<>();
		subdirectories.add("");// Empty string representing the files inside the current directory.			
		// Event prototype file names are mapped to IDs before matching, so manifest entries can
		// name prototypes by ID. The four datagram factory subdirectories are also scanned
		// alongside the top level.
		if( type == FrmEntityType.EVENT_PROTOTYPE) {
			Predicate fileInclusionPredicateFinal = fileInclusionPredicate;
			fileInclusionPredicate = e -> fileInclusionPredicateFinal.check(convertFrmEntity(type, e));
			addSubdir(typePath, dir, "AdvisoryDatagramFactory", subdirectories);
			addSubdir(typePath, dir, "EventDatagramFactory", subdirectories);
			addSubdir(typePath, dir, "ExceptionDatagramFactory", subdirectories);
			addSubdir(typePath, dir, "OpaqueDatagramFactory", subdirectories);
		}

		File mnodeObjectDir = new File(workingDir, ManagementNode.NAMESPACE_PATH);

		// The ManagementNode file is skipped only when it is excluded and this is its own
		// namespace directory.
		File mnodeObject = excludeMNodeObject && dir.equals(mnodeObjectDir) ? new File(mnodeObjectDir, "ManagementNode.xdo") : null;
		for (String subdirectory : subdirectories) {
			for (File file : FileIOUtils.directoryList(new File(dir, subdirectory).getAbsolutePath(), "")) {
				if (this.isFileValid(file, isRootDir, mnodeObject)) {
					String entryName = typePath + (subdirectory.length() > 0 ? subdirectory + File.separator : "") + file.getName();
					// When the ManagementNode file is not excluded, processMnodeObject writes it
					// in a modified form and the plain copy below is skipped.
					if (processMnodeObject(workingDir, file, entryName)) {
						continue;
					}

					// A file matches if any of three name forms is selected. For "Type.name.xdo"
					// those are "Type.name.xdo", "Type.name" and "name". The last two apply only
					// to ".xdo" files, and the last only when a dot remains after the extension is
					// removed.
					String fullFilename = file.getName();
					String noExtFilename = fullFilename.endsWith(".xdo") ? fullFilename.substring(0,
							fullFilename.length() - 4) : null;
					String noTypeFilename = (noExtFilename != null) && (noExtFilename.contains(".")) ? noExtFilename.substring(noExtFilename
							.indexOf(".") + 1) : null;
					// Also check the file name without extension and the file name without extension and entity type prefix.
					if (fileInclusionPredicate.check(new FrmEntity(fullFilename, namespace))
							|| ((noExtFilename != null) && fileInclusionPredicate.check(new FrmEntity(noExtFilename, namespace)))
							|| ((noTypeFilename != null) && fileInclusionPredicate.check(new FrmEntity(noTypeFilename, namespace)))) {
						// If the cache is installed, try to write the binary content from the cache, otherwise add content of the file.
						if (cache != null) {
							
							// If we can't add file from tfcache, add its content.
							if (!addFile(entryName)) {
								addFile(entryName, file);
							}
						} else {							
							if (!dirAdded) {
								dirAdded = addDir(typePath, dir);
							}
							addFile(entryName, file);
	
							// Records that the root directory already supplied stdeploy.jar, so
							// the deployment descriptor is not added a second time. This works
							// only because processRootDir runs before addDeploymentDescriptor in
							// generate.
							if (isRootDir && !this.ddxAdded && file.getName().equals("stdeploy.jar")) {
								this.ddxAdded = true;
							}
						}
					}
				}
			}
		}

		return true;
	}

	private boolean processMnodeObject(File workingDir, File file, String entryName) {
		if (!excludeMNodeObject) {
			File mnodeObjectFile = getMnodeObjectFile(workingDir);
			if (file.equals(mnodeObjectFile)) {
				updateManagementNodeObject(entryName, mnodeObjectFile);
				return true;
			}
		}
		return false;
	}

	// Loads the ManagementNode object from the cache or the file and adds it marked as checked out.
	private void updateManagementNodeObject(String entryName, File mnodeObjectFile) {
		try {
			XSerializer serializer = XSerializerFactory.getInstance().getDefaultSerializer();
			if (this.cache != null) {
				RandomAccessFile artifact = this.cache.getEntityAsFile(getCacheRelativePath(entryName));
				// The cached artifact is read whole into memory; the cast to int assumes the file
				// is smaller than 2 GB.
				byte bytes[] = new byte[(int) artifact.length()];
				artifact.readFully(bytes);
				ManagementNode managementNode = (ManagementNode) serializer.deserialize(bytes);
				this.addMnodeObject(entryName, managementNode, serializer);
			} else {
				ManagementNode managementNode = (ManagementNode) Utils.readObjectFromXML(mnodeObjectFile.getPath());
				this.addMnodeObject(entryName, managementNode, serializer);
			}
		} catch (Exception exception) {
			Trace.logException(this, exception, false);
			Trace.logError(this, "Updating ManagementNode object failed.");
		}
	}

	private static File getMnodeObjectFile(File workingDir) {
		File mnodeObjectDir = new File(workingDir, ManagementNode.NAMESPACE_PATH);
		return new File(mnodeObjectDir, "ManagementNode.xdo");
	}

	/**
	 * The exported ManagementNode is always marked checked out, whichever source it was loaded
	 * from.
	 */
	private void addMnodeObject(String entryName, ManagementNode managementNode, XSerializer serializer) throws Exception {
		managementNode.setCheckedOut(true);
		byte[] bytes = serializer.serialize(managementNode).getBytes();
		addFile(entryName, bytes);
	}

	// Records the subdirectory name and adds its directory entry
	private void addSubdir(String typePath, File dir, String subdirName, List<String> result) throws IOException {
		result.add(subdirName);
		addDir(typePath + subdirName, new File(dir, subdirName));
	}

	private boolean isFileValid(File file, boolean isRootDir, File mnodeObject) {
		// The root scan skips the archive being written, in case it lies inside the working
		// directory. It also skips the ManagementNode file when that file is excluded.
		return !(isRootDir && file.equals(this.frmFile)) && !(mnodeObject != null && file.equals(mnodeObject));
	}

	private boolean addDir(String typePath, File dir) throws IOException {
		this.addDirectory(typePath, dir);
		return true;
	}

	
	/**
	 * Strips the first path segment from the entry name.
	 *
	 * @param entryName FRM entry name.
	 * @return path of the entry relative to the cache.
	 */
	private static String getCacheRelativePath(String entryName) {
		// Example: "dir/sub/x.xdo" becomes "sub/x.xdo". A name with no separator is returned
		// unchanged.
		int index = entryName.indexOf(File.separator);
		return index != -1 ? entryName.substring(index + 1) : entryName;
	}

	/**
	 * Builds the filter for one namespace of one entity type. A null result means the type or
	 * namespace is skipped entirely and callers do not descend into its subdirectories.
	 */
	private Predicate getPredicate(String namespace, FrmEntityType type, FrmManifest manifest) {
		Set<FrmEntity> includes = manifest.getIncludeEntities().get(type);
		// With no include set, or an empty one, nothing of this type is selected.
		if (includes == null || includes.size() == 0) {
			return null;
		}
		boolean includeAll = matchAll(includes, namespace);

		Set<FrmEntity> excludes = manifest.getExcludeEntities().get(type);
		boolean excludeAll = excludes != null && matchAll(excludes, namespace);
		// Both includes and excludes match everything for this namespace, so nothing of this type
		// is written here. includes.isEmpty() is always false at this point because an empty set
		// already returned null above.
		if (excludeAll && (includeAll || includes.isEmpty())) {
			// Excluded by namespace -> don't continue
			return null;
		}

		// Excludes match everything but includes name specific entities, so only the named
		// entities are written. For example, excludes {"*"} and includes {"a.xdo"} keep only
		// a.xdo.
		if (excludeAll && !includeAll && !includes.isEmpty()) {
			// Exclude ALL, include by name -> Include only from specified set
			return entity -> FrmEntity.contains(includes, entity, type);
		}

		if (includeAll && !excludeAll && noExcludes(excludes)) {
			// Include all, exclude none -> Include everything
			return entity -> true;
		} else if (includeAll && !excludeAll && !noExcludes(excludes)) {
			// Include all, exclude some -> Include everything when not excluded from specific set
			return entity -> excludes == null || !FrmEntity.contains(excludes, entity, type);
		} else if (!includeAll && !excludeAll) {
			// Include some, exclude some-> Include only from specified set when not excluded from specific set (each name includes
			// namespace)
			return entity -> FrmEntity.contains(includes, entity, type) &&
					(excludes == null || !FrmEntity.contains(excludes, entity, type));
		}
		// Reached when excludes match everything and includes match everything too; the earlier
		// checks already return null for that case, so this branch is not reached with the current
		// conditions.
		return entryName -> true;
	}

	private boolean matchAll(Set<FrmEntity> entities, String namespace) {
		// A wildcard counts if it is the manifest-wide ALL entity or a "*" entity bound to exactly
		// this namespace.
		if (entities.contains(FrmManifest.ALL) || entities.contains(new FrmEntity("*", namespace))) {
			return true;
		}
		//Check for parent namespaces if the entity is nested.
		if (!namespace.isEmpty()) {
			String subNamespace = "";
			for (String token : StringUtils.split(FrmEntity.unify(namespace), '/')) {
				subNamespace += token;
				if (entities.contains(new FrmEntity("*", subNamespace))) {
					return true;
				}
				subNamespace += "/";
			}
		}
		return false;
	}

	private static boolean noExcludes(Set<FrmEntity> excludes) {
		return excludes == null || excludes.isEmpty();
	}

	@Override
	public void close() {
		// An archive close failure is only logged, so callers are not told that the archive may be
		// incomplete.
		super.close();
		try {
			this.archive.close();
		} catch (IOException error) {
			Trace.logError(this, "Unable to close FRM file correctly. " + error.getMessage());
		}
	}

	public void setIgnoreAddFileErrors(boolean ignoreAddFileErrors) {
		this.ignoreAddFileErrors = ignoreAddFileErrors;
	}
	
	public List<String> getFailedFiles() {
		return failedFiles;
	}

	interface Predicate {
		boolean check(FrmEntity entityName);
	}

}
