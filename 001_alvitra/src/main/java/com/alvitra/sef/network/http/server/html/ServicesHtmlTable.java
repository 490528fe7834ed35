/*
 * Builds the Services admin table, with one row per repository service except those named
 * prototype. Each row shows a link to the service's detail page, its runtime state, autostart
 * flag, invoke mode, event scope and description, plus two groups of Swagger links. The
 * constructor fixes the columns, and init fills the rows from the runtime's repository accessor
 * and service manager, merging the stored configuration with the live descriptor. The nested link
 * classes build their targets through the shared SOR URI registry or a /service/ path, so other
 * pages can point at the same service resources.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.network.http.server.authentication.XSessionAuthenticator;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;

public class ServicesHtmlTable extends AbstractHtmlTable {
    /**
     * Column keys shared by the metadata declared in the constructor and the setColumn calls in
     * init; both sides must use the same constant for a value to land in its column.
     */
    private static String COLUMN_SERVICE_FULL_NAME = "Name";
    private static String COLUMN_STATE = "State";
    private static String COLUMN_INVOKE_METHOD = "Invoke Method";
    private static String COLUMN_EVENT_SCOPE = "Event Scope";
    private static String COLUMN_AUTOSTART = "Autostart";
    private static String COLUMN_DESCRIPTION = "Description";
    private static String COLUMN_SWAGGER = "Swagger.io";
    private static String COLUMN_CUSTOMIZED_SWAGGER = "Customized Swagger.io";

    /**
     * Link whose target is the ServiceHtml page URI that the registry formats for the given
     * service name; the one-argument form shows the name itself as the link text.
     */
    public static class ServiceLink extends LinkToken {
        public ServiceLink(String serviceName) {
            this(serviceName, serviceName);
        }

        public ServiceLink(String serviceName, String serviceDisplayName) {
            super(SorUriRegistry.registry().formatFullUri(ServiceHtml.class, serviceName), serviceDisplayName);
        }
    }

    /**
     * The service image token comes first, then the service link, in that order.
     */
    public static class ServiceImageLink extends ComplexToken {
        public ServiceImageLink(String serviceName) {
            this(serviceName, serviceName);
        }

        public ServiceImageLink(String serviceName, String serviceDisplayName) {
            append(ServiceHtml.SERVICE_IMAGE).append(new ServiceLink(serviceName, serviceDisplayName));
        }
    }

    /**
     * Links to the configuration preview page; the short form labels the link with the name plus
     * .sco, so rest.Orders is shown as rest.Orders.sco.
     */
    public static class ServiceConfigurationLink extends LinkToken {
        public ServiceConfigurationLink(String serviceName) {
            this(serviceName, serviceName + ".sco");
        }

        public ServiceConfigurationLink(String serviceName, String serviceDisplayName) {
            super(
                    SorUriRegistry.registry().formatFullUri(ServiceConfigurationPreviewPage.class, serviceName),
                    serviceDisplayName);
        }
    }

    public static class AbstractServiceSwaggerJsonYamlLink extends DataspacesHtmlTable.SwaggerJsonYamlLink {
        public AbstractServiceSwaggerJsonYamlLink(final String serviceName, final Object formatName) {
            this(serviceName, formatName, false);
        }
        /**
         * The path is /service/ plus the name, with API_CUSTOMIZER_SWAGGER_PREFIX in front when
         * customized is true. The download name is swagger_, the encoded name, a dot and the
         * format. For example, rest.Orders with json and customized false gives
         * /service/rest.Orders and, if encoding leaves the name unchanged,
         * swagger_rest.Orders.json.
         */
        public AbstractServiceSwaggerJsonYamlLink(final String serviceName, final Object formatName, final boolean customized) {
            super((customized ? API_CUSTOMIZER_SWAGGER_PREFIX : "") + "/service/" + serviceName, formatName);
            setDownload("swagger_" + HTTPUtils.htmlEncode(serviceName, false) + "." + formatName);
        }
    }

    public static class ServiceSwaggerJsonLink extends AbstractServiceSwaggerJsonYamlLink {
        public ServiceSwaggerJsonLink(final String serviceName) {
            this(serviceName, false);
        }

        public ServiceSwaggerJsonLink(final String serviceName, boolean customized) {
            super(serviceName, "json", customized);
        }
    }

    public static class ServiceSwaggerYamlLink extends AbstractServiceSwaggerJsonYamlLink {
        public ServiceSwaggerYamlLink(final String serviceName) {
            this(serviceName, false);
        }

        public ServiceSwaggerYamlLink(final String serviceName, boolean customized) {
            super(serviceName, "yaml", customized);
        }
    }

    /**
     * Swagger UI link built on the service's JSON document link, which carries the session token
     * parameter.
     */
    public static class ServiceSwaggerUiLink extends DataspacesHtmlTable.SwaggerUiLink {
        public ServiceSwaggerUiLink(String serviceName, String tokenId) {
            this(serviceName, tokenId, false);
        }

        public ServiceSwaggerUiLink(String serviceName, String tokenId, boolean customized) {
            super(new ServiceSwaggerJsonLink(serviceName, customized).addXSessionTokenParameter(tokenId));
        }
    }

    /**
     * Bundles four links for one service: the JSON and YAML documents, Swagger UI, and a client
     * download built on its own fresh JSON link. Each link carries the same session token and
     * customized flag.
     */
    public static class ServiceSwaggerLinkWithImage extends DataspacesHtmlTable.SwaggerLinkWithImage {
        public ServiceSwaggerLinkWithImage(String serviceName, String tokenId, boolean customized) {
            super(
                    new ServiceSwaggerJsonLink(serviceName, customized).addXSessionTokenParameter(tokenId),
                    new ServiceSwaggerYamlLink(serviceName, customized).addXSessionTokenParameter(tokenId),
                    new ServiceSwaggerUiLink(serviceName, tokenId, customized),
                    new DataspacesHtmlTable.SwaggerClientDownloadLink(
                        new ServiceSwaggerJsonLink(serviceName, customized).addXSessionTokenParameter(tokenId),
                        serviceName));
        }
    }

    /**
     * Declares the columns in this order; init sets row values by column name, so its setColumn
     * calls need not follow this order (Autostart is third here but set late).
     */
    public ServicesHtmlTable() {
        ExtendedRowMetaData meta = new ExtendedRowMetaData();

        meta.addColumn(COLUMN_SERVICE_FULL_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_STATE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_AUTOSTART, ExtendedRowMetaData.Align.CENTER);
        meta.addColumn(COLUMN_INVOKE_METHOD, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_EVENT_SCOPE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_DESCRIPTION, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_SWAGGER, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_CUSTOMIZED_SWAGGER, ExtendedRowMetaData.Align.LEFT);

        table = new RowSet(meta);
    }

    @Override
    public String getTitle() {
        return "Services";
    }

    @Override
    public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
        try {
            RepositoryAccessor repositoryAccessor = runtime.getRepositoryAccessor();

            // Walks every service type, then every service of that type. A listing failure escapes
            // to the outer catches, which log it and leave the table with the rows added so far.
            for (String serviceType : repositoryAccessor.listServiceTypes()) {
                for (String serviceName : repositoryAccessor.listServicesByType(serviceType)) {
                    // Services named prototype, in any letter case, get no row.
                    if(serviceName.equalsIgnoreCase("prototype")) {
                        continue;
                    }
                    // Per-service guard: any failure while loading or building one row is logged
                    // and that service is skipped, so the other rows still appear.
                    try {
                        // The full name joins type and name with a dot, so type rest and name
                        // Orders give rest.Orders; it is the key for the service manager, the
                        // state lookup and every link in the row.
                        String serviceFullName = serviceType + "." + serviceName;

                        ServiceManager serviceManager = runtime.getServiceManager();

                        // The descriptor may be null, in which case the Autostart cell shows n/a.
                        ServiceDescriptor serviceDescriptor = serviceManager.getService(serviceFullName);

                        ServiceConfigurationObject serviceConfig = repositoryAccessor.loadServiceConfiguration(serviceName, serviceType);

                        // Falls back to the full name unless the configuration exists and has a
                        // non-empty display name.
                        String displayName = serviceFullName;

                        if (serviceConfig != null && serviceConfig.getServiceDisplayName() != null
                                && serviceConfig.getServiceDisplayName().length() != 0) {
                            displayName = serviceConfig.getServiceDisplayName();
                        }

                        Token serviceLink = new ServiceImageLink(serviceFullName, displayName);

                        Row row = table.newRow();

                        row.setColumn(COLUMN_SERVICE_FULL_NAME, serviceLink);

                        row.setColumn(COLUMN_STATE, AbstractServiceOperation.getServiceState(serviceManager, serviceFullName));

                        // Without a stored configuration, the invoke mode, description and event
                        // scope cells each show n/a.
                        row.setColumn(COLUMN_INVOKE_METHOD, serviceConfig != null ? serviceConfig.getInvokeMode() : "n/a");

                        row.setColumn(COLUMN_DESCRIPTION, serviceConfig != null ? serviceConfig.getServiceDescription() : "n/a");

                        row.setColumn(COLUMN_EVENT_SCOPE, serviceConfig != null ? serviceConfig.getEventScope() : "n/a");

                        // This cell holds a Boolean when the descriptor exists, otherwise the
                        // string n/a.
                        row.setColumn(COLUMN_AUTOSTART, serviceDescriptor != null ? serviceDescriptor.isAutostart() : "n/a");

                        // Both Swagger cells take the token from getTokenIfAuthenticated, a result
                        // SorHtml also checks for null; the second cell passes customized true, so
                        // its links carry the customizer prefix.
                        row.setColumn(
                                COLUMN_SWAGGER,
                                new ServicesHtmlTable.ServiceSwaggerLinkWithImage(
                                        serviceFullName,
                                        XSessionAuthenticator.getTokenIfAuthenticated(url.getRequest()),
                                        false));

                        row.setColumn(
                                COLUMN_CUSTOMIZED_SWAGGER,
                                new ServicesHtmlTable.ServiceSwaggerLinkWithImage(
                                        serviceFullName,
                                        XSessionAuthenticator.getTokenIfAuthenticated(url.getRequest()),
                                        true));

                        // The row joins the table only after every cell is set, so a failure above
                        // never leaves a partial row.
                        table.addToRowSet(row);
                    } catch (Exception e) {
                        Trace.logException(this, e, false);
                    }
                }
            }
        } catch (RepositoryAccessorException e) {
            Trace.logException(this, e, false);
        } catch (RepositoryException e) {
            Trace.logException(this, e, false);
        }
    }
}
