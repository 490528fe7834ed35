/*
 * Implements CREATE SEMANTIC MAPPER and provides the shared helpers that ALTER also uses for
 * parsing sources, the target and rules. The constructor builds the syntax from static factory
 * methods, so both operations accept the same source and rule notation. invoke refuses a name that
 * is already stored, builds a new SemanticMap from whichever optional clauses are present, and
 * saves it. Each source or target line becomes a MappingObject. It is given either a named
 * semantic type, or a row definition that is parsed into column descriptors through the dataspace
 * SQL parser and stored with the semantic type "Row".
 */
package com.alvitra.runtime.mf.operation.mapper;

import org.hsqldb.lib.HashMappedList;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.omf.mapper.MappingObject;
import com.alvitra.omf.mapper.MappingRule;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.runtime.RuntimeMFSession;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.modifier.SetModifier;
import com.alvitra.slex.lang.parameter.EventIdParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

//##############################################################################
/**
* Semantic Mapper Operations.
*/
public class CreateSemanticMapperOperation extends AbstractMapperOperation
	{
	//**************************************************************************
	// Constants.
	//**************************************************************************
	public static final String NAME = "create semantic mapper";

	//**************************************************************************
	// Operation definition.
	//**************************************************************************
	public CreateSemanticMapperOperation()
		{createDSLSyntax(NAME);
		// Only the mapper name is required; every other clause is optional, so a mapper can be
		// created empty and filled in later with ALTER.
		syntax.setAction("CREATE SEMANTIC MAPPER")	
		.addActionParameter
			(new IdentifierParameter("MapperName"));

		// Sources block.
		syntax.addModifier
			(new BlockModifier("SOURCES")
			.addModifier(createSourcesRepeatableModifier())
			.setRequired(false) );
		
		// TARGET.
		syntax.addModifier
			(new CompoundModifier()
				.addModifier(new Modifier("TARGET"))
				.addModifier(new SetModifier("TARGETSET").addModifier(createSourcesTargetCompoundModifier("TargetCompound")))
			.setRequired(false) );

		// Mapping rules block.
		syntax.addModifier
			(new BlockModifier("RULES")
			.addModifier(createRulesRepeatableModifier())
			.setRequired(false) );

		// Unlike ALTER's choice, this is a plain optional keyword: its presence sets the flag to
		// true and its absence sets it to false.
		syntax.addModifier
			(new Modifier("VALIDATE SOURCES")
			.setName("ValidateSources")
			.setRequired(false));

		syntax.addModifier
			(new Modifier("VALIDATE TARGET")
			.setName("ValidateTarget")
			.setRequired(false));
		
		syntax.addModifier
			(new Modifier("DEFAULT DATASPACE")
			.addParameter(new StringParameter("defaultDataspace"))
			.setRequired(false));

		syntax.setDescription("Creates semantic mapper.");}
	
	/**
	 * Shared with ALTER for its ADD SOURCES and SET SOURCES blocks, so each line of such a block
	 * is one source definition.
	 */
	static RepeatableModifier createSourcesRepeatableModifier()
		{return new RepeatableModifier()
			.addModifier(createSourcesTargetCompoundModifier("SourcesCompound"));}

	/**
	 * The name argument separates source compounds from the target compound, and it also prefixes
	 * the inner choice name. Each entry has either SEMANTIC TYPE with an identifier, or ROW
	 * followed by a parenthesised column list, together with an optional ALIAS and an optional
	 * EVENT ID. getMappingObject reads these parameters back by their names.
	 */
	static CompoundModifier createSourcesTargetCompoundModifier(String name)
		{return new CompoundModifier(name)
			.addModifier
				(new ChoiceModifier(name+"CHOICE")
				.addModifier
					(new Modifier("SEMANTIC TYPE")
					.addParameter(new IdentifierParameter("semanticType")))
				.addModifier
					(new CompoundModifier("ROW_DEFINITION_COMP")
						.setCompactSyntax("row(<name> <type>,...)")
						.setSyntaxHint(new SyntaxHint(" ", true))
					.addModifier
						(new Modifier("ROW"))
					.addParameter
						(new ExpressionParameter("<name> <type>,...", '(', ')')
						.setName("ROW_DEFINITION")
						.setIgnoreQuotes(false))))
			.addModifier
				(new Modifier("ALIAS")
				.addParameter(new IdentifierParameter("alias"))
				.setRequired(false))
			.addModifier
				(new Modifier("EVENT ID")
				.addParameter(new EventIdParameter("eventId"))
				.setRequired(false));}

	/**
	 * Each rule line needs a RULE string and can have an optional COMMENT string; getMappingRule
	 * reads both by these parameter names.
	 */
	static RepeatableModifier createRulesRepeatableModifier()
		{return new RepeatableModifier()
			.addModifier
				(new CompoundModifier("RulesCompound")
				.addModifier
					(new Modifier("RULE")
					.addParameter(new StringParameter("rule")))
				.addModifier
					(new Modifier("COMMENT")
					.addParameter(new StringParameter("comment"))
					.setRequired(false)));}
	
	//**************************************************************************
	// Overridden Operation methods.
	//**************************************************************************
	
	@Override public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
		{return new Definition(dsl);}

	/**
	 * The target is read from the first element of TARGETSET only, and validation flags default to
	 * false when their keywords are absent.
	 */
	@Override public SLResponse invoke
		(
		SLStatement statement,
		MFSession session,
		long cancelId)
		throws Exception
		{
		DSLStatement dslStatement = ((Definition)statement).statement;
		SemanticMap semanticMap = new SemanticMap();
		String mapperName = dslStatement.getParameter("MapperName").getValue();
		// Existence is checked by name before any clause is parsed, so a duplicate name fails
		// before row definitions are sent to the parser.
		if ( SemanticMapRepositoryUtils.existsSemanticMap(mapperName) )
			throw new Exception("Semantic mapper with name '"+mapperName+"' already exist.");

		// Sources block.
		if ( dslStatement.existsBlock("SOURCES") )
			semanticMap.setSources(getMappingObjectsFromBlock(session, dslStatement, "SOURCES"));

		// TARGET.
		if ( dslStatement.existsSet("TARGETSET") )
			{
			StatementValueList statementValueList = dslStatement.getSet("TARGETSET").getElement(0);
			semanticMap.setTarget(getMappingObject(session, statementValueList));
			}

		// Mapping rules block.
		if ( dslStatement.existsBlock("RULES") )
			semanticMap.setMappingRules(getMappingRulesObjectsFromBlock(dslStatement, "RULES"));

		// These names come from setName on the modifiers, not from the keywords themselves.
		semanticMap.setValidateSource(dslStatement.existsModifier("ValidateSources"));
		semanticMap.setValidateTarget(dslStatement.existsModifier("ValidateTarget"));
		if ( dslStatement.existsParameter("defaultDataspace") )
			{semanticMap.setDefaultDataspace(dslStatement.getParameter("defaultDataspace").getValue());}
		
		SemanticMapRepositoryUtils.saveSemanticMap(mapperName, semanticMap);
		return new SLResponse();
		}
	
	/**
	 * Turns each line of the named block into a MappingObject, keeping the block's order. It
	 * returns a new ArrayList because Collectors.toList does not promise a mutable list.
	 */
	static List<MappingObject> getMappingObjectsFromBlock(MFSession session, DSLStatement dslStatement, String blockName)
		{
		return new ArrayList<>
			(dslStatement
				.getBlock(blockName)
				.getLines().stream()
				.map(statementValueList -> getMappingObject(session, statementValueList))
				.collect(Collectors.toList()));
		}

	/**
	 * Builds one MappingRule per block line, in line order, and returns it in a new ArrayList,
	 * just as the source helper does.
	 */
	static List<MappingRule> getMappingRulesObjectsFromBlock(DSLStatement dslStatement, String blockName)
		{
		return new ArrayList<>
		(dslStatement
			.getBlock(blockName)
			.getLines().stream()
			.map(CreateSemanticMapperOperation::getMappingRule)
			.collect(Collectors.toList()));
		}
	
	/**
	 * When semanticType is absent, the entry must have taken the ROW branch of the choice, so
	 * ROW_DEFINITION is read instead. That branch needs the session to be a RuntimeMFSession,
	 * because the row parser uses its dataspace session.
	 */
	static MappingObject getMappingObject(MFSession session, StatementValueList statementValueList)
		{
		MappingObject mappingObject = new MappingObject();
		if (statementValueList.existsParameter("semanticType"))
			mappingObject.setSemanticType(statementValueList.getParameter("semanticType").getValue());
		else
			{
			String rowDefinition = statementValueList.getParameter("ROW_DEFINITION").getValue();
			RowMetaData rowMetaData = parseRowDefinition(rowDefinition, (RuntimeMFSession)session);
			mappingObject.setColumns(rowMetaData.getColumnDescriptors());
			mappingObject.setSemanticType(Row.class.getSimpleName());
			}
		
		// Alias and event id are optional, so getValue(null) leaves them null when they are not
		// given.
		mappingObject.setAlias(statementValueList.getParameter("alias").getValue(null));
		mappingObject.setEventId(statementValueList.getParameter("eventId").getValue(null));
		return mappingObject;
		}

	/**
	 * Public so that other code can turn a column list into RowMetaData. The text is wrapped in
	 * parentheses before scanning, and scanNext moves the scanner to the first token before
	 * readRowDefinition reads the list.
	 */
	public static RowMetaData parseRowDefinition(String rowDefinition, RuntimeMFSession session)
		{
		Scanner scanner = new Scanner("(" + rowDefinition + ")");
		scanner.scanNext();
		
		
		ParserDQL parserDQL = new ParserDQL(session.getDataspaceSDSSession(), scanner);
		HashMappedList columnsList = parserDQL.readRowDefinition();

		return Table.convertColumnListToRowMetaData(columnsList);
		}
	
	/**
	 * The rule text is required, while the comment stays null when it is omitted; DESCRIBE later
	 * shows a null comment as an empty string.
	 */
	static MappingRule getMappingRule(StatementValueList statementValueList)
		{
		MappingRule mappingRule = new MappingRule();
		mappingRule.setRule(statementValueList.getParameter("rule").getValue());
		mappingRule.setComment(statementValueList.getParameter("comment").getValue(null));
		return mappingRule;
		}
	
	//**************************************************************************
	// Definition.
	//**************************************************************************
	/**
	* Create semantic mapper definition.
	*/
	public static class Definition extends AbstractSLStatement
		{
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
