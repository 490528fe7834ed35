/*
 * Handles the browser's return from an external authorization provider, taking the provider name
 * from the last path segment and the callback from the state parameter. The authorization code in
 * the query string is exchanged for a token by an HTTP POST to the provider's token URL. The token
 * reply is parsed, given the configured session lifetime, and used to fetch the provider's user
 * info. getRuntimeUser maps that user to a local runtime account, creating it if needed and
 * optionally saving a vCard profile. The provider manager then records a context, and the token
 * response is sent to the callback.
 */
package com.alvitra.sef.network.http.server.authentication.delegate.servlet;

import com.alvitra.Trace;
import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.NVPair;
import com.alvitra.lib.utils.Base64Encoder;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.vcard.Photo;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.delegate.CodeInfo;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationException;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationProvider;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationResponse;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateTokenInfo;
import com.alvitra.sef.network.http.server.authentication.delegate.UserInfo;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelegateAuthorizeCallbackServlet extends AbstractDelegateServlet
{
    /**
     * Static, so one lock is shared by every instance; it guards account creation and the
     * numbered-name search.
     */
    private static Object runtimeMutex = new Object();
    
    public DelegateAuthorizeCallbackServlet()
    {
        super();
    }

    @Override
    public void onProcessRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException, DelegateAuthenticationException
    {
        // The value of the state parameter serves as the callback for the final reply and is
        // attached to errors raised below.
        String callback = req.getParameter("state");
        // Example: a request URI ending in /callback/google gives providerName google; with no
        // slash, lastIndexOf returns -1 and the whole URI is used.
        String providerName = req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/") + 1);
        DelegateAuthenticationProvider provider = getProviderManager().getProvider(providerName);
        if (provider == null)
        {
            throw new DelegateAuthenticationException(
                    "invalid_request", 
                    "Specified provider '" + providerName + "' not found.",
                    null, callback);
        }
        try
        {
            // The provider parses the authorization code out of the raw query string.
            CodeInfo codeResponse = provider.parseCodeReply(req.getQueryString());
            // create TOKEN request object
            URL url = new URL(provider.getTokenUrl());
            // The provider builds the form fields for the token POST from the code.
            NVPair[] data = provider.getRequestTokenPostData(codeResponse.getCode());
            
            HTTPClient httpClient = new HTTPClient(url);
            // Only the path of the token URL is passed as the request target, so any query string
            // in that URL is not part of it.
            HTTPClientResponse response = httpClient.Post(url.getPath(), data);
            if (response == null)
            {
                throw new DelegateAuthenticationException(
                        "invalid_auth_server_response", 
                        "Token request failed");
            }
            if (response.getData() == null)
            {
                throw new DelegateAuthenticationException(
                        "invalid_auth_server_response", 
                        "Token request returns no data, status code: " + response.getStatusCode());
            }
            DelegateTokenInfo tokenInfo = provider.parseTokenReply(response.getData());
            // Example: a configured session timeout of 30 gives an expiry of 1800; the lifetime
            // comes from configuration, not from the provider's token reply.
            tokenInfo.setExpiresIn(getProviderManager().getConfiguration().getSessionTimeout() * 60L);
            tokenInfo.setTokenType("Delegate");
            // The provider fetches the user's details using the freshly parsed token.
            UserInfo userInfo = provider.getUserInfo(tokenInfo);
            
            // Must run before createContext, which receives the credentials returned here together
            // with the token and user info.
            HTTPCredentials credentials = getRuntimeUser(userInfo, provider);
            getProviderManager().createContext(tokenInfo, userInfo, provider, credentials);
            
            DelegateAuthenticationResponse.build(tokenInfo, callback).reply(res);
        }
        catch (DelegateAuthenticationException e)
        {
            // Errors from the provider or the checks above get the callback attached before being
            // rethrown, so they carry it like the ones raised with it directly.
            e.setRedirectUri(callback);
            throw e;
        }
        catch (ModuleException e)
        {
            // Transport failures of the HTTP client become internal_error, also tied to the
            // callback.
            throw new DelegateAuthenticationException(
                    "internal_error", 
                    "Failed to perform token request: " + e.toString(),
                    null, callback);
        }
        
    }

    
    /**
     * Maps the external user to a local account named username:providername, where only the
     * provider name is lower-cased; for example, user alice of provider Google gives alice:google.
     * That name is used if no user has it or its user is in the provider's users group. Otherwise
     * numbered names are tried. The password returned by resetPassword becomes digest credentials,
     * the chosen name is stored on the user info, and the profile is optionally saved.
     */
    protected HTTPCredentials getRuntimeUser(UserInfo userInfo, DelegateAuthenticationProvider provider) throws DelegateAuthenticationException
    {
        try
        {
            com.alvitra.sef.security.SecurityManager sm = RuntimeContext.getInstance().getSecurityManager();
            // The provider's users group must already exist; without it no account could be
            // matched or joined, so the login is refused with access_denied.
            if (!sm.existsGroup(provider.getConfiguration().getUsersGroup()))
            {
                throw new DelegateAuthenticationException(
                        "access_denied", 
                        "Provider users group '" + provider.getConfiguration().getUsersGroup() + "' doesn't exists.");
            }
            // form runtime user name
            String runtimeUserName = userInfo.getUsername() + ":" + provider.getConfiguration().getName().toLowerCase();
            
            // check if runtime user name already occupied, it must be free OR
            // member of the users group which is defined for the provider
            // to prevent any clash and privilege escalation
            User user = sm.lookupUser(runtimeUserName);
            if (user == null || user.isMemberOf(provider.getConfiguration().getUsersGroup()))
            {
                // 1. nobody with the user name, so, ok to use it
                // 2. other user with the same user name is already there 
                // and it is a memeber of users group, ok to use it
                if (user == null)
                {
                    createRuntimeUser(sm, runtimeUserName, provider);
                }
            }
            else
            {
                // user with the specified name is present and not a member 
                // of the users group, so look for a numbered variant of the 
                // name that is either free or already belongs to the users group
                synchronized (runtimeMutex)
                {
                    if (user.isMemberOf(provider.getConfiguration().getUsersGroup()))
                    {
                        // username has been already created
                        // just obtain this username and do nothing 
                    }
                    else
                    {
                        // Example: if alice:google belongs to a user outside the group,
                        // alice:google:0 is tried, then alice:google:1, and so on; the first name
                        // that is unused or whose user is in the group ends the loop.
                        int i = 0;
                        String newRuntimeUserName;
                        do
                        {
                            newRuntimeUserName = runtimeUserName + ":" + i++;
                            user = sm.lookupUser(newRuntimeUserName);
                        } 
                        while (user != null && !user.isMemberOf(provider.getConfiguration().getUsersGroup()));
                        // If the loop stopped on an existing group member, that account is reused;
                        // only an unused name leads to creation.
                        runtimeUserName = newRuntimeUserName;
                        if (user == null)
                        {
                            createRuntimeUser(sm, runtimeUserName, provider);
                        }
                    }
                }
            }
            // Each login resets the account's password and builds digest credentials from the
            // value returned, so the credentials always match the current password.
            HTTPCredentials credentials = HTTPCredentials.buildDigest(runtimeUserName, sm.resetPassword(runtimeUserName));
            
            // The user info passed on to createContext thus carries the local account name chosen
            // above.
            userInfo.setRuntimeUsername(runtimeUserName);
            // check if we need to store user profile
            // and if we have enough information provided by the  
            // remote authorization service user info response 
            if (provider.getConfiguration().isStoreProfile())
            {
                // An existing card is reused when present; otherwise a new one is started and
                // marked as first time, so that a photo is always attempted for it.
                vCard vcard = sm.getVCard(runtimeUserName);
                boolean firstTime = false;
                if (vcard == null)
                {
                    vcard = new vCard();
                    firstTime = true;
                }
                vcard.setHomeEMail(userInfo.getEmail());
                vcard.setNickName(userInfo.getUsername());
                vcard.setFullName(userInfo.getFullname());
                vcard.setURL(userInfo.getProfileLink());
                vcard.setGender(userInfo.getGender());
                // do not set image if we already have it
                if ((!vcard.hasPhoto() || firstTime) && userInfo.getPictureLink() != null && userInfo.getPictureLink().length() > 0)
                {
                    // obtain photo
                    try
                    {
                        URL url = new URL(userInfo.getPictureLink());
                        HTTPClient httpClient = new HTTPClient(url);
                        // Only the link's path is passed to Get, so any query string in the
                        // picture link is not part of the request.
                        HTTPClientResponse response = httpClient.Get(url.getPath());
                        if (response != null && response.getStatusCode() == 200)
                        {
                            if (response.getData() != null)
                            {
                                // The image bytes are stored Base64-encoded together with the
                                // value of the response's Content-Type header.
                                vcard.setPhoto(new Photo(response.getHeader("Content-Type"), new Base64Encoder().encode(response.getData())));
                            }
                            else
                            {
                                throw new Exception("Response doesn't contain data");
                            }
                        }
                        else
                        {
                            throw new Exception("Response is null or status code is not OK");
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure to fetch the picture is only logged, so the login continues
                        // and the card is saved without a new photo.
                        Trace.logError(this, "Failed to get picture for user '" + userInfo.getUsername() + "', error:  " + e.getMessage());
                    }
                }
                try
                {
                    // A failure to save the card is likewise only logged; the credentials are
                    // still returned.
                    sm.setVCard(runtimeUserName, vcard);
                }
                catch (SecurityManagerException e)
                {
                    Trace.logError(this, "Failed to save vcard for user '" + userInfo.getUsername() + "', error:  " + e.toString());
                }
            }
            return credentials;
        }
        catch (SecurityManagerException e)
        {
            // Security manager failures, including those from creating the user or resetting the
            // password, become access_denied; the callback is attached afterwards by
            // onProcessRequest.
            throw new DelegateAuthenticationException(
                    "access_denied", 
                    "Security manager exception: " + e.toString());
        }
    }

    /**
     * Creates the account with a null password argument and a description naming the provider,
     * then adds it to the provider's users group; both steps run under the shared mutex, so no
     * other holder of that lock runs between them.
     */
    private void createRuntimeUser(com.alvitra.sef.security.SecurityManager sm, String username, DelegateAuthenticationProvider provider)
            throws SecurityManagerException
    {
        synchronized (runtimeMutex)
        {    // create new user
            // add new user to the provider specific users group
            sm.createUser(username, null, "Automatically created user for delegate authentication provider '" + provider.getConfiguration().getName() + "'.");
            sm.addUserToGroup(username, provider.getConfiguration().getUsersGroup());
        }
    }
}
