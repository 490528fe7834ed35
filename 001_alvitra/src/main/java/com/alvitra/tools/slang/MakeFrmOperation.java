/*
 * Packages a node working directory into an FRM archive, driven by a manifest file. convertDslToSl
 * gathers the archive, node, DDX and manifest paths, plus the optional mnode and tnode scripts,
 * into a Definition. invoke deserializes the manifest and expands its ancestor-based semantic-type
 * rules and MLCACHE patterns into concrete entity lists. It then writes the rewritten manifest,
 * the generated content and any scripts into the archive. Because the manifest is changed in place
 * between reading and writing, the archive holds the expanded form rather than the file as
 * written.
 */
package com.alvitra.tools.slang;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.operation.frm.AbstractFrmOperation;
import com.alvitra.runtime.mf.operation.frm.FrmEntity;
import com.alvitra.runtime.mf.operation.frm.FrmEntityType;
import com.alvitra.runtime.mf.operation.frm.FrmFileWriter;
import com.alvitra.runtime.mf.operation.frm.FrmManifest;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LocalPathCompleter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

class MakeFrmOperation extends AbstractFrmOperation<SLANGTool>
{
	private static final String NAME = "make frm";

	MakeFrmOperation()
	{
		createDSLSyntax(NAME);
		syntax.setAction("MAKE FRM");

		// The AT/@ choice followed by FrmPath forms the target archive clause, for example "at
		// 'C:/Alvitra/Node1.frm'".
		CompoundModifier atFrmModifier = new CompoundModifier("AtModifier");
		atFrmModifier.addModifier(new ChoiceModifier("").addPossibleValue("AT").addPossibleValue("@"));
		atFrmModifier.addParameter(new LocalPathParameter("FrmPath"));
		atFrmModifier.setSyntaxHint(SyntaxHint.SPACE);
		syntax.addModifier(atFrmModifier);

		syntax.addModifier(new Modifier("NODE").addParameter(new LocalPathParameter("NodeDir", LocalPathCompleter.PathScope.DIRECTORIES)).setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new Modifier("DDX", false).addParameter(new LocalPathParameter("DdxDir", LocalPathCompleter.PathScope.DIRECTORIES)).setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new Modifier("MANIFEST").addParameter(new LocalPathParameter("ManifestPath")).setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new Modifier("MNODE-SCRIPT", false).addParameter(new LocalPathParameter("MnodeScript")));
		syntax.addModifier(new Modifier("TNODE-SCRIPT", false).addParameter(new LocalPathParameter("TnodeScript")).setSyntaxHint(SyntaxHint.SPACE));

		syntax.setDescription("Makes the Fabric Resource Module out of the " +
							  "specified node directory and based on specified " +
							  "manifest.");
		syntax.setExamples("make frm at 'C:/Alvitra/Node1.frm' node " +
						   "'C:/Alvitra/Nodes/Node1' manifest " +
						   "'C:/Alvitra/Node1.frmm'\n" +
						   " mnode-script 'c:/Alvitra/test.slang'");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
	{
		// DDX falls back to the node directory: node 'C:/Alvitra/Nodes/Node1' with no ddx clause
		// gives ddxDir 'C:/Alvitra/Nodes/Node1'.
		String ddxPath = dsl.existsParameter("DdxDir") ? dsl.getParameter("DdxDir").getValue() : dsl.getParameter("NodeDir").getValue();
		// The four paths are passed by position in the constructor's order: archive, node, DDX,
		// manifest.
		Definition definition = new Definition
		(
			dsl.getParameter("FrmPath").getValue(),
			dsl.getParameter("NodeDir").getValue(),
			ddxPath,
			dsl.getParameter("ManifestPath").getValue()
		);

		// Scripts stay null when absent, and invoke relies on that null to skip adding them.
		if (dsl.existsParameter("MnodeScript"))
		{
			definition.setMnodeScript(dsl.getParameter("MnodeScript").getValue());
		}
		if (dsl.existsParameter("TnodeScript"))
		{
			definition.setTnodeScript(dsl.getParameter("TnodeScript").getValue());
		}

		return definition;
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long requestId) throws Exception
	{
		Definition def = (Definition)sl;
		File nodeWorkingDir = new File(def.getNodeDir());
		// Only the node directory is checked up front; the DDX directory and manifest path are
		// used without a check.
		if (!nodeWorkingDir.exists())
		{
			throw new IllegalArgumentException("Specified working dir does not exist.");
		}
		File ddxDir = new File(def.getDdxDir());

		// The manifest file's text is deserialized with the inherited serializer and cast to
		// FrmManifest.
		FrmManifest manifest = (FrmManifest) getSerializer().deserialize(FileIOUtils.getFileContent(new File(def.getManifestPath())));

		// Both expansions must run before the manifest is serialized below, or the archive would
		// carry the unexpanded rules.
		addSemanticTypesByAncestor(nodeWorkingDir, manifest);
		addMlcacheEntities(nodeWorkingDir, manifest);

		FrmFileWriter frmFile = new FrmFileWriter(def.getFrmPath());
		// The manifest is added first, under the fixed name manifest.frmm, in its expanded form.
		frmFile.addFile("manifest.frmm", getSerializer().serialize(manifest).getBytes());
		// generate receives the same mutated manifest object, so it sees the concrete entity
		// lists; the last argument is passed as null.
		frmFile.generate(nodeWorkingDir, ddxDir, manifest, null);

		// Scripts are added after generate, under the fixed names mnode.slang and tnode.slang.
		if (def.getMnodeScript() != null)
		{
			frmFile.addFile("mnode.slang", FileIOUtils.getFileContent(new File(def.getMnodeScript())));
		}
		if (def.getTnodeScript() != null)
		{
			frmFile.addFile("tnode.slang", FileIOUtils.getFileContent(new File(def.getTnodeScript())));
		}

		frmFile.close();
		return new SLResponse();
	}

	/**
	 * Turns SEMANTIC_TYPES_WITH_ANCESTOR rules into explicit SEMANTIC_TYPE entries. Each stored
	 * type whose ancestor is listed, or that meets a "*" rule, is added as "<TypeName>.type" to
	 * the include or exclude set. Include wins, so a type matching both lists is only included.
	 */
	private void addSemanticTypesByAncestor(File workingDir, FrmManifest manifest) throws Exception
	{
		Set<String> includeAncestors = manifest.getIncludeEntities().getOrDefault(FrmEntityType.SEMANTIC_TYPES_WITH_ANCESTOR, new HashSet<>())
				.stream().map(e -> e.getName()).collect(Collectors.toSet());
		Set<String> excludeAncestors = manifest.getExcludeEntities().getOrDefault(FrmEntityType.SEMANTIC_TYPES_WITH_ANCESTOR, new HashSet<>())
				.stream().map(e -> e.getName()).collect(Collectors.toSet());

		// When neither ancestor list has entries, the manifest is left untouched and no type files
		// are read.
		if (includeAncestors.size() != 0 || excludeAncestors.size() != 0)
		{
			// getOrDefault returns the manifest's own set when one exists, so entries are added
			// straight into it. The put calls below matter only when a fresh default set was
			// created here.
			Set<FrmEntity> includeTypes = manifest.getIncludeEntities().getOrDefault(FrmEntityType.SEMANTIC_TYPE, new HashSet<>());
			Set<FrmEntity> excludeTypes = manifest.getExcludeEntities().getOrDefault(FrmEntityType.SEMANTIC_TYPE, new HashSet<>());

			// Each file in the SEMANTIC_TYPE directory is read whole and deserialized as a
			// SemanticType.
			for (File file : FileIOUtils.directoryList(FrmEntityType.SEMANTIC_TYPE.getDirectory(workingDir).getAbsolutePath(), ""))
			{
				SemanticType semanticType = (SemanticType) getSerializer().deserialize(new String(Files.readAllBytes(file.toPath())));
				// Example: include {"Base"} with exclude {"*"} puts a type whose ancestor is Base
				// into include and every other type into exclude.
				if (includeAncestors.contains("*") || includeAncestors.contains(semanticType.getAncestorType()))
				{
					includeTypes.add(new FrmEntity(semanticType.getTypeName() + ".type", ""));
				}
				else if (excludeAncestors.contains("*") || excludeAncestors.contains(semanticType.getAncestorType()))
				{
					excludeTypes.add(new FrmEntity(semanticType.getTypeName() + ".type", ""));
				}
			}

			// Empty sets are not stored, so an absent key stays absent.
			if (includeTypes.size() > 0)
			{
				manifest.getIncludeEntities().put(FrmEntityType.SEMANTIC_TYPE, includeTypes);
			}
			if (excludeTypes.size() > 0)
			{
				manifest.getExcludeEntities().put(FrmEntityType.SEMANTIC_TYPE, excludeTypes);
			}
		}
	}

	/**
	 * Replaces the MLCACHE include and exclude patterns with the concrete cache files they select.
	 * A file ending in .mlm, .dic or .swl anywhere under the MLCACHE directory is kept when it
	 * matches an include pattern at least as specifically as any exclude pattern. The exclude list
	 * is then cleared.
	 */
	private void addMlcacheEntities(File nodeWorkingDir, FrmManifest manifest) throws IOException
	{
		Set<String> include = manifest.getIncludeEntities().getOrDefault(FrmEntityType.MLCACHE, new HashSet<>())
				.stream().map(e -> e.getName()).collect(Collectors.toSet());
		Set<String> exclude = manifest.getExcludeEntities().getOrDefault(FrmEntityType.MLCACHE, new HashSet<>())
				.stream().map(e -> e.getName()).collect(Collectors.toSet());
		Set<String> includeExplained = new HashSet<>();
		// With no patterns on either side, the MLCACHE entries stay as they are and the directory
		// is not walked.
		if (include.size() != 0 || exclude.size() != 0)
		{
			File rootDir = FrmEntityType.MLCACHE.getDirectory(nodeWorkingDir);
			// The directory filter accepts every directory, so the walk covers all nested
			// subdirectories.
			FileIOUtils.directoryListRecursive(rootDir, file ->
			{
				String relativePath = rootDir.toPath().relativize(file.toPath()).toString();
				if (relativePath.endsWith(".mlm") || relativePath.endsWith(".dic") || relativePath.endsWith(".swl"))
				{
					int includeIndex = fileIndex(include, relativePath);
					// includeIndex > 0 requires some include match, and ties go to include.
					// Example: include {"*"} scores 1 and exclude {"old"} scores 3, so "old_x.mlm"
					// is dropped (1 < 3) and "x.mlm" is kept (1 >= 0).
					if (includeIndex > 0 && includeIndex >= fileIndex(exclude, relativePath))
					{
						includeExplained.add(relativePath);
					}
				}
			}, dir -> true);
			// Each kept relative path becomes an entity with the file name as its name and the
			// parent directory as its second value; for example, sub/x.mlm gives "x.mlm" and
			// "sub".
			manifest.getIncludeEntities().put(FrmEntityType.MLCACHE, includeExplained
					.stream().map(path ->new FrmEntity(new File(path).getName(), new File(path).getParent().toString()))
					.collect(Collectors.toSet()));
			// The exclusions are already applied to the include list, so the exclude set is
			// emptied.
			manifest.getExcludeEntities().put(FrmEntityType.MLCACHE, new HashSet<>());
		}
	}

	/**
	 * Scores how specifically a path is matched by a set of patterns. "*" scores 1, and any other
	 * pattern that occurs as a substring of the path scores its length. A result of 0 means no
	 * pattern matched; for example, patterns {"ab", "abc"} against "xabcx.mlm" score 3.
	 */
	private int fileIndex(Set<String> set, String path)
	{
		int index = 0;
    	for (String pattern: set)
    	{
    		if (pattern.equals("*"))
    		{
    			index = 1;
    		}
    		else if (path.contains(pattern))
    		{
    			index = Math.max(index, pattern.length());
    		}
    	}
    	return index;
	}

	/**
	 * Carries the parsed paths from convertDslToSl to invoke. The four required paths are fixed at
	 * construction, and the two script paths stay null unless their setters are called.
	 */
	static class Definition extends AbstractSLStatement
	{
		private String frmPath;
		private String nodeDir;
		private String ddxDir;
		private String manifestPath;
		private String mnodeScript;
		private String tnodeScript;

		Definition(String frmPath, String nodeDir, String ddxDir, String manifestPath)
		{
			super(NAME);
			this.frmPath = frmPath;
			this.nodeDir = nodeDir;
			this.ddxDir = ddxDir;
			this.manifestPath = manifestPath;
		}

		public String getFrmPath()
		{
			return frmPath;
		}

		public String getNodeDir()
		{
			return nodeDir;
		}

		public String getDdxDir()
		{
			return ddxDir;
		}

		public String getManifestPath()
		{
			return manifestPath;
		}

		public void setTnodeScript(String value)
		{
			this.tnodeScript = value;
		}

		public String getTnodeScript()
		{
			return tnodeScript;
		}

		public String getMnodeScript()
		{
			return mnodeScript;
		}

		public void setMnodeScript(String value)
		{
			this.mnodeScript = value;
		}
	}
}
