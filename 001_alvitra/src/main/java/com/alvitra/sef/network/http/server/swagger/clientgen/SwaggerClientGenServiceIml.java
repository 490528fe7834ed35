/*
 * Fetches or receives a Swagger definition, runs it through a generator class loaded by name at
 * run time, and streams the generated client back as a zip download. generateFromUrl downloads the
 * definition over HTTP, passing on either a session token or the caller's basic credentials. The
 * multipart generateFromDefinition reads it from an uploaded file. Both then feed the private
 * generateFromDefinition. That method creates a per-request temp directory, generates into it,
 * zips the result next to the generated directory, writes the zip to the response and deletes the
 * temp directory in a finally block. Failures surface as JAX-RS ClientErrorException (400) or
 * ServerErrorException (500).
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import com.alvitra.Trace;
import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.NVPair;
import com.alvitra.lib.http.SSLContextFactory;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.ZipUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;

public class SwaggerClientGenServiceIml implements SwaggerClientGenService {

    /**
     * Injected acceptor settings. They supply the default host and SSL flag for relative URLs, the
     * multipart limits and the temp directory property, so the setter must run before any request
     * is served.
     */
    private HTTPAcceptorConfiguration httpAcceptorConfiguration;

    public void setHttpAcceptorConfiguration(HTTPAcceptorConfiguration httpAcceptorConfiguration) {
        this.httpAcceptorConfiguration = httpAcceptorConfiguration;
    }

    @Override
    public void generateFromUrl(String url, String language, String properties, HttpServletRequest request, HttpServletResponse response) {
        String newurl = url;
        String scheme = "http";
        String host = null;
        int port = 80;
        int pos = newurl.indexOf("://");
        if (pos != -1) {
            scheme = newurl.substring(0, pos);
            newurl = newurl.substring(pos + 3);
        }
        pos = newurl.indexOf("/");
        // With no slash, the whole remainder is the host and the path becomes empty.
        if (pos == -1) pos = newurl.length();
        if (pos > 0) {
            host = newurl.substring(0, pos);
            newurl = newurl.substring(pos);
        } else {
            host = httpAcceptorConfiguration.getResolvedUrlWithoutSchema();
            scheme = httpAcceptorConfiguration.getEnableSSL() ? "https" : "http";
        }
        // Default ports are chosen only after the scheme is final, so a relative URL on an SSL
        // acceptor gets 443.
        if (scheme.equals("https")) port = 443;
        pos = host.indexOf(":");
        if (pos != -1) {
            port = Integer.valueOf(host.substring(pos + 1));
            host = host.substring(0, pos);
        }
        String definition = null;


        try {
            HTTPClient client = new HTTPClient(scheme, host, port);
            if (scheme.equals("https")) {
                try {
                    SSLContextFactory sslContextFactory = new SSLContextFactory();
                    sslContextFactory.trustAllCertificates();
                    client.setSSLContextFactory(sslContextFactory);
                } catch (Exception exception) {
                    Trace.logException(this, exception, true);
                }
            }
            NVPair[] headers = null;
            // The token is recognised only when "?h=" follows at least one path character, because
            // the check is pos1 > 0. For "/x?h=abc" the query becomes "/x?x-session-token="
            // followed by the decoded text.
            int pos1 = newurl.indexOf("?h=");
            boolean authenticated = false;
            if (pos1 > 0) {
                try {
                    // the "h" parameter carries a Base64 encoded session token
                    newurl = newurl.substring(0, pos1 + 1) + "x-session-token=" + new String(Base64.decode(newurl.substring(pos1 + 3)));
                    // In the token case only the caller's User-Agent is forwarded as a header. The
                    // basic-credentials branch sends no headers.
                    headers = new NVPair[]{new NVPair("User-Agent", request.getHeader("User-Agent"))};
                    authenticated = true;
                } catch (Exception exception) {
                    Trace.logException(this, exception, true);
                    throw new ServerErrorException("Failed to encode x-session-token.", Response.Status.INTERNAL_SERVER_ERROR, exception);
                }
            } else {
                HTTPCredentials httpCredentials = (HTTPCredentials) request.getAttribute(HTTPCredentials.ATTRIBUTE);

                // Basic credentials are not sent as a header. They are appended as an
                // "Authorization" query parameter holding Base64 of "user:wrappedPassword", joined
                // with "&" or "?" depending on whether the path already has a query.
                if (httpCredentials != null && "basic".equalsIgnoreCase(request.getAuthType())) {
                    String password = HTTPCredentials.wrapCredentials(httpCredentials.getCredentials());
                    if (newurl.indexOf("?") != -1) newurl = newurl + "&";
                    else newurl = newurl + "?";
                    newurl = newurl + "Authorization=basic " + Base64.encodeBytes((httpCredentials.getUserName() + ":" + password).getBytes());

                    authenticated = true;
                }
                if (!authenticated) {
                    Trace.logInfo(this, "WARNING: using anonymous authentication to get swagger URL '" + newurl + "'.");
                }
            }

            HTTPClientResponse clientResponse = client.Get(newurl, (String) null, headers);

            byte[] data = clientResponse.getData();
            // Any status other than 200, redirects included, becomes a 400 carrying the response
            // body as its cause. The anonymous hint is logged only when no credentials were
            // attached.
            if (clientResponse.getStatusCode() != 200) {
                String sdata = null;
                if (data != null) sdata = new String(data);
                Trace.logError(this, sdata);
                if (!authenticated) {
                    Trace.logError(this, "WARNING: anonymous authentication was used to access swagger URL '" + newurl + "'. It seems that anonymous user doesn't have access to this realm.");
                }
                throw new ClientErrorException("Failed to get swagger definition from specified url '" + url + "'. Status " + clientResponse.getStatusCode() + " received. Cause: " + sdata, Response.Status.BAD_REQUEST);
            }
            definition = new String(data);
        } catch (IOException | ModuleException exception) {
            throw new ServerErrorException("Failed to get swagger definition from specified url '" + url + "'. Cause: " + exception.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        }
        generateFromDefinition(definition, language, properties, response);
    }

    /**
     * The definition must arrive as a non-form-field part of a multipart request. The parts are
     * parsed through the shared helper with the acceptor configuration before language and
     * definition are validated.
     */
    @Override
    public void generateFromDefinition(String language, HttpServletRequest request, String properties, HttpServletResponse response) {
        if (!MultipartFormDataHelper.isMultipartFormDataRequest(request)) {
            throw new BadRequestException("Generate from definition should contain multipart form data.");
        }
        List<FileItem> items;
        try {
            items = MultipartFormDataHelper.getOrParseMultiParts(request, httpAcceptorConfiguration, 1);
        } catch (IOException exception) {
            throw new ClientErrorException("Failed to parse multi part message.", Response.Status.BAD_REQUEST);
        }

        String definition = null;
        // When several file parts are uploaded, the last one wins, because each non-form field
        // overwrites definition.
        for (FileItem item : items) {
            if (!item.isFormField()) {
                definition = new String(item.get());
            }
        }
        if (language == null) {
            throw new ClientErrorException("Language parameter is missing.", Response.Status.BAD_REQUEST);
        }
        if (definition == null) {
            throw new ClientErrorException("Definition parameter is missing.", Response.Status.BAD_REQUEST);
        }
        generateFromDefinition(definition, language, properties, response);
    }

    /**
     * The generator is loaded reflectively and instantiated per call, so a missing generator jar
     * only fails requests that reach this point. The finally block removes the temp directory
     * whether generation or streaming succeeds or fails.
     */
    private void generateFromDefinition(String definition, String language, String properties, HttpServletResponse response) {
        Class<?> generatorServiceClass = null;
        SwaggerClientGenGeneratorService generatorService;
        try {
            generatorServiceClass = loadGeneratorServiceImpl();
            generatorService = null;
        } catch (Exception exception) {
            throw new ServerErrorException("stswagger-client-gen.jar is not found on classpath. Please add it as ext or lib jar.", Response.Status.INTERNAL_SERVER_ERROR, exception);
        }

        try {
            generatorService = (SwaggerClientGenGeneratorService) generatorServiceClass.newInstance();
        } catch (Exception exception) {
            throw new ServerErrorException("Failed to create instance of '" + generatorServiceClass + "'.", Response.Status.INTERNAL_SERVER_ERROR, exception);
        }

        Path tmpDirectory = getTmpDirectory(language);
        try {
            Path appDirectory = generatorService.generate(definition, language, properties, tmpDirectory);
            zipFileAndSendToResponse(appDirectory, response);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
            throw new ServerErrorException("Failed to generate client.", Response.Status.INTERNAL_SERVER_ERROR, exception);
        } finally {
            FileIOUtils.deleteFileDir(tmpDirectory.toFile());
        }
    }

    /**
     * The zip is written beside the generated directory, for example ".../petstore" becomes
     * ".../petstore.zip". Content length is taken from the finished file before streaming, so
     * compression must complete first.
     */
    private void zipFileAndSendToResponse(Path appDirectory, HttpServletResponse response) {
        Path zipFilepath = Paths.get(appDirectory.getParent().toAbsolutePath().toString(), appDirectory.getFileName() + ".zip");
        try {
            ZipUtils.compress(appDirectory.toFile(), zipFilepath.toFile());
        } catch (IOException exception) {
            throw new ServerErrorException("Failed to zip directory.", Response.Status.INTERNAL_SERVER_ERROR, exception);
        }

        response.setContentType("application/x-download");
        response.setContentLengthLong(zipFilepath.toFile().length());

        try (FileInputStream input = new FileInputStream(zipFilepath.toFile())) {
            FileIOUtils.copy(input, response.getOutputStream());
        } catch (Exception exception) {
            throw new ServerErrorException("Failed write zip file to response.", Response.Status.INTERNAL_SERVER_ERROR, exception);
        }
    }

    /**
     * Uses the "jetstream.tmp.directory" advanced property, or the working directory when it is
     * unset or empty. Files.createTempDirectory adds a unique suffix after the prefix, for example
     * "swagger_client_java_" plus random characters.
     */
    private Path getTmpDirectory(String language) {
        JettyAdvancedProperties.Properties properties = JettyAdvancedProperties.build(httpAcceptorConfiguration);
        String tmpDirectory = properties.getProperty("jetstream.tmp.directory");
        if (tmpDirectory == null || tmpDirectory.length() == 0) {
            tmpDirectory = ".";
        }

        try {
            return Files.createTempDirectory(Paths.get(tmpDirectory), "swagger_client_" + language + "_");
        } catch (IOException exception) {
            throw new ServerErrorException("Failed to create tmp directory.", Response.Status.INTERNAL_SERVER_ERROR, exception);
        }
    }

    /**
     * Resolves the generator through the runtime's system class loader chain and throws
     * ClassNotFoundException when it is absent.
     */
    private static Class<?> loadGeneratorServiceImpl() throws ClassNotFoundException {
        return RuntimeContext.getInstance().getPackageLoaderRegistry().getSystemClassLoaderChain().loadClass("com.alvitra.swagger.client.gen.SwaggerClientGenGeneratorServiceImpl");
    }

    /**
     * Lets callers probe whether client generation is available without triggering a failed
     * request.
     */
    public static boolean isGeneratorServiceImplExists() {
        try {
            return loadGeneratorServiceImpl() != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
