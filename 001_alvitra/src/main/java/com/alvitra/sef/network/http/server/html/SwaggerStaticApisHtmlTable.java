/*
 * Lists the fixed set of static APIs served alongside the services, each with Swagger JSON, YAML,
 * UI and client download links. The constructor declares two columns, and init adds three rows.
 * Only the DropBox row can be shown inactive, depending on whether DropBox is configured for the
 * acceptor.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.dropbox.DropBoxConfigurator;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class SwaggerStaticApisHtmlTable extends AbstractHtmlTable {
    public static String COLUMN_NAME = "Name";
    public static String COLUMN_SWAGGER = "Swagger.io";

    /**
     * Document link at the API path plus /swagger. plus the format, so /dropbox with json gives
     * /dropbox/swagger.json; a disabled link gets the sor-link-inactive style.
     */
    public static class SwaggerApiJsonYamlLink extends LinkToken {
        public SwaggerApiJsonYamlLink(String apipath, Object formatName) {
            this(apipath, formatName, true);
        }

        public SwaggerApiJsonYamlLink(String apipath, Object formatName, boolean enabled) {
            super(apipath + "/swagger." + formatName, formatName);
            if (!enabled) {
                addStyle("sor-link-inactive");
            }
        }
    }

    public static class SwaggerApiLinkWithImage extends DataspacesHtmlTable.SwaggerLinkWithImage {
        public SwaggerApiLinkWithImage(String apipath, String name) {
            this(apipath, name, true);
        }

        /**
         * The enabled flag reaches the JSON, YAML, UI and download links, but the JSON links
         * nested inside the UI and download links are always built in their default enabled form.
         */
        public SwaggerApiLinkWithImage(String apipath, String name, boolean enabled) {
            super(
                    new SwaggerApiJsonYamlLink(apipath, "json", enabled),
                    new SwaggerApiJsonYamlLink(apipath, "yaml", enabled),
                    new DataspacesHtmlTable.SwaggerUiLink(new SwaggerApiJsonYamlLink(apipath, "json"), enabled),
                    new DataspacesHtmlTable.SwaggerClientDownloadLink(
                            new SwaggerApiJsonYamlLink(apipath, "json"),
                            name,
                            enabled));
        }
    }

    public SwaggerStaticApisHtmlTable() throws Exception {
        ExtendedRowMetaData meta = new ExtendedRowMetaData();

        meta.addColumn(COLUMN_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_SWAGGER, ExtendedRowMetaData.Align.LEFT);

        table = new RowSet(meta);
    }

    @Override
    public String getTitle() {
        return "Swagger Static APIs";
    }

    @Override
    public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
        // Reads the acceptor configuration from a servlet context attribute; the DropBox links are
        // active only when DropBoxConfigurator reports DropBox as configured.
        table.addToRowSet(
            new Object[] {
                "DropBox",
                new SwaggerApiLinkWithImage(
                    "/dropbox",
                    "dropbox",
                    DropBoxConfigurator.isDropBoxConfigured(
                        (HTTPAcceptorConfiguration)url.getRequest().getServletContext().getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE)))
            });

        // These two rows are always enabled.
        table.addToRowSet( new Object[] { "API Key Security", new SwaggerApiLinkWithImage("/security/apikey", "apikey") });

        table.addToRowSet(new Object[] { "Swagger Client Generation", new SwaggerApiLinkWithImage("/swagger/v2/client/gen", "clientgen") });
    }
}
