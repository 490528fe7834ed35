/*
 * Implements the "create frm manifest" command and stores the resulting manifest as a file in the
 * node's repository. The constructor declares the command grammar: a manifest name, an optional
 * EXPIRATION value, and an optional set of include/exclude rules. The superclass turns the parsed
 * statement into a Definition through the createDefinition hook, and convertDslToSl then adds the
 * expiration and path. invoke asks the superclass for the manifest, serializes it, and writes it
 * to resources/<name>.frmm. It refuses to replace a manifest that already exists.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.Map;
import java.util.Set;

public class CreateFrmManifestOperation extends AbstractCreateFrmManifestOperation<RuntimeContext> {
	
	public static final String NAME = "create frm manifest";
	
	public CreateFrmManifestOperation() {
		super();
		// Called before any use of syntax; every following statement in the constructor configures
		// the syntax that this call prepares.
		createDSLSyntax(NAME);
		
		syntax.setAction("CREATE FRM MANIFEST")
			.addActionParameter(new IdentifierParameter("ManifestName"));
		
		// The modifier is optional, and its numeric parameter is registered as "expiration".
		// convertDslToSl reads that parameter back as a Long, but only when the modifier is
		// present.
		syntax.addModifier((AbstractModifier) ((Modifier) new Modifier("EXPIRATION").setRequired(false))
				.addParameter(new NumericParameter("expiration"))
				.setSyntaxHint(SyntaxHint.SPACE));
		
		
		// Each element of the optional rule set holds an operation ("include" or "exclude",
		// matched without regard to case), an entity type, an entity name expression and an
		// optional namespace string. For example, (exclude object * 'db') gives exclude, object, *
		// and 'db'.
		syntax.addParameter(((SetParameter) new SetParameter("OperationsSet").setRequired(false))
				.addParameter(new EnumParameter("OperationType")
						.addPossibleValue("exclude").addPossibleValue("include")
						.setCaseSensitive(false))
				.addParameter(createEntityTypeParameter())
				.addParameter(new ExpressionParameter("EntityName"))
				.addParameter((AbstractParameter) new StringParameter("EntityNamespace").setRequired(false)));
				
		syntax.setDescription("Creates a new Fabric Resource Module manifest.\n\n"
				+ "Asterisk sign (*) can be used to refer to all entities of a particular type (e.g. all services or all JDBC factories).\n"
				+ "For entities which support namespace (artifact, object) or subdirectories (working_dir) asterisk represents all objects\n"
				+ "which this namespace (or subdirectory) includes.\n"
				+ "For HTTP_ACCEPTOR type, entity name should refer to the acceptor name and entity namespace can contain namespace\n"
				+ "along with entity name. E.g. the rule (exclude http_acceptor Default 'webapps') specifies that all entities\n"
				+ "of Default HTTP acceptor in 'webapps' namespace will be excluded from the FRM.\n\n"
				+ "Type ALL is used only in the global rules, such as (include all *) and (exclude all *).\n"
				+ "Rule (include all *) means that the result FRM will contain all files from the working directory.\n"
				+ "Rule (exclude all *) means that the result FRM will contain nothing.\n\n"
				+ "Default manifest includes all files from .tfcache, .dscache and .htcache, but does not include other files from the working directory.\n"
				+ "To generate FRM containing only few specific entities, the rule (exclude all *) can be used in a manifest.\n"
				+ "E.g. the rule (exclude all *, include service *) specified that the FRM will contain only service entities.\n"
				+ "Dataspace FLOB files will be included into frm if node is running and FLOB directory located under working directory only.\n\n"
				+ "Manifest is placed in the 'artifacts/resources' directory of the repository.");
		
		syntax.setExamples("create frm manifest TestManifest\n" +
				"create frm manifest TestManifest (exclude service *)\n" +
				"create frm manifest TestManifest (exclude object * 'db')\n" +
				"create frm manifest TestManifest (exclude http-acceptor Default)\n" +
				"create frm manifest TestManifest (exclude http-acceptor Default 'webapps')\n" +
				"create frm manifest TestManifest (exclude all *, include service *)\n" +
				"create frm manifest TestManifest (include working-dir *)\n" +
				"create frm manifest TestManifest (exclude all *, include semantic-types-with-ancestor mytypes)\n" +
				"create frm manifest TestManifest (exclude all *, include event-prototype my.event)\n" +
				"create frm manifest TestManifest (include working-dir * 'subdir')\n" +
				"create frm manifest TestManifest (include mlcache *)\n" +
				"create frm manifest TestManifest (include mlcache TXCluster)\n" +
				"create frm manifest TestManifest (include mlcache *, exclude mlcache TXCluster)\n" +
				"create frm manifest TestManifest (include object HTTPRequest.myRequest.xdo 'http/request/MyDataspace_docs')\n");
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// The cast holds because the superclass builds its statement through createDefinition, and
		// createDefinition below returns this class's Definition.
		Definition definition = (Definition) super.convertDslToSl(statement);
		if(statement.existsModifier("EXPIRATION")) {
			// Long.valueOf throws NumberFormatException when the value does not parse as a long.
			// The parsed number reaches createFile in invoke unchanged.
			definition.setExpiration(Long.valueOf(statement.getParameter("expiration").getValue()));
		}
		// The path is set only when the statement carries a FrmManifestPath parameter; otherwise
		// it keeps the superclass default.
		if(statement.existsParameter("FrmManifestPath")) {
			definition.setPath(statement.getParameter("FrmManifestPath").getValue());
		}
		
		return definition;
	}
	
	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long timeout) throws Exception {
		Definition definition = (Definition) slStatement;
		
		// The resources directory is created on demand so that both the existence check and
		// createFile below work on a fresh repository.
		if(!callable.getRepositoryAccessor().existsFile("resources")) {
			callable.getRepositoryAccessor().createDirectory("resources");
		}
		
		// For example, the manifest name TestManifest maps to resources/TestManifest.frmm.
		String filePath = "resources/" + definition.getManifestName() + ".frmm";
		// An existing manifest is never overwritten. The command reports a false response with a
		// message instead of throwing.
		if(callable.getRepositoryAccessor().existsFile(filePath)) {
			return new SLResponse("Manifest '" + definition.getManifestName() + "' already exists.", false);
		}
		
		// getManifest builds the manifest from the statement's rules. The serializer's string is
		// encoded with the platform default charset, and the expiration is stored along with the
		// file.
		callable.getRepositoryAccessor().createFile(filePath, 
				getSerializer().serialize(getManifest(slStatement, mfSession)).getBytes(), definition.getExpiration());
		
		return new SLResponse();
	}
	
	/**
	 * Factory hook used by the superclass so that the statement it produces is this class's
	 * Definition, which both convertDslToSl and invoke cast to.
	 */
	@Override
	protected AbstractCreateFrmManifestOperation.Definition createDefinition(String manifestName,
			boolean globalInclude, Map<FrmEntityType, Set<FrmEntity>> include, boolean globalExclude,
			Map<FrmEntityType, Set<FrmEntity>> exclude) {
		return new Definition(manifestName, globalInclude, include, globalExclude, exclude);
	}
	
	/**
	 * Adds no state of its own; it only binds the statement to NAME and passes the rule maps up to
	 * the superclass.
	 */
	public static class Definition extends AbstractCreateFrmManifestOperation.Definition {
		protected Definition(String manifestName, boolean globalInclude, 
				Map<FrmEntityType, Set<FrmEntity>> include, boolean globalExclude, Map<FrmEntityType, Set<FrmEntity>> exclude) {
			super(NAME, manifestName, globalInclude, include, globalExclude, exclude);
		}
	}
}
