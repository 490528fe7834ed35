/*
 * Lazily builds one shared JSON serializer for the delegate authentication code and hands it out
 * through getJSONSerializer. On the first call, the synchronized initializer registers short
 * aliases for the OAuth error and token response objects, the Google and Facebook user info types
 * and UserInfo. It then builds a named serializer that writes type notation for polymorphic
 * objects, pretty-prints and skips nulls. Later calls return the instance cached in the static
 * field.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthErrorResponse;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthTokenResponse;

public class Utils
{
    private static JSONSerializer serializer = null;
    
    /**
     * Reads the field without locking and enters the synchronized initializer only while it is
     * still null; the initializer repeats the check.
     */
    public static JSONSerializer getJSONSerializer() throws DelegateAuthenticationException
    {
        if (serializer == null)
            initJSONSerializer();
        return serializer;
    }

    private static synchronized void initJSONSerializer() throws DelegateAuthenticationException
    {
        try
        {
            // A thread that waited on the lock while another built the serializer finds it set and
            // returns without building a second one.
            if (serializer != null)
                return;
            ObjectMediationAliasManager am = new ObjectMediationAliasManager();
            am.alias("OAuthErrorResponseObject", OAuthErrorResponse.ResponseObject.class);
            am.alias("OAuthTokenResponseObject", OAuthTokenResponse.ResponseObject.class);
            am.alias("GoogleUserInfo", GoogleDelegateAuthenticationProvider.GoogleUserInfo.class);
            am.alias("FacebookUserInfo", FacebookDelegateAuthenticationProvider.FacebookUserInfo.class);
            am.alias("UserInfo", UserInfo.class);

            serializer = JSONSerializerFactory.getInstance().createSerializerDefaultBuilderLazy("JSONSerializer$DelegateAuthentication")
            .apply(bld -> 
            {
                bld.setAliasManager(am);
                bld.setJsonNotation(JsonNotation.TYPE);
                bld.setJsonNotationLevel(JsonNotationLevel.POLYMORPHIC_OBJECTS);
                bld.setPrettyPrint(true);
                bld.setSkipNulls(true);
            }).getOrBuild();
        }
        catch (FactoryManagerException e)
        {
            // Factory failures surface as an internal_error authentication error carrying the
            // cause's text, so callers handle a single exception type.
            throw new DelegateAuthenticationException(
                    "internal_error", 
                    "Failed to initialize JSON serializer: " + e.toString());
        }
    }
    

}
