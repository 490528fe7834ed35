/*
 * Implements DESCRIBE SEMANTIC MAPPER, which looks up a stored semantic map and returns one of
 * four row sets. With no keyword it lists the mapper's general properties; RULES, SOURCES or
 * TARGET list that part instead. convertDslToSl captures the mapper name and the chosen keyword in
 * a Definition, and invoke branches on that keyword without regard to case. The nested completion
 * adviser lists stored mapper names, and ALTER also uses it for its mapper name parameter.
 */
package com.alvitra.runtime.mf.operation.mapper;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.MappingObject;
import com.alvitra.omf.mapper.MappingRule;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.utils.StringUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

//##############################################################################
/**
* Semantic Mapper Operations.
*/
public class DescribeSemanticMapperOperation extends AbstractMapperOperation
	{
	//**************************************************************************
	// Constants.
	//**************************************************************************
	public static final String NAME = "describe semantic mapper";
	
	//********************************************************************
	// Class to provide completion suggestions for Semantic Mapper
	// name on referencing operations (alter semantic mapper etc.).
	//********************************************************************
	/** 
	* Completion adviser for operations, referring to
	* existing Semantic Mappers (describe semantic mapper, etc.). 
	*/
	public static class SemanticMapperCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser<RuntimeContext>
	{
		/**
		 * Returns every stored mapper name, whatever has already been typed. If the repository
		 * call fails, the exception is logged and null is returned, so completion offers nothing
		 * and the editing session does not fail.
		 */
		@Override protected List<String> doGetCompletions(String processedScript,MFSession session)
			{
			try
				{return SemanticMapRepositoryUtils.listSemanticMaps();}
			catch (Exception e)
				{
				Trace.logException(this, e, false);
				return null;
				}
			}

	}

	//**************************************************************************
	// Operation definition.
	//**************************************************************************
	public DescribeSemanticMapperOperation()
		{createDSLSyntax(NAME);
		syntax.setAction("DESCRIBE SEMANTIC MAPPER")	
		.addActionParameter
			(new IdentifierParameter("MapperName")
			.setCompletionAdviser(new SemanticMapperCompletionAdviser()));

		// An optional choice with no keyword selects the general property listing in invoke's
		// final branch.
		syntax.addModifier
			(new ChoiceModifier("SourcesTargetRules")
			.addPossibleValues("RULES", "SOURCES", "TARGET")
			.setRequired(false)
			.setSyntaxHint(SyntaxHint.SPACE));
				
		syntax.setDescription("Shows information about the specified semantic mapper.");
		
		syntax.setSyntaxDescription
			("describe semantic mapper <MapperName>         - Shows all information about semantic mapper except semantic rules.\n"+
			 "describe semantic mapper <MapperName> rules   - Shows semantic mapper rules.\n"+
			 "describe semantic mapper <MapperName> sources - Shows semantic mapper sources.\n"+
			 "describe semantic mapper <MapperName> target  - Shows semantic mapper target.\n"
			 );

		syntax.setExamples("describe semantic mapper Example");}

	//**************************************************************************
	// Overridden Operation methods.
	//**************************************************************************
	
	@Override public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
		{return new Definition
			(dsl.getParameter("MapperName").getValue(),
			dsl.getModifier("SourcesTargetRules").getToken());}

	/**
	 * Any value other than RULES, SOURCES or TARGET, including a missing one, falls through to the
	 * property listing.
	 */
	@Override public SLResponse invoke
		(
		SLStatement statement,
		MFSession session,
		long cancelId)
		throws Exception
		{
		Definition dStatement = (Definition)statement;
		SemanticMap mapper = SemanticMapRepositoryUtils.lookupSemanticMap(dStatement.mapperName);
		if ( mapper == null )
			throw new Exception("Semantic mapper doesn't exist.");

		// The Id column is the rule's zero-based position in the list, so the second rule shows Id
		// 1. A null comment is shown as an empty string.
		if ( "RULES".equalsIgnoreCase(dStatement.rulesSourcesTarget) )
			{
			RowMetaData meta = new RowMetaData();
			addColumn(meta, "Id");
			addColumn(meta, "Rule");
			addColumn(meta, "Comment");
			RowSet result = new RowSet(meta);
			int i=0;
			for ( MappingRule mappingRule : mapper.getMappingRules() )
				result.addToRowSet(new Object [] {i++, mappingRule.getRule(), mappingRule.getComment() != null ? mappingRule.getComment() : ""});
			
			return new SLResponse(result);
			}
		else if ( "SOURCES".equalsIgnoreCase(dStatement.rulesSourcesTarget) )
			{
			// Each source row shows the semantic type, or the column list for row sources; the
			// alias, falling back to the semantic type when no alias is set; and the event id
			// formatted by StringUtils.wrapEventId.
			RowMetaData meta = createResultDescriptorSources();
			RowSet result = new RowSet(meta);
			for ( MappingObject mappingObject : mapper.getSources() )
				result.addToRowSet
					(new Object[]
						{
						getSemanticTypeName(mappingObject),
						mappingObject.getAlias() != null ? mappingObject.getAlias() : mappingObject.getSemanticType(),
						StringUtils.wrapEventId(mappingObject.getEventId())
						});
			return new SLResponse(result);
			}
		else if ( "TARGET".equalsIgnoreCase(dStatement.rulesSourcesTarget) )
			{
			// This uses the same three columns as sources. A mapper without a target returns an
			// empty row set rather than an error.
			RowMetaData meta = createResultDescriptorSources();
			RowSet result = new RowSet(meta);
			if ( mapper.getTarget() != null )
				result.addToRowSet
					(new Object[]
						{
						mapper.getTarget().getSemanticType(),
						mapper.getTarget().getAlias() != null ? mapper.getTarget().getAlias() : mapper.getTarget().getSemanticType(),
						StringUtils.wrapEventId(mapper.getTarget().getEventId())
						});
			return new SLResponse(result);
			}
		else
			{
			// A two-column property listing with one row each for name, validation flags, default
			// dataspace and version.
			RowSet result = new RowSet(createResultDescriptor());
			result.addToRowSet(new Object [] {"Name", dStatement.mapperName});
			result.addToRowSet(new Object [] {"Validate Source", mapper.canValidateSource()});
			result.addToRowSet(new Object [] {"Validate Target", mapper.canValidateTarget()});
			result.addToRowSet(new Object [] {"Default Dataspace", mapper.getDefaultDataspace()});
			result.addToRowSet(new Object [] {"Version", mapper.getVersion()});
			return new SLResponse(result);
			}
		}
	
	/**
	 * A source with columns is rendered from its column descriptors, for example ROW(name 'id'
	 * type 'INTEGER', name 'label' type 'VARCHAR'). Without columns, the plain semantic type is
	 * returned.
	 */
	private Object getSemanticTypeName(MappingObject mappingObject)
		{
		if ( mappingObject.getColumns() == null )
			return mappingObject.getSemanticType();
		else
			return
				"ROW("+
				mappingObject.getColumns().stream()
					.map(columnDescriptor -> "name '"+columnDescriptor.getName()+"' type '"+columnDescriptor.getTypeName()+"'")
					.collect(Collectors.joining(", ")) +
				")";
		}

	private RowMetaData createResultDescriptorSources()
		{
		RowMetaData meta = new RowMetaData();
		addColumn(meta, "Semantic Type");
		addColumn(meta, "Alias");
		addColumn(meta, "Event Id");
		return meta;
		}

	/**
	* Creates result description.
	*/
	private static RowMetaData createResultDescriptor()
		{
		RowMetaData result = new RowMetaData();
		addColumn(result, "Property");
		addColumn(result, "Value");
		return result;}

	//**************************************************************************
	// Definition.
	//**************************************************************************
	/**
	* Describe semantic mapper definition.
	*/
	public static class Definition extends AbstractSLStatement
		{
		/**
		 * Name of the mapper to look up, taken from the MapperName parameter.
		 */
		String mapperName;
		/**
		 * Keyword that selects which part to list; invoke compares it without regard to case.
		 */
		String rulesSourcesTarget;

		/**
		* Constructs definition instance.
		* @param mapperName
		* 	Mapper Name.
		* @param rulesSources
		*   Part to describe (RULES, SOURCES or TARGET), or null for general information.
		*/
		public Definition(String mapperName, String rulesSources)
			{super(NAME);
			this.mapperName = mapperName;
			this.rulesSourcesTarget = rulesSources;}
		}
	}

//##############################################################################
