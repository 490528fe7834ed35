/*
 * Turns the URI, string body, query and form parameters, headers and cookies of an HTTPRequest
 * into templates filled from named values. compile() scans those strings once, splitting each one
 * that holds a placeholder into literal and parameter parts and collecting every parameter name.
 * setParameterValue checks names against that set and stores values, and customize() resolves the
 * templates onto a clone, leaving the source request as it was. Placeholders are {%%name%%}
 * anywhere and also {name} in the URI, each with an optional ":default" suffix.
 */
package com.alvitra.sdo.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class HTTPRequestTemplate
{
	/**
	 * Thrown when a placeholder has neither a value nor a default, or when a caller sets a
	 * parameter name that no template contains.
	 */
	public static class HTTPRequestException extends Exception
	{
		public HTTPRequestException(String message)
		{
			super(message);
		}
	}

	interface TemplatePart
	{
	}

	class StringPart implements TemplatePart
	{
		private String value;

		public StringPart(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	static class ParameterPart implements TemplatePart
	{
		private String name;
		private String defaultValue;

		public ParameterPart(String name, String defaultValue)
		{
			this.name = name;
			this.defaultValue = defaultValue;
		}

		public String getName()
		{
			return name;
		}

		public String getDefaultValue()
		{
			return defaultValue;
		}

		/**
		 * Splits at the first colon: "page:1" gives name "page" and default "1", "page:" gives an
		 * empty default, and "page" gives a null default, meaning a value is required.
		 */
		public static ParameterPart create(String name)
		{
			int colonIndex = name.indexOf(":");
			if (colonIndex != -1)
				return new ParameterPart(name.substring(0, colonIndex), name.substring(colonIndex + 1));
			else
				return new ParameterPart(name, null);
		}
	}

	class StringTemplate
	{
		private List<TemplatePart> parts = new ArrayList<>();
		private Set<String> parameterNames = new TreeSet<>();

		void addPart(TemplatePart part)
		{
			parts.add(part);

			if (part instanceof ParameterPart)
				parameterNames.add(((ParameterPart) part).getName());
		}

		Set<String> getParameterNames()
		{
			return parameterNames;
		}

		/**
		 * Substitutes each parameter from the map or, when the map has no non-null value for it,
		 * from its default, and throws when neither exists; a null map counts as empty. For
		 * "/users/{id}/x" with id=7 the result is "/users/7/x".
		 */
		public String resolve(Map<String, String> parametersMap) throws HTTPRequestException
		{
			if (parts.size() == 1 && parts.get(0) instanceof StringPart)
				return ((StringPart) parts.get(0)).getValue();

			boolean defaultValueIsEmpty = false;

			StringBuilder builder = new StringBuilder();
			for (TemplatePart part: parts)
			{
				if (part instanceof StringPart)
					builder.append(((StringPart) part).getValue());
				else
				{
					String parameterName = ((ParameterPart) part).getName();
					String parameterValue = (parametersMap != null ? parametersMap.get(parameterName) : null);
					if (parameterValue == null) // get default value if parameter value was not specified.
					{
						parameterValue = ((ParameterPart) part).getDefaultValue();
						// Tracked so that a lone placeholder with an empty default, such as
						// {%%x:%%} with x unset, resolves to null.
						if (parameterValue != null && parameterValue.length() == 0)
							defaultValueIsEmpty = true;
					}

					if (parameterValue == null)
						throw new HTTPRequestException("Parameter '" + parameterName + "' value is not set.");

					builder.append(parameterValue);
				}
			}

			// if built result is empty and default parameter value is empty string, return null
			if (defaultValueIsEmpty && builder.length() == 0 && parts.size() == 1)
				return null;
			else
				return builder.toString();
		}
	}

	public enum UserParameterContext
	{
		URI,
		BODY,
		QUERY,
		FORM,
		HEADER,
		COOKIE,
		UNKNOWN
	}

	private HTTPRequest request;
	/**
	 * Compilation happens only once, so later changes to the source request are not reflected in
	 * the templates.
	 */
	private boolean isCompiled = false;
	private StringTemplate uriTemplate = null;
	private StringTemplate dataTemplate = null;
	/**
	 * These maps are null when the request map is empty or none of its values holds a placeholder;
	 * keys without placeholders are left out, and customize() does not touch them.
	 */
	private Map<String, StringTemplate> queryParametersTemplate = null;
	private Map<String, StringTemplate> formParametersTemplate = null;
	private Map<String, StringTemplate> headersTemplate = null;
	private Map<String, StringTemplate> cookiesTemplate = null;
	/**
	 * Stays null if no placeholder exists anywhere, in which case setParameterValue rejects every
	 * name.
	 */
	private Set<String> templatesParameterNames = null;
	private Map<String, String> parametersMap = null;

	public HTTPRequestTemplate(HTTPRequest request)
	{
		this.request = request;
	}

	/**
	 * Only names found in some template are accepted. A repeated name overwrites the earlier
	 * value; a null value resolves like an unset one, so the default applies.
	 */
	public void setParameterValue(String name, String value) throws HTTPRequestException
	{
		compile();

		if (templatesParameterNames != null && templatesParameterNames.contains(name))
		{
			// store parameter name/value in map (will be used in 'customize()' method to get request parameter  resolution)
			if (parametersMap == null)
				parametersMap = new HashMap<>();
			parametersMap.put(name, value);
		}
		else
			throw new HTTPRequestException("Unknown parameter name '" + name + "'.");
	}

	/**
	 * Stops at the first unknown name, leaving the earlier entries stored.
	 */
	public void setParameterValues(Map<String, String> parameterValues) throws HTTPRequestException
	{
		for (Entry<String, String> entry: parameterValues.entrySet())
			setParameterValue(entry.getKey(), entry.getValue());
	}

	/**
	 * Relies on compile(), which runs only through setParameterValue, setParameterValues or
	 * getTemplatesParameterNames; before that every template is null and the source request itself
	 * is returned. A missing value without a default throws from resolve, and the partly built
	 * clone is dropped.
	 */
	public HTTPRequest customize() throws HTTPRequestException
	{
		if (uriTemplate != null ||
			dataTemplate != null ||
			queryParametersTemplate != null ||
			formParametersTemplate != null ||
			headersTemplate != null ||
			cookiesTemplate != null)
		{
			HTTPRequest customizedRequest = (HTTPRequest)request.clone();

			if (uriTemplate != null)
			{
				customizedRequest.setUri(uriTemplate.resolve(parametersMap));
			}

			if (dataTemplate != null)
			{
				customizedRequest.setData(dataTemplate.resolve(parametersMap));
			}

			if (queryParametersTemplate != null)
			{
				for (Entry<String, StringTemplate> entry: queryParametersTemplate.entrySet())
				{
					customizedRequest.setQueryParameter(entry.getKey(), entry.getValue().resolve(parametersMap));
				}
			}

			if (formParametersTemplate != null)
			{
				for (Entry<String, StringTemplate> entry: formParametersTemplate.entrySet())
				{
					customizedRequest.setFormParameter(entry.getKey(), entry.getValue().resolve(parametersMap));
				}
			}

			if (headersTemplate != null)
			{
				for (Entry<String, StringTemplate> entry: headersTemplate.entrySet())
				{
					customizedRequest.setHeader(entry.getKey(), entry.getValue().resolve(parametersMap));
				}
			}

			if (cookiesTemplate != null)
			{
				for (Entry<String, StringTemplate> entry: cookiesTemplate.entrySet())
				{
					customizedRequest.setCookie(entry.getKey(), entry.getValue().resolve(parametersMap));
				}
			}

			return customizedRequest;
		}
		else
			return request;
	}

	public Set<String> getTemplatesParameterNames()
	{
		compile();
		// Returns a copy, so callers cannot change the set used for validation.
		return (templatesParameterNames != null ? new TreeSet<>(templatesParameterNames) : new TreeSet<>());
	}

	private void compile()
	{
		if (isCompiled )
			return;

		// Only the URI allows the bare {name} form; the body is compiled only when the request
		// data is a String.
		uriTemplate = compileTemplate(request.getUri(), true);
		if (request.getData() instanceof String)
			dataTemplate = compileTemplate(request.getDataString(), false);
		queryParametersTemplate = compileMap(request.getQueryParameters());
		formParametersTemplate = compileMap(request.getFormParameters());
		headersTemplate = compileMap(request.getHeaders());
		cookiesTemplate = compileMap(request.getCookies());
		isCompiled = true;
	}

	private Map<String, StringTemplate> compileMap(Map<String, String> map)
	{
		Map<String, StringTemplate> result = null;

		if (map != null && map.size() > 0)
		{
			for (Entry<String, String> entry: map.entrySet())
			{
				StringTemplate template = compileTemplate(entry.getValue(), false);

				if (template != null)
				{
					if (result == null)
						result = new HashMap<>();
					result.put(entry.getKey(), template);
				}
			}
		}

		return result;
	}

	/**
	 * Repeatedly finds the earliest placeholder, emitting the literal before it and then the
	 * parameter. For "a{%%n:5%%}b": the start is at 1, the end marker at 7, the name text is
	 * "n:5", scanning resumes at 10, and "b" becomes the trailing literal. A start without an end
	 * stops the scan. With no placeholder at all, null is returned and the value counts as
	 * constant.
	 */
	private StringTemplate compileTemplate(String value, boolean isUri)
	{
		if (value == null || value.length() == 0)
			return null;

		StringTemplate result = null;
		int startPos = 0;

		while (startPos < value.length())
		{
			int pos, endPos = -1;
			boolean uriParamStyle = false;

			// {%%xxx%%}
			pos = value.indexOf("{%%", startPos);

			// {xxx} if isUri == true
			if (isUri)
			{
				// A bare brace wins only if it is strictly earlier, so "{%%id%%}" in a URI stays
				// in the %% form.
				int pos1 = value.indexOf("{", startPos);
				if (pos1 != -1 && (pos == -1 || pos1 < pos))
				{
					pos = pos1;
					// The bare form ends at the first "}", so its name cannot contain "}".
					endPos = value.indexOf("}", pos);
					uriParamStyle = true;
				}
			}

			if (pos != -1 && !uriParamStyle)
				endPos = value.indexOf("%%}", pos);

			if (endPos != -1)
			{
				// parameter place holder found
				if (result == null)
					result = new StringTemplate();

				if (pos > startPos)
				{
					// add constant string before parameter place holder
					result.addPart(new StringPart(value.substring(startPos, pos)));
				}

				// add parameter place holder
				result.addPart(ParameterPart.create(value.substring(pos + (uriParamStyle ? 1 : 3), endPos)));

				startPos = endPos + (uriParamStyle ? 1 : 3);
			}
			else
			{
				// no more parameter place holder found
				if (result != null)
					result.addPart(new StringPart(value.substring(startPos)));
				startPos = value.length();
			}
		}

		addTemplateParameterNames(result);
		return result;
	}

	private void addTemplateParameterNames(StringTemplate template)
	{
		if (template != null)
		{
			if (templatesParameterNames == null )
				templatesParameterNames = new TreeSet<>();
			templatesParameterNames.addAll(template.getParameterNames());
		}
	}

	public static String uriParameterTemplate(String name)
	{
		return "{" + name + "}";
	}

	public static String parameterTemplate(String name)
	{
		return "{@@" + name + "@@}";
	}

	/**
	 * Checks the URI, body, query, form, header and cookie templates in that order, so a name used
	 * in several places reports the first match. It does not compile, so before compilation every
	 * name gives UNKNOWN.
	 */
	public UserParameterContext getTemplateParameterContext(String parameterName)
	{
		if (templateContainsParameterName(uriTemplate, parameterName))
			return UserParameterContext.URI;
		if (templateContainsParameterName(dataTemplate, parameterName))
			return UserParameterContext.BODY;
		if (templateContainsParameterName(queryParametersTemplate, parameterName))
			return UserParameterContext.QUERY;
		if (templateContainsParameterName(formParametersTemplate, parameterName))
			return UserParameterContext.FORM;
		if (templateContainsParameterName(headersTemplate, parameterName))
			return UserParameterContext.HEADER;
		if (templateContainsParameterName(cookiesTemplate, parameterName))
			return UserParameterContext.COOKIE;
		return UserParameterContext.UNKNOWN;
	}

	public Optional<String> getTemplateParameterDefaultValue(String parameterName)
	{
		switch (getTemplateParameterContext(parameterName))
		{
		case URI:
			return getTemplateParameterDefaultValue(parameterName, uriTemplate);
		case BODY:
			return getTemplateParameterDefaultValue(parameterName, dataTemplate);
		case QUERY:
			return getTemplateParameterDefaultValue(parameterName, queryParametersTemplate);
		case FORM:
			return getTemplateParameterDefaultValue(parameterName, formParametersTemplate);
		case HEADER:
			return getTemplateParameterDefaultValue(parameterName, headersTemplate);
		case COOKIE:
			return getTemplateParameterDefaultValue(parameterName, cookiesTemplate);
		default:
			return null;
		}
	}

	/**
	 * Only the first part with the name counts: if it lacks a default, the result is empty even
	 * when a later occurrence has one.
	 */
	private Optional<String> getTemplateParameterDefaultValue(String parameterName, StringTemplate stringTemplate)
	{
		return stringTemplate.parts.stream()
			.filter(p -> ((p instanceof ParameterPart) && ((ParameterPart)p).getName().equals(parameterName)))
			.map(p -> Optional.ofNullable(((ParameterPart)p).getDefaultValue()))
			.findFirst().orElse(Optional.empty());
	}

	/**
	 * Takes the first present default in the map's iteration order, which a HashMap does not fix.
	 */
	private Optional<String> getTemplateParameterDefaultValue(String parameterName, Map<String, StringTemplate> mapStringTemplate)
	{
		return mapStringTemplate.values().stream()
				.map(t -> getTemplateParameterDefaultValue(parameterName, t))
				.filter(v -> v.isPresent())
				.findFirst().orElse(Optional.empty());
	}

	private boolean templateContainsParameterName(Map<String, StringTemplate> templates, String parameterName)
	{
		return (templates != null && templates.values().stream().anyMatch(t -> templateContainsParameterName(t ,parameterName)));
	}

	private boolean templateContainsParameterName(StringTemplate template, String parameterName)
	{
		return (template != null && template.getParameterNames().contains(parameterName));
	}
}
