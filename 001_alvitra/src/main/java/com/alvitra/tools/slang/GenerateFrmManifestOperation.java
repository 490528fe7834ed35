/*
 * Implements the "generate frm manifest" command, which writes a new Fabric Resource Module
 * manifest file to a local directory. The constructor declares the syntax: a manifest name, an AT
 * or "@" modifier with the target path, and an optional set of include/exclude rules.
 * convertDslToSl lets the base class parse the name and rules, and that parse builds its
 * Definition through the createDefinition hook overridden here. It then adds the path. invoke
 * builds the manifest through the inherited getManifest and serializes it. It writes the file as
 * <name>.frmm in that directory, or refuses if the file already exists.
 */
package com.alvitra.tools.slang;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.runtime.mf.operation.frm.AbstractCreateFrmManifestOperation;
import com.alvitra.runtime.mf.operation.frm.FrmEntity;
import com.alvitra.runtime.mf.operation.frm.FrmEntityType;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class GenerateFrmManifestOperation extends AbstractCreateFrmManifestOperation<SLANGTool> {
    public static final String NAME = "generate frm manifest";

    public GenerateFrmManifestOperation() {
        createDSLSyntax(NAME); //defines the operation syntax

        syntax.setAction("GENERATE FRM MANIFEST").
                addActionParameter(new IdentifierParameter("ManifestName"));

        // The modifier combines a choice of "AT" or "@" with a local path. The path is stored as
        // FrmManifestPath, which convertDslToSl reads by that exact name.
        CompoundModifier atModifier = new CompoundModifier("AtModifier");
        atModifier.setSyntaxHint(new SyntaxHint(" ", false));
        atModifier.addModifier(new ChoiceModifier("")
                .addPossibleValue("AT").
                addPossibleValue("@"));
        atModifier.addParameter(new LocalPathParameter("FrmManifestPath"));
        syntax.addModifier(atModifier);

        // Each rule in the optional set has four parts: a case-insensitive include or exclude
        // keyword, an entity type, an entity name expression, and an optional namespace string. An
        // example is (exclude object * 'db').
        syntax.addParameter(((SetParameter)new SetParameter("OperationsSet").setRequired(false))
                .addParameter(new EnumParameter("OperationType")
                        .addPossibleValue("exclude")
                        .addPossibleValue("include")
                        .setCaseSensitive(false))
                .addParameter(createEntityTypeParameter())
                .addParameter(new ExpressionParameter("EntityName"))
                .addParameter((AbstractParameter)new StringParameter("EntityNamespace").setRequired(false))
        );

        syntax.setDescription("Generates a new Fabric Resource Module manifest.\n\n" +
                "Asterisk sign (*) can be used to refer to all entities of a particular type (e.g. all services or all JDBC factories).\n" +
                "For entities which support namespace (artifact, object) or subdirectories (working_dir) asterisk represents all objects\n"+
                "which this namespace (or subdirectory) includes.\n" +
                "For HTTP_ACCEPTOR type, entity name should refer to the acceptor name and entity namespace can contain namespace\n" +
                "along with entity name. E.g. the rule (exclude http_acceptor Default 'webapps') specifies that all entities\n" +
                "of Default HTTP acceptor in 'webapps' namespace will be excluded from the FRM.\n\n" +
                "Type ALL is used only in the global rules, such as (include all *) and (exclude all *).\n" +
                "Rule (include all *) means that the result FRM will contain all files from the working directory.\n" +
                "Rule (exclude all *) means that the result FRM will contain nothing.\n\n" +
                "Default manifest includes all files from .tfcache, .dscache and .htcache, but does not include other files from the working directory.\n" +
                "To generate FRM containing only few specific entities, the rule (exclude all *) can be used in a manifest.\n" +
                "E.g. the rule (exclude all *, include service *) specified that the FRM will contain only service entities.\n"+
                "Dataspace FLOB files will be included into frm if node is running and FLOB directory located under working directory only.\n\n" +
                "Manifest will be generated at the specified directory.");

        // A shared prefix, so every example uses the same target directory clause.
        String paramString = "at 'c:/AlviTra' ";

        syntax.setExamples("generate frm manifest TestManifest " + paramString + "(exclude service *)\n" +
                "generate frm manifest TestManifest " + paramString + "(exclude object * 'db')\n" +
                "generate frm manifest TestManifest " + paramString + "(exclude http-acceptor Default)\n" +
                "generate frm manifest TestManifest " + paramString + "(exclude http-acceptor Default 'webapps')\n" +
                "generate frm manifest TestManifest " + paramString + "(exclude all *, include service *)\n" +
                "generate frm manifest TestManifest " + paramString + "(exclude all *, include semantic-types-with-ancestor mytypes)\n" +
                "generate frm manifest TestManifest " + paramString + "(include working-dir *)\n" +
                "generate frm manifest TestManifest " + paramString + "(include working-dir * 'subdir')\n" +
                "generate frm manifest TestManifest " + paramString + "(include event-prototype my.event)\n" +
                "generate frm manifest TestManifest " + paramString + "(include mlcache *)\n" +
                "generate frm manifest TestManifest " + paramString + "(include mlcache TXCluster)\n" +
                "generate frm manifest TestManifest " + paramString + "(include mlcache *, exclude mlcache TXCluster)");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // The cast holds because the base parsing creates its definition through createDefinition,
        // which this class overrides to return its own Definition type.
        GenerateFrmManifestOperation.Definition def = (Definition)super.convertDslToSl(dsl);

        // Adds the target directory from the at modifier's FrmManifestPath parameter to the parsed
        // definition.
        def.setPath(dsl.getParameter("FrmManifestPath").getValue());

        return def;
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession mfSession, long serRef) throws Exception {
        GenerateFrmManifestOperation.Definition def = (Definition) definition;

        // ".frmm" is added to the name, so "TestManifest" at c:/AlviTra becomes
        // c:/AlviTra/TestManifest.frmm.
        File frmManifest = new File(def.getPath(), def.getManifestName() + ".frmm");

        // An existing file is never overwritten. The command returns a response built with the
        // message and false, and nothing is written.
        if (frmManifest.exists())
            return new SLResponse("FRM manifest '" + def.getManifestName() + "' already exists.", false);

        // The manifest content is built by the inherited getManifest from the definition and
        // session, then serialized to a string. String.getBytes() without an argument encodes it
        // in the platform default charset.
        FileIOUtils.putFile(def.getPath(), def.getManifestName() + ".frmm",
                getSerializer().serialize(getManifest(definition, mfSession)).getBytes());

        // A response with no content is returned when the file has been written.
        return new SLResponse();
    }

    /**
     * Factory hook used by the base class's parsing. Returning this class's Definition is what
     * makes the cast in convertDslToSl valid.
     */
    @Override
    protected AbstractCreateFrmManifestOperation.Definition createDefinition(String manifestName, boolean hasGlobalInclude,
                                          Map<FrmEntityType, Set<FrmEntity>> includeEntities,
                                          boolean hasGlobalExclude,
                                          Map<FrmEntityType, Set<FrmEntity>> excludeEntities) {
        return new GenerateFrmManifestOperation.Definition(manifestName, hasGlobalInclude, includeEntities,
                hasGlobalExclude, excludeEntities);
    }

    /**
     * Passes this command's NAME as the statement name, and leaves the manifest name and the
     * include/exclude rule maps to the base definition.
     */
    public static class Definition extends AbstractCreateFrmManifestOperation.Definition {
        protected Definition(String manifestName, boolean hasGlobalInclude, Map<FrmEntityType, Set<FrmEntity>> includeEntities, boolean hasGlobalExclude, Map<FrmEntityType, Set<FrmEntity>> excludeEntities) {
            super(NAME, manifestName, hasGlobalInclude, includeEntities, hasGlobalExclude, excludeEntities);
        }
    }
}
