/*
 * Exposes REST endpoints under /token for issuing, listing, reading and revoking API key tokens.
 * Tokens are issued either for a caller already authorized by the request filter (GET
 * /authorize/basic) or for a username and password checked in place (POST /authorize/native). Both
 * paths go through createApiKeyToken, which resolves the target application, merges the requested
 * security bindings with the application's own via negotiateSecurityBindings, records binding
 * values taken from the request and persists the token through the token service. The native path
 * can return the token as JSON, as an HttpOnly x-session-token cookie or appended to a redirect
 * URI, and can report failures to an error redirect. It replaces the injected service fields with
 * the authentication manager's services before calling createApiKeyToken, so that step must stay
 * first, and POST /revoke clears the same cookie by name and path.
 */
package com.alvitra.sef.network.http.server.authentication.jaxrs;

import com.alvitra.Trace;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.server.authentication.Authenticator;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.RuntimeAuthenticator;
import com.alvitra.sef.network.http.server.authentication.XSessionAuthenticator;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorInvalidArgumentsException;
import com.alvitra.sef.network.http.server.authentication.runtime.HTTPAuthenticationManager;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationServiceImpl;
import com.alvitra.sef.network.http.server.jaxrs.AuthorizedRequestFilterAnnotation;
import com.alvitra.sef.network.http.server.jaxrs.GenericMessageBodyWriter;
import com.alvitra.sef.network.http.server.jaxrs.exception.HttpResourceError;
import com.alvitra.sef.network.http.server.jaxrs.injection.ServiceInject;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Every endpoint of this resource sits under /token and exchanges JSON or XML by default; the
 * class-level ApiResponses only describe the API in Swagger and do not change the status codes the
 * methods actually return.
 */
@Path("/token")
@Api(tags = "API Key", produces = "application/json,application/xml", consumes = "application/json,application/xml")
@javax.ws.rs.Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@javax.ws.rs.Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@io.swagger.annotations.ApiResponses({
        @ApiResponse(code = 400, message = "Bad request", response = HttpResourceError.class),
        @ApiResponse(code = 401, message = "Unauthorized", response = HttpResourceError.class),
        @ApiResponse(code = 405, message = "Invalid arguments", response = HttpResourceError.class),
        @ApiResponse(code = 406, message = "Server error", response = HttpResourceError.class),
        @ApiResponse(code = 500, message = "Internal server error", response = HttpResourceError.class)
})
public class ApiKeyTokenResource {

    // Chooses where createNativePost puts the issued token: JSON leaves it in the response body or
    // the redirect query, COOKIE sends only the token id in an x-session-token cookie.
    public enum TokenResponseFormat {
        JSON,
        COOKIE
    }

    // Token store used to create, look up and revoke tokens; createNativePost overwrites it with
    // the authentication manager's instance, so createApiKeyToken and the basePath check in that
    // request use the replacement.
    @ServiceInject
    private ApiKeyTokenService apiKeyTokenService;

    // Used by createApiKeyToken to resolve applications by name or id; replaced in
    // createNativePost the same way as apiKeyTokenService.
    @ServiceInject
    private ApplicationService applicationService;

    // Verifies the username and password of the native login before any token is created.
    @ServiceInject
    private RuntimeAuthenticator authenticator;

    // Turns an exception into a response whose entity is serialized into the error query parameter
    // when createNativePost redirects to errorRedirectUri.
    @Context
    private ExceptionMapper exceptionMapper;

    @GET
    @Path("/authorize/basic")
    @AuthorizedRequestFilterAnnotation
    @ApiOperation(value = "Requests new token using default acceptor authorization.",
            notes = "Requests new token based on default acceptor authentication. Either applicationId or applicationName " +
                    "should be specified." +
                    "If name of the token not specified unique name will be generated based on template " +
                    "&ltapplicationName&gt_&ltusername&gt_timestamp.")
    @ApiResponses(@ApiResponse(code = 200, message = "OK", response = ApiKeyToken.class))
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response createBasicGet(
            @ApiParam(value = "Application ID for token", required = false)
            @DefaultValue("")
            @QueryParam(value = "applicationId") String applicationId,

            @ApiParam(value = "Application name for token", required = false)
            @DefaultValue("")
            @QueryParam(value = "applicationName") String applicationName,

            @ApiParam(value = "Name of the token. If not set unique name will be generated.", required = false)
            @DefaultValue("")
            @QueryParam(value = "name") String name,

            @ApiParam(value = "Description of the token", required = false)
            @DefaultValue("")
            @QueryParam(value = "description") String description,

            @ApiParam(value = "Token owner.", required = false)
            @DefaultValue("")
            @QueryParam(value = "owner") String owner,

            @ApiParam(value = "Global or not", required = false)
            @DefaultValue("false")
            @QueryParam(value = "global") Boolean global,

            @ApiParam(value = "Expires in seconds, if not set or 0 then default configured in " +
                    "runtime will be used, -1 means never expired", required = false)
            @DefaultValue("0")
            @QueryParam(value = "expiresIn") Integer expiresIn,

            @ApiParam(value = "Extend period in seconds, if not set or 0 then default " +
                    "configured in runtime will be used, -1 means no extend", required = false)
            @DefaultValue("0")
            @QueryParam(value = "extendPeriod") Integer extendPeriod,

            @ApiParam(value = "Timeout in seconds, defines how long to wait to delete the token on master node after " +
                    "it was expired, -1 means no timeout, if not set or 0 then default configured in " +
                    "runtime will be used", required = false)
            @DefaultValue("0")
            @QueryParam(value = "deleteTimeoutAfterExpiration") Integer deleteTimeoutAfterExpiration,

            @ApiParam(value = "Security bindings.", required = false)
            @DefaultValue("")
            @FormParam("securityBindings") String securityBindings,

            @Context HttpServletRequest httpRequest) {

        // The caller was already authorized by the request filter, so the token is created
        // directly; when no name is given, it is built from the request's user principal.
        ApiKeyToken apiKeyToken = createApiKeyToken(applicationId, applicationName, name, description, owner, global,
                expiresIn, extendPeriod, deleteTimeoutAfterExpiration, httpRequest, securityBindings);

        // The persisted token is returned in the body; this path has no cookie or redirect
        // variants.
        return Response.ok(apiKeyToken).build();
    }

    @POST
    @Path("/authorize/native")
    @ApiOperation(value = "Requests new token using provided username and password.",
            notes = "Requests new token based on provided username and password. Either applicationId or applicationName " +
                    "should be specified." +
                    "If name of the token not specified unique name will be generated based on template " +
                    "&ltapplicationName&gt_&ltusername&gt_timestamp.")
    @ApiResponses(@ApiResponse(code = 200, message = "OK", response = ApiKeyToken.class))
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA})
    public Response createNativePost(
            @ApiParam(value = "User name", required = true)
            @FormParam(value = "username") String username,

            @ApiParam(value = "User password", required = true)
            @FormParam(value = "password") String password,

            @ApiParam(value = "Application ID for token", required = false)
            @DefaultValue("")
            @FormParam("applicationId") String applicationId,

            @ApiParam(value = "Application name for token", required = false)
            @DefaultValue("")
            @FormParam("applicationName") String applicationName,

            @ApiParam(value = "Name of the token. If not set unique name will be generated.", required = false)
            @DefaultValue("")
            @FormParam("name") String name,

            @ApiParam(value = "Description of the token", required = false)
            @DefaultValue("")
            @FormParam("description") String description,

            @ApiParam(value = "Token owner.", required = false)
            @DefaultValue("")
            @QueryParam(value = "owner") String owner,

            @ApiParam(value = "Global or not",
                    required = false
            )
            @DefaultValue("false")
            @FormParam("global") Boolean global,

            @ApiParam(value = "Expires in seconds, if not set or 0 then default configured in runtime will be used, -1 means never expired", required = false)
            @DefaultValue("0")
            @QueryParam(value = "expiresIn") Integer expiresIn,

            @ApiParam(value = "Extend period in seconds, if not set or 0 then default configured in runtime will be used, -1 means no extend", required = false)
            @DefaultValue("0")
            @QueryParam(value = "extendPeriod") Integer extendPeriod,

            @ApiParam(value = "Timeout in seconds, defines how long to wait to delete the token on master node after " +
                    "it was expired, -1 means no timeout, if not set or 0 then default configured in " +
                    "runtime will be used", required = false)
            @DefaultValue("-1")
            @QueryParam(value = "deleteTimeoutAfterExpiration") Integer deleteTimeoutAfterExpiration,

            @ApiParam(value = "Security bindings.", required = false)
            @DefaultValue("")
            @FormParam("securityBindings") String securityBindings,

            @ApiParam(value = "", required = false)
            @DefaultValue("")
            @FormParam("redirectUri") String redirectUri,

            @ApiParam(value = "", required = false)
            @DefaultValue("")
            @FormParam("errorRedirectUri") String errorRedirectUri,

            @ApiParam(value = "", required = false)
            @DefaultValue("")
            @FormParam("basePath") String basePath,

            @ApiParam(value = "Response token place. JSON - in the response body. COOKIE - in response cookie. ", required = false)
            @DefaultValue("JSON")
            @FormParam("responseFormat") TokenResponseFormat responseFormat,

            @Context HttpServletRequest httpRequest,
            @Context RuntimeContext runtimeContext) {

        // Both URIs are parsed before authentication so a malformed value is rejected up front;
        // the error redirect only works once errorRedirectUriParsed is set, so a bad redirectUri
        // or errorRedirectUri is rethrown rather than redirected.
        URI redirectUriParsed = null;
        URI errorRedirectUriParsed = null;
        try {
            try {
                // An empty value, the form default, means no redirect and leaves the parsed URI
                // null.
                if (redirectUri != null && redirectUri.length() > 0) {
                    redirectUriParsed = new URI(redirectUri);
                }
            } catch (URISyntaxException e) {
                throw new ApiKeyErrorInvalidArgumentsException("Invalid redirectUri specified.");
            }

            try {
                if (errorRedirectUri != null && errorRedirectUri.length() > 0) {
                    errorRedirectUriParsed = new URI(errorRedirectUri);
                }
            } catch (URISyntaxException e) {
                throw new ApiKeyErrorInvalidArgumentsException("Invalid errorRedirectUri specified.");
            }

            try {
                // Credentials are verified first and only then attached to the request; an
                // AuthenticationFailedException becomes 403 Forbidden carrying the same message
                // and cause.
                HTTPCredentials credentials = HTTPCredentials.buildDigest(username, password);
                this.authenticator.authenticate(credentials);
                AbstractAuthenticator.setCredentialsToRequest(httpRequest, credentials);

                // manager.authorize runs with the verified credentials, and the two services taken
                // from its factory replace the injected fields, so createApiKeyToken below works
                // with the services bound to this login.
                HTTPAuthenticationManager manager = runtimeContext.getHTTPAuthenticationManager();
                manager.authorize(credentials);
                applicationService = manager.getApiKeyServiceFactory().getApplicationService();
                apiKeyTokenService = manager.getApiKeyServiceFactory().getApiKeyTokenService();

            } catch (Authenticator.AuthenticationFailedException exception) {
                throw new ForbiddenException(exception.getMessage(), exception.getCause());
            }

            // Unlike the form fields, expiresIn, extendPeriod, deleteTimeoutAfterExpiration and
            // owner are read from the query string; the deleteTimeoutAfterExpiration default here
            // is -1, while createBasicGet uses 0.
            ApiKeyToken apiKeyToken = createApiKeyToken(applicationId, applicationName, name, description, owner, global,
                    expiresIn, extendPeriod, deleteTimeoutAfterExpiration, httpRequest, securityBindings);

            // The token is already stored at this point, so when the application's matches(null,
            // basePath) returns null the new token is revoked before the 403 is thrown; a null
            // application skips the check and keeps the token.
            if (basePath != null && basePath.length() > 0) {
                Application application = applicationService.get(apiKeyToken.getApplicationId(), true);
                if (application != null && application.matches(null, basePath) == null) {
                    apiKeyTokenService.revoke(apiKeyToken.getTokenId());
                    throw new ForbiddenException("Application '" + application.getName() + "' doesn't allow " +
                            "access to path '" + basePath + "'.");
                }
            }

            // COOKIE format answers 307 when redirectUri was given and 200 with an empty body
            // otherwise; the token id travels only in the cookie.
            if (responseFormat == TokenResponseFormat.COOKIE) {
                Response.ResponseBuilder builder = null;
                if (redirectUriParsed != null) {
                    builder = Response.temporaryRedirect(redirectUriParsed);
                } else {
                    builder = Response.ok();
                }

                // No need set timeout on cookie if expires in is not specified or extended period is set
                int maxAge = -1;
                // Example: expiresIn 3600 with extendPeriod 0 gives maxAge 3660, while expiresIn
                // 3600 with extendPeriod 300, or expiresIn 0, keeps -1, a cookie that lasts for
                // the browser session.
                if (apiKeyToken.getExpiresIn() > 0 && apiKeyToken.getExtendPeriod() <= 0) {
                    maxAge = apiKeyToken.getExpiresIn() + 60; // delta 60 seconds
                }

                // The cookie is scoped to basePath and marked HttpOnly but not Secure; revoke
                // clears it using the same name and path, so the two must change together.
                builder.cookie(new NewCookie("x-session-token", apiKeyToken.getTokenId(),
                        basePath, null, null, maxAge, false, true));
                return builder.build();
            } else {
                if (redirectUriParsed != null) {
                    // The token is JSON-serialized, URL-encoded and appended as the token
                    // parameter, using '&' when a '?' appears after position 0. Example: "/cb"
                    // becomes "/cb?token=..." and "/cb?s=1" becomes "/cb?s=1&token=...".
                    String redirectUriWithQuery = redirectUri + (redirectUri.indexOf('?') > 0 ? "&" : "?") + "token=" +
                            HTTPUtils.encodeString(serializeUsingDefaultJsonSerializer(runtimeContext, apiKeyToken));

                    try {
                        // If the extended string fails to parse, redirectUriParsed keeps the
                        // original redirectUri and the redirect goes there without the token.
                        redirectUriParsed = new URI(redirectUriWithQuery);
                    } catch (URISyntaxException e) {
                    }

                    return Response.temporaryRedirect(redirectUriParsed).build();
                }


                // JSON format without a redirect returns the token in the body, as createBasicGet
                // does.
                return Response.ok(apiKeyToken).build();
            }
        } catch (Exception exception) {
            // Any failure after the URIs were parsed, the 403s above included, is rendered through
            // exceptionMapper and sent JSON-encoded as the error parameter to errorRedirectUri
            // using the same '?' or '&' rule; without an error redirect the exception propagates
            // to normal JAX-RS handling.
            if (errorRedirectUriParsed != null) {
                String errorRedirectUriWithQuery = errorRedirectUri + (errorRedirectUri.indexOf('?') > 0 ? "&" : "?") + "error=" +
                        HTTPUtils.encodeString(serializeUsingDefaultJsonSerializer(runtimeContext, exceptionMapper.toResponse(exception).getEntity()));
                try {
                    errorRedirectUriParsed = new URI(errorRedirectUriWithQuery);
                } catch (URISyntaxException e) {
                }

                return Response.temporaryRedirect(errorRedirectUriParsed).build();
            }

            throw exception;
        }
    }

    // Turns a comma-separated list such as
    // "session_on_authentication,user_agent_on_first_token_use" into enum values by upper-casing
    // each entry. Entries are not trimmed, so a space after a comma makes valueOf fail and the
    // whole value is rejected as invalid arguments. Duplicates collapse in the set. Null or blank
    // input returns null, which negotiateSecurityBindings treats as taking the application's
    // bindings.
    private Set<ApiKeySecurityBinding> parseSecurityBindings(String securityBindings) {
        if (securityBindings != null && securityBindings.trim().length() > 0) {
            try {
                return Arrays.asList(securityBindings.split(",")).stream()
                        .map(e -> ApiKeySecurityBinding.valueOf(e.toUpperCase()))
                        .collect(Collectors.toSet());
            } catch (Exception exception) {
                throw new ApiKeyErrorInvalidArgumentsException("Invalid securityBindings specified.");
            }
        }

        return null;
    }

    // Shared by both creation endpoints: parses bindings, resolves the application, fills in a
    // generated name, negotiates bindings, captures binding values from the request and persists
    // the token, returning the same object that was passed to create.
    private ApiKeyToken createApiKeyToken(String applicationId,
                                          String applicationName,
                                          String name,
                                          String description,
                                          String owner,
                                          Boolean global,
                                          Integer expiresIn,
                                          Integer extendPeriod,
                                          Integer deleteTimeoutAfterExpiration,
                                          HttpServletRequest httpRequest,
                                          String securityBindingsString) {

        // Bindings are parsed before any lookup, so a malformed list fails with invalid arguments
        // before any application error can occur.
        Set<ApiKeySecurityBinding> securityBindings = parseSecurityBindings(securityBindingsString);

        // At least one of applicationId and applicationName must be non-empty, otherwise 400; when
        // both are given the id is used to resolve the application and the name only feeds the
        // generated token name.
        if ((applicationId == null || applicationId.length() == 0) && (applicationName == null || applicationName.length() == 0)) {
            throw new BadRequestException("Either query parameter 'applicationId' or 'applicationName' should be specified.");
        }

        Application application = null;
        if (applicationId == null || applicationId.length() == 0) {
            // The name lookup must match exactly one application: zero or several matches give
            // 400, and the single match supplies applicationId for the rest of the method.
            List<Application> applications = applicationService.getAll("*", applicationName, false, true);

            if (applications.size() == 0) {
                throw new BadRequestException("Application with name '" + applicationName + "' not found.");
            }

            if (applications.size() > 1) {
                throw new BadRequestException("There is more than one application with name '" + applicationName + "'. " +
                        "Please specify applicationId.");
            }

            application = applications.get(0);
            applicationId = application.getApplicationId();
        }

        // Only a null applicationName triggers the id lookup for the name; an empty string is used
        // as it is. Generated names follow applicationName_principalName_millis, for example
        // "billing_admin_" followed by System.currentTimeMillis().
        if (name == null || name.length() == 0) {
            if (applicationName == null) {
                if (application == null) {
                    application = applicationService.get(applicationId, false);
                    if (application == null) {
                        throw new BadRequestException("Application with specified id '" + applicationId + "' doesn't exist.");
                    }
                }
                applicationName = application.getName();
            }
            name = applicationName + "_" + httpRequest.getUserPrincipal().getName() + "_" + System.currentTimeMillis();
        }

        // When the application was not found by name, this makes sure the id exists and gives 400
        // otherwise; if the name-generation branch already loaded it, the lookup is skipped, so
        // the method calls get at most once.
        if (application == null) {
            application = applicationService.get(applicationId, false);
            if (application == null) {
                throw new BadRequestException("Application with specified id '" + applicationId + "' doesn't exist.");
            }
        }

        // Merging must run before checkSecurityBindings so the combined set, not only the
        // requested one, is validated; the result is null when neither the request nor the
        // application defines bindings.
        securityBindings = negotiateSecurityBindings(application, securityBindings);

        ApplicationServiceImpl.checkSecurityBindings(securityBindings);

        // Values are captured at creation time: the session id, creating a session if none exists,
        // for SESSION_ON_AUTHENTICATION, and the User-Agent header, which is null when absent, for
        // USER_AGENT_ON_AUTHENTICATION. The FIRST_TOKEN_USE variants get no value here, and with
        // no bindings an empty map is stored.
        Map<ApiKeySecurityBinding, String> bindingsMap = new HashMap<>();
        if (securityBindings != null && securityBindings.size() > 0) {
            if (securityBindings.contains(ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION)) {
                bindingsMap.put(ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION, httpRequest.getSession(true).getId());
            }

            if (securityBindings.contains(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION)) {
                bindingsMap.put(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION, httpRequest.getHeader("User-Agent"));
            }
        }

        ApiKeyToken apiKeyToken = new ApiKeyToken();
        apiKeyToken.setName(name);
        apiKeyToken.setDescription(description);
        apiKeyToken.setGlobal(global);
        apiKeyToken.setApplicationId(applicationId);
        // Null numeric inputs fall back to -1 expiry, -1 extend period and 0 delete timeout; 0 and
        // negative values are stored exactly as given.
        if (expiresIn != null) {
            apiKeyToken.setExpiresIn(expiresIn);
        } else {
            apiKeyToken.setExpiresIn(-1); // default
        }

        if (extendPeriod != null) {
            apiKeyToken.setExtendPeriod(extendPeriod);
        } else {
            apiKeyToken.setExtendPeriod(-1);  // default
        }

        if (deleteTimeoutAfterExpiration != null) {
            apiKeyToken.setDeleteTimeoutAfterExpiration(deleteTimeoutAfterExpiration);
        } else {
            apiKeyToken.setDeleteTimeoutAfterExpiration(0);  // default
        }

        // An empty owner leaves the owner unset on the token.
        if (owner != null && owner.length() > 0) {
            apiKeyToken.setOwner(owner);
        }

        apiKeyToken.setSecurityBindingsValues(bindingsMap);
        apiKeyToken.setSecurityBindings(securityBindings);
        // create is called only after every field is set; createNativePost relies on the token
        // already being stored here when it revokes it for a disallowed basePath.
        this.apiKeyTokenService.create(apiKeyToken);

        return apiKeyToken;
    }

    // Serializes with the runtime's default JSON serializer for the redirect query parameters; a
    // SerializerException is logged and its toString() is sent instead, so a redirect is still
    // produced.
    private String serializeUsingDefaultJsonSerializer(RuntimeContext runtimeContext, Object object) {
        try {
            return GenericMessageBodyWriter.getDefault(runtimeContext).getJsonSerializer().serialize(object);
        } catch (SerializerException exception) {
            Trace.logException(this, exception, true);
            return exception.toString();
        }
    }

    // With no requested set, the application's set object itself is returned; with no application
    // set, the request is returned unchanged. Otherwise each application ON_AUTHENTICATION binding
    // is forced in and a requested FIRST_TOKEN_USE of the same kind is rejected, while an
    // application FIRST_TOKEN_USE binding is added only when the request lacks the
    // ON_AUTHENTICATION variant. The requested set is changed in place.
    private Set<ApiKeySecurityBinding> negotiateSecurityBindings(Application application, Set<ApiKeySecurityBinding> securityBindings) {

        if (application.getSecurityBindings() != null) {
            if (securityBindings != null) {
                // Example: an application with {SESSION_ON_AUTHENTICATION} rejects a request for
                // {SESSION_ON_FIRST_TOKEN_USE}, but turns a request for
                // {USER_AGENT_ON_FIRST_TOKEN_USE} into {USER_AGENT_ON_FIRST_TOKEN_USE,
                // SESSION_ON_AUTHENTICATION}.
                if (application.getSecurityBindings().contains(ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION)) {
                    if (securityBindings.contains(ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE)) {
                        throw new ApiKeyErrorInvalidArgumentsException("If application defines " + ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION + " security binding " +
                                "token cannot override it with " + ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE + ".");
                    }

                    securityBindings.add(ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION);
                }

                // Example: an application with {SESSION_ON_FIRST_TOKEN_USE} and a request for
                // {SESSION_ON_AUTHENTICATION} leave only SESSION_ON_AUTHENTICATION in the set.
                if (application.getSecurityBindings().contains(ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE) &&
                        !securityBindings.contains(ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION)) {
                    securityBindings.add(ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE);
                }

                // The same rules as the session checks above, applied to the user-agent bindings.
                if (application.getSecurityBindings().contains(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION)) {
                    if (securityBindings.contains(ApiKeySecurityBinding.USER_AGENT_ON_FIRST_TOKEN_USE)) {
                        throw new ApiKeyErrorInvalidArgumentsException("If application defines " + ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION + " security binding " +
                                "token cannot override it with " + ApiKeySecurityBinding.USER_AGENT_ON_FIRST_TOKEN_USE + ".");
                    }

                    securityBindings.add(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION);
                }

                if (application.getSecurityBindings().contains(ApiKeySecurityBinding.USER_AGENT_ON_FIRST_TOKEN_USE) &&
                        !securityBindings.contains(ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION)) {
                    securityBindings.add(ApiKeySecurityBinding.USER_AGENT_ON_FIRST_TOKEN_USE);
                }
            } else {
                securityBindings = application.getSecurityBindings();
            }
        }

        return securityBindings;
    }

    @GET
    @Path("/{token}")
    @AuthorizedRequestFilterAnnotation
    @ApiOperation(value = "Gets API key token info.")
    @ApiResponses(@ApiResponse(code = 200, message = "OK", response = ApiKeyToken.class))
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response get(@ApiParam(value = "API key token",
            required = true)
                        @PathParam("token") String token) {

        // A missing token answers 204 with an HttpResourceError entity rather than 404.
        ApiKeyToken apiKeyToken = this.apiKeyTokenService.get(token);
        if (apiKeyToken != null) {
            return Response.ok(apiKeyToken).build();
        } else {
            return Response.status(204).entity(new HttpResourceError().setStatus(204).setMessage("API key doesn't exist.")).build();
        }
    }

    @GET
    @Path("/")
    @AuthorizedRequestFilterAnnotation
    @ApiOperation(value = "Gets API keys that corresponds specified criteria.")
    @ApiResponses(@ApiResponse(code = 200, message = "OK", response = ApiKeyToken[].class))
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getAll(@ApiParam(value = "API Key owner user, null or empty means current user, * means any user", required = false)
                           @QueryParam("owner") @DefaultValue("") String owner,

                           @ApiParam(value = "API Key name, null, empty or * means any name", required = false)
                           @QueryParam("tokenName") @DefaultValue("") String tokenName,

                           @ApiParam(value = "Application name, null, empty or * means any application ID", required = false)
                           @QueryParam("applicationId") @DefaultValue("") String applicationId) {

        // The filters go to the service unchanged, as empty strings when omitted.
        List<ApiKeyToken> apiKeyTokens = this.apiKeyTokenService.getAll(owner, tokenName, applicationId);

        return Response.ok(apiKeyTokens).build();
    }

    @DELETE
    @Path("/{token}")
    @AuthorizedRequestFilterAnnotation
    @ApiOperation(value = "Revokes API token.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK", response = void.class),
            @ApiResponse(code = 204, message = "API Key token with specified ID doesn't exist", response = HttpResourceError.class)
    })
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response delete(@ApiParam(value = "API key token",
            required = true)
                           @PathParam("token") String token) {

        // revoke returns the number of tokens removed; a non-zero count is echoed in the body and
        // 0 maps to 204 with an error entity.
        int count = this.apiKeyTokenService.revoke(token);
        if (count != 0) {
            return Response.ok(count).build();
        } else {
            return Response.status(204).entity(new HttpResourceError().setStatus(204).setMessage("API Key token doesn't exist.")).build();
        }
    }

    @DELETE
    @Path("/")
    @AuthorizedRequestFilterAnnotation
    @ApiOperation(value = "Revokes all tokens that correspons specified criteria.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK", response = int.class)
    })
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response revokeAll(@ApiParam(value = "API Key owner user, null or empty means current user, * means any user", required = false)
                              @QueryParam("owner") @DefaultValue("") String owner,

                              @ApiParam(value = "API Key name, null, empty or * means any name", required = false)
                              @QueryParam("tokenName") @DefaultValue("") String tokenName) {

        // The service's revoke count is returned in the body, 0 included; unlike delete there is
        // no 204 case.
        return Response.ok(this.apiKeyTokenService.revokeAll(owner, tokenName)).build();
    }

    @POST
    @Path("/revoke")
    @ApiOperation(value = "Revokes API token that set in cookies.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK", response = void.class),
            @ApiResponse(code = 204, message = "API Key token with specified ID doesn't exist", response = HttpResourceError.class)
    })
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA})
    public Response revoke(@ApiParam(value = "", required = false)
                           @DefaultValue("")
                           @FormParam("basePath") String basePath,

                           @ApiParam(value = "", required = false)
                           @DefaultValue("")
                           @FormParam("redirectUri") String redirectUri,

                           @Context HttpServletRequest httpRequest,
                           @Context RuntimeContext runtimeContext) {

        // This endpoint is not behind the authorization filter, so the token service field can be
        // null; revocation on the server is then skipped while the cookie is still cleared.
        URI redirectUriParsed = null;
        try {
            try {
                if (redirectUri != null && redirectUri.length() > 0) {
                    redirectUriParsed = new URI(redirectUri);
                }
            } catch (URISyntaxException e) {
                throw new ApiKeyErrorInvalidArgumentsException("Invalid redirectUri specified.");
            }

            Response.ResponseBuilder builder = null;
            if (redirectUri != null && redirectUri.length() > 0) {
                builder = Response.temporaryRedirect(redirectUriParsed);
            } else {
                builder = Response.ok();
            }

            if (redirectUriParsed == null) {
                return null;
            }

            // The token is read from the request through XSessionAuthenticator; an absent or empty
            // token skips revocation, and a count of 0 is only logged, never reported as an error.
            String token = XSessionAuthenticator.getToken(httpRequest);
            if (this.apiKeyTokenService == null) {
                Trace.logInfo(this, "Request is not authorized, it seems that token doesn't exist, just remove it fro cookies.");
            }
            else if (token != null && token.length() > 0) {
                int count = this.apiKeyTokenService.revoke(token);
                if (count == 0) {
                    Trace.logInfo(this, "Token revoke: token " + ApiKeyToken.trim(token) + " doesn't exist.");
                }
            }

            // Sending the same cookie name and path with maxAge 0 and an empty value tells the
            // browser to delete the cookie set by createNativePost; a basePath different from the
            // one used at login would leave that cookie in place.
            return builder.cookie(new NewCookie("x-session-token", "",
                    basePath, null, null, 0, false, true)).build();
        } catch (Exception exception) {
            throw exception;
        }
    }
}
