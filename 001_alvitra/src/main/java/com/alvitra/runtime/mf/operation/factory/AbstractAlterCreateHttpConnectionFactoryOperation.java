/*
 * Defines the HTTP form of the create and alter connection factory statements and applies a parsed
 * statement to a ClientFactory through HTTPConnectionFactoryHelper. The syntax side declares
 * HTTP-specific set properties plus realm and header modifiers. The apply side is
 * setFactoryProperties, which subclasses call from onInvoke: it routes every property through
 * parseProperties to the helper, the generic client observer or the user property map, then calls
 * parseAndSetSpecificFactoryModifiers for realms and headers. The modifier keys registered in
 * addSpecificFactoryModifiers, such as "realmsremove" and "headerssetadd", must match the keys
 * read back during parsing.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.ds.schema.server.web.WebServerDSLProvider;
import com.alvitra.lib.http.client.HTTPConnectionFactoryHelper;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractAlterCreateHttpConnectionFactoryOperation extends AbstractAlterCreateConnectionFactoryOperation
{
    public AbstractAlterCreateHttpConnectionFactoryOperation(String name, boolean alter)
    {
        // Fixes the scope to HTTP; subclasses pass true for the alter statement and false for
        // create, and the same flag chooses the modifier set in addSpecificFactoryModifiers.
        super(name, ListConnectionFactoriesOperation.FactoryScope.HTTP, alter);
    }

    @Override
    protected String getFactoryType()
    {
        return "HTTP";
    }

    @Override
    protected void addSpecificFactorySetProperties(BlockModifier block)
    {
        // Each name declared here is matched case-insensitively by the onSetProperty chain in
        // setFactoryProperties, so a new property has to be added in both places. The parameter
        // type only describes the expected value in the syntax; the observer does the conversion.
        block.addModifier(createAssignPropertyModifier("Name", new StringParameter("name")));
        block.addModifier(createAssignPropertyModifier("EnableOAuth", new BooleanParameter("true|false")));
        block.addModifier(createAssignPropertyModifier("ProxyHost", new StringParameter("host")));
        block.addModifier(createAssignPropertyModifier("ProxyPort", new IntegerParameter("port")));
        block.addModifier(createAssignPropertyModifier("ProxyUser", new StringParameter("user")));
        block.addModifier(createAssignPropertyModifier("ProxyPassword", new StringParameter("password")));
        block.addModifier(createAssignPropertyModifier("TrustStore.file",  new StringParameter("trustStoreFile")));
        block.addModifier(createAssignPropertyModifier("TrustCertificate",  new StringParameter("trustCertificate")));
        block.addModifier(createAssignPropertyModifier("TrustAllCertificates",  new BooleanParameter("trustAllCertificates")));
        block.addModifier(createAssignPropertyModifier("KeyStore.file",  new StringParameter("keyStoreFile")));
        block.addModifier(createAssignPropertyModifier("KeyStore.password",  new StringParameter("keyStorePassword")));
    }

    /**
     * This is an overload for ClientFactory, not an override. Both this method and
     * parseAndSetSpecificFactoryModifiers build their own helper around the same factory instance.
     */
    protected void setFactoryProperties (DSLStatement statement, final ClientFactory factory) throws Exception
    {
        final HTTPConnectionFactoryHelper helper = new HTTPConnectionFactoryHelper(factory);

        // Known HTTP names go to typed helper setters. Boolean.valueOf gives false for any value
        // other than "true" in any case, and Integer.valueOf throws NumberFormatException for a
        // ProxyPort such as "80a". Any other name falls through to the observer that the
        // client-factory operation supplies for this factory.
        AbstractAlterCreateConnectionFactoryOperation.PropertyObserver onSetProperty = (propertyName, propertyValue) -> {
            if (propertyName.equalsIgnoreCase("Name"))
                helper.setName(propertyValue);
            else if (propertyName.equalsIgnoreCase("EnableOAuth"))
                helper.setEnableOAuth(Boolean.valueOf(propertyValue));
            else if (propertyName.equalsIgnoreCase("ProxyHost"))
                helper.setProxyHost(propertyValue);
            else if (propertyName.equalsIgnoreCase("ProxyPort"))
                helper.setProxyPort(Integer.valueOf(propertyValue));
            else if (propertyName.equalsIgnoreCase("ProxyUser"))
                helper.setProxyUser(propertyValue);
            else if (propertyName.equalsIgnoreCase("ProxyPassword"))
                helper.setProxyPassword(propertyValue);
            else if (propertyName.equalsIgnoreCase("TrustStore.file"))
                helper.setTrustStoreFile(propertyValue);
            else if (propertyName.equalsIgnoreCase("TrustCertificate"))
                helper.setTrustCertificate(propertyValue);
            else if (propertyName.equalsIgnoreCase("TrustAllCertificates"))
                helper.setTrustAllCertificates(Boolean.valueOf(propertyValue));
            else if (propertyName.equalsIgnoreCase("KeyStore.file"))
                helper.setKeyStoreFile(propertyValue);
            else if (propertyName.equalsIgnoreCase("KeyStore.password"))
                helper.setKeyStorePassword(propertyValue);
            else
                //Set factory specific properties
                AbstractAlterCreateClientConnectionFactoryOperation.getPropertyObserver(factory).onProperty(propertyName, propertyValue);
        };

        // User properties skip the helper and go straight into the factory's property map, so a
        // repeated name keeps the last value.
        AbstractAlterCreateConnectionFactoryOperation.PropertyObserver onSetUserProperty = (propertyName, propertyValue) ->
        {
            factory.getProperties().put(propertyName, propertyValue);
        };

        // Removal looks only at the name and ignores the value argument.
        AbstractAlterCreateConnectionFactoryOperation.PropertyObserver onRemoveUserProperty = (propertyName, propertyValue) ->
        {
            factory.getProperties().remove(propertyName);
        };

        // parseProperties fires the three observers for the property block. Realms and headers are
        // handled afterwards because they are registered as separate modifiers, not as properties.
        parseProperties(statement, onSetProperty, onSetUserProperty, onRemoveUserProperty);
        parseAndSetSpecificFactoryModifiers(statement, factory);
    }

    /**
     * For alter, realms and headers each get REMOVE, ADD and SET modifiers. For create, only
     * REALMS and HEADERS exist, and they reuse the "realmsset" and "headerssetset" keys, so
     * parseAndSetSpecificFactoryModifiers reads the same keys for both forms.
     */
    @Override
    protected void addSpecificFactoryModifiers(DSLStatementSyntax syntax, boolean alter)
    {
        //MODIFY REALMS
        if(alter) {
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameSet("REMOVE REALMS", "realmsremove")
                            .setSyntaxHint(new SyntaxHint(" ", true)));
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameSet("ADD REALMS", "realmsadd")
                            .setSyntaxHint(new SyntaxHint(" ", true)));
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameSet("SET REALMS", "realmsset")
                            .setSyntaxHint(new SyntaxHint(" ", true)));

            //Manage HTTP HEADERS
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameSet("REMOVE HEADERS", "headerssetremove")
                            .setSyntaxHint(new SyntaxHint(" ", true)));
            // ADD and SET HEADERS take name-value pairs, while REMOVE HEADERS takes only names,
            // because headers are removed by key.
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameValueSet("ADD HEADERS", "headerssetadd")
                            .setSyntaxHint(new SyntaxHint(" ", true)));
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameValueSet("SET HEADERS", "headerssetset")
                            .setSyntaxHint(new SyntaxHint(" ", true)));
        }
        else {
            //Add modifiers to the create specific operation
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameSet("REALMS", "realmsset")
                            .setSyntaxHint(new SyntaxHint(" ", true)));

            //Manage HTTP HEADERS
            syntax.addModifier(
                    (AbstractModifier) WebServerDSLProvider.createNameValueSet("HEADERS", "headerssetset")
                            .setSyntaxHint(new SyntaxHint(" ", true)));
        }
    }

    /**
     * Applies realm and header modifiers in a fixed order of remove, then add, then set, using the
     * keys registered in addSpecificFactoryModifiers.
     */
    protected void parseAndSetSpecificFactoryModifiers(DSLStatement statement, final ClientFactory factory) throws Exception
    {
        final HTTPConnectionFactoryHelper helper = new HTTPConnectionFactoryHelper(factory);

        //REALMS
        List<String> realms = helper.getRealms();
        // Example: with existing realms [A, B], REMOVE REALMS B and ADD REALMS C leave [A, C].
        // removeAll drops every occurrence of B, and addAll appends C even if C is already
        // present.
        realms.removeAll(WebServerDSLProvider.nameSetToList(statement, "realmsremove", new ArrayList<String>()));
        realms.addAll(WebServerDSLProvider.nameSetToList(statement, "realmsadd", new ArrayList<String>()));
        // Here the current list is passed as the third argument, unlike the fresh lists used for
        // remove and add, and the returned list replaces realms before it is written back.
        realms = WebServerDSLProvider.nameSetToList(statement, "realmsset", realms);
        helper.setRealms(realms);

        Map<String, String> headers = helper.getHttpHeaders();
        // A second reference that is never reassigned is needed because the lambda below can only
        // capture an effectively final variable, and headers is reassigned later.
        Map<String, String> finalHeaders = headers;
        // Removing a header name that is not in the map leaves the map unchanged.
        WebServerDSLProvider.nameSetToList(statement, "headerssetremove", new ArrayList<String>()).forEach(name -> finalHeaders.remove(name));
        // putAll overwrites existing names; for example, Accept=text/plain followed by ADD HEADERS
        // Accept=json ends as Accept=json.
        headers.putAll(WebServerDSLProvider.nameValueSetToMap(statement, "headerssetadd", new HashMap<String, String>()));
        // As with realms, the map built so far is passed as the third argument, and the returned
        // map is the one stored on the helper.
        headers = WebServerDSLProvider.nameValueSetToMap(statement, "headerssetset", headers);
        helper.setHttpHeaders(headers);
    }
}
