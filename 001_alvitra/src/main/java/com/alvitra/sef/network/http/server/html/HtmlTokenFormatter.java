/*
 * Turns tokens and plain values into HTML strings. format(Object) is the entry point and
 * dispatches on runtime type. Text is escaped, HTML code passes through raw, and images become img
 * tags. Any other Token is asked to format itself with this formatter, which calls back into the
 * typed overloads for links, spans and buttons. Every attribute value passes through
 * escapeAttribute. getStyleClassesAndId builds the shared class/id/title fragment used in each
 * tag.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.sef.network.http.server.utils.HTTPUtils;

public class HtmlTokenFormatter implements TokenFormatter
{
	@Override
	public String format(Object token)
	{
		if (token == null) return "null";
		// The specific token types are tested before the generic Token branch, so these three are
		// rendered directly here.
		if (token instanceof TextToken) return HTTPUtils.htmlEncode(((TextToken)token).getText().toString(), true);
		if (token instanceof HtmlCodeToken) return ((HtmlCodeToken)token).getHtmlCode();
		if (token instanceof ImageToken) return "<img " +
							getStyleClassesAndId((Token)token) + 
							" src=\"" + escapeAttribute(((ImageToken)token).getLink()) + "\"/> ";
		if (token instanceof Token) return ((Token)token).format(this);
		// Booleans render as "x" when true and as an empty string when false.
		if (token instanceof Boolean)
		{
			if (((Boolean)token).booleanValue()) return "x";
			return "";
		}
		// Any other value is rendered as its escaped toString.
		return HTTPUtils.htmlEncode(token.toString(), true);
	}

	@Override
	public String format(LinkToken link)
	{
		// The download and onclick attributes appear only when set. The link text goes back
		// through format(Object), so it may be a token or any plain value.
		return "<a " + 
			   getStyleClassesAndId(link) + 
			   (link.getDownload() != null ? " download=\"" + escapeAttribute(link.getDownload()) + "\"" : "") +
			   (link.getOnClick() != null ? " onclick=\"" + escapeAttribute(link.getOnClick()) + "\"": "") + 
			   " href=\"" + escapeAttribute(link.getLinkTo()) + "\">" +
		       format(link.getText()) + "</a>";
	}

	@Override
	public String format(SpanToken span)
	{
		return "<span " +
				getStyleClassesAndId(span) + 
				">" + span.getToken().format(this) + "</span>"; 
       
	}
	
	@Override
	public String format(ButtonToken value)
	{
		// Both value and href go through String.valueOf, so a null prints as the literal "null".
		// The href is placed inside a single-quoted JavaScript string within the onclick
		// attribute.
		return "<input type=\"submit\" " +
				getStyleClassesAndId(value) + 
				"  value=\"" + escapeAttribute(String.valueOf(value.getValue())) + "\"" + 
				" onclick=\"location.href='" + escapeAttribute(String.valueOf(value.getHref())) + "'\"/>";
	}

	/**
	 * Replaces the five characters & < > " ' with entities; for example a"b becomes a&quot;b. A
	 * null value yields the literal "null".
	 */
	private static String escapeAttribute(String value)
	{
		if (value == null) return "null";
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': builder.append("&amp;"); break;
				case '<': builder.append("&lt;"); break;
				case '>': builder.append("&gt;"); break;
				case '"': builder.append("&quot;"); break;
				case '\'': builder.append("&#39;"); break;
				default: builder.append(c);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Each style is followed by a space, so styles [a, b] give class="a b ". The id and title
	 * parts start with a space. The result is an empty string when none of the three is set.
	 */
	public static String getStyleClassesAndId(Token value)
	{
		StringBuilder builder = null;
		
		if (value.getStyles() != null && value.getStyles().size() > 0)
		{
			builder = new StringBuilder();
			
			builder.append("class=\"");
			
			for (String style : value.getStyles())
			{
				builder.append(escapeAttribute(style)).append(" ");
			}
		
			builder.append("\"");
		}
		
		if (value.getId() != null)
		{
			if (builder == null) builder = new StringBuilder();
			builder.append(" id=\"").append(escapeAttribute(String.valueOf(value.getId()))).append("\"");
		}
		

		if (value.getTitle() != null)
		{
			if (builder == null) builder = new StringBuilder();
			builder.append(" title=\"").append(escapeAttribute(String.valueOf(value.getTitle()))).append("\"");
		}
		
		if (builder != null) return builder.toString();
		return "";
	}
}
