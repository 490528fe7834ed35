/*
 * Builds a Swagger document for one API-key application. It loads the application through the
 * authorized user's application service and fills host, info and security. Then the dataspace,
 * service and API-customizer builders each extend the document in turn. The application is kept in
 * a field because build(Swagger) reads its resources and hands it to the customizer builders, so
 * build() has to run first. Every delegate gets the same connection, acceptor configuration,
 * client and base path.
 */
package com.alvitra.sef.network.http.server.swagger.apikey;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.sef.network.http.server.swagger.AbstractSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.swagger.apicustomizer.ApiCustomizerDataspaceSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.apicustomizer.ApiCustomizerDataspaceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.apicustomizer.ApiCustomizerFilter;
import com.alvitra.sef.network.http.server.swagger.apicustomizer.ApiCustomizerServiceSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.apicustomizer.ApiCustomizerServiceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceApiDiscover;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspacesAccessList;
import com.alvitra.sef.network.http.server.swagger.service.ServiceApiDiscover;
import com.alvitra.sef.network.http.server.swagger.service.ServiceSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.service.ServiceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.service.ServicesAccessList;
import com.alvitra.sef.network.http.server.uri.UriUtils;
import com.alvitra.sef.security.SecurityManagerException;

import io.swagger.models.Swagger;

import java.util.List;
import java.util.stream.Collectors;

public class ApiKeyApplicationSwaggerBuilder extends AbstractSwaggerBuilder {
    private final String applicationId;
    private final ApiKeyApplicationSwaggerBuilderFactory factory;
    /**
     * Set only by build(). It stays null until then, and build(Swagger) dereferences it.
     */
    private Application application;
    
    public ApiKeyApplicationSwaggerBuilder(final String applicationId, final ApiKeyApplicationSwaggerBuilderFactory factory, final String client) {
        super(client);
        this.applicationId = applicationId;
        this.factory = factory;
    }

    @Override
    public Swagger build() throws SwaggerBuilderException {
        try {
            // The application service is reached by authorizing the user looked up for this
            // connection's user name, so the lookup goes through the user bound to the connection.
            final ApplicationService service = RuntimeContext.getInstance().getHTTPAuthenticationManager()
                    .authorize(connection.getSecurityManager().lookupUser(connection.getUserName()))
                    .getApiKeyServiceFactory().getApplicationService();
            application = service.get(applicationId, true);
            // An unknown id stops the build here with a SwaggerBuilderException instead of
            // producing an empty document.
            if(application == null) {
                throw new SwaggerBuilderException("Specified application doesn't exist.");
            }
        } catch (final SecurityManagerException | FabricConnectionException exception) {
            // Security and fabric failures are rewrapped so callers only handle
            // SwaggerBuilderException, with the original kept as the cause.
            throw new SwaggerBuilderException("Failed to get security manager.", exception);
        }
        
        // setInfo runs before the next two lines, which call getInfo() and overwrite its title and
        // description with the application's name and description.
        final Swagger swagger = new Swagger();
        setHost(swagger);
        setInfo(swagger);
        setSecurity(swagger);
        swagger.getInfo().title("API to Application " + application.getName());
        swagger.getInfo().description(application.getDescription());
        return build(swagger);
    }

    @Override
    public Swagger build(Swagger swagger) throws SwaggerBuilderException {
        // Both access lists come from the application's resources. A null list leaves that kind of
        // API out of the base path and out of the building below.
        final DataspacesAccessList dataspacesAccessList = new DataspaceApiDiscover(connection, application.getResources()).discoverDataspacesAccessList();
        final ServicesAccessList servicesAccessListAccessList = new ServiceApiDiscover(connection, application.getResources()).discoverServicesAccessList();

        // The acceptor-wide customizer configuration is narrowed to the rules that apply to this
        // application.
        final APICustomizerConfiguration apiCustomizerConfiguration = new ApiCustomizerFilter(acceptorConfiguration.getAPICustomizerConfiguration())
                .filterBy(application).getConfiguration();

        // basePath starts null and is extended through UriUtils.buildPrefixForUris. It first takes
        // every customizer rule's external URI, then "/service" when services exist, then "/ds"
        // when dataspaces exist. For example, an application with dataspaces but no services and
        // no rules reaches only the "/ds" call, with null as its first argument.
        String basePath = null;
        final List<AbstractRule> allRules = apiCustomizerConfiguration.listAllRules();
        if(allRules.size() > 0)
            basePath = UriUtils.buildPrefixForUris(allRules.stream().map(rule -> rule.getExternalURI()).collect(Collectors.toList()));
        if(servicesAccessListAccessList != null)
            basePath = UriUtils.buildPrefixForUris(basePath, "/service");
        if(dataspacesAccessList != null)
            basePath = UriUtils.buildPrefixForUris(basePath, "/ds");
        
        // A null result leaves the Swagger object's base path as it was. The delegates below read
        // it back with getBasePath() either way.
        if(basePath != null)
            swagger.setBasePath(basePath);
        
        // Dataspaces are built before services, and each builder returns the Swagger object the
        // next one extends.
        if(dataspacesAccessList != null) {
            // This local factory shadows the field of the same name. this.factory is the one that
            // supplies the servlet.
            final DataspaceSwaggerBuilderFactory factory = new DataspaceSwaggerBuilderFactory();
            factory.setServlet(this.factory.getServlet());
            final DataspaceSwaggerBuilder builder = (DataspaceSwaggerBuilder)factory.create(dataspacesAccessList, client);
            builder.setConnection(connection);
            builder.setAcceptorConfiguration(acceptorConfiguration);
            builder.setBasePath(swagger.getBasePath());
            swagger = builder.build(swagger);
        }

        if(servicesAccessListAccessList != null) {
            final ServiceSwaggerBuilderFactory factory = new ServiceSwaggerBuilderFactory();
            factory.setServlet(this.factory.getServlet());
            final ServiceSwaggerBuilder builder = (ServiceSwaggerBuilder)factory.create(servicesAccessListAccessList, client);
            builder.setConnection(connection);
            builder.setAcceptorConfiguration(acceptorConfiguration);
            builder.setBasePath(swagger.getBasePath());
            swagger = builder.build(swagger);
        }
        
        // The customizer builders start from empty access lists and receive the filtered
        // configuration and the application, so their content comes from the rules. Each runs only
        // when rules of its kind exist.
        if(apiCustomizerConfiguration != null) {
            if(apiCustomizerConfiguration.listDataspaceRules().size() > 0) {
                final ApiCustomizerDataspaceSwaggerBuilderFactory factory = new ApiCustomizerDataspaceSwaggerBuilderFactory();
                factory.setServlet(this.factory.getServlet());
                final ApiCustomizerDataspaceSwaggerBuilder builder = (ApiCustomizerDataspaceSwaggerBuilder)factory.create(new DataspacesAccessList(), client);
                builder.setConnection(connection);
                builder.setAcceptorConfiguration(acceptorConfiguration);
                builder.setBasePath(swagger.getBasePath());
                builder.setApiCustomizerConfiguration(apiCustomizerConfiguration);
                builder.setApplication(application);
                swagger = builder.build(swagger);
            }
            if(apiCustomizerConfiguration.listServiceRules().size() > 0) {
                ApiCustomizerServiceSwaggerBuilderFactory factory = new ApiCustomizerServiceSwaggerBuilderFactory();
                factory.setServlet(this.factory.getServlet());
                final ApiCustomizerServiceSwaggerBuilder builder = factory.create(new ServicesAccessList(), client);
                builder.setConnection(connection);
                builder.setAcceptorConfiguration(acceptorConfiguration);
                builder.setBasePath(swagger.getBasePath());
                builder.setApiCustomizerConfiguration(apiCustomizerConfiguration);
                builder.setApplication(application);
                swagger = builder.build(swagger);
            }
        }
        return swagger;
    }
}
