/*
 * Builds prefix completions for the names of dataspace objects and sorts the results into
 * suggestion groups. Callers set options through the chained setters, then call complete. complete
 * walks each requested type code and gathers matching objects into two parallel lists of names and
 * objects through addObjectIfAccepts. The sources are all schemas, the grantees, fixed "SDS"
 * iterators, or per-schema iterators chained across other dataspaces. The names seed a
 * DSLCompletion, and each object is then mapped to a group, skipped when system objects are
 * excluded, or turned into a token or method suggestion; quoteName gives the same text to
 * filtering and display.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.WrapperIterator;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.hadoop.HadoopVirtualTableType;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData;
import com.alvitra.ds.schema.server.NoSqlServerObject;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.MethodSuggestion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchemaObjectCompleter implements PrefixCompleter {
	private DataspaceStore store;
	private String schemaName;
	/**
	 * Type codes to complete, in constructor order; complete reads it again to admit objects of
	 * codes 13 and 14 and to choose the replication-source group.
	 */
	private List<Integer> objectTypes;
	private SchemaObjectFilter filter;

	/**
	 * withSystem defaults to true, which makes every shouldSkip check return false; onlyNames
	 * defaults to false, which lets code-17 routines become method suggestions.
	 */
	private boolean onlyNames, withSystem;
	/**
	 * When true, objects from schemas other than schemaName pass addObjectIfAccepts even when the
	 * prefix is empty.
	 */
	private boolean inAllDataspaces;

	public SchemaObjectCompleter(DataspaceStore store, String schemaName, Integer... objectTypes) {
		this.store = store;
		this.schemaName = schemaName;
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this.objectTypes = Arrays.asList(objectTypes);
		this.onlyNames = false;
		this.withSystem = true;
	}

	public SchemaObjectCompleter filter(SchemaObjectFilter filter) {
		this.filter = filter;
		return this;
	}

	public SchemaObjectCompleter onlyNames(boolean onlyNames) {
		this.onlyNames = onlyNames;
		return this;
	}

	public SchemaObjectCompleter withSystem(boolean withSystem) {
		this.withSystem = withSystem;
		return this;
	}

	public SchemaObjectCompleter inAllDataspaces(boolean inAllDataspaces) {
		this.inAllDataspaces = inAllDataspaces;
		return this;
	}

	/**
	 * Keeps an object only when its quoted name starts with the prefix (a null prefix accepts
	 * everything) and the optional filter agrees. Objects outside schemaName also need
	 * inAllDataspaces or a non-empty prefix. For a duplicate quoted name the first object seen is
	 * kept, so both lists stay aligned index by index.
	 */
	private void addObjectIfAccepts(String prefix, SchemaObject object, List<String> objectNames, List<SchemaObject> objects) {
		String name = quoteName(object);
		if ((prefix == null || name.startsWith(prefix)) && (filter == null || filter.filter(object))) {
			if (inAllDataspaces || (object.getSchemaName() == null || object.getSchemaName().name.equalsIgnoreCase(schemaName)) ||
					(prefix != null && prefix.length() > 0)) {
				if (!objectNames.contains(name)) {
					objectNames.add(name);
					objects.add(object);
				}
			}
		}

	}

	@Override
	public DSLCompletion complete(String prefix) {
		List<String> objectNames = new ArrayList<String>();
		List<SchemaObject> objects = new ArrayList<SchemaObject>();
		// Every requested code adds to the same lists, so an object reached under two codes is
		// listed once.
		for (Integer objectType : objectTypes) {
			if(objectType == 2){
				for(DataspaceSchema object : store.schemaManager.getAllSchemas()){
					addObjectIfAccepts(prefix, object, objectNames, objects);
				}
			}else if(objectType == 12){
				SchemaObject object;
				for(Iterator iter = store.getGranteeManager().getGrantees().iterator(); iter.hasNext();){
					// The library iterator is untyped, so each grantee is cast to SchemaObject.
					object = (SchemaObject)iter.next();
					addObjectIfAccepts(prefix, object, objectNames, objects);
				}
			}else if(objectType == 34){
				SchemaObject object;
				// Code 34 reads code-4 objects from schemaName and keeps only collections that
				// have a replication source.
				for(Iterator iter = store.schemaManager.dataspaceObjectIterator(schemaName, 4); iter.hasNext();){
					object = (SchemaObject)iter.next();
					if(object instanceof AbstractCollection && ((AbstractCollection) object).getReplicationSource() != null){
						addObjectIfAccepts(prefix, object, objectNames, objects);
					}
				}
			}else if(objectType == 41){
				SchemaObject object;
				// Codes 41 to 44 always read from the "SDS" schema whatever schemaName is, and
				// quoteName leaves these names unqualified.
				for(Iterator iter = store.schemaManager.dataspaceObjectIterator("SDS", 41); iter.hasNext();){
					object = (SchemaObject)iter.next();
					addObjectIfAccepts(prefix, object, objectNames, objects);
				}
			}else if(objectType == 42){
				SchemaObject object;
				for(Iterator iter = store.schemaManager.dataspaceObjectIterator("SDS", 42); iter.hasNext();){
					object = (SchemaObject)iter.next();
					addObjectIfAccepts(prefix, object, objectNames, objects);
				}
			}else if(objectType == 43){
				SchemaObject object;
				for(Iterator iter = store.schemaManager.dataspaceObjectIterator("SDS", 43); iter.hasNext();){
					object = (SchemaObject)iter.next();
					addObjectIfAccepts(prefix, object, objectNames, objects);
				}
			}else if(objectType == 44){
				SchemaObject object;
				for(Iterator iter = store.schemaManager.dataspaceObjectIterator("SDS", 44); iter.hasNext();){
					object = (SchemaObject)iter.next();
					addObjectIfAccepts(prefix, object, objectNames, objects);
				}
			}else {
				// Objects of this code come from schemaName, with "SYS" chained in for codes 13
				// and 14 when withSystem is on.
				Iterator iterator = createObjectsIterator(schemaName, objectType);
				// When schemaName is an SDS schema, its own objects of codes 4, 3 and 17 are
				// dropped, but other schemas are still chained in below.
				if(SqlInvariants.isSdsSchemaName(schemaName) && (objectType == 4
						|| objectType == 3 || objectType == 17)){
					iterator = null;
				}
				// This runs whatever inAllDataspaces is set to; objects from other schemas are
				// then held back in addObjectIfAccepts unless a prefix is typed.
				iterator = wrapForAllDataspaces(iterator, objectType);
				if (iterator != null) {
					while (iterator.hasNext()) {
						Object object = iterator.next();
						// Iterators may yield ObjectName entries instead of objects; each is
						// resolved, and one that resolves to null is skipped.
						if (object instanceof NameManager.ObjectName) {
							object = store.schemaManager.findSchemaObject((NameManager.ObjectName) object);
						}
						SchemaObject schemaObject = (SchemaObject) object;
						if(schemaObject == null){
							continue;
						}
						// For code 5 only View instances pass.
						if (objectType == 5 && !(schemaObject instanceof View)) {
							continue;
						}
						// Objects of codes 13 and 14 are dropped unless their own code is among
						// the requested codes.
						if ((schemaObject.getObjectType() == 14
								|| schemaObject.getObjectType() == 13)
								& !objectTypes.contains(schemaObject.getObjectType())) {
							continue;
						}
						addObjectIfAccepts(prefix, schemaObject, objectNames, objects);
					}
				}
				// transient collections are listed apart from the schema objects
				if (objectType == 4 || objectType == 3) {
					for (Collection collection : store.schemaManager.listTransientCollections()) {
						addObjectIfAccepts(prefix, collection, objectNames, objects);
					}
				}
			}
		}

		// On a null result nothing is grouped and complete returns null.
		DSLCompletion dslCompletion = DSLCompletion.buildPrefixAndCompletion(prefix, objectNames);

		if (dslCompletion != null) {
			for (SchemaObject object : objects) {
				Suggestion suggestion = null;
				// The name is quoted again so that it matches the text that was filtered.
				String objectName = quoteName(object);

				SuggestionGroup group = SuggestionGroup.SCHEMA_OBJECT;

				// The group follows the object's own type code, not the requested code; codes not
				// listed keep SCHEMA_OBJECT.
				switch (object.getObjectType()) {
				case 9:
					group = SuggestionGroup.TRIGGER;
					break;
				case 12:
					group = ((Grantee) object).isRole() ? SuggestionGroup.GROUP : SuggestionGroup.USER;
					break;
				case 2:
					// Codes 2 and 29 are dropped only when withSystem is off and the name is a
					// system dataspace.
					if (shouldSkipSchema(objectName)) {
						continue;
					}
					group = SuggestionGroup.SCHEMA;
					break;
				case 3:
					if (shouldSkipTable(objectName)) {
						continue;
					}
					group = SuggestionGroup.TABLE;
					break;
				case 17:
				case 19:
					if (shouldSkipFunction(objectName)) {
						continue;
					}
					group = SuggestionGroup.ROUTINE;
					// A code-17 routine becomes a method suggestion: the return type comes from
					// its first specific routine, plus one argument per parameter holding its name
					// and type name. Code 19, or onlyNames set to true, falls through to a plain
					// token.
					if (!onlyNames && object.getObjectType() == 17) {
						RoutineSchema routine = (RoutineSchema) object;
						RplScript script = routine.getSpecificRoutines()[0];
						suggestion = new MethodSuggestion(objectName,
								SQLFunctionsMetaData.SQLFunctionMetaData.getTypeName(script.getReturnType()), SuggestionGroup.ROUTINE)
								.setOffset(prefix);
						if (script.getParameterCount() > 0) {
							for (int i = 0; i < script.getParameterCount(); i++) {
								Type type = script.getParameter(i).getDataType();
								MethodSuggestion.MethodArgument argument = new MethodSuggestion.MethodArgument(script.getParameter(i).getNameString(),
										new String[] { SQLFunctionsMetaData.SQLFunctionMetaData.getTypeName(type) });
								((MethodSuggestion) suggestion).addArgument(argument);
							}
						}
					}
					break;

				case 14:
					group = SuggestionGroup.DOMAIN;
					break;
				case 13:
					group = SuggestionGroup.TYPE;
					break;
				case 32:
					group = SuggestionGroup.ACTOR;
					break;
				case 4:
					if (shouldSkipTable(objectName)) {
						continue;
					}
					group = SuggestionGroup.COLLECTION;
					// A code-4 object that is not a Collection, or whose collection type is not
					// listed, stays in COLLECTION.
					if (object instanceof Collection) {
						switch (((Collection) object).getCollectionType()) {
						case AUDIT_QUEUE:
						case BLOCKING_QUEUE:
						case EVENT_QUEUE:
						case EVENT_TABLE:
						case MESSAGE_QUEUE:
						case PROCESS_QUEUE:
						case QUEUE:
						case TABLE:
							group = SuggestionGroup.COLLECTION;
							break;
						case FILE_TABLE:
							group = SuggestionGroup.FILE_TABLE;
							break;
						case JOURNAL_FILE_TABLE:
							group = SuggestionGroup.JOURNAL_FILE_TABLE;
							break;
						case LOG_FILE_TABLE:
							group = SuggestionGroup.LOG_FILE_TABLE;
							break;
						case SEMAGRAPTH_TABLE:
							group = SuggestionGroup.SEMAGRAPH_TABLE;
							break;
						case FUNCTION_TABLE:
							group = SuggestionGroup.FUNCTION_TABLE;
							break;
						case VTABLE:
							group = SuggestionGroup.VIRTUAL_TABLE;
							break;
						case DIRECTORY_TABLE:
							group = SuggestionGroup.DIRECTORY_TABLE;
							break;
						case VIEW:
							group = SuggestionGroup.VIEW;
							break;
						case SOURCE_STREAM:
							group = SuggestionGroup.SOURCE_STREAM;
							break;
						case MAP:
							group = SuggestionGroup.MAP;
							break;
						}
						// When code 34 was requested, this overrides the collection type; for
						// example, requesting codes 4 and 34 shows a replicated table under
						// REPLICATION_SOURCE.
						if (((AbstractCollection) object).getReplicationSource() != null && objectTypes.contains(34)) {
							group = SuggestionGroup.REPLICATION_SOURCE;
						}
					}
					break;
				case 5:
					group = SuggestionGroup.VIEW;
					break;
				case 8:
					group = SuggestionGroup.SEQUENCE;
					break;
				case 29:
					if (shouldSkipSchema(objectName)) {
						continue;
					}
					group = SuggestionGroup.REPLICATION_TARGET;
					break;
				case 37:
					group = SuggestionGroup.REFERENCE_LINK;
					break;
				case 34:
					group = SuggestionGroup.REPLICATION_SOURCE;
					break;
				case 30:
					group = SuggestionGroup.TIMER;
					break;
				case 31:
					group = SuggestionGroup.JOB;
					break;
				case 27:
					switch (((ServerObject) object).getServerRole()) {
					case SQL:
						group = SuggestionGroup.SQL_SERVER;
						break;
					case NOSQL:
						// A NOSQL server whose type string equals this NoSqlServerType constant's
						// name, ignoring case, gets its own group.
						if(NoSqlServerObject.NoSqlServerType.AWS.name().equalsIgnoreCase(((ServerObject)object).getServerType())){
							group = SuggestionGroup.AWS_SERVER;
							break;
						}
						group = SuggestionGroup.NOSQL_SERVER;
						break;
					case FILE:
						group = SuggestionGroup.FILE_SERVER;
						break;
					}
					break;
				}

				// Any object without a method suggestion gets a token suggestion offset by the
				// prefix.
				if (suggestion == null && objectName != null) {
					suggestion = new TokenSuggestion(objectName).setOffset(prefix);
				}
				
				if (suggestion != null) {
					suggestion.setGroup(group);
					dslCompletion.addSuggestion(suggestion);
				}
			}

			// If every object was skipped, null is returned instead of an empty completion;
			// otherwise the suggestions are compressed and a lone suggestion is promoted to the
			// completion.
			if (dslCompletion.getSuggestions() == null || dslCompletion.getSuggestions().size() <= 0) {
				dslCompletion = null;
			} else {
				dslCompletion.checkAndCompress();
				dslCompletion.moveSingleSuggestionToCompletion();
			}
		}
		return dslCompletion;
	}

	private Iterator createObjectsIterator(String schemaName, Integer objectType) {
		Iterator iterator = store.schemaManager.dataspaceObjectIterator(schemaName, objectType.intValue());
		// For codes 13 and 14 with withSystem on, the "SYS" schema's objects are chained after
		// those of the given schema.
		if (withSystem && (objectType == 14 || objectType == 13)) {
			iterator = new WrapperIterator(iterator,
					store.schemaManager.dataspaceObjectIterator("SYS", objectType.intValue()));
		}
		return iterator;
	}

	/**
	 * Chains the iterator with one for each schema that is not system, lobs, RDS, SDS or
	 * schemaName, in getAllSchemas order. A null input is replaced by the first such iterator; if
	 * no schema qualifies, the input comes back unchanged, possibly null.
	 */
	private Iterator wrapForAllDataspaces(Iterator iterator, Integer objectType) {
		DataspaceSchema[] schemas = store.schemaManager.getAllSchemas();
		for (DataspaceSchema schema : schemas) {
			if (!SqlInvariants.isSystemSchemaName(schema.getName()) &&
					!SqlInvariants.isLobsSchemaName(schema.getName()) &&
					!SqlInvariants.isRdsSchemaName(schema.getName()) &&
					!SqlInvariants.isSdsSchemaName(schema.getName()) &&
					!schema.getName().equalsIgnoreCase(schemaName)) {
				iterator = iterator != null ? new WrapperIterator(iterator,
						createObjectsIterator(schema.getName(), objectType))
						: createObjectsIterator(schema.getName(), objectType);
			}
		}
		return iterator;
	}

	private boolean shouldSkipTable(String name) {
		if (withSystem) {
			return false;
		}

		// Hides table names only when withSystem is off and the name is one of the two virtual
		// table type names.
		return isSystemTable(name);
	}

	private boolean isSystemTable(String name) {
		// This is an exact, case-sensitive match against the quoted name, so a schema-qualified
		// name never matches.
		return name.equals(HadoopVirtualTableType.HADOOP_APPLICATIONS.getName())
				|| name.equals(HadoopVirtualTableType.HADOOP_CLUSTER_METRICS.getName());
	}

	private boolean shouldSkipSchema(String name) {
		if (withSystem) {
			return false;
		}

		return isSystemSchema(name);
	}

	private boolean isSystemSchema(String name) {
		return AbstractOperation.isSystemDataspace(name);
	}

	private boolean shouldSkipFunction(String name) {
		if (withSystem) {
			return false;
		}

		return isSystemFunction(name);
	}

	/**
	 * Should return if the argument is a name of system function
	 */
	private boolean isSystemFunction(String name) {
		// Compared with the quoted name, so a routine of this name qualified by another schema is
		// not treated as a system function.
		return name.equals("deleteTokenForDeletedApplications");
	}

	/**
	 * Qualifies the name with its schema when that schema differs from schemaName, except for
	 * codes 41 to 44. For example, ORDERS in schema SALES with schemaName PUBLIC gives
	 * SALES.ORDERS, each part quoted only if needed.
	 */
	private String quoteName(SchemaObject object) {
		if (object.getObjectName().schema != null && object.getObjectName().schema.name != null
				&& !object.getObjectName().schema.name.equalsIgnoreCase(schemaName)
				&& object.getObjectType() != 41 
				&& object.getObjectType() != 42 
				&& object.getObjectType() != 43 
				&& object.getObjectType() != 44) {
			return NameManager.quoteNameIfNeeded(object.getObjectName().schema.name) + "."
					+ NameManager.quoteNameIfNeeded(object.getObjectName().name);
		} else {
			return NameManager.quoteNameIfNeeded(object.getObjectName().name);
		}
	}

}
