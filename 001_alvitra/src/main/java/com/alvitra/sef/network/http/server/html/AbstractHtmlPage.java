/*
 * Base for pages answered as complete HTML documents: subclasses give a title and a body, which
 * are wrapped into a full page after the request is marked for HTML output.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public abstract class AbstractHtmlPage extends AbstractPage {

	public abstract String getTitle();

	public abstract String getHtml();


	public AbstractHtmlPage() {
		super();
	}

	public String getFullHtml() {
		return SorServletCss.makeFullHtml(this.getTitle(), this.getHtml());
	}

	@Override
	public Object buildResponse(FabricHTTPRequest request) {
		request.addParameter("responseFormat", "html");
		return this.getFullHtml();
	}
	
	protected String getHeaderHtml() {
        String result = "";
		// With a null title no header is built and the empty string is returned.
		if(getTitle() != null)
		    result = SorServletCss.header(getTitle());
		return result;
	}

}
