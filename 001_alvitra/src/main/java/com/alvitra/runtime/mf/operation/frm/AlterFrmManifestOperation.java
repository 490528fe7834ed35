/*
 * Parses an "alter frm manifest" command into a Definition, then applies it to a manifest stored
 * in the repository. The Definition holds two global flags and two maps of per-type include and
 * exclude rules. convertDslToSl folds each rule of the optional operations set into one of these
 * maps or flags. invoke loads the .frmm artifact, applies the global flags first, then every
 * include, then every exclude, writes the manifest back and optionally sets its expiration. The
 * Definition is the only state passed from parsing to execution, and completion suggestions come
 * from the first column of the "list frm manifests" result.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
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
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Updates the manifest by adding include / exclude rules.
 * <p>
 * Fabric Resource Module (FRM) manifest file is an XML file describing objects to be included to (or excluded from) the Fabric Resource
 * Module file.
 * 
 *
 */
public class AlterFrmManifestOperation extends AbstractFrmOperation<RuntimeContext>
{

	/**
	 * Used both to create the DSL syntax and as the statement name passed to Definition's super
	 * constructor, which ties a parsed statement to this operation.
	 */
	static final public String NAME = "alter frm manifest";
	
	public AlterFrmManifestOperation(){
		createDSLSyntax(NAME);
		
		this.syntax.setAction("ALTER FRM MANIFEST")
		.addActionParameter(new IdentifierParameter("ManifestName"));
		
		// The modifier is optional (false); its numeric value is read back in convertDslToSl and
		// turned into a long with Long.valueOf.
		this.syntax.addModifier(
				(AbstractModifier)new Modifier("EXPIRATION", false)
					.addParameter(new NumericParameter("expiration"))
					.setSyntaxHint(SyntaxHint.SPACE)
				);
		
		// Each set element is one rule: operation type, entity type, name expression and optional
		// namespace. The whole set is optional, so a bare "alter frm manifest X" still reads and
		// rewrites the manifest without changing any rule.
		this.syntax.addParameter(
				((SetParameter)new SetParameter("OperationsSet").setRequired(false))
					.addParameter(
							new EnumParameter("OperationType")
							.addPossibleValue("exclude")
							.addPossibleValue("include")
							.setCaseSensitive(false)
							)
					.addParameter(createEntityTypeParameter())
					.addParameter(
							new ExpressionParameter("EntityName")
							)
					.addParameter(
							(AbstractParameter)new StringParameter("EntityNamespace").setRequired(false)
							)
				);
        
        this.syntax.setDescription(
        		"Updates the specified Fabric Resource Module manifest.\n" +
				"\n" +
				"Asterisk sign (*) can be used to refer to all entities of a particular type (e.g. all services or all JDBC factories).\n"+
				"For entities which support namespace (artifact, object) or subdirectories (working_dir) asterisk represents all objects\n"+
				"which this namespace (or subdirectory) includes.\n"+
				"For HTTP_ACCEPTOR type, entity name should refer to the acceptor name and entity namespace can contain namespace\n" +
				"along with entity name. E.g. the rule (exclude http_acceptor Default 'webapps') specifies that all entities\n"+
				"of Default HTTP acceptor in 'webapps' namespace will be excluded from the FRM.\n"+

				"\n"+
				"Type ALL is used only in the global rules, such as (include all *) and (exclude all *).\n"+
				"Rule (include all *) means that the result FRM will contain all files from the working directory.\n"+
				"Rule (exclude all *) means that the result FRM will contain nothing.\n"+
				"\n"+
				"Default manifest includes all files from .tfcache, .dscache and .htcache, but does not include other files from the working directory.\n"+
				"To generate FRM containing only few specific entities, the rule (exclude all *) can be used in a manifest.\n"+
				"E.g. the rule (exclude all *, include service *) specified that the FRM will contain only service entities.\n"+
				"Dataspace FLOB files will be included into frm if node is running and FLOB directory located under working directory only.\n"+
				"\n"+
				"Manifest is placed in the 'artifacts/resources' directory of the repository."
				);
        
        this.syntax.setExamples(
        		"alter frm manifest TestManifest "+
        		"(exclude service 'TestService.Service1')"+"\n"+
        		
        		"alter frm manifest TestManifest "+
        		"(exclude service *,exclude gvar *)"+"\n"+
        		
        		"alter frm manifest TestManifest "+
        		"(exclude http-acceptor Default)"+"\n"+
        		
        		"alter frm manifest TestManifest "+
        		"(exclude object 'sys/datagram/prototype/EventDatagramFactory/*')"+"\n"+
        		
        		"alter frm manifest TestManifest "+
        		"(include working-dir *)"+"\n"+
        		
        		"alter frm manifest TestManifest "+
        		"(include working-dir * 'subdir')");
        
        //autocomplete
        this.syntax.addCompletionCommand("list frm manifests");
    }
	
	/**
	 * Collects column 1 of every row. A failure on a single row is swallowed so the remaining rows
	 * are still added. A failure while moving the cursor is logged rather than thrown, leaving
	 * whatever was collected so far.
	 */
	protected void doInternalParseCompletionResponse(SLResponse response, List<String> completions) {
		RowSet rs = response.getRowSet();
		
		try {
			rs.beforeFirst();
			while (rs.next()) {
				try {
					completions.add(rs.getString(1));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			Trace.logException(this, e, false);
		}
	}
	
	/**
	 * Produces a Definition from the parsed statement. Rules are grouped by entity type, and the
	 * HashSets drop duplicates as far as FrmEntity equality allows.
	 */
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// These flags record (include all *) and (exclude all *). A rule of type ALL with any name
		// other than * falls through without effect or error.
		boolean hasGlobalInclude = false;
		boolean hasGlobalExclude = false;
	
		
		Map<FrmEntityType, Set<FrmEntity>> includeEntities = new HashMap<FrmEntityType, Set<FrmEntity>>();
		Map<FrmEntityType, Set<FrmEntity>> excludeEntities = new HashMap<FrmEntityType, Set<FrmEntity>>();
		
		StatementSetValue operationsSet = dslStatement.getSet("OperationsSet");
		
		if (operationsSet.isPresent())
		{
			for (int i = 0; i < operationsSet.size(); i++)
			{
				StatementValueList operation = operationsSet.getElement(i);
				
				String operationType = operation.getParameter("OperationType").getValue();
				String entityName = operation.getParameter("EntityName").getValue();
				// Defaults to an empty namespace so the length check below works and FrmEntity
				// never receives null.
				String entityNamespace = "";
				if (operation.getParameter("EntityNamespace").isPresent()){
					entityNamespace = operation.getParameter("EntityNamespace").getValue();
				}
				FrmEntityType entityType = FrmEntityType.slangNameToType(operation.getParameter("EntityType").getValue());
				
				if (entityType == FrmEntityType.ALL){
					if (entityName.equals("*")){
						// The EnumParameter allows only "include" and "exclude",
						// case-insensitively, so anything that is not "include" is handled as
						// exclude.
						if (operationType.equalsIgnoreCase("include")){
							hasGlobalInclude = true;
						}else{
							hasGlobalExclude = true;
						}
					}
				}else{
					FrmEntity entity;
					// For HTTP acceptors the given name becomes the entity context, and the entity
					// name and namespace are split from the namespace string. For example,
					// (exclude http_acceptor Default 'webapps/app1') finds the slash at index 7,
					// giving name "app1", namespace "webapps" and context "Default". With
					// 'webapps' there is no slash, so the result is name "*" and namespace
					// "webapps".
					if (entityType == FrmEntityType.HTTP_ACCEPTOR){
						String acceptorName = entityName;
						entityName = "*";
						if (entityNamespace.length() > 0){
							int slashPos = entityNamespace.lastIndexOf('/');
							// A slash in the last position, as in 'webapps/', fails this test, so
							// the name stays "*" and the namespace is kept unchanged.
							if (slashPos != -1 && slashPos != entityNamespace.trim().length()-1){
								entityName = entityNamespace.substring(slashPos+1);
								entityNamespace = entityNamespace.substring(0, slashPos);
							}
						}
						entity = new FrmEntity(entityName, entityNamespace);
						entity.setContext(acceptorName);
					}else{
						entity = new FrmEntity(entityName, entityNamespace);
					}
	
					if (operationType.equalsIgnoreCase("include")){
						Set<FrmEntity> entities = includeEntities.get(entityType);
						if (entities == null){
							entities = new HashSet<FrmEntity>();
							includeEntities.put(entityType, entities);
						}
						entities.add(entity);
					}else{
						Set<FrmEntity> entities = excludeEntities.get(entityType);
						if (entities == null){
							entities = new HashSet<FrmEntity>();
							excludeEntities.put(entityType, entities);
						}
						entities.add(entity);
					}
				}
			}
		}
		
		// Without the modifier the shorter constructor stores an expiration of 0, which invoke
		// treats as "do not set an expiration".
		if (dslStatement.existsModifier("EXPIRATION")){
			return new Definition(dslStatement.getParameter("ManifestName").getValue(), 
					hasGlobalInclude, includeEntities, hasGlobalExclude, excludeEntities,
					Long.valueOf(dslStatement.getParameter("expiration").getValue()));
		}else{
			return new Definition(dslStatement.getParameter("ManifestName").getValue(), 
					hasGlobalInclude, includeEntities, hasGlobalExclude, excludeEntities);
		}
	}

	/**
	 * Both missing-area and missing-manifest cases return a failed response instead of throwing.
	 * Changes are applied in a fixed order: global flags, then includes, then excludes, so an
	 * exclude rule is always applied after any include rule.
	 */
	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definitionStatement = (Definition)statement;
		
		//check if can open artifact
		if (! callable.getRepositoryAccessor().existsFile("resources")){
			return new SLResponse("Resource artifacts area does not exist.",false);
		}
		
		// For example, a manifest named TestManifest maps to "resources/TestManifest.frmm".
		String artifactName = "resources/"+definitionStatement.getManifestName()+".frmm";

		if (! callable.getRepositoryAccessor().existsFile(artifactName)){
			return new SLResponse("Manifest not found.",false);
		}
		
		XSerializer serializer = getSerializer();
		
		FrmManifest manifest = (FrmManifest)serializer.deserialize(callable.getRepositoryAccessor().getFileContentBytes(artifactName));
		
		// includeAll runs only when include-all is given without exclude-all, and excludeAll only
		// in the reverse case. When both are given, neither call is made.
		if (definitionStatement.hasGlobalInclude()){
			if (!definitionStatement.hasGlobalExclude()){
				manifest.includeAll();
			}
		}else{
			if (definitionStatement.hasGlobalExclude()){
				manifest.excludeAll();
			}
		}
		
		for (Map.Entry<FrmEntityType, Set<FrmEntity>> e : definitionStatement.getIncludeEntities().entrySet()){
			for (FrmEntity entity : e.getValue()){
				manifest.includeEntity(e.getKey(), entity);
			}
		}

		for (Map.Entry<FrmEntityType, Set<FrmEntity>> e : definitionStatement.getExcludeEntities().entrySet()){
			for (FrmEntity entity : e.getValue()){
				manifest.excludeEntity(e.getKey(), entity);
			}
		}

		// The entire manifest is serialized and written back over the artifact, not patched in
		// place.
		callable.getRepositoryAccessor().updateFile(artifactName, serializer.serialize(manifest).getBytes());
		
		// Only a positive value triggers setFileExpiration; the default 0 makes no expiration
		// call.
		if (definitionStatement.getExpiration() > 0){
			callable.getRepositoryAccessor().setFileExpiration(artifactName, definitionStatement.getExpiration());
		}

		return new SLResponse();
	}
	

	/**
	 * Carries the parsed rules from convertDslToSl to invoke. The constructors store the caller's
	 * maps by reference, and the getters return those same map objects.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private String manifestName;
		private long expiration = 0L;
		private boolean hasGlobalInclude;
		private Map<FrmEntityType, Set<FrmEntity>> includeEntities;
		private boolean hasGlobalExclude;
		private Map<FrmEntityType, Set<FrmEntity>> excludeEntities;
		
		public Definition(String manifestName, 
				boolean hasGlobalInclude, Map<FrmEntityType, Set<FrmEntity>> includeEntities,
				boolean hasGlobalExclude, Map<FrmEntityType, Set<FrmEntity>> excludeEntities
				)
		{
			this(manifestName, hasGlobalInclude, includeEntities, hasGlobalExclude, excludeEntities, 0L);
		}
		
		public Definition(String manifestName, 
				boolean hasGlobalInclude, Map<FrmEntityType, Set<FrmEntity>> includeEntities,
				boolean hasGlobalExclude, Map<FrmEntityType, Set<FrmEntity>> excludeEntities,
				long expiration)
		{
			super(NAME);
			this.manifestName = manifestName;
			this.expiration = expiration;
			this.hasGlobalInclude = hasGlobalInclude;
			this.includeEntities = includeEntities;
			this.hasGlobalExclude = hasGlobalExclude;
			this.excludeEntities = excludeEntities;
		}
		
		public String getManifestName()
		{
			return this.manifestName;
		}
		
		public long getExpiration(){
			return this.expiration;
		}
		
		public boolean hasGlobalInclude(){
			return hasGlobalInclude;
		}

		public Map<FrmEntityType, Set<FrmEntity>> getIncludeEntities(){
			return includeEntities;
		}

		public Map<FrmEntityType, Set<FrmEntity>> getExcludeEntities(){
			return excludeEntities;
		}

		public boolean hasGlobalExclude(){
			return hasGlobalExclude;
		}


	}
}
