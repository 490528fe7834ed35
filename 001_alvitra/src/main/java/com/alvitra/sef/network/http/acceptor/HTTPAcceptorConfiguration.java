/*
 * Holds the settings of one HTTP acceptor: listen URL, logging, sessions, authentication, SSL,
 * servlet mappings, per-path realms, URL aliases, cross-origin and API customization, plus
 * advanced server properties. The constructor seeds default servlets, matching realms with their
 * allowed groups and one dataspace rule for chart requests, then stamps the timestamp. The owning
 * HTTPAcceptor calls init to attach itself; until then setRealms cannot initialize realms against
 * the acceptor's runtime context. Most setters refresh the timestamp through touch, and clone
 * gives the copy its own top-level collections.
 */
package com.alvitra.sef.network.http.acceptor;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.java.Utils;
import com.alvitra.omf.odata.v4.server.jdbc.OdataDataspaceServlet;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SystemDataObject;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRule;
import com.alvitra.sef.network.http.server.config.HTTPAuthenticationType;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.network.http.server.config.ServletInfo;
import com.alvitra.sef.network.http.server.cors.OriginAccessControlConfiguration;
import com.alvitra.sef.network.http.server.dropbox.DropBoxConfiguration;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.servlet.ExchangeServlet;
import com.alvitra.sef.network.http.server.servlet.JsonExchangeServlet;
import com.alvitra.sef.network.http.server.servlet.ServiceServlet;
import com.alvitra.sef.network.http.server.servlet.SorServlet;
import com.alvitra.sef.network.http.server.servlet.dataspace.DataspaceServlet;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Extends CloneableDataObject, whose clone is refined at the end of the class, and implements
 * SystemDataObject, whose getTimestamp and touch are overridden here so the timestamp is kept as
 * epoch milliseconds.
 */
public class HTTPAcceptorConfiguration extends CloneableDataObject implements SystemDataObject {
	
	/**
	 * Holds the fully qualified class name, usable as a key under which this configuration can be
	 * stored or looked up.
	 */
	public static final String ATTRIBUTE = HTTPAcceptorConfiguration.class.getName(); 

	/**
	 * Field initializers give the defaults; the constructor then overrides name, and setEnableSSL
	 * may rewrite url when it still has the default value.
	 */
	protected String									name 						= "Default";
	protected String 									description 				= "Default HTTP acceptor";
	protected String									url							= "localhost:80";
	protected boolean									autoStart					= false;
	protected boolean									abortOnFailure				= false;		
	protected boolean									anonymousRegistration		= true;
	protected boolean									logEachRequest 				= false;
	protected boolean									logExtended					= false;
	protected String									logDateFormat				= "dd/MMM/yyyy:HH:mm:ss Z";
	protected boolean									compressResponse			= false;
	protected boolean									storeSessions				= false;
	protected String									webApplicationDir			= "webapps/";
	protected String									webArchiveDir				= "war/";
	protected int										keepAliveTimeout			= 15;
	protected int										sessionTimeout				= 1;
	protected int										maxActiveSessionsNumber		= -1;
	protected HTTPAuthenticationType					authenticationType			= HTTPAuthenticationType.DIGEST;	
	protected boolean									sessionAuthentication		= true;
	protected boolean									enableSSL					= false;
	protected String									keyStorePassword			= "MTIzNDU2";
	protected HashMap<String, RealmInfo>				realms 						= new HashMap<String, RealmInfo>();
	/**
	 * Ordered servlet mappings; the constructor fills seven defaults, each a path pattern paired
	 * with a servlet class name.
	 */
	protected LinkedList<ServletInfo>					servlets					= new LinkedList<ServletInfo>();
	protected boolean									enableDropBox				= true;
	/**
	 * Alias map whose keys carry no leading slash, as the constructor shows for the repository
	 * alias.
	 */
	protected HashMap<String, String> 					urlToPathAliases			= new HashMap<String, String>();
	protected OriginAccessControlConfiguration			xOriginAccessControl		= new OriginAccessControlConfiguration();	
	protected APICustomizerConfiguration				apiCustomizer				= new APICustomizerConfiguration();	
	protected List<String>								oAuthDelegates				= new ArrayList<String>();	
	protected DropBoxConfiguration						dropBoxConfiguration		= null;
	protected boolean 									requestTriggerEnabled 		= false;	
	protected Properties								advancedProperties 			= new Properties();
	/**
	 * Last-change time in epoch milliseconds, written by touch and read through getTimestamp.
	 */
	protected long										timeStamp					= 0;
	
	/**
	 * Can be null if assigned through setApplications, so getApplications recreates it before
	 * copying.
	 */
	protected List<HTTPAcceptorApplication>	applications = new ArrayList<>();
	
	/**
	 * Transient runtime-only properties, skipped when the object is serialized, so the getter
	 * recreates them lazily if they come back null.
	 */
	private transient Properties						transientAdvancedProperties	= new Properties();

	/**
	 * Set only by init; stays null until then, which setRealms checks before initializing realms.
	 */
	private transient HTTPAcceptor						acceptor;

	/**
	 * Builds a full default configuration: the given name, seven servlet mappings, ten realms, one
	 * chart rule, one path alias and the default advanced properties, then calls touch so the
	 * timestamp reflects creation time.
	 */
	public HTTPAcceptorConfiguration(String name) {
		super();
		this.name = name;
		// Each mapping stores the servlet class by name, so the class is resolved later from the
		// string rather than referenced as an instance here.
		servlets.add(new ServletInfo("/fabric", JsonExchangeServlet.class.getName()));
		servlets.add(new ServletInfo("/exchange/*", ExchangeServlet.class.getName()));
		servlets.add(new ServletInfo("/sor/*", SorServlet.class.getName()));
		servlets.add(new ServletInfo("/service/*", ServiceServlet.class.getName()));
		servlets.add(new ServletInfo("/ds/*", DataspaceServlet.class.getName()));
		servlets.add(new ServletInfo("/odata/v4/*", OdataDataspaceServlet.class.getName()));
		servlets.add(new ServletInfo("/swagger/v2/*", SwaggerServlet.class.getName())); 		

		//Set default realm information
		RealmInfo fabricRealm     = new RealmInfo("Fabric", null);
		// Realms are created with a null second argument and only get their groups below; ten
		// realms are built although only seven servlets are mapped.
		RealmInfo exchangeRealm   = new RealmInfo("Exchange", null);
		RealmInfo sorRealm        = new RealmInfo("SOR", null);
		RealmInfo serviceRealm    = new RealmInfo("Service", null);
		RealmInfo dataspaceRealm  = new RealmInfo("Dataspace", null);
		RealmInfo repositoryRealm = new RealmInfo("Repository", null);
		RealmInfo odataRealm      = new RealmInfo("OData", null);
		RealmInfo swaggerRealm    = new RealmInfo("Swagger", null);
		RealmInfo securityRealm   = new RealmInfo("Security", null);
		RealmInfo chartRealm   = new RealmInfo("ReactiveCharts", null);
		
		// Fabric and ReactiveCharts admit HTTP, Admins and Operators; Security admits only Admins;
		// every other realm admits HTTP and Admins.
		fabricRealm.addGroup("HTTP");
		fabricRealm.addGroup("Admins");
		fabricRealm.addGroup("Operators");
		exchangeRealm.addGroup("HTTP");
		exchangeRealm.addGroup("Admins");
		serviceRealm.addGroup("HTTP");
		serviceRealm.addGroup("Admins");
		dataspaceRealm.addGroup("HTTP");
		dataspaceRealm.addGroup("Admins");
		repositoryRealm.addGroup("HTTP");
		repositoryRealm.addGroup("Admins");
		sorRealm.addGroup("HTTP");
		sorRealm.addGroup("Admins");
		odataRealm.addGroup("HTTP");
		odataRealm.addGroup("Admins");
		swaggerRealm.addGroup("HTTP");
		swaggerRealm.addGroup("Admins");
		securityRealm.addGroup("Admins");
		chartRealm.addGroup("HTTP");
		chartRealm.addGroup("Admins");
		chartRealm.addGroup("Operators");
		
		realms.put("/fabric", 	   fabricRealm);
		realms.put("/exchange",    exchangeRealm);
		realms.put("/sor",         sorRealm);
		realms.put("/service",     serviceRealm);
		realms.put("/ds",          dataspaceRealm);
		realms.put("/repository",  repositoryRealm);  
		realms.put("/odata/v4", 	   odataRealm);  
		realms.put("/swagger/v2",  swaggerRealm);  
		realms.put("/security",    securityRealm);
		realms.put("/chart",  	   chartRealm);

		//Default dataspace rule serving chart requests
    	DataspaceFunctionRule chartRule = new DataspaceFunctionRule();
		// The braces mark URI template segments; a request like "/chart/a/b" supplies "a" as
		// payload and "b" as cid through the parameter mapping below.
		chartRule.setExternalURI("/chart/{payload}/{cid}");
		chartRule.setHttpMethod("GET");
		chartRule.setResponseFormat("string");
		chartRule.setResponseMimeType("application/json");
		chartRule.setDataspaceName("TSPACE.qlt$Quilt");
		chartRule.setFunctionName("chartGet");
		// Maps each function argument to its source: payload and cid from URI segments, args from
		// the URL query string.
		Properties chartRuleParameters = new Properties();
		chartRuleParameters.setProperty("payload", "uri{payload}");
		chartRuleParameters.setProperty("cid", "uri{cid}");
		chartRuleParameters.setProperty("args", "url_query{&args}");
		chartRule.setParameters(chartRuleParameters);
		// A failing rule registration is only logged, so construction still completes without the
		// chart rule.
		try {
			apiCustomizer.addDataspaceRule(chartRule);
		}
		catch (Exception e) {
			Trace.logException(this, e, false);
		}
		
		// The substring drops the leading slash, so the stored key is "repository", mapped to a
		// relative directory.
		urlToPathAliases.put("/repository".substring(1), "../../../.tfcache");
		
		// Seeds the persistent advanced properties with the Jetty defaults converted to strings,
		// so callers can read or override them by key.
		advancedProperties.putAll(JettyAdvancedProperties.getDefaultPropertiesAsStrings());
		
		touch();
	}

	/**
	 * Binds this configuration to its acceptor, trims every realm, and for an admin acceptor turns
	 * session authentication off regardless of the stored value; unlike the setters, it does not
	 * call touch.
	 */
	void init(HTTPAcceptor acceptor) {
		this.acceptor = acceptor;
		if (realms != null)
			realms.values().forEach(realm -> realm.trim());
		if (acceptor.isAdmin)
			this.sessionAuthentication = false;
	}

	public String getName() {
		return this.name;
	}
	
	/**
	 * Package-private accessors and setters here are meant for code in the acceptor package; each
	 * setter refreshes the timestamp.
	 */
	String getDescription() {
		return this.description;
	}
	
	void setDescription(String description) {
		this.description = description;
		touch();
	}

	public String getURL() {
		return this.url;
	}	
	
	void setURL(String url) {
		this.url = url;
		touch();
	}	
	
	boolean isAutoStart() {
		return this.autoStart;
	}
	
	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
		touch();
	}	
	
	/**
	 * Named like a verb but only returns the stored flag.
	 */
	boolean abortOnFailure() {
		return this.abortOnFailure;
	}
	
	void setAbortOnFailure(boolean abortOnFailure) {
		this.abortOnFailure = abortOnFailure;
		touch();
	}

	boolean getAnonymousRegistration() {
		return this.anonymousRegistration;
	}
	
	void setAnonymousRegistration(boolean anonymousRegistration) {
		this.anonymousRegistration = anonymousRegistration;
		touch();
	}

	/**
	 * @param shouldLog the shouldLog to set
	 */
	public void setLogEachRequest(boolean shouldLog) {
		this.logEachRequest = shouldLog;
		touch();
	}

	/**
	 * @return the shouldLog
	 */
	public boolean getLogEachRequest() {
		return logEachRequest;
	}
	
	/**
	 * @param logExtended the logExtended to set
	 */
	public void setLogExtended(boolean logExtended) {
		this.logExtended = logExtended;
		touch();
	}

	/**
	 * @return the logExtended
	 */
	public boolean getLogExtended() {
		return logExtended;
	}

	/**
	 * getLogDateFormat
	 * @return logDateFormat
	 */
	public String getLogDateFormat() {
		return logDateFormat;
	}

	/**
	 * setLogDateFormat
	 * @param logDateFormat
	 */
	public void setLogDateFormat(String logDateFormat) {
		this.logDateFormat = logDateFormat;
	}	
	
	/**
	 * @param shouldCompress the shouldCompress to set
	 */
	public void setCompressResponse(boolean shouldCompress) {
		this.compressResponse = shouldCompress;
		touch();
	}

	/**
	 * @return the shouldCompress
	 */
	public boolean getCompressResponse() {
		return compressResponse;
	}
	
	/**
	 * @param shouldStore the shouldStore to set
	 */
	public void setStoreSessions(boolean shouldStore) {
		this.storeSessions = shouldStore;
		touch();
	}

	/**
	 * @return the shouldStore
	 */
	public boolean getStoreSessions() {
		return storeSessions;
	}
	
	/**
	 * setWebApplicationDir
	 * @param property
	 */
	public void setWebApplicationDir(String property) {
		this.webApplicationDir = property;
		touch();
	}

	/**
	 * getWebApplicationDir
	 * @return webApplicationDir
	 */
	public String getWebApplicationDir() {
		return webApplicationDir;
	}
	
	/**
	 * setWebArchiveDir
	 * @param property
	 */
	public void setWebArchiveDir(String property) {
		this.webArchiveDir = property;
		touch();
	}

	/**
	 * getWebArchiveDir
	 * @return webArchiveDir
	 */
	public String getWebArchiveDir() {
		return webArchiveDir;
	}
	
	/**
	 * @param timeout the timeout to set
	 */
	public void setKeepAliveTimeout(int timeout) {
		this.keepAliveTimeout = timeout;
		touch();
	}

	/**
	 * @return the timeout
	 */
	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}	
	
	/**
	 * @param timeout the timeout to set
	 */
	public void setSessionTimeout(int timeout) {
		this.sessionTimeout = timeout;
		touch();
	}

	/**
	 * @return the timeout
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}	
	
	/**
	 * setMaxActiveSessionsNumber
	 * @param number
	 */
	public void setMaxActiveSessionsNumber(int number) {
		this.maxActiveSessionsNumber = number;
		touch();
	}

	/**
	 * getMaxActiveSessionsNumber
	 * @return int
	 */
	public int getMaxActiveSessionsNumber() {
		return maxActiveSessionsNumber;
	}

	/**
	 * setRealms
	 * @param realms
	 */
	public void setRealms(HashMap<String, RealmInfo> realms) {
		this.realms = realms;
		if (acceptor != null)
			this.realms.values().forEach(realmInfo -> realmInfo.init(acceptor.getRuntimeContext()));
		touch();
	}

	/**
	 * getRealms
	 * @return realms
	 */
	public HashMap<String, RealmInfo> getRealms() {
		return realms;
	}

	/**
	 * setServlets
	 * @param servlets
	 */
	public void setServlets(LinkedList<ServletInfo> servlets) {
		this.servlets = servlets;
		touch();
	}

	/**
	 * getServlets
	 * @return servlets
	 */
	public LinkedList<ServletInfo> getServlets() {
		return servlets;
	}

	/**
	 * setUrlToPathAliases
	 * @param urlToPathAliases
	 */
	public void setUrlToPathAliases(HashMap<String, String> urlToPathAliases) {
		this.urlToPathAliases = urlToPathAliases;
		touch();
	}

	/**
	 * getUrlToPathAliases
	 * @return urlToPathAliases
	 */
	public HashMap<String, String> getUrlToPathAliases() {
		return urlToPathAliases;
	}
	
	/**
	 * Wraps the stored milliseconds in a new Date on every call, so callers can modify the result
	 * without affecting this object.
	 */
	@Override
	public Date getTimestamp() {
		return new Date(timeStamp);
	}	
	
	/**
	 * setAuthenticationType
	 * @param authenticationType
	 */
	public void setAuthenticationType(HTTPAuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
		touch();
	}

	/**
	 * getAuthenticationType
	 * @return authenticationType
	 */
	public HTTPAuthenticationType getAuthenticationType() {
		return authenticationType;
	}
	
	/**
	 * @param sessionAuthentication the sessionAuthentication to set
	 */
	public void setSessionAuthentication(boolean sessionAuthentication) {
		this.sessionAuthentication = sessionAuthentication;
		touch();
	}

	/**
	 * @return the sessionAuthentication
	 */
	public boolean getSessionAuthentication() {
		return sessionAuthentication;
	}
	
	/**
	 * @param enableSSL the enableSSL to set
	 */
	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
		if (enableSSL && Utils.equalsNullSafe(this.url, "localhost:80"))
			this.url = "localhost:443";
		touch();
	}

	/**
	 * @return the enableSSL
	 */
	public boolean getEnableSSL() {
		return enableSSL;
	}
	
	/**
	 * getKeyStorePassword
	 * @return keyStorePassword
	 */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/**
	 * setKeyStorePassword
	 * @param keyStorePassword the keyStorePassword to set
	 */
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
		touch();
	}

	/**
	 * @return the enableDropBox
	 */
	public boolean isEnableDropBox() {
		return enableDropBox;
	}

	/**
	 * @param enableDropBox the enableDropBox to set
	 */
	public void setEnableDropBox(boolean enableDropBox) {
		this.enableDropBox = enableDropBox;
		touch();
	}
	
	/**
	 * getOriginAccessControlConfiguration
	 * @return xOriginAccessControl
	 */
	public OriginAccessControlConfiguration getOriginAccessControlConfiguration() {
		return xOriginAccessControl;
	}

	/**
	 * setOriginAccessControlConfiguration
	 * @param crossOrigin the xOriginAccessControl to set
	 */
	public void setOriginAccessControlConfiguration(OriginAccessControlConfiguration crossOrigin) {
		this.xOriginAccessControl = crossOrigin;
		touch();
	}
	
	/**
	 * getAPICustomizerConfiguration
	 * @return apiCustomizer
	 */
	public APICustomizerConfiguration getAPICustomizerConfiguration() {
		return apiCustomizer;
	}

	/**
	 * setAPICustomizerConfiguration
	 * @param apiCustomizer the apiCustomizer to set
	 */
	public void setAPICustomizerConfiguration(APICustomizerConfiguration apiCustomizer) {
		this.apiCustomizer = apiCustomizer;
		touch();
	}	

	/**
	 * getOAuthDelegates
	 * @return oAuthDelegates
	 */
	public List<String> getOAuthDelegates() {
		return oAuthDelegates;
	}

	/**
	 * setOAuthDelegates
	 * @param oAuthDelegates the oAuthDelegates to set
	 */
	public void setOAuthDelegates(List<String> oAuthDelegates) {
		this.oAuthDelegates = oAuthDelegates;
	}
	
	/**
	 * isRequestTriggerEnabled
	 * @return requestTriggerEnabled
	 */
	public boolean isRequestTriggerEnabled() {
		return requestTriggerEnabled;
	}

	/**
	 * setRequestTriggerEnabled
	 * @param requestTriggerEnabled the requestTriggerEnabled to set
	 */
	public void setRequestTriggerEnabled(boolean requestTriggerEnabled) {
		this.requestTriggerEnabled = requestTriggerEnabled;
	}
		
	/**
	 * @return  advancedProperties
	 */
	public Properties getAdvancedProperties() {
		return this.advancedProperties;
	}
	
	/**
	 * setAdvancedProperties
	 * @param serverProperties
	 */
	public void setAdvancedProperties(Properties serverProperties) {
		this.advancedProperties  = serverProperties;		
	}	
	
	/**
	 * @return  transientAdvancedProperties
	 */
	public Properties getTransientAdvancedProperties() {
		if (this.transientAdvancedProperties == null)
			this.transientAdvancedProperties = new Properties();
		return this.transientAdvancedProperties;
	}

	/**
	 * Called by the constructor and most setters so getTimestamp reports the last change.
	 */
	@Override
	public void touch() {
		this.timeStamp = System.currentTimeMillis();
	}
	
	public String getResolvedUrlWithoutSchema() {
		MacroProcessor mp = new MacroProcessor();
		String url = mp.process(this.url);
		int pos = url.indexOf("://");
		if (pos != -1)
			url = url.substring(pos + 3);
		return url;
	}
	
	/**
	 * @return the resolved url prefixed with the HTTP or HTTPS scheme, depending on enableSSL
	 */
	public String getResolvedUrlWithSchema() {
		return (this.enableSSL ? LinkProtocol.HTTPS : LinkProtocol.HTTP).getURLPrefix() + getResolvedUrlWithoutSchema();
	}
	
	/**
	 * Returns a copy, so adding to or removing from the result does not change this configuration;
	 * the application objects themselves are shared.
	 */
	public List<HTTPAcceptorApplication> getApplications() {
		if (this.applications == null)
			this.applications = new ArrayList<>();
		return new ArrayList<>(applications);
	}
	
	/**
	 * Stores the list reference as given and returns this for chaining; a null list is accepted
	 * and replaced on the next getApplications call.
	 */
	public HTTPAcceptorConfiguration setApplications(List<HTTPAcceptorApplication> applications) {
		this.applications = applications;
		return this;
	}	
	
	@Override
	@SuppressWarnings("unchecked")
	public HTTPAcceptorConfiguration clone() {
		HTTPAcceptorConfiguration copy = (HTTPAcceptorConfiguration)super.clone();
		if (this.realms != null)
			copy.realms = (HashMap<String, RealmInfo>) this.realms.clone();
		if (this.servlets != null)
			copy.servlets = (LinkedList<ServletInfo>) this.servlets.clone();
		if (this.urlToPathAliases != null)
			copy.urlToPathAliases = new HashMap<>(this.urlToPathAliases);
		// Built with the constructor that takes a default Properties, so the copy looks up keys
		// through the original's properties as defaults rather than holding its own entries.
		if (this.advancedProperties != null)
			copy.advancedProperties = new Properties(this.advancedProperties);
		if (this.applications != null)
			copy.applications = new ArrayList<>(this.applications);
		return copy;
	}

}
