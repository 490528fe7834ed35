/*
 * Manages web application archives kept in the acceptor's archive directory. Each archive is
 * extracted into a folder of the same base name under the web application directory, the scripts
 * in that folder's sysinit subfolder are run, and the folder is handed to the Jetty deployment
 * manager as an app. Starting the lifecycle first extracts archives through deployAll and then
 * registers a WebAppProvider on the web application directory; once each of its contexts has
 * started, it reports its path to the rewrite observer. deployWar, undeployWar and removeWar stop
 * the running app before changing its files. listWarInfos merges running apps, extracted folders
 * and archive files into one sorted list.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.Trace;
import org.hsqldb.lib.StringComparator;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.jetty.sysint.SysInitScriptExecutorException;
import com.alvitra.sef.network.http.server.jetty.sysint.SysInitScriptsExecutor;
import com.alvitra.sef.network.http.server.jetty.sysint.SysInitScriptsExecutorException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.tools.parser.ParserPositionalException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.PropertiesConfigurationManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlParser;

/** JettyWarDeployer deploy web allication archives (*.war) to webapps directory pickup by jetty HTTP server. */
public class JettyWarDeployer extends AbstractLifeCycle implements WarDeployer {
    /** Web application deployment archive extension. */
    private static final String DEPLOY_ARCH_EXT = ".war";

    /** HTTP acceptor. */
    private HTTPAcceptor acceptor;

    /** Deployment manager. */
    private DeploymentManager deploymentManager;

    /** Web app provider. */
    private WebAppProvider webappProvider;

    /** Deployed flag. */
    private boolean deployed = false;

    /** Rewrite handler observer. */
    private RewriteHandlerObserver rewriteHandlerObserver;

    /**
     * Constructor.
     *
     * @param acceptor HTTP acceptor.
     * @param deploymentManager Deployment manager.
     */
    public JettyWarDeployer(HTTPAcceptor acceptor, DeploymentManager deploymentManager) {
        // The acceptor is the source of every directory used here and of the configuration read in
        // deployAll.
        this.acceptor = acceptor;
        this.deploymentManager = deploymentManager;
    }

    /** {@inheritDoc} */
    @Override
    protected void doStart() throws Exception {
        // Archives are extracted before the provider exists, so its directory already holds the
        // unpacked folders when the deployment manager first asks it for apps.
        deployAll();

        // The provider is subclassed only to hook each created context; the rewrite observer must
        // already be set, because the started hook calls it directly.
        webappProvider = new WebAppProvider() {
            @Override
            protected void doStart() throws Exception {
                super.doStart();
            }

            @Override
            public ContextHandler createContextHandler(App app) throws Exception {
                // The base provider builds the handler; only WebAppContext handlers get the
                // started hook, and any other handler type is returned unchanged.
                ContextHandler handler = super.createContextHandler(app);

                if (handler instanceof WebAppContext context) {
                    context.addLifeCycleListener(new AbstractLifeCycleListener() {
                        @Override
                        public void lifeCycleStarted(LifeCycle event) {
                            // A non-null display name replaces the context path, with a leading
                            // slash added: 'shop' becomes '/shop', while '/shop' is kept. A null
                            // display name leaves the path the provider chose.
                            String contextPath = context.getDisplayName();

                            if (contextPath != null) {
                                if (!contextPath.startsWith("/")) {
                                    contextPath = "/" + contextPath;
                                }

                                context.setContextPath(contextPath);
                            }

                            // For each servlet whose 'aliases' init parameter equals 'true' in any
                            // letter case, an alias check that accepts every path and resource is
                            // added to the whole context.
                            if (context.getServletHandler() != null &&
                                context.getServletHandler().getServlets() != null) {
                                for (ServletHolder holder : context.getServletHandler().getServlets()) {
                                    String aliasesName = holder.getName() + ".servlet.init-param.aliases";
                                    String aliasesValue = holder.getInitParameter("aliases");

                                    if (aliasesValue != null && aliasesValue.equalsIgnoreCase("true")) {
                                        context.addAliasCheck((path, resource) -> true);
                                    }
                                }
                            }

                            // The observer receives the path as adjusted above, which is the same
                            // path detachWebApp later passes when the app is removed.
                            rewriteHandlerObserver.onApplicationDeployed(context.getContextPath());
                        }
                    });
                }

                return handler;
            }
        };

        // The provider watches the web application directory, where extraction writes, not the
        // archive directory. A scan interval of 0 turns off periodic rescans, and WAR extraction
        // is off because the folders are already unpacked.
        webappProvider.setMonitoredDirName(acceptor.getWebApplicationDir());
        webappProvider.setScanInterval(0);
        webappProvider.setExtractWars(false);
        webappProvider.setConfigurationManager(new PropertiesConfigurationManager());
        deploymentManager.addAppProvider(webappProvider);
    }

    /** {@inheritDoc} */
    @Override
    protected void doStop() throws Exception {
        // Undoes the addAppProvider call made in doStart.
        deploymentManager.removeAppProvider(webappProvider);
    }

    /** {@inheritDoc} */
    @Override
    public void deployAll() {
        // Runs at most once per instance. The flag is set only after the loop, so an early return
        // caused by a directory problem leaves it false and a later call tries again.
        if (deployed) {
            return;
        }

        // Both the archive and the target directories are created when missing; if either is still
        // not a directory, the problem is logged and nothing is extracted.
        if (!assureDir(getWarDir())) {
            logError("War location " + getWarDir() + " isn't a directory, deployment is impossible.");

            return;
        }

        if (!assureDir(getWarDeployDir())) {
            logError("Target deployment location " + getWarDeployDir() + " isn't a directory, deployment is " + "impossible.");

            return;
        }

        List<String> wars = listWars();

        for (String war : wars) {
            // The redeploy-on-start property is read again for each archive. When it is false, an
            // archive is extracted only if its folder is missing or is not a directory; for
            // example, 'shop' with an existing folder 'shop' is skipped and logged.
            Boolean deployOnStart = JettyAdvancedProperties.build(acceptor.getConfiguration())
                .getBooleanProperty("jetstream.war.redeploy.on.start");
            // One fixed name is always re-extracted and has its scripts run, whatever the property
            // says.
            if (war.equals("swaggerui")) {
                deployOnStart = true;
            }

            if (!deployOnStart) {
                File warDeployDir = getWarDeployDir(war);
                deployOnStart = !warDeployDir.exists() || !warDeployDir.isDirectory();

                if (!deployOnStart) {
                    logInfo("Doesn't deploy application '{}' on start because '{}' is disabled and " +
                        "application directory already exists.", war, "jetstream.war.redeploy.on.start");
                }
            }

            // Only an IOException from extraction is caught here, so one unreadable archive is
            // logged and the loop moves on to the next. Script failures come back as a list and
            // are not examined here.
            try {
                if (deployOnStart) {
                    deployWarInternal(war);
                    executeSysInitScripts(war);
                }
            }
            catch (IOException exception) {
                Trace.logError(this, "Failed to deploy war '" + war + "'", exception);
            }
        }

        deployed = true;
    }

    /** {@inheritDoc} */
    @Override
    public List<SysInitScriptsExecutorException> deployWar(String warName) throws IOException {
        // The order matters. The running app is stopped before its files are overwritten, the
        // scripts run on the freshly extracted folder, and only then is the app added and started.
        // If extraction throws, the app stays detached.
        checkWarName(warName);
        logInfo("Deploying war '" + warName + "'...");

        detachWebApp(warName);
        deployWarInternal(warName);
        List<SysInitScriptsExecutorException> exceptions = executeSysInitScripts(warName);
        attachWebApp(warName);

        logInfo("War '" + warName + "' deployed.");

        // Script failures are returned to the caller instead of being thrown, so a deployment
        // whose scripts failed still leaves the app started.
        return exceptions;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void undeployWar(String warName) throws IOException {
        // Stops the app and deletes only its extracted folder; the archive stays, so deployWar can
        // extract it again. The exists check turns a partial or failed delete into an IOException.
        checkWarName(warName);
        logInfo("Undeploying war '" + warName + "'...");

        detachWebApp(warName);
        FileIOUtils.deleteFileDir(getWarDeployDir(warName), false);

        if (getWarDeployDir(warName).exists()) {
            throw new IOException("Failed to remove applicaiton dir '" + getWarDeployDir(warName).getName() + "'.");
        }

        logInfo("War '" + warName + "' undeployed.");
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void removeWar(String warName) throws IOException {
        // undeployWar runs first, so the app and its folder are gone before the archive goes.
        // File.delete reports failure only through its return value, which is why existence is
        // checked afterwards.
        checkWarName(warName);
        logInfo("Removing war '" + warName + "'...");

        undeployWar(warName);
        getWarFile(warName).delete();

        if (getWarFile(warName).exists()) {
            throw new IOException("Failed to remove war file '" + getWarFile(warName).getName() + "'.");
        }

        logInfo("War '" + warName + "' removed.");
    }

    /** {@inheritDoc} */
    @Override
    public synchronized File createWar(String warFullName) throws IOException {
        // The suffix test is case-sensitive here, unlike in listWars. '.war' on its own has
        // nothing before the suffix and is rejected as empty.
        if (warFullName == null || !warFullName.endsWith(DEPLOY_ARCH_EXT)) {
            throw new IOException("Invalid war name. Should ends with " + DEPLOY_ARCH_EXT);
        }
        else if (warFullName.length() == DEPLOY_ARCH_EXT.length()) {
            throw new IOException("War name is empty");
        }
        else {
            // The base name is trimmed after the suffix is cut, so ' shop .war' yields 'shop'. The
            // file is created under the trimmed name.
            String warName = warFullName.substring(0, warFullName.length() - DEPLOY_ARCH_EXT.length()).trim();
            checkWarName(warName);

            // A name is refused while either its archive or its extracted folder exists, so an old
            // folder must be undeployed before a new archive of that name can be created.
            if (listWars().contains(warName)) {
                throw new IOException("War file '" + warFullName + "' already exists, remove it first.");
            }

            if (listDeployedWars().contains(warName)) {
                throw new IOException("Application '" + warFullName + "' already deployed, undeploy it first.");
            }

            File warFile = getWarFile(warName);
            // Only an empty file is created; the stream overload fills it, and other callers
            // receive the file to write themselves.
            warFile.createNewFile();

            return warFile;
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void createWar(String warFullName, byte[] content) throws IOException {
        // Wraps the bytes so that both content overloads share one validation and copy path.
        createWar(warFullName, new ByteArrayInputStream(content));
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void createWar(String warFullName, InputStream inputStream) throws IOException {
        logInfo("Creating war '" + warFullName + "'...");

        // Validation and file creation happen before any byte is read, so a rejected name consumes
        // nothing from the stream.
        File warFile = createWar(warFullName);
        copyStream(inputStream, new FileOutputStream(warFile));

        logInfo("War '" + warFullName + "' created.");
    }

    /** {@inheritDoc} */
    @Override
    public List<String> listWars() {
        List<String> wars = new ArrayList<>();
        // The filter is used only to collect names; the array returned by listFiles is discarded.
        // The suffix match ignores case and is cut by length, so 'Shop.WAR' gives 'Shop'.
        getWarDir().listFiles((File pathname) -> {
            if (pathname.isFile() && (pathname.getName().toLowerCase().endsWith(DEPLOY_ARCH_EXT))) {
                wars.add(pathname.getName().substring(0, pathname.getName().length() - DEPLOY_ARCH_EXT.length()));

                return true;
            }

            return false;
        });

        return wars;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized List<String> listDeployedWars() {
        List<String> deployedWars = new ArrayList<>();
        // Every subdirectory counts as deployed, whether or not an archive matches it.
        getWarDeployDir().listFiles((File pathname) -> {
            if (pathname.isDirectory()) {
                deployedWars.add(pathname.getName());
            }

            return true;
        });

        return deployedWars;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized List<WarInfo> listWarInfos() {
        // Entries come from three sources in turn: apps known to the deployment manager, then
        // leftover extracted folders, then leftover archives. Each match is removed from the
        // working lists, so a name is reported only by the first source that has it.
        List<String> wars = listWars();
        List<String> deployedWars = listDeployedWars();
        List<WarInfo> infos = new ArrayList<>();

        for (App app : deploymentManager.getApps()) {
            try {
                ContextHandler context = app.getContextHandler();

                if (context == null) {
                    continue;
                }

                // Both names start as the file name of the context's base resource, which is the
                // extracted folder. For folder 'shop' with 'shop.war' present, both stay 'shop'.
                String warName = context.getBaseResource().getFile().getName();
                String warDeployName = context.getBaseResource().getFile().getName();

                // List.remove returns false when the name is absent, so an app whose folder has no
                // archive gets a null war name, and the same rule applies to the directory.
                if (!deployedWars.remove(warName)) {
                    warDeployName = null;
                }

                if (!wars.remove(warName)) {
                    warName = null;
                }

                // The description starts as a placeholder and is replaced below only for
                // WebAppContext handlers, either with the web.xml description element or with a
                // marker naming the missing part.
                WarInfo info = new WarInfo(warName);
                info.setUrl(context.getContextPath());
                info.setWebAppDirectory(warDeployName);
                info.setWelcomeFiles(context.getWelcomeFiles());
                info.setDescription("[not specified]");

                if (context instanceof WebAppContext) {
                    WebAppContext webAppContext = (WebAppContext)app.getContextHandler();

                    if (webAppContext.getMetaData() != null) {
                        if (webAppContext.getMetaData().getWebXml() != null) {
                            if (webAppContext.getMetaData().getWebXml().getRoot() != null) {
                                XmlParser.Node node = webAppContext.getMetaData().getWebXml().getRoot().get("description");

                                if (node != null) {
                                    info.setDescription(node.toString(false, true));
                                }
                            }
                            else {
                                info.setDescription("[invalid web.xml]");
                            }
                        }
                        else {
                            info.setDescription("[missing web.xml]");
                        }
                    }
                    else {
                        info.setDescription("[missing metadata]");
                    }
                }

                infos.add(info);
            }
            catch (Exception exception) {
                // A failure for one app, for example a context without a base resource, is logged
                // and only that app is left out of the list.
                Trace.logException(this, exception, true);
            }
        }

        // Folders with no running app get a null URL; their war name stays set only if a matching
        // archive is still unclaimed.
        for (String deployedWar : deployedWars) {
            String warName = deployedWar;

            if (!wars.remove(warName)) {
                warName = null;
            }

            WarInfo info = new WarInfo(warName);
            info.setUrl(null);
            info.setWebAppDirectory(deployedWar);

            infos.add(info);
        }

        // Archives that were never extracted get neither a URL nor a directory.
        for (String warName : wars) {
            WarInfo info = new WarInfo(warName);
            info.setUrl(null);
            info.setWebAppDirectory(null);

            infos.add(info);
        }

        infos.sort((i1, i2) -> new StringComparator().compare(i1.getWarName(), i2.getWarName()));

        return infos;
    }

    /**
     * Deploy war file <code>warName</code>.
     *
     * @param warName War name.
     * @throws IOException In case of exception running deployment.
     */
    private void deployWarInternal(String warName) throws IOException {
        // Extraction is incremental: it writes into the existing folder and never deletes files
        // that the archive no longer contains.
        logInfo("Copying war '" + warName + "' to webapps directory and extracting...");

        ZipFile warZipFile = null;
        File warFile = getWarFile(warName);
        File deployDir = getWarDeployDir(warName);

        // If the target folder is a symbolic link, the method returns without error, so the linked
        // content is used as it is and the ext folders are not copied.
        if (isAliased(deployDir)) {
            logInfo("Webapp directory '" + deployDir + "' is alias, don't deploy application '" + warName + "'.");

            return;
        }

        try {
            if (!assureDir(deployDir)) {
                throw new IOException("Can't reach deployment dir " + deployDir);
            }

            warZipFile = new ZipFile(warFile);

            Enumeration<? extends ZipEntry> entries = warZipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry warZipEntry = entries.nextElement();
                String warZipEntryName = warZipEntry.getName();

                // On systems whose separator is '/', backslashes in entry names are converted, so
                // 'WEB-INF\web.xml' lands at 'WEB-INF/web.xml' rather than as one oddly named
                // file.
                if (File.separatorChar == '/') {
                    warZipEntryName = warZipEntryName.replace('\\', File.separatorChar);
                }

                File outFile = new File(deployDir, warZipEntryName);

                // Skip entries that would be extracted outside the deployment directory
                if (!outFile.toPath().toAbsolutePath().normalize()
                    .startsWith(deployDir.toPath().toAbsolutePath().normalize())) {
                    // For example, the entry '../x.jsp' normalizes to a sibling of the folder and
                    // is dropped without a log message.
                    continue;
                }

                // An entry whose target path is itself a symbolic link is skipped rather than
                // written through.
                if (isAliased(outFile)) {
                    continue;
                }

                if (warZipEntry.isDirectory()) {
                    outFile.mkdirs();
                }
                else {
                    OutputStream os = null;
                    InputStream is = null;
                    File parentFile = outFile.getParentFile();

                    // Parent folders are created for each file because an archive may list a file
                    // before its directory entry, or may have no directory entry at all.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    // An existing file that is as new as the entry or newer is kept; an entry time
                    // of T against a file time of T means skip.
                    if (outFile.exists()) {
                        if (outFile.lastModified() >= warZipEntry.getTime()) {
                            continue;
                        }
                    }

                    try {
                        os = new FileOutputStream(outFile);
                        is = warZipFile.getInputStream(warZipEntry);
                        copyStream(is, os);
                        // Stamping the file with the entry's time makes the check above compare
                        // like with like on the next run, so re-extracting an unchanged archive
                        // rewrites nothing.
                        outFile.setLastModified(warZipEntry.getTime());
                    }
                    catch (IOException exception) {
                        logError("Problem in extracting " + warZipEntryName + ".", exception);

                        // The rethrown exception reaches the outer IOException catch, which logs
                        // again and rethrows it to the caller.
                        throw exception;
                    }
                    finally {
                        try {
                            if (os != null) {
                                os.close();
                            }
                        }
                        catch (Exception exception) {
                            // ignore
                        }

                        try {
                            if (is != null) {
                                is.close();
                            }
                        }
                        catch (Exception exception) {
                            // ignore
                        }
                    }
                }
            }
        }
        catch (ZipException exception) {
            // ZipException is a subclass of IOException, so this catch must come before the
            // general one. Only its message is kept in the new IOException.
            logError("Invalid .war format.", exception);

            throw new IOException(exception.getMessage());
        }
        catch (IOException exception) {
            logError("Can't read " + warFile + ".", exception);

            throw exception;
        }
        finally {
            try {
                if (warZipFile != null) {
                    warZipFile.close();
                }
            }
            catch (Exception exception) {
                // ignore
            }
        }

        // Reached only after extraction has finished without error; the ext/sys and ext/usr
        // subfolders are then mirrored into the HTML directory.
        copyExtSysUsr(warName);

        logInfo("War '" + warName + "' copied and extracted.");
    }

    /**
     * Validate is a path <code>file</code> a symbolic link.
     *
     * @param file Path.
     * @return True if the path is a symbolic link.
     */
    private boolean isAliased(File file) {
        // Checks the path itself without following it; a path that does not exist gives false.
        return Files.isSymbolicLink(file.toPath());
    }

    /**
     * Validate that a war name <code>warName</code> is a single file name without directory parts.
     *
     * @param warName War name.
     * @throws IOException If the name is not a single file name.
     */
    private static void checkWarName(String warName) throws IOException {
        // new File(name).getName() equals the name only when the name has no separator, so 'a/b'
        // yields 'b' and is rejected. '.' and '..' pass that test, which is why they are refused
        // explicitly.
        if (warName == null || warName.isEmpty() || warName.equals(".") || warName.equals("..") ||
            !new File(warName).getName().equals(warName)) {
            throw new IOException("Invalid war name '" + warName + "'.");
        }
    }

    /**
     * Start web application deployed to webapps directory <code>warName</code>.
     *
     * @param warName War name.
     * @throws IOException If application cannot be attached.
     */
    private void attachWebApp(String warName) throws IOException {
        try {
            logInfo("Starting webapp '" + warName + "'...");

            // The origin id is the folder's canonical path, the same key detachWebApp looks up, so
            // attach and detach pair on that path. The goal 'started' drives the app through
            // deployment to running.
            App app = new App(deploymentManager, webappProvider, getWarDeployDir(warName).getCanonicalPath());
            deploymentManager.addApp(app);
            deploymentManager.requestAppGoal(app.getOriginId(), "started");

            logInfo("Webapp '" + warName + "' started.");
        }
        catch (Exception exception) {
            logError("Starting of a web app " + warName + " failed.", exception);

            // Any failure, checked or not, is rethrown as an IOException that carries only the
            // message.
            throw new IOException(exception.getMessage());
        }
    }

    /**
     * Stop web application deployed to webapps directory <code>warName</code>.
     *
     * @param warName War name.
     * @throws IOException If application cannot be deattached.
     */
    private void detachWebApp(String warName) throws IOException {
        logInfo("Stopping webapp '" + warName + "'...");

        // The canonical path must match the origin id given in attachWebApp; an app registered
        // under a different form of the path is not found.
        App app = deploymentManager.getAppByOriginId(getWarDeployDir(warName).getCanonicalPath());

        if (app != null) {
            // The app is first driven to 'undeployed' and then dropped from the manager, after
            // which the rewrite rules for its context path are removed.
            deploymentManager.requestAppGoal(app, "undeployed");
            deploymentManager.removeApp(app);
            rewriteHandlerObserver.onApplicationDestroyed(app.getContextPath());

            logInfo("Webapp '" + warName + "' stopped.");
        }
        else {
            // Stopping an app that is not running is not an error, so deployWar and undeployWar
            // also work for folders that were never attached.
            logInfo("Webapp '" + warName + "' not started.");
        }
    }

    /**
     * Getter for attribute 'The name of the war archives location'.
     *
     * @return The name of the war archives location.
     */
    private File getWarDir() {
        // A new File is built on every call, so a changed acceptor setting takes effect at once.
        return new File(acceptor.getWebArchiveDir());
    }

    /**
     * Getter for attribute 'The name of the war archive file for given web application'.
     *
     * @param warName Web application.
     * @return The name of the war archive file for given web application.
     */
    private File getWarFile(String warName) {
        return new File(getWarDir(), warName + DEPLOY_ARCH_EXT);
    }

    /**
     * Getter for attribute 'The name of the application deployment root location.'.
     *
     * @return The name of the application deployment root location.
     */
    private File getWarDeployDir() {
        return new File(acceptor.getWebApplicationDir());
    }

    /**
     * Getter for attribute 'The name of the application deployment root location for the given web application.'.
     *
     * @param warName Web application.
     * @return The name of the application deployment root location for the given web application.
     */
    private File getWarDeployDir(String warName) {
        return new File(getWarDeployDir(), warName);
    }

    /**
     * Ensure that 'fileDir' exists or makes it as a directory.
     *
     * @param fileDir Directory to verify exists or create as a directory.
     * @return True if 'fileDir' is a directory afterwards.
     */
    private boolean assureDir(File fileDir) {
        // The result of mkdirs is ignored; isDirectory decides instead, so an existing regular
        // file at that path gives false.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        return fileDir.isDirectory();
    }

    /**
     * Copy data from {@link InputStream} is to {@link OutputStream} os.
     *
     * @param is Input stream.
     * @param os Output stream.
     * @exception IOException In case of any problem.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        HTTPUtils.copyStream(is, os);
    }

    /**
     * Method run war init scripts
     *
     * @param warName War name to run init script for.
     */
    private List<SysInitScriptsExecutorException> executeSysInitScripts(String warName) {
        // Both interrupt flags are false, so the executor is configured to go on past a failing
        // statement and past a failing script.
        String sysinitPath = "/sysinit/";
        boolean interruptScriptOnFail = false;
        boolean interruptExecutionOnFail = false;

        List<SysInitScriptsExecutorException> exceptions = new ArrayList<SysInitScriptsExecutorException>();

        logInfo("Web application '{}' executing scripts from path {}, interruptScriptOnFail: {}, " +
            "interruptExecutionOnFail: {}", warName, sysinitPath, interruptScriptOnFail, interruptExecutionOnFail);

        // It is going to check the sysInitPath in each web application folder
        String sysinitAbsolutePath = getWarDeployDir(warName).getAbsolutePath() + sysinitPath;
        SysInitScriptsExecutor executor = new SysInitScriptsExecutor(sysinitAbsolutePath, warName);
        executor.setInterruptScriptOnFail(interruptScriptOnFail);
        executor.setInterruptExecutorOnFail(interruptExecutionOnFail);

        try {
            // Execute synchronously SysInit scripts in the current thread.
            exceptions = executor.execute();
        }
        catch (SysInitScriptsExecutorException exception) {
            // An executor-level failure goes into the same list instead of propagating, so callers
            // see every kind of failure in one place.
            exceptions.add(exception);
        }

        // Each failure is written as a multi-line report that starts with the resource name and,
        // for script errors, adds the statement line and its text.
        if (exceptions.size() > 0) {
            Trace.logError(this, "Web application '{}' initialization failed: ", warName);

            for (SysInitScriptsExecutorException exception : exceptions) {
                StringBuilder builder = new StringBuilder();
                builder.append('\n').append("Resource ").append(exception.getResourceName());
                Throwable cause = exception.getCause();

                if (cause instanceof SysInitScriptExecutorException) {
                    builder.append("\nin statement" + "(line ").append(((ParserPositionalException)cause).getLineNumber()).append(")");
                    builder.append("\n").append(((ParserPositionalException)cause).getLine());

                    if (cause.getCause() instanceof ParserPositionalException) {
                        if (((ParserPositionalException)cause.getCause()).getLineNumber() > 0) {
                            builder.append("\n  in line number ").append(((ParserPositionalException)cause.getCause())
                                .getLineNumber());
                            builder.append("\n   ").append(((ParserPositionalException)cause.getCause()).getLine());
                            builder.append("\n   ");

                            // The caret is placed under the failing column: position 5 gives four
                            // spaces and then '^'.
                            for (int i = 0; i < ((ParserPositionalException)cause.getCause()).getPositionInLine() - 1; i++) {
                                builder.append(" ");
                            }

                            builder.append("^");
                        }

                        builder.append("\n   cause: ").append(((ParserPositionalException)cause.getCause())
                            .getErrorMessage());
                    }
                    else {
                        // A script error without a positional inner cause shows the inner message,
                        // or 'null' if there is none, and the full trace is logged.
                        builder.append("\n cause: ").append(cause.getCause() != null ?
                            cause.getCause().getMessage() : null);
                        Trace.logException(this, cause.getCause(), true);
                    }
                }
                else {
                    // Any other cause is reported by its message and its full trace.
                    builder.append("\n cause: ").append(cause.getMessage());
                    Trace.logException(this, cause, true);
                }

                Trace.logError(this, builder.toString());
            }
        }

        return exceptions;
    }

    /**
     * Copy "/ext/sys/ and /ext/usr/" folders to JetStream Server "/html" folder
     *
     * @param warName War name to run copy folders for.
     */
    private void copyExtSysUsr(String warName) {
        // Each subfolder is copied on its own, so a missing one is skipped without affecting the
        // other.
        copyExtSysUsr(warName, "/ext/sys");
        copyExtSysUsr(warName, "/ext/usr");
    }

    /**
     * Copy some directory from JetStream Server deployment directory to JetStream Server HTML directory
     *
     * @param warName War name to run copy folders for.
     * @param path Path to copy to using path in the JetStream Server deployement directory.
     */
    private void copyExtSysUsr(String warName, String path) {
        // The child path begins with '/', yet File(parent, child) still resolves it under the
        // parent, so folder 'shop' gives 'shop/ext/sys'. The target uses the same relative path
        // under the HTML directory.
        File sourcePath = new File(getWarDeployDir(warName), path);

        if (sourcePath.exists()) {
            File targetPath = new File(acceptor.getHtmlDir(), path);

            try {
                FileIOUtils.copyFileDir(sourcePath, targetPath);
            }
            catch (UtilitiesException exception) {
                // A copy failure is logged and not thrown, so the deployment still counts as
                // extracted.
                Trace.logError(this, "Failed to copy '" + sourcePath + "' to '" + targetPath + "'.");
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Log information message.
     *
     * @param message Message.
     * @param args Arguments.
     */
    private void logInfo(String message, Object... args) {
        // The arguments are passed to Trace together with the message; calls in deployAll and
        // executeSysInitScripts use '{}' markers for them.
        Trace.logInfo(this, message, args);
    }

    /**
     * Log error message.
     *
     * @param message Message.
     * @param exception Exception to log, may be null.
     */
    private void logError(String message, Exception exception) {
        // With a null exception only the message is logged.
        Trace.logError(this, message);

        if (exception != null) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Log error message.
     *
     * @param message Message.
     */
    private void logError(String message) {
        logError(message, null);
    }

    /**
     * Must be called before the provider starts contexts or any app is detached, because both
     * paths call the observer.
     */
    public void setRewriteHandlerObserver(RewriteHandlerObserver rewriteHandlerObserver) {
        this.rewriteHandlerObserver = rewriteHandlerObserver;
    }
}
