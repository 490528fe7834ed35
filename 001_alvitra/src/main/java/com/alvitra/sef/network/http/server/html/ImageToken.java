/*
 * Holds an image source link, rendered by HtmlTokenFormatter as an img tag.
 */
package com.alvitra.sef.network.http.server.html;

public class ImageToken extends AbstractToken
{
	private String link;
	
	public ImageToken(String link)
	{
		this.link = link;
	}

	public String getLink()
	{
		return link;
	}
	
	public String format(TokenFormatter formatter)
	{
		return formatter.format(this);
	}
}
