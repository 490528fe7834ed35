/*
 * Implements ALTER SEMANTIC MAPPER, which loads an existing semantic map by name, applies each
 * optional clause to it in a fixed order, raises its version and saves it back under the same
 * name. The syntax built in the constructor reuses the source, target and rule fragments from
 * CreateSemanticMapperOperation, so both statements parse these parts the same way. convertDslToSl
 * wraps the parsed statement in a Definition, and invoke reads the clauses back from it by the
 * names given here. Within each group, removals run before additions and additions before
 * replacements, so a SET clause overrides anything the REMOVE or ADD clauses did to the same list.
 */
package com.alvitra.runtime.mf.operation.mapper;

import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.Comparator;

//##############################################################################
public class AlterSemanticMapperOperation extends AbstractMapperOperation
	{
	//**************************************************************************
	// Constants.
	//**************************************************************************
	public static final String NAME = "alter semantic mapper";

	//**************************************************************************
	// Operation definition.
	//**************************************************************************
	public AlterSemanticMapperOperation()
		{createDSLSyntax(NAME);
		// The mapper name is the only required part; its completion adviser offers the names of
		// existing mappers.
		syntax.setAction("ALTER SEMANTIC MAPPER")	
		.addActionParameter
			(new IdentifierParameter("MapperName")
			.setCompletionAdviser(new DescribeSemanticMapperOperation.SemanticMapperCompletionAdviser()));

		// REMOVE SOURCES.
		syntax.addModifier
			(new Modifier("REMOVE SOURCES")
			.addParameter
				(new SetParameter("RemoveSourceAliasesSet")
				.addParameter(new IdentifierParameter("SourceAlias")))
			.setRequired(false));

		// ADD SOURCES.
		syntax.addModifier
			(new BlockModifier("ADD SOURCES")
			.setName("AddSourcesBlock")
			.addModifier(CreateSemanticMapperOperation.createSourcesRepeatableModifier())
			.setRequired(false) );

		// SET SOURCES.
		syntax.addModifier
			(new BlockModifier("SET SOURCES")
			.setName("SetSourcesBlock")
			.addModifier(CreateSemanticMapperOperation.createSourcesRepeatableModifier())
			.setRequired(false) );

		// SET TARGET.
		syntax.addModifier
			(new CompoundModifier()
				.addModifier(new Modifier("SET TARGET"))
				.addModifier(new SetModifier("TARGETSET").addModifier(CreateSemanticMapperOperation.createSourcesTargetCompoundModifier("TargetCompound")))
			.setRequired(false) );

		// REMOVE RULES.
		syntax.addModifier
			(new Modifier("REMOVE RULES")
			.addParameter
				(new SetParameter("RemoveRuleIdsSet")
				.addParameter(new IntegerParameter("RuleSequenceId")))
			.setRequired(false));

		// ADD RULES.
		syntax.addModifier
			(new BlockModifier("ADD RULES")
			.setName("AddRulesBlock")
			.addModifier(CreateSemanticMapperOperation.createRulesRepeatableModifier())
			.setRequired(false) );

		// SET RULES.
		syntax.addModifier
			(new BlockModifier("SET RULES")
			.setName("SetRulesBlock")
			.addModifier(CreateSemanticMapperOperation.createRulesRepeatableModifier())
			.setRequired(false) );

		// The choice is optional, so a statement with neither value leaves the mapper's current
		// source validation flag unchanged; CREATE instead treats absence as false.
		syntax.addModifier
			(new ChoiceModifier("VALIDATESOURCES")
			.addPossibleValues("VALIDATE SOURCES", "NOT VALIDATE SOURCES")
			.setRequired(false));

		// Works like the source validation choice: with neither value given, the stored target
		// flag stays as it is.
		syntax.addModifier
			(new ChoiceModifier("VALIDATETARGET")
			.addPossibleValues("VALIDATE TARGET", "NOT VALIDATE TARGET")
			.setRequired(false));
		
		// The parameter name defaultDataspace is what invoke tests for, so the two must stay in
		// step.
		syntax.addModifier
			(new Modifier("DEFAULT DATASPACE")
			.addParameter(new StringParameter("defaultDataspace"))
			.setRequired(false));
		
		syntax.setDescription("Alters semantic mapper.");}

	//**************************************************************************
	// Overridden Operation methods.
	//**************************************************************************
	
	@Override public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
		{return new Definition(dsl);}

	/**
	 * Applies the clauses in this order: remove sources, add sources, set sources, set target,
	 * remove rules, add rules, set rules, validation flags, default dataspace. Nothing is saved
	 * until every clause has run, so an exception partway through leaves the stored mapper as it
	 * was.
	 */
	@Override public SLResponse invoke
		(
		SLStatement statement,
		MFSession session,
		long cancelId)
		throws Exception
		{
		// The statement comes from convertDslToSl, so it is always this class's Definition.
		DSLStatement dslStatement = ((Definition)statement).statement;
		String mapperName = dslStatement.getParameter("MapperName").getValue();
		// A missing mapper stops the operation before any clause is applied.
		SemanticMap semanticMap = SemanticMapRepositoryUtils.lookupSemanticMap(mapperName);
		if ( semanticMap == null )
			throw new Exception("Semantic mapper with name '"+mapperName+"' doesn't exist.");

		// REMOVE SOURCES.
		if ( dslStatement.existsSet("RemoveSourceAliasesSet") )
			dslStatement.getSet("RemoveSourceAliasesSet").getElements().forEach
				(element ->semanticMap.removeSource(element.getParameter("SourceAlias").getValue()));

		// ADD SOURCES.
		if ( dslStatement.existsBlock("AddSourcesBlock") )
			semanticMap.addSources(CreateSemanticMapperOperation.getMappingObjectsFromBlock(session, dslStatement, "AddSourcesBlock"));

		// SET SOURCES
		if ( dslStatement.existsBlock("SetSourcesBlock") )
			semanticMap.setSources(CreateSemanticMapperOperation.getMappingObjectsFromBlock(session, dslStatement, "SetSourcesBlock"));

		// SET TARGET.
		if ( dslStatement.existsSet("TARGETSET") )
			{
			// Only the first element of TARGETSET is read, so a mapper keeps a single target.
			StatementValueList statementValueList = dslStatement.getSet("TARGETSET").getElement(0);
			semanticMap.setTarget(CreateSemanticMapperOperation.getMappingObject(session, statementValueList));
			}
			
		// REMOVE RULES.
		if ( dslStatement.existsSet("RemoveRuleIdsSet") )
			dslStatement
				.getSet("RemoveRuleIdsSet")
				.getElements().stream()
				.map(element -> Integer.valueOf(element.getParameter("RuleSequenceId").getValue()))
				// Sort RuleSequenceId in reverse order within the set.
				.sorted(Comparator.<Integer>reverseOrder())
				// Iterate by sorted RuleSequenceIds and remove rules.
				.forEach(id -> semanticMap.removeMappingRule(id.intValue()));
			
		// ADD RULES.
		if ( dslStatement.existsBlock("AddRulesBlock") )
			semanticMap.addMappingRules(CreateSemanticMapperOperation.getMappingRulesObjectsFromBlock(dslStatement, "AddRulesBlock"));

		// SET RULES.
		if ( dslStatement.existsBlock("SetRulesBlock") )
			semanticMap.setMappingRules
				(CreateSemanticMapperOperation.getMappingRulesObjectsFromBlock(dslStatement, "SetRulesBlock"));
			
		// Checks the literal choice values; if neither appears, the validation flag keeps its
		// stored value.
		if ( dslStatement.existsModifier("VALIDATE SOURCES") )
			{semanticMap.setValidateSource(true);}
		else if ( dslStatement.existsModifier("NOT VALIDATE SOURCES") )
			{semanticMap.setValidateSource(false);}
		
		if ( dslStatement.existsModifier("VALIDATE TARGET") )
			{semanticMap.setValidateTarget(true);}
		else if ( dslStatement.existsModifier("NOT VALIDATE TARGET") )
			{semanticMap.setValidateTarget(false);}
		
		if ( dslStatement.existsParameter("defaultDataspace") )
			{semanticMap.setDefaultDataspace(dslStatement.getParameter("defaultDataspace").getValue());}
		
		// Each successful alter raises the version by one, for example from 3 to 4; this is the
		// version shown by DESCRIBE.
		semanticMap.setVersion(semanticMap.getVersion()+1);
		// The map is saved under the name it was looked up by, so an alter never renames a mapper.
		SemanticMapRepositoryUtils.saveSemanticMap(mapperName,semanticMap);
		return new SLResponse();
		}

	//**************************************************************************
	// Definition.
	//**************************************************************************
	/**
	* Alter semantic mapper definition.
	*/
	public static class Definition extends AbstractSLStatement
		{
		/**
		 * Holds the parsed statement unchanged; invoke reads every clause from it by the names
		 * given in the constructor.
		 */
		DSLStatement statement;

		/**
		* Constructs definition instance for the given statement.
		*/
		public Definition(DSLStatement statement)
			{super(NAME);
			this.statement = statement;}
		}
	}

//##############################################################################
