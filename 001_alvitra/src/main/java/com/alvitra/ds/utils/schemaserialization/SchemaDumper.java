/*
 * Writes a dataspace, or a single collection, to a dump file that a SchemaLoader can read back,
 * optionally gzip-compressed and password-encrypted. A dump call gathers the objects into a
 * SchemaObjectContainer and lets a DependencyDumper add what they depend on. It then writes an
 * unencrypted manifest, turns encryption on, and writes the dependency artifacts followed by each
 * object definition, type by type. Each value goes through the writeBytes/doWriteInt/doWrite
 * chain, which applies the cipher when a password is set. The whole dump runs either on the
 * calling thread or on a background thread, and ends with a logged summary of timings, file size
 * and counts.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.hadoop.HadoopVirtualTableCollection;
import com.alvitra.ds.schema.collection.tspace.view.ViewCollection;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.utils.schemaserialization.manifest.ManifestDefinition;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the output filename, compression flag, cipher and logger from AbstractSchemaSerialization;
 * the packages list is the only state added here.
 */
public class SchemaDumper extends AbstractSchemaSerialization {
	private List<String> packages;

	/**
	 * Adds the extension only when the name does not already end with it, so "backup" becomes
	 * "backup.dmp" but "backup.gz" is kept as is. The check has no dot, so "logz" with compression
	 * off becomes "logz.dmp".
	 */
	public SchemaDumper(Session session, String filename, boolean compressed, List<String> includeObject,
			List<String> excludeObject) throws Exception {
		super(session, filename, compressed, includeObject, excludeObject);
		String ext = compressed ? "gz" : "dmp";
		if (!filename.endsWith(ext)) {
			this.filename = filename + "." + ext;
		}
		cryptMode = Cipher.ENCRYPT_MODE;
	}

	/**
	 * Dumps one collection plus everything the DependencyDumper finds it depends on. With withWait
	 * the dump runs and throws on the caller's thread; otherwise errors are only reported through
	 * the logger.
	 */
	public void dumpCollection(Collection collection, boolean withWait) throws Exception {
		// Creating Dump
		HTTPFabricConnection.RunnableException dumper = () -> {

			// Computed before the output stream is opened, because opening it truncates any
			// existing file whose manifest holds the previous version.
			var version = retrieveVersion();

			try (var output = getOutputStream()) {
				logger.log("\n", true);
				var startTime = System.currentTimeMillis();

				// Processing Manifest Section
				if (!verbose) {
					logger.log("    Processing...\n", true);
				}
				logger.log("    Processing Manifest... ");
				var objContainer = new SchemaObjectContainer();
				objContainer.add(ObjectType.COLLECTION, collection);
				var depDumper = new DependencyDumper(this);

				try {
					depDumper.addPackages(packages);
					depDumper.add(session, objContainer.getAllSchemaObjects());
				} catch (Exception e) {
					// With ignoreErrors set, a dependency failure is logged and the dump goes on
					// with whatever dependencies were collected before the failure.
					if (!ignoreErrors) {
						throw e;
					}
					logger.logError(e.getMessage() + "\n", false);
				}
				objContainer.visitDumper(depDumper);

				// The manifest describes the dataspace that owns the collection, so that dataspace
				// is looked up by the collection's schema name.
				var ds = (AbstractDataspace) session.dataspaceStore.schemaManager
						.findSchema(collection.getSchemaName().name);
				writeManifest(output, ds, objContainer.objectMap, version, depDumper);
				logger.log("OK\n");

				// Initiating encryption
				initEncryption();

				// Writing schema objects
				writeEncryptHeader(output);
				// Artifacts are written before the schema objects, so on load they exist before
				// anything that uses them.
				depDumper.dump(output);
				var stats = new ObjectStatistics();
				flushDataLoadStats();
				stats.addAll(depDumper.getArtifactStats());
				for (var type : ObjectType.getBasicTypes()) {
					var objects = objContainer.getByType(type);
					// getByType returns null for types that have no objects, so an empty list
					// stands in and the count for that type is 0.
					if (objects == null) {
						objects = Collections.emptyList();
					}
					stats.add(type, objects.size());
					for (var object : objects) {
						dumpSchemaObject(output, object);
					}
				}
				var processingTime = System.currentTimeMillis() - startTime;
				var pad = 19;
				logger.log("\n    Collection Dump Completed\n", true);
				logger.log("    ------------------------------------\n\n", true);
				logger.log("    " + StringUtils.rightPad("Created On:", pad) + dateNowFormatted() + "\n", true);

				// Closed here, ahead of the try-with-resources close, so the gzip trailer and
				// buffers are flushed and getFileSize reports the final size.
				output.close();
				logger.log("    " + StringUtils.rightPad("Time:", pad) + DumpLoadUtil.formatNumber(processingTime)
						+ " ms\n", true);
				logger.log("    " + StringUtils.rightPad("File Size:", pad) + DumpLoadUtil.formatFileSize(getFileSize())
						+ " bytes\n\n", true);

				for (var type : ObjectType.getTypesForStats()) {
					var title = DumpLoadUtil.getTypeLogPluralName(type);
					title = StringUtils.rightPad(title + ":", pad);
					logger.log("    " + title + stats.get(type) + "\n", true);
				}
				if (!dataLoadStats.isEmpty()) {
					logger.log("\n    Data Load Statistics\n", true);
					logger.log("    ------------------------------------\n\n", true);
					for (var col : dataLoadStats.keySet()) {
						var title = StringUtils.rightPad(col.getCollectionName() + ":", pad);
						logger.log("    " + title + dataLoadStats.get(col) + "\n", true);
					}
				}

			}

		};
		if (withWait) {
			dumper.run();
		} else {
			// On the background thread the progress monitor starts before the dump and is always
			// stopped in finally. raiseMessage(null) then signals completion even after a failure.
			FabricThreadManager.getInstance().createThread("FSYS:StatementCommand.DumpCollection",
					"Dumps a collection.", () -> {
						try {
							initProgressMonitor();
							dumper.run();
						} catch (Exception exception) {
							try {
								logger.raiseErrorMessage(exception.getMessage());
							} catch (Exception e) {
								// No-Op
							}
						} finally {
							stopProgressMonitor();
							try {
								logger.raiseMessage(null);
							} catch (Exception e) {
								// No-Op
							}
						}
					}).start();
		}
	}

	/**
	 * Same sequence as dumpCollection, except that the container is filled from every filtered
	 * object of the dataspace and the dataspace's own definition is written after the dependency
	 * artifacts.
	 */
	public void dumpDataspace(AbstractDataspace ds, boolean withWait) throws Exception {

		// Creating Dump
		HTTPFabricConnection.RunnableException dumper = () -> {
			var version = retrieveVersion();
			try (var output = getOutputStream()) {
				var startTime = System.currentTimeMillis();
				logger.log("\n", true);

				// Processing Manifest Section

				if (!verbose) {
					logger.log("    Processing...", true);
				}
				logger.log("    Processing Manifest... ");

				var objContainer = new SchemaObjectContainer(ds);
				var depDumper = new DependencyDumper(this);
				try {
					depDumper.addPackages(packages);
					depDumper.add(session, objContainer.getAllSchemaObjects());
				} catch (Exception e) {
					if (!ignoreErrors) {
						throw e;
					}
					logger.logError(e.getMessage() + "\n", false);
				}
				objContainer.visitDumper(depDumper);
				writeManifest(output, ds, objContainer.objectMap, version, depDumper);
				logger.log("OK\n");

				// Initiating encryption
				initEncryption();
				// Writing schema objects
				writeEncryptHeader(output);
				depDumper.dump(output);
				// The dataspace definition goes after the artifacts and ahead of the individual
				// objects.
				SchemaObjectDefFactory.get(ds).dump(this, session, output);
				var stats = new ObjectStatistics();
				stats.addAll(depDumper.getArtifactStats());
				for (var type : ObjectType.getBasicTypes()) {
					var objects = objContainer.getByType(type);
					if (objects == null) {
						objects = Collections.emptyList();
					}
					stats.add(type, objects.size());
					for (var object : objects) {
						dumpSchemaObject(output, object);
					}
				}
				var processingTime = System.currentTimeMillis() - startTime;
				var pad = 19;
				logger.log("\n    Dataspace Dump Completed\n", true);
				logger.log("    ------------------------------------\n\n", true);

				logger.log("    " + StringUtils.rightPad("Dataspace Name:", pad) + ds.getName() + "\n", true);
				logger.log("    " + StringUtils.rightPad("Dataspace Model:", pad) + ds.getDataspaceType().name() + "\n",
						true);
				logger.log("    " + StringUtils.rightPad("Created On:", pad) + dateNowFormatted() + "\n", true);

				output.close();
				logger.log("    " + StringUtils.rightPad("Time:", pad) + DumpLoadUtil.formatNumber(processingTime)
						+ " ms\n", true);
				logger.log("    " + StringUtils.rightPad("File Size:", pad) + DumpLoadUtil.formatFileSize(getFileSize())
						+ " bytes\n\n", true);

				for (var type : ObjectType.getTypesForStats()) {
					var title = DumpLoadUtil.getTypeLogPluralName(type);
					title = StringUtils.rightPad(title + ":", pad);
					logger.log("    " + title + stats.get(type) + "\n", true);
				}

				if (!dataLoadStats.isEmpty()) {
					logger.log("\n    Data Load Statistics\n", true);
					logger.log("    ------------------------------------\n\n", true);
					for (var col : dataLoadStats.keySet()) {
						var title = StringUtils.rightPad(col.getCollectionName() + ":", pad);
						logger.log("    " + title + dataLoadStats.get(col) + "\n", true);
					}
				}

			}

		};
		if (withWait) {
			dumper.run();
		} else {
			FabricThreadManager.getInstance().createThread("FSYS:StatementCommand.DumpDataspace",
					"Dumps a dataspace.", () -> {
						try {
							initProgressMonitor();
							dumper.run();
						} catch (Exception e) {
							try {
								Trace.logException(this, e, true);
								logger.raiseErrorMessage(e.getMessage());
							} catch (Exception e1) {
								// No-Op
							}
						} finally {
							stopProgressMonitor();
							try {
								logger.raiseMessage(null);
							} catch (Exception e) {
								// No-Op
							}
						}
					}).start();
		}
	}

	/**
	 * Goes through doWrite after encryption is enabled, so on a password-protected dump this
	 * marker passes through the cipher like the data after it.
	 */
	private void writeEncryptHeader(OutputStream output) throws Exception {
		if (passwordProtected) {
			doWrite(output, "ST_AES".getBytes());
		}
	}

	/**
	 * Writes the object's definition and then each of its sub-definitions, in order. The
	 * definition is returned, though neither caller here uses it.
	 */
	private SchemaObjectDef dumpSchemaObject(OutputStream output, SchemaObject object) throws Exception {
		var def = SchemaObjectDefFactory.get(object);
		def.dump(this, session, output);
		for (var sub : def.subDefs) {
			sub.dump(this, session, output);
		}
		return def;
	}

	protected void writeObjectDefinition(OutputStream output, SchemaObjectDef objectDef) throws Exception {
		writeString(output, serialize(objectDef));
	}

	/**
	 * Uses the platform default charset, so the reader must decode with the same charset.
	 */
	protected void writeString(OutputStream output, String value) throws Exception {
		writeBytes(output, value.getBytes());
	}

	/**
	 * Length-prefixed framing: a 4-byte length followed by the bytes, e.g. "abc" is written as 00
	 * 00 00 03 61 62 63.
	 */
	protected void writeBytes(OutputStream output, byte[] bytes) throws Exception {
		doWriteInt(output, bytes.length);
		doWrite(output, bytes);
	}

	/**
	 * Big-endian: 300 is written as 00 00 01 2C.
	 */
	protected void doWriteInt(OutputStream output, int v) throws IOException {
		doWrite(output,
				new byte[] { (byte) (v >>> 24 & 0xFF), (byte) (v >>> 16 & 0xFF), (byte) (v >>> 8 & 0xFF),
						(byte) (v >>> 0 & 0xFF) });
	}

	protected void doWrite(OutputStream output, byte[] bytes) throws IOException {
		doWrite(output, bytes, bytes.length);
	}

	/**
	 * Encryption applies only while a password is set and the ignore flag is off, which
	 * writeManifest turns on temporarily. Cipher.update can return null when the input does not
	 * complete a block; in that case nothing is written for this call.
	 */
	protected void doWrite(OutputStream output, byte[] bytes, int len) throws IOException {
		if (!isIgnoreEnc() && passwordProtected) {
			bytes = cipher.update(bytes, 0, len);
		}
		if (bytes != null) {
			output.write(bytes, 0, len);
		}
	}

	protected void doWrite(OutputStream output, int v) throws IOException {
		doWrite(output, new byte[] { (byte) v });
	}

	/**
	 * Layers from inside out: file stream (made quiet when it is an SLFileOutputStream), an
	 * optional buffer under the gzip stream for SLFileOutputStream, the gzip stream when
	 * compressed, and always an outer buffer.
	 */
	private OutputStream getOutputStream() throws Exception {
		OutputStream output = SessionData.createFileOutputStream(session, filename, true, false);
		if (output instanceof SLFileOutputStream) {
			((SLFileOutputStream) output).setVerbose(false);
		}
		if (compressed) {
			if (output instanceof SLFileOutputStream) {
				output = new BufferedOutputStream(output);
			}
			output = new GZIPOutputStream(output);
		}
		output = new BufferedOutputStream(output);
		return output;
	}

	/**
	 * write the manifest section, unencrypted
	 * 
	 * @param output
	 * @param ds
	 * @param objMap
	 * @param version
	 * @param depDumper
	 * @throws Exception
	 */
	private void writeManifest(OutputStream output, AbstractDataspace ds, Map<ObjectType, List<SchemaObject>> objMap,
			int version, DependencyDumper depDumper) throws Exception {
		// writingManifest
		setIgnoreEnc(true);
		var def = new ManifestDefinition();
		def.setVersion(version);
		// Records whether a password was set, so the loader knows whether the bytes after the
		// manifest are encrypted.
		def.setPasswordProtected(password != null);
		def.setDataspaceType(ds.getType());
		def.setDataspaceName(ds.getName());
		def.setDomainName(DataspaceStoreManager.getRuntimeContext().getDomain());
		def.setNodeName(DataspaceStoreManager.getRuntimeContext().getName());
		def.setCreationTime(System.currentTimeMillis());
		def.addArtifacts(depDumper.getArtifacs());
		def.addObjects(objMap);
		// Written while the ignore flag is on, so the manifest stays readable without the
		// password. The flag is reset afterwards; an exception in between leaves it on.
		writeString(output, serialize(def));
		setIgnoreEnc(false);
	}

	/**
	 * Continues the version of an existing dump file: a file whose manifest holds version 3
	 * produces 4. A missing file, or any failure to read it, gives 1.
	 */
	private int retrieveVersion() {
		var version = 1;
		try {
			var utils = (SLFileUtils) new SLFileUtilsFactory().create(session, filename);
			if (utils.exists()) {
				var manDef = new SchemaLoader(session, filename, false).loadManifest();
				version = manDef.getVersion() + 1;
			}
		} catch (Exception e) {
			// No-Op
		}
		return version;
	}

	/**
	 * A null password does not clear passwordProtected, so it stays set once any non-null password
	 * has been given.
	 */
	@Override
	public void setPassword(String password) {
		super.setPassword(password);
		if (password != null) {
			passwordProtected = true;
		}
	}

	public void setPackages(List<String> packages) {
		this.packages = packages;
	}

	/**
	 * Groups schema objects by ObjectType. Dump calls read it type by type through getByType, and
	 * the DependencyDumper adds to it through visitDumper.
	 */
	public class SchemaObjectContainer {
		private Map<ObjectType, List<SchemaObject>> objectMap;

		/**
		 * Built with a HashMap, so the order of types follows hashing; the no-argument constructor
		 * keeps insertion order.
		 */
		public SchemaObjectContainer(AbstractDataspace ds) {
			objectMap = getSchemaObjectMap(ds);
		}

		public SchemaObjectContainer() {
			objectMap = new LinkedHashMap<>();
		}

		private Map<ObjectType, List<SchemaObject>> getSchemaObjectMap(AbstractDataspace ds) {
			Map<ObjectType, List<SchemaObject>> res = new HashMap<>();
			for (var type : ObjectType.getBasicTypes()) {
				var objs = preProcessRow(getFilteredSchemaObjects(ds, type), type);
				// Types with no objects are left out entirely, which is why getByType can return
				// null.
				if (objs.isEmpty()) {
					continue;
				}
				res.put(type, objs);
			}
			return res;
		}

		/**
		 * VIEW keeps only View instances, and COLLECTION drops view collections and Hadoop virtual
		 * table collections; all other types pass through unchanged.
		 */
		private List<SchemaObject> preProcessRow(List<SchemaObject> row, ObjectType type) {
			if (type.equals(ObjectType.VIEW)) {
				return row.stream().filter(o -> o instanceof View).collect(Collectors.toList());
			} else if (type.equals(ObjectType.COLLECTION)) {
				return row.stream()
						.filter(o -> !(o instanceof ViewCollection) && !(o instanceof HadoopVirtualTableCollection))
						.collect(Collectors.toList());
			}
			return row;
		}

		/**
		 * Must run after the DependencyDumper has been filled by add(...), since it reads that
		 * dumper's collected dataspace dependencies.
		 */
		public void visitDumper(DependencyDumper depDumper) {
			depDumper.getDataspaceDeps().entrySet().stream().forEach(entry -> {
				// Function dependencies are not added as new objects; they only reorder functions
				// already in the map. Other dependency types are appended to their type's list.
				if (entry.getKey().equals(ObjectType.FUNCTION)) {
					if (objectMap.containsKey(ObjectType.FUNCTION)) {
						// functions other objects depend on are moved to the front
						var names = entry.getValue().stream().map(d -> d.getObjectName().statementName)
								.collect(Collectors.toSet());
						// Moves the functions named as dependencies to the front and keeps the
						// relative order of both groups: [a, b, c] with dependency {c} becomes [c,
						// a, b].
						if (!names.isEmpty()) {
							var beginning = new ArrayList<SchemaObject>();
							var end = new ArrayList<SchemaObject>();
							for (var obj : objectMap.get(ObjectType.FUNCTION)) {
								if (names.contains(obj.getObjectName().statementName)) {
									beginning.add(obj);
								} else {
									end.add(obj);
								}
							}
							beginning.addAll(end);
							objectMap.put(ObjectType.FUNCTION, beginning);
						}
					}
				} else {
					add(entry.getKey(), entry.getValue());
				}
			});
		}

		public void add(ObjectType type, SchemaObject object) {
			add(type, Collections.singletonList(object));
		}

		/**
		 * Creates the list for a type on first use; objects are appended without checking for
		 * duplicates.
		 */
		public void add(ObjectType type, java.util.Collection<SchemaObject> objects) {
			if (!objectMap.containsKey(type)) {
				objectMap.put(type, new ArrayList<>());
			}
			objectMap.get(type).addAll(objects);
		}

		/**
		 * Flattens all lists in the map's iteration order into a new list.
		 */
		public List<SchemaObject> getAllSchemaObjects() {
			var res = new ArrayList<SchemaObject>();
			objectMap.forEach((type, row) -> {
				res.addAll(row);
			});
			return res;
		}

		/**
		 * Returns the stored list itself, or null for a type that was never added.
		 */
		public List<SchemaObject> getByType(ObjectType type) {
			return objectMap.get(type);
		}

	}

}
