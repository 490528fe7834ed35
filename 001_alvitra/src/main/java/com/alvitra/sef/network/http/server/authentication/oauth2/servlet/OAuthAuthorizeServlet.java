/*
 * Serves the OAuth2 authorization page and processes its submission. Initialization loads an HTML
 * login form from the jar, falls back to a built-in form if that fails, and compiles it once with
 * five hidden fields. GET requests parse the OAuth authorize parameters and echo them into that
 * form. POST requests authenticate the submitted login and password against the
 * RuntimeAuthenticator stored in the servlet context. On success the token provider issues either
 * an access token, sent back through the redirect URI as a fragment, or an authorization code,
 * depending on the response type.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.servlet;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.RuntimeAuthenticator;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthAccessToken;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthCode;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthTokenProvider;
import com.alvitra.sef.network.http.server.authentication.oauth2.request.OAuthAuthenticateRequest;
import com.alvitra.sef.network.http.server.authentication.oauth2.request.OAuthAuthorizeRequest;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthCodeResponse;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthResponse;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthTokenResponse;
import com.alvitra.sef.network.http.server.authentication.oauth2.types.ResponseType;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OAuthAuthorizeServlet extends AbstractOAuthServlet {

  private HtmlTemplate template;

  @Override
  public void init() throws ServletException {
    super.init();
    // A missing or unreadable resource is only logged; the built-in form below takes its place so
    // that initialization continues.
    String filename = "com/alvitra/sef/network/http/server/servlet/html/oauth2authentication.html";
    try {
      byte[] bytes = HTTPUtils.getResourceFromJar(filename);
      if (bytes == null)
        throw new Exception("Null content returned.");
      this.template = new HtmlTemplate(new String(bytes));
    } catch (Exception exception) {
      Trace.logError(this, "Failed to load oauth authorize file '" + filename + "'.");
      Trace.logException(this, exception, false);
    }
    if (this.template == null) {
      // Each placeholder here is wrapped in double quotes because compile only finds fields
      // written as "{name}".
      this.template = new HtmlTemplate(
          "<html>\n" +
          "<head><title>Alvitra authentication page</title></head>\n" +
          "<body>\n" +
          "<h3>Alvitra authentication form</h3>\n" +
          "<form id=\"loginform\" action=\"/security/oauth2/authorize\" method=\"post\">\n" +
          "Login:\n" +
          "<input type=\"text\" name=\"login\" id=\"login\"/><br>\n" +
          "Password:\n" +
          "<input type=\"password\" name=\"password\" id=\"password\"/><br>\n" + 
          "<input type=\"hidden\" id=\"client_id\" name=\"client_id\" value=\"{client_id}\"/>\n" +
          "<input type=\"hidden\" id=\"client_secret\" name=\"client_secret\" value=\"{client_secret}\"/>\n" +
          "<input type=\"hidden\" id=\"redirect_uri\" name=\"redirect_uri\" value=\"{redirect_uri}\"/>\n" +
          "<input type=\"hidden\" id=\"response_type\" name=\"response_type\" value=\"{response_type}\"/>\n" +
          "<input type=\"hidden\" id=\"state\" name=\"state\" value=\"{state}\"/>\n" +
          "<input type=\"submit\" name=\"authorize\" id=\"authorize\" value=\"Authorize\"/>\n" +
          "</form>\n" +
          "</body>\n" +
          "</html>\n"
      );
    }
    // Every name listed must appear in whichever template was loaded, or compile throws
    // IllegalArgumentException.
    this.template.setTemplateFields(
        "client_id", "client_secret", "redirect_uri", "response_type", "state"
    );
    try {
      this.template.compile();
    } catch (Exception exception) {
      Trace.logError(this, "Failed to compile oauth authorize html template.");
      Trace.logException(this, exception, false);
      // Rethrowing makes init fail, so a template lacking any of the five fields keeps the servlet
      // out of service instead of serving a broken form.
      throw exception;
    }
  }

  @Override
  protected void doProcessRequest(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException, OAuthErrorException {
    // Methods other than GET and POST fall through without writing anything to the response.
    if (req.getMethod().equalsIgnoreCase("GET")) {
      processOAuthAuthorizeRequest(req, res);
    } else if (req.getMethod().equalsIgnoreCase("POST")) {
      processOAuthAuthenticateRequest(req, res);
    }
  }

  protected void processOAuthAuthorizeRequest(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    try {
      // Errors raised while parsing the authorize parameters are handed to the inherited
      // processException instead of producing the page.
      OAuthAuthorizeRequest request = new OAuthAuthorizeRequest(req);
      ServletOutputStream answer = res.getOutputStream();
      printAuthenticationPage(request, answer);
      answer.close();
    } catch (OAuthErrorException exception) {
      Trace.logError(this, "OAuth authorize request exception: " + exception.getMessage());
      processException(req, res, exception);
    }
  }

  protected void printAuthenticationPage(OAuthAuthorizeRequest request, ServletOutputStream answer) throws IOException {
    // The compiled template is shared by all requests; the builder gives this request its own copy
    // of the parts to fill.
    HtmlTemplate.Builder builder = this.template.createBuilder();
    builder.setFieldValue("client_id", request.getClientId());
    builder.setFieldValue("client_secret", request.getClientSecret());
    builder.setFieldValue("redirect_uri", request.getRedirectURI());
    builder.setFieldValue("response_type", request.getResponseType().toString());
    builder.setFieldValue("state", request.getState());
    builder.build(answer);
  }

  protected void processOAuthAuthenticateRequest(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException, OAuthErrorException {
    // The authenticator is looked up on every POST from the servlet context attribute, so it must
    // be registered there before submissions arrive.
    RuntimeAuthenticator runtimeAuthenticator = (RuntimeAuthenticator)getServletContext().getAttribute(RuntimeAuthenticator.ATTRIBUTE);

    OAuthAuthenticateRequest request = new OAuthAuthenticateRequest(req);
    HTTPCredentials credentials = HTTPCredentials.buildDigest(request.getUsername(), request.getPassword());
    try {
      runtimeAuthenticator.authenticate(credentials);
    } catch (Exception exception) {
      // Any authentication failure becomes access_denied, and the error carries the request's
      // redirect URI and response type.
      throw new OAuthErrorException("access_denied", exception.getMessage(), null, request.getRedirectURI(), request.getResponseType());
    }

    OAuthTokenProvider provider = getProvider();
    if (request.getResponseType() == ResponseType.TOKEN) {
      try {
        OAuthAccessToken token = provider.createTokenByTokenRequest(request);
        // Inside this branch the response type is TOKEN, so the format resolves to FRAGMENT and
        // the token is placed in the fragment of the redirect URI.
        OAuthTokenResponse.build(token).setRedirectURI(request.getRedirectURI()).setResponseFormat(request.getResponseType() == ResponseType.CODE ? OAuthResponse.ResponseFormat.QUERY : OAuthResponse.ResponseFormat.FRAGMENT).reply(res);
      } catch (OAuthErrorException exception) {
        // Provider errors get the same redirect URI and response type as authentication errors
        // before they are rethrown.
        exception.setRedirectUri(request.getRedirectURI());
        exception.setResponseType(request.getResponseType());
        throw exception;
      }
    } else if (request.getResponseType() == ResponseType.CODE) {
      // The code reply sets no redirect URI; a response type other than TOKEN or CODE produces no
      // output at all.
      OAuthCode code = provider.createCode(request);
      OAuthCodeResponse.build(code).reply(res);
    }
  }

}
