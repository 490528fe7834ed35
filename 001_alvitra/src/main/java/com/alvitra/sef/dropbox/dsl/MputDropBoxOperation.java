/*
 * Uploads one numbered part of a file into a dropbox and, when the CLOSE modifier is given, merges
 * the collected parts into the target file. onInvoke parses the statement and checks the source.
 * It then hands the work to the static mput method through an anonymous MputHelper, which supplies
 * the dropbox, the file systems and the part upload. mput derives the part and temporary names
 * from the target and refuses to overwrite the target or an existing part before uploading. On
 * close it collects parts 1 to partId, merges them into a timestamped temporary file and renames
 * that onto the target, so parts are numbered from 1 and closing is done with the highest ID.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.FileCodec;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.runtime.mf.operation.MergeFilesOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxFileSystemProxy;
import com.alvitra.sef.dropbox.DropBoxFileSystemWithNotifications;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.SLFilePathCompleter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.BadRequestException;

import org.apache.commons.io.FilenameUtils;

public class MputDropBoxOperation extends AbstractDropBoxConnectionOperation {
	public static final String NAME = "mput";

	/**
	 * Declares mput src dst partId CODEC codecType with an optional CLOSE; the names src, dst,
	 * partId, codecType and close set here are the keys onInvoke reads back from the statement.
	 */
	public MputDropBoxOperation() {
		createDSLSyntax(MputDropBoxOperation.NAME);
		syntax.setAction("MPUT");
		syntax.addParameter(new DropBoxPathParameter("src file name part").setCompleter(new SLFilePathCompleter(false)).setName("src"));
		syntax.addParameter(new DropBoxPathParameter("dst dropbox filename").setName("dst"));
		syntax.addParameter(new IntegerParameter("part ID").setName("partId"));
		syntax.addModifier(
			new Modifier("CODEC").addParameter(new EnumParameter("codecType", FileCodec.FileCodecType.class))
		);
		syntax.addModifier(new Modifier("CLOSE").setName("close").setRequired(false));
		syntax.setDescription(
			"Puts part files to dropbox and merges them.\n\n"
				+ "Parameters:\n\n"
				+ "   source file         - path to source\n"
				+ "   path to target file - path to target file in dropbox\n"
				+ "   part ID             - ID of current part\n"
				+ "   codec               - one of binary or audio\n"
				+ "                            - binary - simple append files\n"
				+ "                            - audio  - merge files using ffmpeg library\n"
				+ "   close               - if set then all uploaded part will be merged and to single target file and all parts will be removed\n"
		);
		syntax.setExamples(
			"mput my/path/file1.txt myfolder/fullfile.txt 1 codec binary\n"
			+ "mput my/path/file2.txt myfolder/fullfile.txt 2 codec binary\n"
			+ "mput my/path/file3.txt myfolder/fullfile.txt 3 codec binary close\n"
		);
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// Keeps the whole parsed statement, so every parameter is read and checked only when the
		// operation is invoked.
		return new Definition(statement);
	}

	@Override
	protected SLResponse onInvoke(SLStatement samlStatement, MFSession session, DropBoxConnectionService dropBoxConnectionService, DropBoxAccessor dropBoxAccessor) throws Exception {
		// init output logging
		SLOperationLogger.setCurrentSession(session);

		DSLStatement statement = ((Definition) samlStatement).statement;
		String sourceFile = unquote(statement.<String>getParameter("src").getValue());
		String destinationFile = unquote(statement.<String>getParameter("dst").getValue());
		int partId = statement.<Integer>getParameter("partId").getValue(0);
		// The codec text is upper-cased before Enum.valueOf, so it matches regardless of case;
		// text naming no constant makes valueOf throw IllegalArgumentException before anything is
		// uploaded.
		FileCodec.FileCodecType codec = FileCodec.FileCodecType.valueOf(
			statement.<String>getParameter("codecType").getValue().toUpperCase()
		);
		boolean close = statement.existsModifier("close");
		// Prefixes the dropbox name to the normalized current path plus destination; with name
		// box, current path /docs and destination f.txt this is box/ followed by
		// normalizePath("/docs/f.txt").
		String destinationFileWithDropBoxName = dropBoxConnectionService.getDropBoxName() + "/"
			+ DropBoxUtils.normalizePath(dropBoxConnectionService.getCurrentPath() + "/" + destinationFile);

		// The source is checked through the session's file utilities before any dropbox file
		// system is opened, so a missing source or a directory fails without touching the dropbox.
		SLFileUtils utils = (SLFileUtils) (new SLFileUtilsFactory()).create(session, sourceFile);
		if (!utils.exists(sourceFile)) {
			throw new Exception("Source file doesn't exist.");
		}

		if (utils.isDirectory(sourceFile)) {
			throw new Exception("Source file is a directory.");
		}

		mput(
			new MputHelper() {
				@Override
				public DropBox checkAndGetDropBox(String targetFile) {
					return dropBoxConnectionService.getDropBoxAccessor().getDropBox();
				}

				@Override
				public FileSystem getFileSystem(DropBox dropBox) {
					// Creates a new file system in FOLDERS notation on each call; mput calls this
					// once for its checks and, through the merge supplier, once more per merged
					// part.
					FileSystem fileSystem = dropBoxAccessor.createFileSystem(
						session.getOwnerName(),
						DropBoxAccessor.DropBoxPathNotation.FOLDERS
					);
					if (fileSystem instanceof DropBoxFileSystemProxy) {
						// need close accessor on close file system, because we creates it for every call
						((DropBoxFileSystemProxy) fileSystem).setCloseAccessorOnClose();
					}

					return fileSystem;
				}

				@Override
				public void uploadFile(
					String sourceFile, String targetPathInDropBox, String targetFileNamePart
				) throws Exception {
					try (
						FileSystem fileSystem = DropBoxFileSystemWithNotifications.withDisabledNotifications(
							dropBoxAccessor.createFileSystem(
								session.getOwnerName(),
								dropBoxConnectionService.getDropBoxPathNotation()
							)
						)
					) {
						// The part upload uses the connection's own path notation, and the parent
						// of dst, or . when dst has no parent, must already exist as a directory.
						String dst = targetPathInDropBox + "/" + targetFileNamePart;
						dst = unquote(dst);

						Path dstParentPath = Paths.get(dst).getParent();
						String dstParent = dstParentPath != null ? dstParentPath.toString() : ".";

						if (!fileSystem.exists(dstParent)) {
							throw new Exception("Destination directory doesn't exist.");
						} else if (!fileSystem.exists(dstParent) || !fileSystem.isDirectory(dstParent)) {
							throw new Exception("Destination directory is not a directory.");
						}

						try (
							SLFileInputStream inputStream = utils.createSLFileInputStream(sourceFile);
							OutputStream outputStream = fileSystem.create(dst, false)
						) {
							if (inputStream instanceof SLFileInputStream) {
								inputStream.setVerbose(false);
							}
							// The source is opened before wrapping; both buffers use the session's
							// transfer buffer size.
							inputStream.open();

							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								outputStream, session.getSLSessionData().getTransferBufferSize()
							);
							BufferedInputStream bufferedInputStream = new BufferedInputStream(
								inputStream, session.getSLSessionData().getTransferBufferSize()
							);
							FileIOUtils.copy(bufferedInputStream, bufferedOutputStream);
							// Only the inner streams are closed by try-with-resources, so without
							// this flush bytes still held in the buffer would never reach the
							// dropbox.
							bufferedOutputStream.flush();
						}
					}
				}
			}, sourceFile, destinationFileWithDropBoxName, partId, codec, close
		);

		return new SLResponse();
	}

	/**
	 * Gathers dropbox lookup, file system creation and part upload so that mput itself needs no
	 * session or connection service.
	 */
	public interface MputHelper {
		DropBox checkAndGetDropBox(String targetFile);

		FileSystem getFileSystem(DropBox dropBox);

		void uploadFile(String sourceFile, String targetPathInDropBox, String targetFileNamePart) throws Exception;
	}

	public static String mput(
		MputHelper mputHelper, String sourceFile, String targetFileWithDropBoxName, int partId,
		FileCodec.FileCodecType codecType, boolean close
	) {
		try {
			// Worked example: a target ending in file.txt with partId 3 gives extension suffix
			// .txt, part name file.txt.part.3.txt and temporary name file.txt.merged.<millis>.txt;
			// a target without extension gets no suffix.
			String fileNameExtension = FilenameUtils.getExtension(targetFileWithDropBoxName);
			String fileNameExtensionAppend = fileNameExtension != null && fileNameExtension.length() > 0 ? "." + fileNameExtension : "";
			String targetFileName = new File(DropBoxUtils.removeDropBoxPrefix(targetFileWithDropBoxName)).getName();
			String targetPathInDropBox = new File(DropBoxUtils.getDropBoxPathFromURL(targetFileWithDropBoxName)).getParent();
			String targetFilePathInDropBox = DropBoxUtils.getDropBoxPathFromURL(targetFileWithDropBoxName);
			String targetFileNamePart = targetFileName + ".part." + partId + fileNameExtensionAppend;
			String targetFilePartPathInDropBox = targetPathInDropBox + "/" + targetFileNamePart;
			String targetFileMergedTmpPathInDropBox = targetPathInDropBox + "/"
				+ targetFileName + ".merged." + System.currentTimeMillis() + fileNameExtensionAppend;

			DropBox dropBox = mputHelper.checkAndGetDropBox(targetFileWithDropBoxName);
			try (FileSystem fileSystem = mputHelper.getFileSystem(dropBox)) {
				// Both checks run before the upload: an existing final target or an already
				// uploaded part with this ID stops the call, and no data is written.
				if (fileSystem.exists(targetFilePathInDropBox)) {
					throw new BadRequestException("Target file already exist.");
				}

				if (fileSystem.exists(targetFilePartPathInDropBox)) {
					throw new BadRequestException("Target file part " + partId + " already exists.");
				}

				SLOperationLogger.log(
					"Uploading file part " + partId + " to " + targetPathInDropBox + "/"
						+ targetFileNamePart + "...\n"
				);
				mputHelper.uploadFile(sourceFile, targetPathInDropBox, targetFileNamePart);

				if (close) {
					// Requires every part from 1 through partId to exist; closing with partId 3
					// expects parts 1, 2 and 3, and a part with a higher ID is left out. An
					// IOException from exists is reported the same way as a missing part.
					List<String> targetFileParts = IntStream.range(1, partId + 1).mapToObj(i -> {
						String targetFilePartI = targetFilePathInDropBox + ".part." + i + fileNameExtensionAppend;
						try {
							if (!fileSystem.exists(targetFilePartI)) {
								throw new DropBoxException("File part " + targetFilePartI + " doesn't exist.");
							}
							return targetFilePartI;
						} catch (IOException e1) {
							throw new DropBoxException("File part " + targetFilePartI + " doesn't exist.");
						}
					}).collect(Collectors.toList());

					SLOperationLogger.log(
						"Merging file parts " + targetFileParts.stream().collect(Collectors.joining(",")) + " to " + targetFileMergedTmpPathInDropBox + ".\n"
					);
					// Each part is read through its own file system supplied by the helper, and
					// the result goes to the temporary name, not to the target.
					MergeFilesOperation.mergeFiles(
						file -> DropBoxFileSystemWithNotifications.withDisabledNotifications(mputHelper.getFileSystem(dropBox)),
						targetFileParts, targetFileMergedTmpPathInDropBox, codecType, null, true
					);

					SLOperationLogger.log(
						"Renaming tmp merged file " + targetFileMergedTmpPathInDropBox + " to " + targetFilePathInDropBox + ".\n"
					);
					// Renaming only after the merge finishes means the target path appears only
					// once the merged content is complete.
					fileSystem.rename(targetFileMergedTmpPathInDropBox, targetFilePathInDropBox);

					// Returns the merged file name on close and the uploaded part's name
					// otherwise.
					return targetFileName;
				}

				return targetFileNamePart;
			}
		} catch (Exception e) {
			// Every failure leaves as a DropBoxException: one is rethrown unchanged, one found as
			// the cause is unwrapped, and anything else, including the BadRequestException checks
			// above, becomes "File upload failed." with the original as its cause.
			if (!(e instanceof DropBoxException)) {
				if (e.getCause() instanceof DropBoxException) {
					e = (Exception) e.getCause();
				} else {
					e = new DropBoxException("File upload failed.", e);
				}
			}
			throw (DropBoxException) e;
		}
	}

	/**
	 * Statement object that carries the parsed DSL statement from convertDslToSl to onInvoke.
	 */
	public static class Definition extends AbstractSLStatement<MFSession> {
		private DSLStatement statement;

		public Definition(DSLStatement statement) {
			super(NAME);
			this.statement = statement;
		}
	}
}
