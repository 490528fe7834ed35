/*
 * Implements "import depot image". The archive at the FROM path is copied into a temporary
 * directory, then Activator.completeImage validates it and yields the image name. The image is
 * then sent to the management nodes through uploadImageToMnodes. Without WITH WAIT, invoke returns
 * a PseudoSLResponse at once and does the work on a new thread, which reports progress and errors
 * as SL messages on the session. With WITH WAIT, the work runs on the calling thread. The
 * Definition is filled in two steps: the path and the wait flag at parse time, the version after
 * validation.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *	ImportImage dsl definition.
 */
class ImportDepotImageOperation extends AbstractUpgradeOperation {
	
	//===================================
	//
	// Constants
	//
	//===================================

	public static final String NAME = "import depot image";

	//===================================
	//
	// Constructors
	//
	//===================================

	ImportDepotImageOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("IMPORT DEPOT IMAGE");
		syntax.addModifier(new Modifier("FROM").addParameter(new SLFilePathParameter("Path")).setSyntaxHintSpace());
		syntax.addModifier(new Modifier("WITH WAIT", false).setName("WithWait"));
		syntax.setDescription("Uploads a new image taken by the specified path into the depot.");
		syntax.setSyntaxDescription("Parameters:\n"
				+ "\n"
				+ "   from      - Path to the location where the image will be imported from.\n"
				+ "\n"
				+ "Optional parameters:\n"
				+ "\n"
				+ "   with wait - Executes this operation in synchronous mode (waits for completion or expiring reply timeout).");
		syntax.setExamples("import depot image from 'C:/AlviTra/1.8/STRuntime_FCS_3.6.005.35_jdk8_win.zip'");
	}

	//===================================
	//
	// Implementation of AbstractActivatorOperation methods
	//
	//===================================

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(dsl.getParameter("Path").getValue(), dsl.existsModifier("WithWait"));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) statement;
		// The extension is checked before any thread or file work starts, so a bad file name fails
		// at once in both modes.
		Activator.checkImageFullFileExtension(definition.path);
		if (definition.withWait) {
			// In synchronous mode the boolean from doInvoke is ignored and an empty response is
			// returned.
			doInvoke(definition, (ActivatorMFSession) session, timeout);
			return new SLResponse();
		} else {
			FabricThreadManager.getInstance().createThread(
					"FSYS:Activator.ImportImage",
					"Imports the depot image.",
					() -> {
						Utils.sleep(500);
						try {
							// A false result from the upload step ends with a null message to the
							// session, just as the failure path below does.
							if (!doInvoke(definition, (ActivatorMFSession) session, timeout)) {
								raiseSLMessage(null, session);
							}
						} catch (Throwable exception) {
							// The original exception is logged before any replacement below.
							Activator.logException(exception, "Importing image failed.", true);
							// A FileNotFoundException is reported as a FabricException reading
							// "File '<message>' not found." instead of its raw form.
							if (exception instanceof FileNotFoundException) {
								exception = new FabricException("File '" + exception.getMessage() + "' not found.");
							}
							raiseSLMessageError(exception, session);
							raiseSLMessage(null, session);
						}
					}).start();
			return new PseudoSLResponse();
		}
	}
	
	//===================================
	//
	// Other methods
	//
	//===================================

	private boolean doInvoke(Definition definition, ActivatorMFSession session, long timeout) throws Exception {
		// The order matters: downloadImage sets definition.version, and makeMap keys the upload
		// map by it.
		downloadImage(definition, session);
		return uploadImageToMnodes(session, makeMap(definition), definition.withWait, timeout);
	}

	private void downloadImage(Definition definition, ActivatorMFSession session) throws Exception {
		//Constructs file name using the generated tmp version.
		String tmpVersion = UUID.randomUUID().toString();
		String tmpImageFilename = Activator.makeFullFilename(tmpVersion);
		File tmpImageDir = Activator.getImageDir(tmpVersion);
		tmpImageDir.mkdirs();
		raiseSLMessage("\nUploading image...\n\n", session);
		File tmpImageFile = new File(tmpImageDir, tmpImageFilename);
		// The try-with-resources closes the stream before the finally block deletes the directory
		// that holds the file.
		try (FileOutputStream outputStream = new FileOutputStream(tmpImageFile)) {
			((SLFileUtils) new ActivatorSLFileUtilsFactory(callable).create(session, definition.path)).readFile(outputStream);
			raiseSLMessage("\nImage uploaded.\n", session);
			//Validates the downloaded image file and returns its name.
			raiseSLMessage("\nValidating image...", session);
			// The Name property of the validated manifest becomes the version used for the rest of
			// the import.
			ImageManifest manifest = Activator.completeImage(null, tmpImageFile, false);
			definition.version = manifest.getProperty(ImageManifest.NAME_PROPERTY);
			raiseSLMessage(" OK", session);
			raiseSLMessage(getImageInfo(definition.version, manifest), session);
		} catch (Exception exception) {
			// Unwraps one level: when the cause is itself an Exception, that cause is thrown
			// instead of the wrapper. Otherwise the exception is rethrown unchanged.
			if (exception.getCause() instanceof Exception) {
				throw (Exception) exception.getCause();
			} else {
				throw exception;
			}
		} finally {
			// The temporary directory is removed on success and on failure alike. The later upload
			// uses Activator.getImageFile(version), not this file.
			FileIOUtils.deleteFileDir(tmpImageDir);
		}
	}

	private Map<String, Activator.ImageData> makeMap(Definition definition) {
		Map<String, Activator.ImageData> result = new HashMap<String, Activator.ImageData>();
		// A one-entry map: the image version maps to an ImageData holding the path of that
		// version's image file, with null as the second argument.
		result.put(definition.version, new Activator.ImageData(Activator.getImageFile(definition.version).getPath(), null));
		return result;
	}

	@Override
	protected String getBroadcastResponsePrefix() {
		return "Import to";
	}

	//===================================
	//
	// Internal types
	//
	//===================================

	static class Definition extends BroadcastDefinition {

		//===================================
		//
		// Private fields
		//
		//===================================

		private String path;

		private String version;

		/**
		 * Set from the WITH WAIT modifier. It decides between synchronous and background execution
		 * in invoke, and it is also passed to uploadImageToMnodes.
		 */
		private boolean withWait = false;

		//===================================
		//
		// Constructors
		//
		//===================================

		Definition(String path, boolean withWait) {
			super(NAME, true, true);
			this.path = path;
			this.withWait = withWait;
		}
	}
}
