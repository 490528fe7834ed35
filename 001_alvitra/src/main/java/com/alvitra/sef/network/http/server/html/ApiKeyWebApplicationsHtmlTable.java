/*
 * Renders the API-key web applications as HTML: a list page with one row per application, and a
 * detail page for one application picked by the id in the request URI. Both pages obtain their
 * ApplicationService by authorizing the incoming request, so init must run before any HTML is
 * built. Each list row links to the detail page, to the application's Swagger description in JSON
 * and YAML, to a Swagger UI view and to a client download, carrying the session token returned by
 * getTokenIfAuthenticated.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.network.http.server.authentication.XSessionAuthenticator;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.sql.SQLException;
import java.util.stream.Collectors;

public class ApiKeyWebApplicationsHtmlTable extends AbstractHtmlTable {

	/**
	 * These headers are also the keys init fills rows by, so renaming one changes both the shown
	 * column and the lookup.
	 */
	public static String COLUMN_APPLICATION_NAME = "Name";
	public static String COLUMN_APPLICATION_OWNER = "Owner";
	public static String COLUMN_APPLICATION_CREATED_AT = "Created At";
	public static String COLUMN_APPLICATION_GLOBAL = "Global";
	public static String COLUMN_APPLICATION_MASTER_NODE = "Master Node";
	public static String COLUMN_APPLICATION_SWAGGER = "Swagger.io";

	/**
	 * Name cell that links to the detail page, its URI formatted by the registry from the
	 * application id.
	 */
	public static class ApiKeyApplicationLink extends LinkToken {
		public ApiKeyApplicationLink(String applicationName, String applicationId) {
			super(SorUriRegistry.registry().formatFullUri(ApiKeyWebApplicationHtml.class, applicationId), applicationName);
		}
	}

	/**
	 * Points at /apikeyapplication/<id> and names the download swagger_<name>.<format> with the
	 * name HTML-encoded, e.g. name orders_alice and json give swagger_orders_alice.json.
	 */
	public static class AbstractApiKeyApplicationSwaggerJsonYamlLink extends DataspacesHtmlTable.SwaggerJsonYamlLink {
		public AbstractApiKeyApplicationSwaggerJsonYamlLink(String applicationId, String name, String formatName) {
			super("/apikeyapplication/"+applicationId, formatName);
			this.setDownload("swagger_"+ HTTPUtils.htmlEncode(name, false) +"."+formatName);
		}
	}

	public static class ApiKeyApplicationSwaggerJsonLink extends AbstractApiKeyApplicationSwaggerJsonYamlLink {
		public ApiKeyApplicationSwaggerJsonLink(String applicationId, String name) {
			super(applicationId, name, "json");
		}
	}

	public static class ApiKeyApplicationSwaggerYamlLink extends AbstractApiKeyApplicationSwaggerJsonYamlLink {
		public ApiKeyApplicationSwaggerYamlLink(String applicationId, String name) {
			super(applicationId, name, "yaml");
		}
	}

	public static class ApiKeyApplicationSwaggerUiLink extends DataspacesHtmlTable.SwaggerUiLink {
		public ApiKeyApplicationSwaggerUiLink(String applicationId, String tokenId, String name) {
			// The UI view is built on the JSON description link that already carries the session
			// token.
			super(new ApiKeyApplicationSwaggerJsonLink(applicationId, name).addXSessionTokenParameter(tokenId));
		}
	}

	/**
	 * Puts JSON, YAML, UI and client download links in one cell; init passes the application id as
	 * the first argument and name_owner as name, such as orders_alice.
	 */
	public static class ApiKeyApplicationSwaggerLinkWithImage extends DataspacesHtmlTable.SwaggerLinkWithImage {
		public ApiKeyApplicationSwaggerLinkWithImage(String applicationName, String tokenId, String name) {
			super(
				new ApiKeyApplicationSwaggerJsonLink(applicationName, name).addXSessionTokenParameter(tokenId),
				new ApiKeyApplicationSwaggerYamlLink(applicationName, name).addXSessionTokenParameter(tokenId),
				new ApiKeyApplicationSwaggerUiLink(applicationName, tokenId, name),
				new DataspacesHtmlTable.SwaggerClientDownloadLink(new ApiKeyApplicationSwaggerJsonLink(applicationName, name).addXSessionTokenParameter(tokenId), applicationName)
			);
		}
	}

	/**
	 * Six columns with Global centered; rows are added only by init.
	 */
	public ApiKeyWebApplicationsHtmlTable() {
		ExtendedRowMetaData meta = new ExtendedRowMetaData();
		meta.addColumn(COLUMN_APPLICATION_NAME, ExtendedRowMetaData.Align.LEFT);
		meta.addColumn(COLUMN_APPLICATION_OWNER, ExtendedRowMetaData.Align.LEFT);
		meta.addColumn(COLUMN_APPLICATION_CREATED_AT, ExtendedRowMetaData.Align.LEFT);
		meta.addColumn(COLUMN_APPLICATION_GLOBAL, ExtendedRowMetaData.Align.CENTER);
		meta.addColumn(COLUMN_APPLICATION_MASTER_NODE, ExtendedRowMetaData.Align.LEFT);
		meta.addColumn(COLUMN_APPLICATION_SWAGGER, ExtendedRowMetaData.Align.LEFT);
		table = new RowSet(meta);
	}

	@Override
	public String getTitle() {
		return "Web Applications";
	}

	@Override
	public void init(RuntimeContext runtimeContext, HTTPServerFabricConnection connection, FabricHTTPRequest request) throws Exception {
		ApplicationService service = getApplicationService(runtimeContext, request);

		// Each application returned for the "*" pattern becomes one row, in the order the service
		// returns them.
		for(Application application : service.getAll("*", null, false, false)) {
			Row row = table.newRow();
			row.setColumn(COLUMN_APPLICATION_NAME, new ApiKeyApplicationLink(application.getName(), application.getApplicationId()));
			row.setColumn(COLUMN_APPLICATION_OWNER, application.getOwner());
			row.setColumn(COLUMN_APPLICATION_CREATED_AT, AbstractOperation.formatDate(application.getCreatedAt()));
			// Global shows as an x mark or an empty cell.
			row.setColumn(COLUMN_APPLICATION_GLOBAL, application.isGlobal() ? "x" : "");
			row.setColumn(COLUMN_APPLICATION_MASTER_NODE, application.getMasterNode());
			row.setColumn(COLUMN_APPLICATION_SWAGGER,
					new ApiKeyApplicationSwaggerLinkWithImage(application.getApplicationId(), XSessionAuthenticator.getTokenIfAuthenticated(request.getRequest()), application.getName()+"_"+application.getOwner()));
			table.addToRowSet(row);
		}
	}

	private static ApplicationService getApplicationService(RuntimeContext runtimeContext, FabricHTTPRequest request) {
		// Looked up afresh for every request, through the factory returned by authorizing that
		// request.
		return runtimeContext.getHTTPAuthenticationManager().authorize(request.getRequest()).getApiKeyServiceFactory().getApplicationService();
	}

	/**
	 * Detail page for a single application; application is null until init succeeds, and getTitle
	 * and getHtml depend on it.
	 */
	public static class ApiKeyWebApplicationHtml extends AbstractHtmlPage {

		private Application application;

		@Override
		public String getTitle() {
			return "Web Application: " + application.getName();
		}

		@Override
		public void init(RuntimeContext runtimeContext, HTTPServerFabricConnection connection, FabricHTTPRequest request) throws Exception {
			// A missing applicationId URI parameter throws from the lookup, and an id with no
			// application throws below, so a page that passed init always has an application.
			this.application = getApplicationService(runtimeContext, request)
					.get(request.getUriParameterOrThrowException("applicationId"), true);

			if(this.application == null)
				throw new Exception("Web Application with specified id not found.");
		}

		@Override
		public String getHtml() {
			return SorServletCss.header(application.getName()) + "\n"
					+ getPropertiesHtml() + "\n"
					+ getResourcesHtml();
		}

		/**
		 * Only non-null values become rows; bindings show as a bracketed comma list such as
		 * [b1,b2], or none when the list is null or empty.
		 */
		protected String getPropertiesHtml() {
			PropertiesHtmlTable properties = new PropertiesHtmlTable();
			properties.addIfNotNull("Name", application.getName());
			properties.addIfNotNull("Description", application.getDescription());
			properties.addIfNotNull("Owner", application.getOwner());
			properties.addIfNotNull("ID", application.getApplicationId());
			properties.addIfNotNull("Created At", AbstractOperation.formatDate(application.getCreatedAt()));
			properties.addIfNotNull("Global", application.isGlobal());
			properties.addIfNotNull("Master Node", application.getMasterNode());
			properties.addIfNotNull("Security Bindings",
					(application.getSecurityBindings() != null && application.getSecurityBindings().size() > 0) ?
							"[" + application.getSecurityBindings().stream().map(b -> b.toString()).collect(Collectors.joining(",")) + "]" :
							"none");
			return properties.getHtml();
		}

		/**
		 * A missing name or description shows as an empty cell, and a row that fails to be added
		 * is left out while the rest still render.
		 */
		private String getResourcesHtml() {
			ExtendedRowMetaData meta = new ExtendedRowMetaData();
			meta.addColumn("HTTP Method", ExtendedRowMetaData.Align.LEFT);
			meta.addColumn("URI", ExtendedRowMetaData.Align.LEFT);
			meta.addColumn("Name", ExtendedRowMetaData.Align.LEFT);
			meta.addColumn("Description", ExtendedRowMetaData.Align.LEFT);

			RowSet table = new RowSet(meta);

			for(Application.Resource resource : application.getResources()) {
				try {
					table.addToRowSet(new Object[]{
							resource.getMethod(),
							resource.getUrl(),
							resource.getName() != null ? resource.getName() : "",
							resource.getDescription() != null ? resource.getDescription() : ""
					});
				}catch (SQLException e) {
				}
			}

			return SorServletCss.subheader("Resources")
					+ new RowSetHtmlFormatter(SorServletCss.TABLE_LIST_STYLE, SorServletCss.TABLE_LIST_STYLE_ALT).formatHorizontal(table);
		}
	}
}
