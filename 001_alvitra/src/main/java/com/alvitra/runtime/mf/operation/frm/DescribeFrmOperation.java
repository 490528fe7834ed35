/*
 * Implements "describe frm", which inspects a Fabric Resource Module archive. convertDslToSl packs
 * the path and three mode flags into a Definition. invoke opens the file through a file system
 * created for that path and passes a streaming reader to describeFrm. describeFrm makes a single
 * forward pass over the archive entries and returns one of four results: the embedded manifest
 * text, the build manifest text, a table of entries, or a summary. Because the class is generic
 * over the callable, the file system is given the runtime context and session only when the
 * callable is a RuntimeContext.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.lib.zip.ArchiveEntry;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class DescribeFrmOperation<T extends SLCallable> extends AbstractFrmOperation<T> {

	public static final String NAME = "describe frm";
	
	/**
	 * The caller chooses the kind of path parameter. It is registered as "FrmPath", the name that
	 * convertDslToSl reads back.
	 */
	public DescribeFrmOperation(Function<String, AbstractParameter> pathParameterSupplier) {
		super();
		createDSLSyntax(NAME);
		
		syntax.setAction("DESCRIBE FRM")
				.addParameter(pathParameterSupplier.apply("FrmPath"));
		
		// The three keywords are alternatives, and convertDslToSl maps each one to its own flag.
		// If none is given, describeFrm falls through to the summary.
		syntax.addModifier(new ChoiceModifier(false).setSyntaxHint(SyntaxHint.SPACE)
					.addPossibleValues("ENTRIES", "MANIFEST", "BUILD MANIFEST"));
		
		syntax.setDescription("Describes the specified Fabric Resource Module file.");
		
		syntax.setExamples("describe frm './myfrm.frm'\n" +
				"describe frm './myfrm.frm' entries\n" +
				"describe frm './myfrm.frm' build manifest");
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(dsl.getParameter("FrmPath").getValue(),
				dsl.existsModifier("ENTRIES"),
				dsl.existsModifier("MANIFEST"),
				dsl.existsModifier("BUILD MANIFEST"));
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long timeout) throws Exception {
		Definition definition = (Definition) slStatement;
		
		// When the callable is not a RuntimeContext, both the context and the session are passed
		// as null. try-with-resources closes the stream before the file system.
		try(FileSystem fs = new FileSystemProvider(callable instanceof RuntimeContext ? (RuntimeContext) callable : null)
				.createFileSystem(callable instanceof RuntimeContext ? mfSession : null, definition.frmPath)) {
			if(!fs.exists(definition.frmPath)) {
				throw new Exception("File not found.");
			}
			
			try(InputStream is = fs.open(definition.frmPath)) {
				// The read buffer is 4 * 1024 * 1024 = 4,194,304 bytes.
				FrmFileReader st = new FrmFileReader(new BufferedInputStream(is, 4 * 1024 * 1024));
				return describeFrm(fs, st, definition);
			}
		}
	}
	
	private SLResponse describeFrm(FileSystem fs, FrmFileReader reader, Definition definition) throws Exception {
		RowSet resultSet = null;
		
		// The flags are tested in the order manifest, build manifest, entries, and the first one
		// that is set decides the output. For example, if both MANIFEST and ENTRIES were set, only
		// the manifest text would be returned.
		if(definition.manifest) {
			ArchiveEntry e;
			while ((e = reader.getNextEntry()) != null)	{
				// Names are matched by suffix, so the first entry whose name ends in manifest.frmm
				// is used. Its bytes come from reader.read() and are decoded with the default
				// charset.
				if(e.getName().endsWith("manifest.frmm")){
					return new SLResponse(new String(reader.read()));
				}
			}
			
			throw new Exception("Manifest not found in FRM file.");
		}
		
		if(definition.buildManifest) {
			ArchiveEntry e;
			while ((e = reader.getNextEntry()) != null)	{
				if(e.getName().endsWith("build.mf")){
					return new SLResponse(new String(reader.read()));
				}
			}
			
			throw new Exception("Build manifest not found in FRM file.");
		}
		
		if(definition.entries) {
			// list of entries
			List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
			FrmManifest frmManifest = null;
			ArchiveEntry e;
			while ((e = reader.getNextEntry()) != null) {
				// Directory entries are skipped, so the table lists files only.
				if(!e.isDirectory()) {
					entries.add(e);
					
					if(e.getName().endsWith("manifest.frmm")){
						frmManifest = (FrmManifest) getSerializer().deserialize(reader.read());
					}
				}
			}
			
			// Each row gives the entry's FRM path, the entity type derived from the entry name,
			// and the size scaled to the best-fitting unit with two decimals.
			resultSet = new RowSet(createResultDescriptor("Entry Name", "Entry Type", "Size"));
			for(ArchiveEntry entry : entries) {
				addValues(resultSet, FrmFileReader.toFrmPath(entry.getName()), FrmEntityType.fromEntityPath(entry.getName()), 
						SizeUnit.convertToBestFractional(entry.getSize(), SizeUnit.BYTES).toStringWithPrecision(2));
			}
		} else { // overview
			// The summary is a list of name/value rows. The file size comes from the file system's
			// metadata, not from the archive contents.
			resultSet = new RowSet(createSimpleResultDescriptor());
			
			addValues(resultSet, "File Name", new File(definition.frmPath).getName());
			addValues(resultSet, "File Size", SizeUnit.convertToBestFractional(fs.getInfo(definition.frmPath).getSize(), SizeUnit.BYTES).toStringWithPrecision(2));
			
			boolean containsFrmManifest = false;
			boolean containsBuildManifest = false;
			int entriesCount = 0;
			ArchiveEntry e = null;
			// Only non-directory entries are counted. The two flags are OR-ed, so once a matching
			// entry has been seen the flag stays true for the rest of the pass.
			while ((e = reader.getNextEntry()) != null) {
				if(!e.isDirectory()) {
					entriesCount++;
					containsFrmManifest = containsFrmManifest || e.getName().endsWith("manifest.frmm");
					containsBuildManifest = containsBuildManifest || e.getName().endsWith("build.mf");
				}
			}
			
			addValues(resultSet, "Entries Count", entriesCount);
			addValues(resultSet, "Contains FRM Manifest", containsFrmManifest);
			addValues(resultSet, "Contains Build Manifest", containsBuildManifest);
		}
		
		return new SLResponse(resultSet);
	}
	
	/**
	 * The fields are private, but the enclosing class reads them directly, which Java allows for a
	 * nested class.
	 */
	public static class Definition extends AbstractSLStatement {
		private String frmPath;
		private final boolean entries;
		private final boolean manifest;
		private boolean buildManifest;
		
	    public Definition(String frmPath, boolean entries, boolean manifest, boolean buildManifest)
	    {
	        super(NAME);
	        this.frmPath = frmPath;
	        this.entries = entries;
	        this.manifest = manifest;
			this.buildManifest = buildManifest;
	    }
	}
}
