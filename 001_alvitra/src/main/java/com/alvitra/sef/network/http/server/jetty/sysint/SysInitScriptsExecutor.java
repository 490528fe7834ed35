package com.alvitra.sef.network.http.server.jetty.sysint;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.dispatcher.EventTriggerActionHelper;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

/**
 * The class SysInitScriptsExecutor is responsible for executing of system initialization scripts.
 * The scripts and their stetements are executed in alphabetical order and each one after another.
 * If a statement fails (interruptScriptOnFail = false) the execution will continue on next statement.
 * If any script fails (interruptExecutorOnFail = true) the execution interrupted on this script.
 * <p/>
 */
public class SysInitScriptsExecutor extends EventTriggerActionHelper
{
    public interface ResourcesProvider {

        /** @return all available resources */
        Collection<String> listResources();

        /** Get resource content.
         *
         * @param resourceName - resource name
         * @return resource content as text
         * @throws SysInitScriptsExecutorException - on resource retrieval errors
         */
        String getResourceContent(String resourceName) throws SysInitScriptsExecutorException;

    }

    public static class ResourcesProviderFromContext implements ResourcesProvider {

        private final ServletContext context;
        private final String path;

        ResourcesProviderFromContext(ServletContext context, String path) {
            this.context = context;
            this.path = path;
        }

        /** @return all available resources */
        public Collection<String> listResources() {
            // getResourcePaths returns null when nothing lies under path; an empty list is
            // returned instead.
            Set<String> scripts = context.getResourcePaths(path);
            // no resources under the path
            if (scripts == null)
                return new ArrayList<>();
            // Sorting fixes the run order: scripts execute in lexical path order.
            return scripts.stream()
                    .sorted()
                    .collect(Collectors.toList());
        }

        /** Get resource content.
         *
         * @param resourcePath - resource name
         * @return resource content as text
         * @throws SysInitScriptsExecutorException - on resource retrieval errors
         */
        public String getResourceContent(String resourcePath) throws SysInitScriptsExecutorException {
            String content = null;
            // A resource with no stream or an IOException yields null content.
            try (InputStream inputStream = context.getResourceAsStream(resourcePath)) {
                content = new String(FileIOUtils.getStreamContent(inputStream, -1));
            } catch (UtilitiesException exception) {
                throw new SysInitScriptsExecutorException(resourcePath, exception);
            } catch (IOException ex) {
                // skip
            }
            return content;
        }

    }

    public static class ResourcesProviderByAbsolutePath implements ResourcesProvider {

        private final String absolutePath;

        ResourcesProviderByAbsolutePath(String absolutePath) {
            this.absolutePath = absolutePath;
        }

        /** @return all available resources */
        public Collection<String> listResources() {
            // A missing path, or one that is not a directory, gives an empty list, so nothing
            // runs.
            if (!new File(absolutePath).exists() || !new File(absolutePath).isDirectory())
                return new ArrayList<>();
            String[] files = new File(absolutePath).list();
            // File.list can return null on an I/O error even after the directory check.
            if (files == null) files = new String[0];
            return Arrays.asList(files)
                    .stream()
                    .sorted()
                    .collect(Collectors.toList());
        }

        /** Get resource content.
         *
         * @param resourceName - resource name
         * @return resource content as text
         * @throws SysInitScriptsExecutorException - on resource retrieval errors
         */
        public String getResourceContent(String resourceName) throws SysInitScriptsExecutorException {
            try {
                return new String(FileIOUtils.getFile(absolutePath, resourceName));
            } catch (UtilitiesException exception) {
                throw new SysInitScriptsExecutorException(resourceName, exception);
            }
        }

    }

    /**
     * Provider of resources
     */
    private ResourcesProvider resourcesProvider;

    /**
     * Flag if at statement fail should immediate scripts process interruption
     */
    private boolean interruptScriptOnFail = true;

    /**
     * Flag if at script fail should immediate scripts processing interruption
     */
    private boolean interruptExecutorOnFail = true;

    private String applicationName;

    private FabricConnection connection;

    public SysInitScriptsExecutor(String absolutePath, String applicationName) {
        this.resourcesProvider = new ResourcesProviderByAbsolutePath(absolutePath);
        this.applicationName = applicationName;
    }

    /**
     * Constructor.
     *
     * @param context - servlet context
     * @param path    - path used to retrieve resources
     */
    public SysInitScriptsExecutor(final ServletContext context, final String path) {
        this(context, path, null);
    }

    /**
     * A supplied connection skips the lazy lookup in initConnection.
     */
    SysInitScriptsExecutor(final ServletContext context, final String path, FabricConnection connection) {
        this.resourcesProvider = new ResourcesProviderFromContext(context, path);
        this.applicationName = context.getContextPath();
        this.connection = connection;
    }

    /**
     * @param interruptScriptOnFail - if at statement fail should immediate script process interruption.
     */
    public void setInterruptScriptOnFail(final boolean interruptScriptOnFail) {
        this.interruptScriptOnFail = interruptScriptOnFail;
    }

    /**
     * @param interruptExecutorOnFail - if at script fail should immediate scripts processing interruption.
     */
    public void setInterruptExecutorOnFail(final boolean interruptExecutorOnFail) {
        this.interruptExecutorOnFail = interruptExecutorOnFail;
    }

    /**
     * @return list of error exceptions which occur at statements execution.
     * @throws SysInitScriptsExecutorException
     */
    public List<SysInitScriptsExecutorException> execute() throws SysInitScriptsExecutorException
    {
        final List<SysInitScriptsExecutorException> result = new ArrayList<SysInitScriptsExecutorException>();
        Collection<String> scripts = resourcesProvider.listResources();
        for (String resource : scripts) {
            Trace.logInfo(this, "Web application '{}' executing script from resource {}", applicationName, resource);
            try {
                String script = resourcesProvider.getResourceContent(resource);
                List<SysInitScriptExecutorException> result1 = execute(script);
                // Each statement error is wrapped with its resource name so callers can tell which
                // script failed.
                result.addAll(result1.stream().map(e -> new SysInitScriptsExecutorException(resource, e)).collect(Collectors.toList()));
                // With interruptExecutorOnFail, collected statement errors stop later scripts
                // without throwing.
                if (interruptExecutorOnFail && (result1.size() > 0)) break;
            } catch (Exception exception) {
                Exception exception1 = new SysInitScriptsExecutorException(resource, exception);
                // Read and session failures are thrown here at once, but only when
                // interruptExecutorOnFail is set.
                if (interruptExecutorOnFail) throw ((SysInitScriptsExecutorException)exception1);
                result.add((SysInitScriptsExecutorException)exception1);
            }
        }
        return result;
    }

    private void initConnection() {
        // The connection is looked up once from the runtime context and reused for all scripts.
        if (connection != null) return;
        super.init(AbstractRuntimeFactory.getContext());
        connection = super.getConnection();
    }

    private List<SysInitScriptExecutorException> execute(final String script) throws SysInitScriptExecutorException {
        initConnection();
        SLSession slSession = null;
        try {
            // A new SL session is made for each script and always closed in finally, even when a
            // statement throws.
            slSession = connection.createSLSession();
            SysInitScriptExecutor executor = new SysInitScriptExecutor(slSession);
            executor.setInterruptOnFail(interruptScriptOnFail);
            return executor.execute(new SysInitScriptReader(script));
        } catch (FabricConnectionException | SLSessionException exception) {
            // Session setup failures are given as one statement error so the caller handles them
            // the same way.
            throw new SysInitScriptExecutorException("Failed to create slang session.", exception);
        } finally {
            if (slSession != null) {
                slSession.close();
            }
        }
    }
}
