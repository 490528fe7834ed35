/*
 * Creates HTTP acceptors and, during initialization, upgrades their stored configurations. init
 * first runs updateAcceptorsProperties, which loads every acceptor bound in the configuration
 * namespace. It adds missing Jetty advanced properties, realms, the Swagger servlet and a chart
 * dataspace rule, and rebinds only the acceptors it changed; then the base init runs. completeInit
 * creates the delegate authentication manager. On the management node it also adds OS and
 * dashboard rules to the acceptor named Default, and if that acceptor is newly created it sets it
 * to auto start, copies web archives into it and registers the Swagger client package.
 */
package com.alvitra.sef.network.http.acceptor;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.java.Utils;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRule;
import com.alvitra.sef.network.http.server.authentication.RealmManager;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationManager;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.network.http.server.config.ServletInfo;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;
import com.alvitra.sef.network.mf.admin.AbstractAcceptorFactory;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryException;
import com.alvitra.sef.network.mf.config.ConfigurationObject;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.utils.Configurator;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class HTTPAcceptorFactory extends AbstractAcceptorFactory {

    /**
     * Resolves to "HTTPAcceptor", the same string that addSupportedTypes registers as the type
     * name, and is handed to the base constructor.
     */
    private static final String HTTP_ACCEPTOR = HTTPAcceptor.class.getSimpleName();

    /**
     * Null until completeInit runs, so getDelegateAuthenticationManager returns null before then;
     * each completeInit call replaces it with a fresh manager.
     */
    private DelegateAuthenticationManager delegateAuthenticationManager;

    /**
     * Base name of both the Swagger client jar looked up under platform/lib and the repository
     * package created from it.
     */
    private static final String SWAGGER_LIB_NAME = "stswagger-client-gen";

    public HTTPAcceptorFactory() {
        super("HTTPAcceptorFactory", HTTP_ACCEPTOR, "/sys/network/acceptors/http");
    }
    @Override
    protected Class getDefaultAcceptorClass() {
        return HTTPAcceptor.class;
    }
    @Override
    public LinkProtocol getAcceptorProtocol() {
        return LinkProtocol.HTTP;
    }

    @Override
    public void init(RuntimeContext runtimeContext) throws FabricException {
        // If this throws, the FabricException propagates and super.init is not called.
        updateAcceptorsProperties(runtimeContext);

        /* Stored acceptor configurations are updated before the base initialization runs. */
        super.init(runtimeContext);
    }

    @Override
    protected void completeInit(RuntimeContext ctx) throws Exception {
        delegateAuthenticationManager = new DelegateAuthenticationManager();
        // Does its work only when the node role is MANAGEMENT_NODE; on other nodes completeInit
        // just creates the manager.
        initNewDefaultAcceptorInMnode(ctx);
    }

    /**
     * <p>Adds the OS and dashboard rules to the Default acceptor's configuration and saves the acceptor. If the
     * Default acceptor was newly created, it is also set to auto start, the Quilt web archives are copied into it
     * and the Swagger client package is created.</p>
     */
    private void initNewDefaultAcceptorInMnode(RuntimeContext ctx) {
        /* This will only execute on the management node. */
        if (ctx.getNodeRole() == FabricNodeRole.MANAGEMENT_NODE) {
            // Uses the same name that getDefaultName returns; null when no such acceptor exists,
            // which skips both steps below.
            HTTPAcceptor defaultHTTPAcceptor = lookupAcceptor("Default");
            /* Try to add OS applications rules to the configuration. */
            if (defaultHTTPAcceptor != null) {
                try {
                    // A failure in adding the rules or in saving is logged with its cause chain
                    // and does not stop the newly-created branch below.
                    HTTPAcceptorApplicationsUtils.addRulesForOsAndDash(defaultHTTPAcceptor.getConfiguration());
                    saveAcceptor(defaultHTTPAcceptor);
                } catch (Exception ex) {
                    Trace.logError(this, "Adding default OS rules to acceptor '" + defaultHTTPAcceptor.getName() +
                                        "' failed. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(ex));
                    Trace.logException(this, ex, true);
                }
            }

            /*
             * For a newly created acceptor, copy the quilt web archives (WAR files) into it.
             */
            if (defaultHTTPAcceptor != null && defaultHTTPAcceptor.isNewlyCreated()) {
                // The acceptor is saved a second time so the auto-start flag is stored; if that
                // save fails only the message is logged, and the WAR copy and Swagger package
                // creation still run.
                defaultHTTPAcceptor.setAutoStart(true);
                try {
                    saveAcceptor(defaultHTTPAcceptor);
                } catch (AcceptorFactoryException ex) {
                    Trace.logError(this, "Saving HTTP acceptor '" + defaultHTTPAcceptor.getName()
                                            + "' configuration failed. Cause: " + ex.getMessage());
                }
                copyQuiltWar(ctx, defaultHTTPAcceptor);
                /* Create the global swagger library package. */
                createSwaggerPackage(ctx);
            }
        }
    }

    /**
     * Copies the whole <root>/web/quilt directory into the acceptor's web archive directory; when
     * the source is missing, nothing happens and nothing is logged.
     */
    private void copyQuiltWar(RuntimeContext ctx, HTTPAcceptor defaultHTTPAcceptor) {
        File srcWarArchivesDir = new File(ctx.getSTRootDir() + "/web/quilt");
        File destWarArchivesDir = new File(defaultHTTPAcceptor.getWebArchiveDir());
        if (srcWarArchivesDir.exists()) {
            try {
                // The destination directory is created first, so copyFileDir is called with an
                // existing target even for a brand-new acceptor.
                FileIOUtils.newFileDir(destWarArchivesDir.getAbsolutePath());
                FileIOUtils.copyFileDir(srcWarArchivesDir, destWarArchivesDir);
                Trace.logInfo(this, "Quilt WARs copied to '" + destWarArchivesDir.getCanonicalFile().getPath() + "'.");
            } catch (Throwable ex) {
                // Any Throwable, errors included, is caught, so a failed copy never interrupts
                // initialization.
                Trace.logException(this, ex, true);
                Trace.logError(this, "Copying Quilt WARs from '" + srcWarArchivesDir.getAbsolutePath() +
                    "' to '" + destWarArchivesDir.getAbsolutePath() + "' failed.");
            }
        }
    }

    /**
     * Registers the jar in three steps: as a repository archive, as a collection package built
     * from the library and jar names, and as a descriptor in the package manifest. A step that
     * throws is only logged and leaves the earlier steps in place.
     */
    private void createSwaggerPackage(RuntimeContext ctx) {
        final String LIB_NAME = SWAGGER_LIB_NAME + ".jar";
        /* Only do this if the library is found. */
        File jarFile = new File(ctx.getSTRootDir() + "/platform/lib", LIB_NAME);

        if (jarFile.exists()) {
            try {
                RepositoryAccessor ra = ctx.getRepositoryAccessor();
                ra.addArchive(jarFile);
                // The fully qualified name is needed because the simple name Package would resolve
                // to java.lang.Package.
                com.alvitra.repository.pkg.Package prj = com.alvitra.repository.pkg.Package.create(
                        PackageType.collection, SWAGGER_LIB_NAME, LIB_NAME);
                ra.addPackage(prj);
                ctx.getPackageManifestManager().addPackage(PackageDescriptor.create(prj, true));
                Trace.logInfo(this, "Swagger Client package created.");
            } catch (Throwable ex) {
                Trace.logException(this, ex, true);
                Trace.logError(this, "Creating Swagger Client package failed.");
            }
        }
    }

    @Override
    public Acceptor createAcceptor(String acceptorName, Class acceptorClass) {
        // Uses equals, not isAssignableFrom, so a subclass of HTTPAcceptor or any other class
        // yields null.
        if (acceptorClass.equals(HTTPAcceptor.class))
            return new HTTPAcceptor(acceptorName);
        return null;
    }

    @Override
    public HTTPAcceptor lookupAcceptor(String acceptorName) {
        // The cast throws ClassCastException if the base lookup returns an acceptor of another
        // class; a null result passes through unchanged.
        return (HTTPAcceptor)super.lookupAcceptor(acceptorName);
    }

    public DelegateAuthenticationManager getDelegateAuthenticationManager() {
        return delegateAuthenticationManager;
    }

    @Override
    protected void addSupportedTypes() {
        addSupportedType("HTTPAcceptor", HTTPAcceptor.class,
                "Core HTTP Acceptor object.");
    }

    /*
     * Gets the default object name for the specified semantic type.
     */
    @Override
    protected String getDefaultName(SemanticType semanticType) {
        // Ignores semanticType, so every type gets "Default", the name that
        // initNewDefaultAcceptorInMnode looks up.
        return "Default";
    }

    /**
     * Each step that changes a configuration sets saveCfgAcceptor, and the acceptor is rebound
     * only when at least one did, so an already-upgraded configuration is not rewritten. The steps
     * only add missing items; the timezone value is the one existing entry they may replace.
     */
    private void updateAcceptorsProperties(RuntimeContext ctx) throws FabricException {
        try {
            Configurator<ConfigurationObject> config = new Configurator<>(namespace);
            for(String acceptorName : config.listBoundNames()) {
                try {
                    boolean saveCfgAcceptor = false;
                    // The cast assumes every object bound in this namespace is an HTTPAcceptor;
                    // any exception for one name, a failed cast included, skips only that acceptor
                    // through the inner catch.
                    HTTPAcceptor acceptor = (HTTPAcceptor)config.loadObject(acceptorName);

                    Properties advancedProps = acceptor.getConfiguration().getAdvancedProperties();
                    // Comparing sizes detects additions because putIfAbsent never replaces a
                    // value: with 10 stored properties and 3 defaults missing, the size goes from
                    // 10 to 13 and the acceptor is marked for saving.
                    int currentSize = advancedProps.size();
                    JettyAdvancedProperties.getDefaultPropertiesInfo().forEach(
                            (property, propInfo) -> advancedProps.putIfAbsent(property,
                                    Objects.toString(propInfo.getValue(), null)));
                    saveCfgAcceptor = advancedProps.size() != currentSize;

                    /* If the value is missing, empty or GMT, set it to the default.  */
                    String timezone = (String) advancedProps.get("jetstream.request.logger.timezone");
                    // The comparison ignores case, so "gmt" and "Gmt" are replaced too, while any
                    // other zone such as "UTC" is kept.
                    if (timezone == null || timezone.equalsIgnoreCase("GMT") || timezone.equalsIgnoreCase("")) {
                        advancedProps.put("jetstream.request.logger.timezone", "LOCAL");
                        saveCfgAcceptor = true;
                    }

                    /* Check for the OData v4 realm and if not found, add it. */
                    RealmInfo oDataRealm = RealmManager.getRealmInfo(acceptor.getConfiguration().getRealms(), "/odata/v4");
                    // Each realm is looked up by its path and, when absent, created with the HTTP
                    // and Admins groups; the groups of an existing realm are not touched.
                    if (oDataRealm == null) {
                        oDataRealm = new RealmInfo("OData", acceptor.getRuntimeContext());
                        oDataRealm.addGroup("HTTP");
                        oDataRealm.addGroup("Admins");
                        acceptor.getConfiguration().getRealms().put("/odata/v4",
                                oDataRealm);
                        saveCfgAcceptor = true;
                    }

                    /* Check for the Swagger v2 realm and if not found, add it. */
                    RealmInfo swaggerRealm = RealmManager.getRealmInfo(acceptor.getConfiguration().getRealms(), "/swagger/v2");
                    if (swaggerRealm == null) {
                        swaggerRealm = new RealmInfo("Swagger", acceptor.getRuntimeContext());
                        swaggerRealm.addGroup("HTTP");
                        swaggerRealm.addGroup("Admins");
                        acceptor.getConfiguration().getRealms().put("/swagger/v2",
                                swaggerRealm);
                        saveCfgAcceptor = true;
                    }

                    /* Add the servlet for swagger */
                    boolean servletFound = acceptor.getConfiguration().getServlets().stream()
                                                    .anyMatch(p -> p.getServletPath().startsWith("/swagger/v2"));
                    if (!servletFound) {
                        acceptor.getConfiguration().getServlets().add(new ServletInfo("/swagger/v2/*", SwaggerServlet.class.getName()));
                        /* configuration changed, set saveCfgAcceptor to true */
                        saveCfgAcceptor = true;
                    }
                    /* Add the Operators group to the /fabric realm if it is missing. */
                    RealmInfo fabricRealm = RealmManager.getRealmInfo(acceptor.getConfiguration().getRealms(), "/fabric");
                    // Unlike the other realms, /fabric is never created here; when it is missing,
                    // this step does nothing.
                    if (fabricRealm != null && !fabricRealm.listGroups().contains("Operators")) {
                        fabricRealm.addGroup("Operators");
                        saveCfgAcceptor = true;
                    }

                    /* Check for the ReactiveCharts realm and if not found, add it. */
                    RealmInfo chartRealm = RealmManager.getRealmInfo(acceptor.getConfiguration().getRealms(), "/chart");
                    // The chart realm also gets the Operators group, which the OData and Swagger
                    // realms do not.
                    if (chartRealm == null) {
                        chartRealm = new RealmInfo("ReactiveCharts", acceptor.getRuntimeContext());
                        chartRealm.addGroup("HTTP");
                        chartRealm.addGroup("Admins");
                        chartRealm.addGroup("Operators");
                        acceptor.getConfiguration().getRealms().put("/chart",
                                chartRealm);
                        saveCfgAcceptor = true;
                    }

                    /* Check if the quilt chart rule exists. If it does not, the rule will be created. */
                    APICustomizerConfiguration customizerConfiguration =
                            acceptor.getConfiguration().getAPICustomizerConfiguration();

                    // With no customizer configuration, the chart rule is not added at all.
                    if (customizerConfiguration != null) {
                        List<AbstractDataspaceRule> dataspaceRules = customizerConfiguration.listDataspaceRules();

                        // A null rule list counts as missing. A rule is recognized only by its
                        // external URI, so one with this URI but another method or function counts
                        // as present and is left as it is.
                        boolean chartRequestRuleMissing =
                                dataspaceRules == null ||
                                        dataspaceRules.stream().noneMatch(rule -> "/chart/{payload}/{cid}".equals(rule.getExternalURI()));

                        if (chartRequestRuleMissing) {
                            DataspaceFunctionRule quiltChartRequestRuleRequest = new DataspaceFunctionRule();
                            quiltChartRequestRuleRequest.setExternalURI("/chart/{payload}/{cid}");
                            quiltChartRequestRuleRequest.setHttpMethod("GET");
                            quiltChartRequestRuleRequest.setResponseFormat("string");
                            quiltChartRequestRuleRequest.setResponseMimeType("application/json");
                            quiltChartRequestRuleRequest.setDataspaceName("TSPACE.qlt$Quilt");
                            quiltChartRequestRuleRequest.setFunctionName("chartGet");

                            Properties chartRequestRuleParameters = new Properties();
                            chartRequestRuleParameters.setProperty("payload", "uri{payload}");
                            chartRequestRuleParameters.setProperty("cid", "uri{cid}");
                            chartRequestRuleParameters.setProperty("args", "url_query{&args}");

                            quiltChartRequestRuleRequest.setParameters(chartRequestRuleParameters);

                            try {
                                customizerConfiguration.addDataspaceRule(quiltChartRequestRuleRequest);
                            } catch (Exception ex) {
                                // A rejected rule is only logged, and saveCfgAcceptor is still set
                                // below, so the acceptor is rebound whether or not the rule was
                                // added.
                                Trace.logException(this, ex, false);
                            }
                            saveCfgAcceptor = true;
                        }
                    }

                    if (saveCfgAcceptor)
                        config.bindObject(acceptorName, acceptor);
                } catch(Exception ex) {
                    /* We still want to go through the rest of the acceptors. */
                }
            }
        } catch(Exception ex) {
            // Reached only when creating the Configurator or listing the bound names fails,
            // because the inner catch swallows each acceptor's own errors; the cause is wrapped
            // together with the factory name.
            throw new FabricException("Initialization of " + factoryName + " failed.", ex);
        }
    }

    public void updateDropBox(RuntimeContext ctx)
        throws FabricException
    {
        try {
            for (String acceptorName : listAcceptors()) {
                /* No per-acceptor update is performed. */
            }
        } catch(Exception ex) {
            // An exception from listAcceptors is logged with its stack trace and not rethrown.
            Trace.logError(this, "Failed to update DropBoxes.");
            Trace.logException(this, ex, true);
        }
    }

}
