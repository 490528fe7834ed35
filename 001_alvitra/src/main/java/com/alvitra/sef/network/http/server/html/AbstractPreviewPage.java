/*
 * Page answered with an object instead of HTML; the response format is set to xml only when the
 * request does not already name one.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public abstract class AbstractPreviewPage extends AbstractPage {
	
	public AbstractPreviewPage() {
		super();
	}
	
	@Override
	public Object buildResponse(FabricHTTPRequest request) {
		if(request.getParameter("responseFormat")	== null) {
			request.addParameter("responseFormat", "xml");
		}
		
		return this.getResponseObject();
	}
	
	protected abstract Object getResponseObject();
}
