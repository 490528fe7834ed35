/*
 * Wraps a dataspace collection rule and turns its collection name, selector and per-column values
 * into parameter macros when it is built. The constructor rejects a null or empty collection name
 * and a null operation before it builds anything. validate repeats those checks, then enforces
 * which parts each operation may carry and what kinds of macros the rule kind allows. getMacroses
 * publishes the built macros after the base class's list, and createAccessor hands this wrapper to
 * a DataspaceCollectionRuleAccessor, which reads them per request.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class DataspaceCollectionRuleWrapper extends AbstractDataspaceRuleWrapper<DataspaceCollectionRule>
{
	private ParameterMacros collectionNameMacros;
	private ParameterMacros selectorMacros;
	/**
	 * Each pair is a column name and its value macros, in the order the rule lists its columns;
	 * the list stays null when the rule has no columns, and validate relies on that null to tell
	 * whether columns were given.
	 */
	private List<Pair<String, ParameterMacros>> columnsMacros;

	public DataspaceCollectionRuleWrapper(DataspaceCollectionRule dataspaceRule) throws APICustomizerException
	{
		super(dataspaceRule);

		validateParameterNotNullNotEmpty(dataspaceRule.getCollectionName(), "collectionName");
		validateParameterNotNull(dataspaceRule.getOperation(), "operaiton");

		collectionNameMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getCollectionName());
		selectorMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getSelector());

		// An empty column list is treated like an absent one: columnsMacros stays null, so DELETE
		// passes validation while INSERT, SELECT and UPDATE fail.
		if (dataspaceRule.getColumns() != null && dataspaceRule.getColumns().size() > 0)
		{
			columnsMacros = new ArrayList<>();
			for (DataspaceCollectionRule.Column column : dataspaceRule.getColumns())
				columnsMacros.add(new Pair<>(column.getName(), createParameterMacrosIfNotNullNotEmpty(column.getValue())));
		}
	}

	public ParameterMacros getCollectionNameMacros()
	{
		return collectionNameMacros;
	}

	public ParameterMacros getSelectorMacros()
	{
		return selectorMacros;
	}

	public List<Pair<String, ParameterMacros>> getColumnsMacros()
	{
		return columnsMacros;
	}

	@Override
	public List<Pair<String, ParameterMacros>> getMacroses()
	{
		// Appends to the base class's list; the selector is published under the name "where", and
		// each column under its own column name.
		List<Pair<String, ParameterMacros>> result = super.getMacroses();

		addIfNotNull(result, "collectionName", getCollectionNameMacros());
		addIfNotNull(result, "where", getSelectorMacros());

		if (getColumnsMacros() != null)
		{
			for (Pair<String, ParameterMacros> entry : getColumnsMacros())
				addIfNotNull(result, entry.first, entry.second);
		}

		return result;
	}

	@Override
	public void validate() throws APICustomizerException
	{
		super.validate();

		validateParameterNotNullNotEmpty(getRule().getCollectionName(), "collectionName");
		validateParameterNotNull(getRule().getOperation(), "operaiton");

		// INSERT needs columns and forbids a selector, SELECT needs columns without values, UPDATE
		// needs columns, and DELETE forbids columns.
		switch (getRule().getOperation())
		{
		case INSERT:
			if (selectorMacros != null)
				throw new APICustomizerException(
						"Invalid 'selector' parameter value. Parameter 'selector' is not allowed for INSERT into collection operation.");
			if (columnsMacros == null)
				throw new APICustomizerException(
						"Invalid 'columns' parameter value. Columns should be set for INSERT into collection operation.");
			break;
		case SELECT:
			if (columnsMacros == null)
				throw new APICustomizerException(
						"Invalid 'columns' parameter value. Columns should be set for SELECT from collection operation.");
			// For SELECT the columns only name what to read, so any column carrying value macros
			// is rejected, and the message names the column and its value.
			for (Pair<String, ParameterMacros> pair : columnsMacros)
			{
				if (pair.second != null)
					throw new APICustomizerException(
							"Invalid 'columns' parameter value. Column values should not be set for SELECT collection operation. Columns name: '"
									+ pair.first + "', value: '" + pair.second.getValue() + "'.");
			}
			break;
		case UPDATE:
			if (columnsMacros == null)
				throw new APICustomizerException(
						"Invalid 'columns' parameter value. Columns should be set for UPDATE collection operation.");
			break;
		case DELETE:
			if (columnsMacros != null)
				throw new APICustomizerException(
						"Invalid 'columns' parameter value. Columns should not be set for DELETE collection operation.");
			break;
		default:
			// Reached only for an operation value outside the four handled cases.
			throw new APICustomizerException("Unsupported operation " + getRule().getOperation().toString());
		}

		// Column names are checked after the operation switch, so an empty name fails whatever the
		// operation is.
		if (columnsMacros != null)
		{
			for (Pair<String, ParameterMacros> pair : columnsMacros)
			{
				if (pair.first == null || pair.first.length() == 0)
					throw new APICustomizerException(
							"Null or empty column name is not allowed.");
			}
		}

		// Generic rules may take values from the request, but the collection name and selector may
		// not come from the HTTP content, the content bytes or the URL query parameter map; column
		// values are only barred from the query parameter map.
		if (getRule() instanceof GenericRule)
		{
			if (collectionNameMacros != null)
			{
				checkMacroNotSet("collectionName", collectionNameMacros,
						collectionNameMacros.isHttpContent() || collectionNameMacros.isHttpContentBytes()
								|| collectionNameMacros.isUrlQueryParameterMap());
			}
			if (selectorMacros != null)
			{
				checkMacroNotSet("selector", selectorMacros,
						selectorMacros.isHttpContent() || selectorMacros.isHttpContentBytes()
								|| selectorMacros.isUrlQueryParameterMap());
			}
			if (columnsMacros != null)
			{
				for (Pair<String, ParameterMacros> pair : columnsMacros)
				{
					if (pair.second != null)
						checkMacroNotSet("column." + pair.first, pair.second,
								pair.second.isUrlQueryParameterMap());
				}
			}
		}
		else
		{
			// Every other rule kind must give all of these as plain values.
			checkIsValue("collectionName", collectionNameMacros);
			checkIsValue("selector", selectorMacros);
			if (columnsMacros != null)
			{
				for (Pair<String, ParameterMacros> pair : columnsMacros)
					checkIsValue("column." + pair.first, pair.second);
			}
		}
	}

	@Override
	public AbstractRuleAccessor createAccessor(Matcher urlMatcher, HttpServletRequest request)
	{
		return new DataspaceCollectionRuleAccessor(this, urlMatcher, request);
	}
}
