/*
 * Represents an HTML link with a target, display text of any type, and optional download and
 * onclick values. The constructors taking a target append a session token query parameter to
 * matching paths when the current thread has an authenticated request. The no-argument constructor
 * and setLinkTo do not append it.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.sef.network.http.server.authentication.XSessionAuthenticator;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class LinkToken extends AbstractToken
{
	private String linkTo;
	private Object text;
	private String download;
	private String onClick;
	
	public LinkToken()
	{
	}
	
	public LinkToken(String linkTo)
	{
		this(linkTo, linkTo);
	}
	
	public LinkToken(String linkTo, Object text)
	{
		this.linkTo = linkTo;
		this.text = text;
		appendXSessionToken();
	}
	
	private void appendXSessionToken() {
		// This is a plain prefix test, so any path starting with these strings matches. "/ds/x"
		// becomes "/ds/x?x-session-token=<id>", and "/ds/x?a=1" becomes
		// "/ds/x?a=1&x-session-token=<id>".
		if ((linkTo != null) && (linkTo.startsWith("/ds") || linkTo.startsWith("/odata/v4") || linkTo.startsWith("/service"))) {
			// The request comes from a thread-local. When there is none, or no token is returned,
			// the link stays unchanged.
			FabricHTTPRequest url = FabricHTTPRequest.getThreadLocal();
			if (url != null) {
				String tokenId = XSessionAuthenticator.getTokenIfAuthenticated(url.getRequest());
				if (tokenId!=null) {
					if (linkTo.indexOf("?")!=-1) {
						linkTo += "&";
					} else {
						linkTo += "?";
					}
					linkTo += "x-session-token="+tokenId;
				}
			}
		}
	}

	public String getLinkTo()
	{
		return linkTo;
	}

	
	/**
	 * The value is stored as given, with no session token appended.
	 */
	public void setLinkTo(String linkTo)
	{
		this.linkTo = linkTo;
	}

	
	public Object getText()
	{
		return text;
	}

	
	public void setText(Object text)
	{
		this.text = text;
	}

	public String getDownload()
	{
		return download;
	}

	public void setDownload(String download)
	{
		this.download = download;
	}

	public String getOnClick()
	{
		return onClick;
	}

	public void setOnClick(String onClick)
	{
		this.onClick = onClick;
	}

	public String format(TokenFormatter formatter)
	{
		return formatter.format(this);
	}

}
