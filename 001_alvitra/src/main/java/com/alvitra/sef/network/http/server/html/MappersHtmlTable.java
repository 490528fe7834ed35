/*
 * Builds HTML views of the semantic mappers held in the repository. MappersHtmlTable lists each
 * mapper that can be looked up, with links to its types and to a detail page. MapperHtml is that
 * detail page: it shows the mapper's properties, source and target objects, and rules.
 * MapperHtml.init must run before getTitle or getHtml, because both read the fields it sets. In
 * rules, semantic type references are turned into links.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.MappingObject;
import com.alvitra.omf.mapper.MappingRule;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.html.EventPrototypesHtmlTable.EventImageLink;
import com.alvitra.sef.network.http.server.html.ExtendedRowMetaData.Align;
import com.alvitra.sef.network.http.server.html.SemanticTypeHtml.SemanticTypeImageLink;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MappersHtmlTable extends AbstractHtmlTable
{
	/**
	 * These names serve both as RowSet column keys and as property labels. The strings must match
	 * exactly between the metadata and the setColumn calls.
	 */
	static public String COLUMN_MAPPER_NAME = "Name";
	static public String COLUMN_SOURCE_OBJECTS = "Source Objects";
	static public String COLUMN_TARGET_OBJECT = "Target Object";
	static public String COLUMN_VALIDATE_SOURCE = "Validate Source ";
	static public String COLUMN_VALIDATE_TARGET = "Validate Target";
	static public String COLUMN_DEFAULT_DATASPACE = "Default Dataspace";

	/**
	 * The URI is formatted by the registry for MapperHtml with the mapper name. It goes through
	 * the LinkToken constructor, so a session token may be appended.
	 */
	static public class MapperLink extends LinkToken
	{
		public MapperLink(String mapperName, String text)
		{
			super(SorUriRegistry.registry().formatFullUri(MapperHtml.class, mapperName), text);
		}
	}
	
	/**
	 * Text columns are left-aligned and the two boolean validate columns are centered.
	 */
	public MappersHtmlTable()
	{
		ExtendedRowMetaData meta = new ExtendedRowMetaData();

		meta.addColumn(COLUMN_MAPPER_NAME, Align.LEFT);
		meta.addColumn(COLUMN_SOURCE_OBJECTS, Align.LEFT);
		meta.addColumn(COLUMN_TARGET_OBJECT, Align.LEFT);
		meta.addColumn(COLUMN_VALIDATE_SOURCE, Align.CENTER);
		meta.addColumn(COLUMN_VALIDATE_TARGET, Align.CENTER);
		meta.addColumn(COLUMN_DEFAULT_DATASPACE, Align.LEFT);
		
		table = new RowSet(meta);
	}
	
	public String getTitle()
	{
		return "Semantic Mappers";
	}
	
	@Override
	public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
	{
		try
		{
			// The outer try covers a failure to list the mappers, and the inner try covers each
			// mapper. Errors are logged and never rethrown, so the table keeps every row that
			// succeeded.
			List<String> mapperNames = SemanticMapRepositoryUtils.listSemanticMaps();
			
			for (String mapperName : mapperNames)
			{
				try
				{
					SemanticMap mapper = SemanticMapRepositoryUtils.lookupSemanticMap(mapperName);
					
					// A mapper that cannot be looked up is logged and skipped, so it has no row.
					if (mapper == null)
					{
						Trace.logError(this, "Failed to get semantic mapper '" + mapperName + "' from .tfcache.");
						continue;
					}

					List<String> sourceObjects = new ArrayList<>();
					
					for (MappingObject object : mapper.getSources())
					{
						sourceObjects.add(object.getSemanticType());
					}

					Row row = table.newRow();
					row.setColumn(COLUMN_MAPPER_NAME, new MapperLink(mapperName, mapperName));
					row.setColumn(COLUMN_SOURCE_OBJECTS, SemanticTypeHtml.makeSemanticTypeLinksList(sourceObjects));
					// A mapper without a target gets an empty cell rather than a link.
					row.setColumn(COLUMN_TARGET_OBJECT, mapper.getTarget() != null ? new SemanticTypeLink(mapper.getTarget().getSemanticType()) : "");
					row.setColumn(COLUMN_VALIDATE_SOURCE, mapper.canValidateSource());
					row.setColumn(COLUMN_VALIDATE_TARGET, mapper.canValidateTarget());
					row.setColumn(COLUMN_DEFAULT_DATASPACE, mapper.getDefaultDataspace());
					// The row joins the table only here. An exception thrown while filling it
					// leaves the row out.
					table.addToRowSet(row);
				}
				catch (Exception exception)
				{
					Trace.logException(this, exception, false);
				}
			}
		}
		catch (Exception exception)
		{
			Trace.logException(this, exception, false);
		}
	}
	
	static public class MapperHtml extends AbstractHtmlPage
	{
		private String mapperName;
		private SemanticMap mapper;
			
		@Override
		public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
		{
			// The mapper name is read from the URI parameter named mapperName.
			mapperName = url.getUriParameterOrThrowException("mapperName");
			
			mapper = SemanticMapRepositoryUtils.lookupSemanticMap(mapperName);
			
			// A missing mapper makes init throw, so the page is not built with a null mapper.
			if (mapper == null)
			{
				Trace.logError(this, "Failed to get semantic mapper '" + mapperName + "' from .tfcache.");
				throw new Exception("Semantic mapper '" + mapperName + "' doesn't exist.");
			}
		}
		
		public String getTitle()
		{
			return "Semantic Mapper: " + mapperName;
		}
		
		@Override
		public String getHtml()
		{
			StringBuilder builder = new StringBuilder();
			
			builder.append(getHeaderHtml());
			
			List<String> sourceObjects = mapper.getSources().stream().map(source -> source.getSemanticType()).collect(Collectors.toList());
			
			PropertiesHtmlTable properties = new PropertiesHtmlTable();
			
			properties.addIfNotNull(MappersHtmlTable.COLUMN_VALIDATE_SOURCE, mapper.canValidateSource());
			properties.addIfNotNull(MappersHtmlTable.COLUMN_VALIDATE_TARGET, mapper.canValidateTarget());
			properties.addIfNotNull(MappersHtmlTable.COLUMN_DEFAULT_DATASPACE, mapper.getDefaultDataspace());

			builder.append(properties.getHtml());

			buildMappingObjectsTable(builder, "Source Mapping Objects", mapper.getSources());
			// Arrays.asList with a null target yields a one-element list holding null, which
			// buildMappingObjectsTable skips.
			buildMappingObjectsTable(builder, "Target Mapping Object", Arrays.asList(mapper.getTarget()));
			
			buildMappingRulesTable(builder);
				
			return builder.toString();
		}
		
		/**
		 * The rules section, like the object tables, is a div with a bold heading and a table
		 * using the same style pair.
		 */
		private void buildMappingRulesTable(StringBuilder builder)
		{
			builder.append("<div class=\"" 	+ SorServletCss.DEFAULT_DIV_STYLE + "\">\n");
			builder.append(SorServletCss.bold("Semantic Mapper Rules")).append("<br><br>");

			ExtendedRowMetaData meta0 = new ExtendedRowMetaData();
			meta0.addColumn("Rule", Align.LEFT);
			meta0.addColumn("Comment", Align.LEFT);
			RowSet mappingRulesTable = new RowSet(meta0);

			// Each rule is trimmed before tokenizing. A rule that throws is logged and left out of
			// the table.
			for (MappingRule mappingRule : mapper.getMappingRules())
			{
				try
				{
					Row row = mappingRulesTable.newRow();
					row.setColumn("Rule", replaceSemanticTypesWithLinkInRule(mappingRule.getRule().trim()));
					row.setColumn("Comment", mappingRule.getComment());
					mappingRulesTable.addToRowSet(row);
				}
				catch (Exception exception)
				{
					Trace.logException(this, exception, false);
				}
			}

			builder.append(new RowSetHtmlFormatter(SorServletCss.TABLE_SEMANTIC_MAPPER_RULES_STYLE, SorServletCss.TABLE_SEMANTIC_MAPPER_RULES_STYLE_ALT).formatHorizontal(mappingRulesTable));

			builder.append("</div>\n");
		}
		
		private void buildMappingObjectsTable(StringBuilder builder, String message, List<MappingObject> mappingObjects)
		{
			builder.append("<div class=\"" 	+ SorServletCss.DEFAULT_DIV_STYLE + "\">\n");
			builder.append(SorServletCss.bold(message)).append("<br><br>");

			ExtendedRowMetaData meta0 = new ExtendedRowMetaData();
			meta0.addColumn("Semantic Type", Align.LEFT);
			meta0.addColumn("Alias", Align.LEFT);
			meta0.addColumn("Event Id", Align.LEFT);
			RowSet mappingObjectsTable = new RowSet(meta0);

			// A null list still produces a table with headers and no rows.
			if (mappingObjects != null)
			{
				for (MappingObject mappingObject : mappingObjects)
				{
					if (mappingObject == null) continue;
					try
					{
						Row row = mappingObjectsTable.newRow();
						row.setColumn("Semantic Type", new SemanticTypeImageLink(mappingObject.getSemanticType()));
						row.setColumn("Alias", mappingObject.getAlias() != null ? mappingObject.getAlias() : "");
						// The event cell is a link only when an event id is present; otherwise it
						// is empty.
						row.setColumn("Event Id", mappingObject.getEventId() != null ? new EventImageLink(mappingObject.getEventId()) : "");
						mappingObjectsTable.addToRowSet(row);
					}
					catch (Exception exception)
					{
						Trace.logException(this, exception, false);
					}
				}
			}

			builder.append(new RowSetHtmlFormatter(SorServletCss.TABLE_SEMANTIC_MAPPER_RULES_STYLE, SorServletCss.TABLE_SEMANTIC_MAPPER_RULES_STYLE_ALT).formatHorizontal(mappingObjectsTable));

			builder.append("</div>\n");
		}

		/**
		 * Matches "%" followed by word characters and a colon. Group 1 is the type name, which may
		 * be empty.
		 */
		static private Pattern SEMANTIC_TYPE_PATTERN = Pattern.compile("%(\\w*):");
		
		/**
		 * Rebuilds the rule text with each matched type name turned into a link. The surrounding
		 * "%" and ":" and all other text are kept. For "%Person:name = %Order:owner", the tokens
		 * are "", "%", link(Person), ":", then "name = ", "%", link(Order), ":", then the tail
		 * "owner".
		 */
		private ComplexToken replaceSemanticTypesWithLinkInRule(String line)
		{
			ComplexToken token = new ComplexToken();
			
			Matcher matcher = SEMANTIC_TYPE_PATTERN.matcher(line);
			
			if (matcher.find())
			{
				do
				{
					// appendReplacement with an empty replacement copies only the text between the
					// previous match and this one. A fresh buffer per match therefore holds just
					// that gap.
					StringBuffer sb = new StringBuffer();
					matcher.appendReplacement(sb, "");
					token.append(sb.toString()).append("%").append(new SemanticTypeLink(matcher.group(1))).append(":");
				}
				while (matcher.find());
				
				StringBuffer sb = new StringBuffer();
				matcher.appendTail(sb);
				token.append(sb.toString());
			}
			else
			{
				// A rule with no type reference is kept as a single text token.
				token.append(line);
			}
			
			return token;
		}
	}
}
