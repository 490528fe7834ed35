/*
 * Holds a prebuilt HTML fragment that HtmlTokenFormatter emits verbatim, without any escaping.
 */
package com.alvitra.sef.network.http.server.html;

public class HtmlCodeToken extends AbstractToken
{
	private String htmlCode;
	
	public HtmlCodeToken(String htmlCode)
	{
		this.htmlCode = htmlCode;
	}

	public String getHtmlCode()
	{
		return htmlCode;
	}	
	
	public String format(TokenFormatter formatter)
	{
		return formatter.format(this);
	}
}
