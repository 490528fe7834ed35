/*
 * Builds, starts and stops an embedded Jetty HTTP server for one HTTPAcceptor. start() resolves
 * the temp directory, loads the advanced properties and lays down directories and bundled static
 * files. It then runs Jetty on a daemon thread pool, adds one plain or TLS connector, starts the
 * authentication manager and request trigger, and assembles the handler chain before starting
 * Jetty. The order matters: connectors need the server and properties, and handlers need the
 * authentication manager, the trigger and the war deployer to exist already. Session listeners tie
 * each session's end to fabric connection cleanup and fan events out to a shared listener
 * registry.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.FabricThreadPool;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.utils.Base64Encoder;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.authentication.AuthenticationManager;
import com.alvitra.sef.network.http.server.config.ServletInfo;
import com.alvitra.sef.network.http.server.cors.CORSPreprocessingHandler;
import com.alvitra.sef.network.http.server.dropbox.DropBoxConfigurator;
import com.alvitra.sef.network.http.server.jetty.customizer.APICustomizerHandler;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionReleaseHandler;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProviders;
import com.alvitra.sef.network.http.server.swagger.clientgen.SwaggerClientGenConfigurator;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.network.mf.admin.CertificatesFactory;
import com.alvitra.sef.trace.TraceConfigurator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.DispatcherType;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.HashedSession;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;

public class JettyServer
{
	private RuntimeContext context;
	private HTTPAcceptor acceptor;
	/**
	 * Stays null until start() builds the server and is never cleared by stop(), so it also acts
	 * as the "already started" guard.
	 */
	private Server server;
	/* Handler for war files */
	private JettyWarDeployer warDeployer;
	private AuthenticationManager authenticationManager;
	/**
	 * Assigned in createSessionHandler(); the session listeners read it to report the live session
	 * count.
	 */
	private HashSessionManager sessionManager;
	private HTTPRequestTrigger httpRequestTrigger;
	/**
	 * Built at the start of start() and read afterwards by connector setup, handler setup and
	 * KeepAliveServerConnector on every accepted socket.
	 */
	private JettyAdvancedProperties.Properties properties;
	/**
	 * Published as a servlet context attribute so code inside the contexts can register listeners;
	 * the session listener below forwards each create and destroy event to it.
	 */
	private HttpSessionListeners httpSessionListeners = new HttpSessionListenersImpl();
	private DropBoxConfigurator dropBoxConfigurator;
	
	public JettyServer(RuntimeContext context, HTTPAcceptor acceptor)
	{
		this.context = context;
		this.acceptor = acceptor;
	}
	
	public void start() throws Exception
	{
		Trace.logDebug(this, "Starting HTTP server '"+acceptor.getName()+"' ...");

		// Only the first call does any work; because stop() leaves server set, a later start() on
		// the same instance does nothing.
		if (this.server == null)
		{
			String property = acceptor.getConfiguration().getAdvancedProperties().getProperty("jetstream.tmp.directory");
			
			// A missing or blank property skips temp directory handling entirely.
			if ((property != null) && (property.trim().length() > 0))
			{
				// A relative value is resolved against the acceptor working directory, for example
				// "tmp" under "/opt/acc" becomes "/opt/acc/tmp". The absolute form is written back
				// to the transient advanced properties, so later lookups of this key on them see
				// the resolved path.
				File tmpFile = new File(property); if (!tmpFile.isAbsolute()) 				
				{
					property = acceptor.getWorkingDir() + "/" + property.trim();
					tmpFile = new File(property); acceptor.getConfiguration().getTransientAdvancedProperties().setProperty("jetstream.tmp.directory", tmpFile.getAbsolutePath());
				}
			
				// The directory is created only when absent, and the boolean result of mkdirs is
				// not checked, so a failed creation goes unreported here.
				if (!tmpFile.exists())
					new File(property).mkdirs();
			}

			// Must run before the thread pool, connectors and handlers are built, since all of
			// them read their sizes and flags from these properties.
			properties = JettyAdvancedProperties.build(acceptor.getConfiguration());
			properties.traceProperties(acceptor.getName());
			
			this.createDirectories();

			// When tracing writes to a file, maps the URL name "<runtime name>.log" to that file's
			// absolute path in the acceptor's URL-to-path aliases.
			if (TraceConfigurator.getInstance().getLogFile() != null)
				acceptor.getConfiguration().getUrlToPathAliases().put(acceptor.getRuntimeContext().getName()+".log", TraceConfigurator.getInstance().getLogFile().getAbsolutePath());
			
			// Core, max and queue sizes come from properties; the cast below assumes the pool's
			// executor is a ThreadPoolExecutor, and keep-alive and core thread timeout are applied
			// after creation. Jetty then runs all its work on this executor through
			// ExecutorThreadPool.
			FabricThreadPool fabricThreadPool 
				= FabricThreadManager.getInstance().createDaemonThreadPool(ThreadPoolType.DYNAMIC, 
						"HTTP:Request.Handler", "Pools of threads for HTTP requests handling.", 
						properties.getIntProperty("jetstream.thread.pool.core.threads.count"), 
						properties.getIntProperty("jetstream.thread.pool.max.threads.count"), 
						properties.getIntProperty("jetstream.thread.pool.max.queue.size"));
			((ThreadPoolExecutor)fabricThreadPool.getExecutor()).setKeepAliveTime(properties.getLongProperty("jetstream.thread.pool.keep.alive.timeout.ms"), TimeUnit.MILLISECONDS);
			((ThreadPoolExecutor)fabricThreadPool.getExecutor()).allowCoreThreadTimeOut(properties.getBooleanProperty("jetstream.thread.pool.allow.core.thread.timeout"));
			
			// Create a new server instance
			this.server = new Server(new ExecutorThreadPool(fabricThreadPool.getExecutor()));
			
			this.initConnectors();
			                 
			// Started before initHandlers() because handler setup calls initServlets() and
			// getFabricConnectionsProviders() on it.
			this.authenticationManager = new AuthenticationManager(this.acceptor);
			this.authenticationManager.start();
			
			// Also created before initHandlers(), which passes it to the security handler, the
			// trigger handler and the servlet context attributes.
			this.httpRequestTrigger = new HTTPRequestTrigger(this.context, acceptor.getConfiguration());
			this.httpRequestTrigger.start();

			this.initHandlers();
			
			// The caller's context class loader is saved so it can be restored after Jetty starts
			// under the runtime's class loader chain; classes loaded during startup resolve
			// through that chain, and the finally block restores the original even if start()
			// throws.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();

			try { 
				Thread.currentThread().setContextClassLoader(acceptor.getRuntimeContext().getSystemClassLoaderChain());
				// Start the server (and don't wait!)
				this.server.start();
			}
			finally { 
				Thread.currentThread().setContextClassLoader(loader);
			}

			Trace.logInfo(this, "HTTP server '"+acceptor.getName()+"' at '"+acceptor.getConfiguration().getResolvedUrlWithSchema()+"' started.");
		}
	}
	
	/**
	 * Shuts down in reverse dependency order: the server first so no new requests reach the
	 * trigger or authentication manager. Each step has its own try block, so one failure is logged
	 * and the remaining steps still run.
	 */
	public void stop() throws Exception
	{
		Trace.logDebug(this, "Stopping HTTP server "+acceptor.getName()+" ...");

		try 
		{
			if (this.server != null)
			{
				// join() blocks until the server's threads have finished, so the trigger is not
				// stopped while requests are still in flight.
				this.server.stop(); this.server.join();
			}
		}
		catch(Throwable thr)
		{
			Trace.logError(this, "Failed to stop server.");
			Trace.logException(this, thr, true);
		}
		
		try 
		{
			if (this.httpRequestTrigger != null)
				this.httpRequestTrigger.stop();
		}
		catch(Throwable thr)
		{
			Trace.logError(this, "Failed to stop http request triggers.");
			Trace.logException(this, thr, true);
		}

		try 
		{
			if (this.authenticationManager != null)
				this.authenticationManager.stop();
		}
		catch(Throwable thr)
		{
			Trace.logError(this, "Failed to stop authentication manager.");
			Trace.logException(this, thr, true);
		}
		
		Trace.logInfo(this, "HTTP server "+acceptor.getName()+" stopped.");
	}
	
	/**
	 * One HttpConfiguration is filled from the advanced properties; the TLS branch copies it and
	 * adds a SecureRequestCustomizer, so both branches share the same buffer and header sizes.
	 */
	private void initConnectors() throws Exception
	{
		HttpConfiguration confifuration = new HttpConfiguration();
        confifuration.setOutputBufferSize(this.properties.getIntProperty("jetstream.http.configuration.output.buffer.size"));
        confifuration.setOutputAggregationSize(this.properties.getIntProperty("jetstream.http.configuration.output.agregation.size"));
        confifuration.setRequestHeaderSize(this.properties.getIntProperty("jetstream.http.configuration.request.header.size"));
        confifuration.setResponseHeaderSize(this.properties.getIntProperty("jetstream.http.configuration.response.header.size"));
        confifuration.setHeaderCacheSize(this.properties.getIntProperty("jetstream.http.configuration.header.cache.size"));
		confifuration.setSendDateHeader(this.properties.getBooleanProperty("jetstream.http.configuration.send.date.header"));
        confifuration.setSendServerVersion(this.properties.getBooleanProperty("jetstream.http.configuration.send.server.version"));
		
		ServerConnector connector = null;

		if (this.acceptor.getConfiguration().getEnableSSL())
		{
		    String keyStorePassword = this.acceptor.getConfiguration().getKeyStorePassword();
			// The configured key store password is Base64 encoded and is decoded here with the
			// platform default charset; a null password stays null.
			keyStorePassword = keyStorePassword != null ? new String(new Base64Encoder().decode(keyStorePassword)) : null;

		    SslContextFactory sslContextFactory = new SslContextFactory();
		    sslContextFactory.setKeyStorePassword(keyStorePassword);
		    
		    RuntimeContext runtimeContext = this.acceptor.getRuntimeContext();
		    
		    // Key and trust stores are handed to the SSL factory as in-memory bytes wrapped in
		    // BytesResource; the store path serves only as the resource name.
		    sslContextFactory.setKeyStoreResource(new BytesResource(CertificatesFactory.getKeyStorePathFor(this.acceptor, runtimeContext), 
		    													    CertificatesFactory.getKeyStoreFor(this.acceptor, runtimeContext)));
		    sslContextFactory.setTrustStoreResource(new BytesResource(CertificatesFactory.getTrustStorePathFor(this.acceptor, runtimeContext), 
		    		                                                  CertificatesFactory.getTrustStoreFor(this.acceptor, runtimeContext)));			
			HttpConfiguration httpsConfiguration = new HttpConfiguration(confifuration);
			httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
			
			// The SSL factory names HTTP/1.1 as the protocol it hands decrypted traffic to, which
			// is the HttpConnectionFactory that follows.
			connector = new KeepAliveServerConnector(this.server, 
										 new SslConnectionFactory(sslContextFactory,HttpVersion.HTTP_1_1.asString()), 
 										 new HttpConnectionFactory(httpsConfiguration));
		}
		else
			connector = new KeepAliveServerConnector(this.server, new HttpConnectionFactory(confifuration));
	
		connector.setHost(this.acceptor.getAddress().getAddress().getHostName());
		connector.setPort(this.acceptor.getAddress().getAddress().getPort());
		// The keep-alive timeout is configured in seconds and converted to milliseconds, so 30
		// becomes 30000 ms of idle time.
		connector.setIdleTimeout(this.acceptor.getConfiguration().getKeepAliveTimeout() * 1000);
		connector.setAcceptQueueSize(this.properties.getIntProperty("jetstream.socket.backlog.size"));
		
		this.server.addConnector(connector);
	}

	/**
	 * Builds an ordered HandlerCollection, then wraps it repeatedly. Each wrap takes the server's
	 * current handler as its inner handler, so the last wrapper is outermost. The final order is
	 * RewriteHandler, FabricConnectionReleaseHandler, HTTPRequestTriggerHandler, the optional
	 * request log handler, and then the collection.
	 */
	private void initHandlers()
	{
		List<Handler> handlers = new ArrayList<Handler>();

		JettyErrorHandler errorHandler = new JettyErrorHandler();
		errorHandler.setServer(this.server);
		// The error handler is registered as a server bean and also given the server.
		this.server.addBean(errorHandler);

		// handlers that deploys Web Applications (JSP, servlets, other)
		// base handler is ContextHandlerCollection
		ContextHandlerCollection webapps = new ContextHandlerCollection();
 		DeploymentManager deployer = new DeploymentManager();
		// The deployment manager puts deployed applications into webapps, which the API customizer
		// below wraps as the first entry of the collection.
		deployer.setContexts(webapps);

		this.warDeployer = new JettyWarDeployer(this.acceptor, deployer);

		// Both are added as server beans so Jetty's container lifecycle manages them along with
		// the server.
		this.server.addBean(this.warDeployer);
		this.server.addBean(deployer);
		
		APICustomizerHandler apiCustomizerHandler = new APICustomizerHandler(false);
		apiCustomizerHandler.setConfiguration(acceptor.getConfiguration());
		apiCustomizerHandler.setHandler(webapps);
		
		handlers.add(apiCustomizerHandler);

		// handler that represents CORS pre-processing (Cross Origin Resource Sharing)
		CORSPreprocessingHandler corsProcessingHandler = new CORSPreprocessingHandler();
		corsProcessingHandler.setCorsConfiguration(acceptor.getConfiguration().getOriginAccessControlConfiguration());
		handlers.add(corsProcessingHandler);
		
		// handler that configure sessions and security
		ServletContextHandler sessionAndSecurityContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		sessionAndSecurityContextHandler.setSessionHandler(this.createSessionHandler());
		sessionAndSecurityContextHandler.setContextPath("/");

		// Servlets are registered before the security handler is inserted, because the security
		// handler wraps this context's servlet handler.
		this.authenticationManager.initServlets(sessionAndSecurityContextHandler);

		// With no default servlet, this context does not serve static files itself; that is left
		// to the directory and resource handlers later in the collection.
		sessionAndSecurityContextHandler.getServletHandler().setEnsureDefaultServlet(false);
		JettyFabricServletSecurityHandler securityHandler = this.createSecurityHandler();
		securityHandler.setHandler(sessionAndSecurityContextHandler.getServletHandler());
		sessionAndSecurityContextHandler.getSessionHandler().setHandler(securityHandler);
		
		// Must run after warDeployer is assigned earlier in this method, or a null deployer would
		// be stored as the attribute.
		this.setServletContextAttribute(sessionAndSecurityContextHandler);
		
		handlers.add(sessionAndSecurityContextHandler);
		
		ServletContextHandler servletContextesHandler = new ServletContextHandler();
		servletContextesHandler.setContextPath("/");
		
		// servlets
		for (ServletInfo servletInfo: this.acceptor.getConfiguration().getServlets()) {
			
		    // Servlets under /sor are also registered under /sorquilt.
			if (servletInfo.getServletPath().startsWith("/sor")) {
				String selectServletPath = "/sorquilt" + servletInfo.getServletPath().substring("/sor".length());
				ServletHolder sorquiltServletHolder = servletContextesHandler.addServlet(servletInfo.getClassName(), selectServletPath);
				// Init parameters are copied to both registrations only when the configuration
				// supplies them.
				if (servletInfo.getParameters() != null)
					sorquiltServletHolder.setInitParameters(servletInfo.getParameters());
			}
			ServletHolder servletHolder = servletContextesHandler.addServlet(servletInfo.getClassName(), servletInfo.getServletPath());
		    if(servletInfo.getParameters() != null) {
		    	servletHolder.setInitParameters(servletInfo.getParameters());
		    }
		}
		        
		// A failure here is logged and skipped, so the server still starts without the drop box
		// servlets.
		try {
			this.dropBoxConfigurator = new DropBoxConfigurator();
			this.dropBoxConfigurator.configure(servletContextesHandler, this.acceptor, this.authenticationManager);
		}
		catch(Exception ex) {
			Trace.logError(this, "WARNING: Failed to configure drop box.");
			Trace.logException(this, ex, true);
		}
		        
		// Handled the same way: a failure leaves the server running without the client generator.
		try {
			SwaggerClientGenConfigurator swaggerClientGenConfigurator = new SwaggerClientGenConfigurator();
			swaggerClientGenConfigurator.configure(servletContextesHandler, this.acceptor);
		}
		catch(Exception ex) {
			Trace.logError(this, "WARNING: Failed to configure swagger client generator.");
			Trace.logException(this, ex, true);
		}
		        
		servletContextesHandler.getServletHandler().setEnsureDefaultServlet(false);
		this.setServletContextAttribute(servletContextesHandler);

		APICustomizerHandler customizerSevletHandler = new APICustomizerHandler(true);
		customizerSevletHandler.setConfiguration(acceptor.getConfiguration());
		customizerSevletHandler.setHandler(servletContextesHandler);

		// Becomes the outermost wrapper of the configured-servlet context, with the API customizer
		// created with true between it and the context.
		SessionMaxInactiveIntervalHandler sessionMaxInactiveIntervalHandler = new SessionMaxInactiveIntervalHandler();
		sessionMaxInactiveIntervalHandler.setHandler(customizerSevletHandler);

		handlers.add(sessionMaxInactiveIntervalHandler);
		
		DirectoryHandler directoryHandler = new DirectoryHandler();
		directoryHandler.init(this.context, this.acceptor.getConfiguration(), this.acceptor.getHtmlDir());

		handlers.add(directoryHandler);
		
		// Serves files from the HTML directory; it only runs on requests that no earlier handler
		// in the collection has handled.
		ResourceHandler resourceHandler = new ResourceHandler();
		resourceHandler.setResourceBase(this.acceptor.getHtmlDir());
		resourceHandler.setMinMemoryMappedContentLength(this.properties.getIntProperty("jetstream.resource.min.memory.mapped.content.length"));
		
		handlers.add(resourceHandler);
		// Placed last so it only answers requests that every earlier handler left unhandled.
		handlers.add(new DefaultHandler());

		// HandlerCollection passes each request to every handler in list order, so list position
		// decides precedence.
		HandlerCollection handlersCollection = new HandlerCollection();
		handlersCollection.setHandlers(handlers.toArray(new Handler[0]));
		
		this.server.setHandler(handlersCollection);

		if (acceptor.getConfiguration().getLogEachRequest())
		{
			NCSARequestLog requestLog = new NCSARequestLog();
			
			// The working directory is concatenated without a separator, so it must end with one;
			// Jetty's NCSARequestLog replaces yyyy_mm_dd with the date for daily files.
			requestLog.setFilename(acceptor.getWorkingDir()+"acceptor_yyyy_mm_dd.log");
			requestLog.setExtended(acceptor.getConfiguration().getLogExtended());
			
			requestLog.setLogDateFormat(acceptor.getConfiguration().getLogDateFormat());
			requestLog.setRetainDays(this.properties.getIntProperty("jetstream.request.logger.retain.days"));
			requestLog.setAppend(this.properties.getBooleanProperty("jetstream.request.logger.append"));
			
			String logTimezone = this.properties.getStringProperty("jetstream.request.logger.timezone");
			// A null, blank or "LOCAL" (any case) value falls back to the JVM default time zone
			// ID.
			if ((logTimezone == null) || (logTimezone.trim().length() == 0) || (logTimezone.equalsIgnoreCase("LOCAL")))
				logTimezone = TimeZone.getDefault().getID();
			
			requestLog.setLogTimeZone(logTimezone);
			requestLog.setLogCookies(this.properties.getBooleanProperty("jetstream.request.logger.log.cookies"));
			requestLog.setLogLatency(this.properties.getBooleanProperty("jetstream.request.logger.log.latency"));
			requestLog.setLogServer(this.properties.getBooleanProperty("jetstream.request.logger.log.server"));
			requestLog.setPreferProxiedForAddress(this.properties.getBooleanProperty("jetstream.request.logger.log.prefer.proxied"));
			// Ignored paths are given as one semicolon-separated string, for example "/a;/b"
			// yields two paths.
			requestLog.setIgnorePaths(StringUtils.split(this.properties.getStringProperty("jetstream.request.logger.ignored.paths"), ';').toArray(new String[0]));
			
			// Wraps everything built so far, so each request reaching the collection is logged.
			CustomizedRequestLogHandler handler = new CustomizedRequestLogHandler(requestLog);

			handler.setHandler(server.getHandler());
			this.server.setHandler(handler);
		}
		
		{
			// Sits outside the request log, so the trigger sees every request before it is logged
			// and handled.
			HTTPRequestTriggerHandler handler = new HTTPRequestTriggerHandler();

			handler.setHTTPRequestTrigger(this.httpRequestTrigger);

			handler.setHandler(server.getHandler());
			this.server.setHandler(handler);
		}

		{
			// Wraps the trigger handler and sits just inside the rewrite handler.
			FabricConnectionReleaseHandler handler = new FabricConnectionReleaseHandler();

			handler.setHandler(server.getHandler());
			this.server.setHandler(handler);
		}

		{
			RewriteHandler handler = new RewriteHandler();
			
			// Rules apply only to original client requests, not to forwards or includes. Both path
			// info and request URI are rewritten so inner handlers see the new path consistently.
			handler.setDispatcherTypes(DispatcherType.REQUEST);
			handler.setRewritePathInfo(true);
			handler.setRewriteRequestURI(true);

			handler.addRule(RewriteHandlerObserver.createRewritePatternRuleWrapper("/sor", "/sor"));
			handler.addRule(RewriteHandlerObserver.createRewritePatternRuleWrapperWildcard("/sor", "/sor"));
			handler.addRule(RewriteHandlerObserver.createRewritePatternRuleWrapper("/sor", "/security"));
			handler.addRule(RewriteHandlerObserver.createRewritePatternRuleWrapperWildcard("/sor", "/security"));

			{
				// Maps the exact path "/public" to the root.
				RewritePatternRuleWrapper rule = new RewritePatternRuleWrapper("/public-sys");
				rule.setPattern("/public"); rule.setReplacement("/");
				
				handler.addRule(rule);
			}
			
			{
				// Maps paths under "/public/" using the wildcard pattern with root as the
				// replacement.
				RewritePatternRuleWrapper rule = new RewritePatternRuleWrapper("/public-sys-wild");
				rule.setPattern("/public/*"); rule.setReplacement("/");
				
				handler.addRule(rule);
			}
			
			// The observer is told about four built-in application paths up front; the war
			// deployer receives it so later deployments can be reported to the same rewrite
			// handler.
			RewriteHandlerObserver handlerObserver = new RewriteHandlerObserver(handler);
			handlerObserver.onApplicationDeployed("/dashboard");
			handlerObserver.onApplicationDeployed("/os");
			handlerObserver.onApplicationDeployed("/rtai");
			handlerObserver.onApplicationDeployed("/sor");
			
			handler.setHandler(server.getHandler());
			
			// Installed last, so it is outermost and every inner handler, including the log and
			// trigger handlers, works on the rewritten path.
			this.server.setHandler(handler);
			this.warDeployer.setRewriteHandlerObserver(handlerObserver);
		}
	}
	
	private JettyFabricServletSessionHandler createSessionHandler()
	{
		// Overrides scavenging to compensate for host sleep. With a 10 s period the threshold is
		// 10000 + 5000 = 15000 ms; if 75000 ms passed since the last scavenge, sleepTime is 60000.
		// Every valid session idle longer than that has its access time pushed forward 60000 ms,
		// so it is not expired for time the machine was asleep.
		this.sessionManager = new HashSessionManager() {
			private long lastScavengeTime = 0;
			
			/**
			 * Detects a long gap between scavenges (e.g. after hibernation) and shifts
			 * session access times by the sleep time before scavenging.
			 */
			@Override
			protected void scavenge() { 
				// The first scavenge has no previous time (0) and skips the adjustment.
				if (this.lastScavengeTime > 0) {
					long scavengeTime = System.currentTimeMillis();
					long timespan = scavengeTime - this.lastScavengeTime; 
					if(timespan > (this.getScavengePeriod() * 1000) + 5000){
						long sleepTime = timespan - ((this.getScavengePeriod() * 1000) + 5000);
						Trace.logInfo(this, "WARNING: it seems that OS is waked up after hibernate. Approximately sleep time was {} ms. Updating session access times.", sleepTime);
						
						for(HashedSession session:this._sessions.values()){
							// Locks each session so the shift does not interleave with a
							// concurrent request updating the same session's access time.
							synchronized (session){
								if(session.isValid()){
									long accessed = session.getAccessed();
									// Sessions touched within the last sleepTime ms, such as those
									// used after wake-up, are left unchanged.
									if (System.currentTimeMillis()-accessed > sleepTime) {
										AuthenticationHelper.touchSession(session, session.getAccessed()+sleepTime);
										Trace.logInfo(this, "Session {} access time updated from {}ms to {}ms.", session.getId(), accessed, session.getAccessed());
									}
								}
							}
						}
					}
				}
				
				try {
					super.scavenge();
				} finally { // NOSONAR
					// Set in finally so the next gap is measured from this run even if the base
					// scavenge throws.
					this.lastScavengeTime = System.currentTimeMillis();
				}
			}
		};
		
		// Scavenge period in seconds; it feeds the 15000 ms sleep threshold computed above.
		this.sessionManager.setScavengePeriod	  (10);
		// The configured timeout is in minutes and Jetty expects seconds, so 30 becomes 1800.
		this.sessionManager.setMaxInactiveInterval(this.acceptor.getConfiguration().getSessionTimeout() * 60);
		this.sessionManager.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.URL, SessionTrackingMode.COOKIE));
        this.sessionManager.setSessionIdPathParameterName(null);
        
		this.sessionManager.addEventListener(new HttpSessionListener() {
			@Override
			public void sessionCreated(HttpSessionEvent hse) {
				// Every new session starts with a thread-safe request counter at 0 under this key,
				// so request handling can increment it without locking.
				hse.getSession().setAttribute("com.alvitra.sef.network.http.server.HTTPRequestTrigger.session.requests.count", new AtomicLong(0));
				Trace.logDebug(this, "New session (id {}) created (sessions count = {})", hse.getSession().getId(), JettyServer.this.sessionManager.getSessions());		

				JettyServer.this.httpSessionListeners.onSessionCreated(hse.getSession());
			}
			
			@Override
			public void sessionDestroyed(HttpSessionEvent hse) {
				// The message with session age and count is built only when debug logging is
				// enabled for this listener class.
				if(Trace.isDebugEnabled(this.getClass())) {
					String message = "Session";
					HttpSession session = hse.getSession();
					if (session != null)
						message = message + " (id " + session.getId() + ", last accessed " + 
								(System.currentTimeMillis() - session.getLastAccessedTime()) + " ms ago)";
					message = message + " destroyed (sessions count = " + JettyServer.this.sessionManager.getSessions() + ").";
					
					Trace.logDebug(this, message);	
				}
				
				if(JettyServer.this.authenticationManager != null) {
					String sessionId = hse.getSession().getId();
					FabricConnectionsProviders fabricConnectionsProvider = JettyServer.this.authenticationManager.getFabricConnectionsProviders();
					// Drops the fabric connection kept for this session id, so a destroyed session
					// does not keep its connection.
					fabricConnectionsProvider.removeConnection(sessionId, false);
				}
				
				// Registered listeners are notified after the connection cleanup.
				JettyServer.this.httpSessionListeners.onSessionDestroyed(hse.getSession());
			}
		});

		JettyFabricServletSessionHandler sessionHandler = new JettyFabricServletSessionHandler();
		sessionHandler.setSessionManager(this.sessionManager);

		return(sessionHandler);
	}
	
	private JettyFabricServletSecurityHandler createSecurityHandler()
	{
		// Gives the security handler the authentication manager and request trigger; both must
		// already be created when this is called.
		JettyFabricServletSecurityHandler fabricServletSecurityHandler = new JettyFabricServletSecurityHandler();
	    fabricServletSecurityHandler.seAuthenticationManager(this.authenticationManager);
	    fabricServletSecurityHandler.setHTTPRequestTrigger(this.httpRequestTrigger);

		return(fabricServletSecurityHandler);
	}
	
	/**
	 * Publishes the shared server objects under fixed attribute names so code inside the context
	 * can look them up by those constants.
	 */
	private void setServletContextAttribute(ServletContextHandler servletContextHandler)
	{
		servletContextHandler.getServletContext().setAttribute(FabricConnectionsProviders.ATTRIBUTE  , this.authenticationManager.getFabricConnectionsProviders());
		servletContextHandler.getServletContext().setAttribute(WarDeployer.ATTRIBUTE			     , this.warDeployer);
		servletContextHandler.getServletContext().setAttribute(HTTPAcceptorConfiguration.ATTRIBUTE, this.acceptor.getConfiguration());
		servletContextHandler.getServletContext().setAttribute(HTTPRequestTrigger.ATTRIBUTE      , this.httpRequestTrigger);
		servletContextHandler.getServletContext().setAttribute(HttpSessionListeners.ATTRIBUTE    , this.httpSessionListeners);
	}
	
	/**
	 * Creates the acceptor's directory tree and copies bundled images, CSS, JSON, HTML and the
	 * swagger UI archive out of the jar. Any exception is logged and stops the remaining copies,
	 * but start() continues.
	 */
	protected void createDirectories()
	{
		try 
		{
			FileIOUtils.newFileDir(this.acceptor.getHttpDir());
			FileIOUtils.newFileDir(this.acceptor.getHtmlDir());
			FileIOUtils.newFileDir(this.acceptor.getWebApplicationDir());
			FileIOUtils.newFileDir(this.acceptor.getWebArchiveDir());
			
			FileIOUtils.newFileDir( new File(acceptor.getHtmlDir(), "/ext/sys").getPath());
			FileIOUtils.newFileDir( new File(acceptor.getHtmlDir(), "/ext/usr").getPath());

			// The HTML directory is concatenated directly with "images/", so it must end with a
			// separator.
			String htmlImages = this.acceptor.getHtmlDir()+"images/";

			{
				String files   [] = new String[]{ "loader.gif", "TypeBean.png", "small-javabean.png", "evtrigger.gif", "event.gif", "fabricUser.png",
						"event_handler.png", "actionable_event.png", "advisory.png", "metric.png", "method.png", "semantic_type.png", "pages_list.gif", "odata_v4.png", "swagger.png",
						"AlviTraLogo.jpg", "AlviTraLogo.png", "download.png"};
				String resources[] = new String[]{ "com/alvitra/sef/network/http/server/servlet/html/images", "",};

				for(String file:files) 
					HTTPUtils.copyResourceFromJar(this.acceptor.getRuntimeContext(), resources[0], file, htmlImages, true);
			
				// The icon goes to the HTML root rather than the images folder.
				HTTPUtils.copyResourceFromJar(this.acceptor.getRuntimeContext(), resources[0], "favicon.ico", this.acceptor.getHtmlDir(), true);
			}
			
			{
				String files   [] = new String[]{ "prism.js", "prism.css", "sorservlet.css", "sorrowset.css"};
				String resources[] = new String[]{ "com/alvitra/sef/network/http/server/servlet/html/css", "",};

				HTTPUtils.copyResourcesFromJar(this.acceptor.getRuntimeContext(), resources[0], files, this.acceptor.getHtmlDir()+"css/", true);
			}

			{
				String files   [] = new String[]{ "meta.sql2SemanticTypes.json", "meta.sqlTypeAliases.json",};
				String resources[] = new String[]{ "com/alvitra/sef/network/http/server/servlet/html/json", "",};

				HTTPUtils.copyResourcesFromJar(this.acceptor.getRuntimeContext(), resources[0], files, this.acceptor.getHtmlDir()+"json/", true);
			}
			
			{
				String files   [] = new String[]{ "about.html",};
				String resources[] = new String[]{ "com/alvitra/sef/network/http/server/servlet/html", "",};

				// Unlike the other copies, this one passes false as the final flag.
				HTTPUtils.copyResourcesFromJar(this.acceptor.getRuntimeContext(), resources[0], files,  this.acceptor.getHtmlDir(), false);
			}

			{
				String files   [] = new String[]{ "swaggerui.war",};
				String resources[] = new String[]{ "swagger/", "",};
	
				// The archive lands in the web archive directory, where war deployment is set up
				// to look.
				HTTPUtils.copyResourcesFromJar(this.acceptor.getRuntimeContext(), resources[0], files,  this.acceptor.getWebArchiveDir(), true);
			}
		}
		catch(Throwable thr)
		{
			Trace.logError(this, "Exception creating acceptor artifacts.");
			Trace.logException(this, thr, true);
		}
	}
	
	/**
	 * Overrides configure(), which runs for each accepted socket, to apply the keep-alive property
	 * on top of Jetty's own socket settings.
	 */
	private class KeepAliveServerConnector extends ServerConnector
	{
		public KeepAliveServerConnector(Server server, ConnectionFactory... factories)
		{
			super(server, factories);
		}

		@Override
		protected void configure(Socket socket)
		{
			super.configure(socket);

			try 
			{
				// The property is read on every accepted connection, not cached.
				socket.setKeepAlive(JettyServer.this.properties.getBooleanProperty("jetstream.socket.keep.alive.enabled"));
			}
			catch(SocketException exception)
			{
				// A failure is logged and the connection is still used without the keep-alive
				// setting.
				Trace.logError(this, "Failed to set keep alive on server socket for "+JettyServer.this.acceptor.getName()+".");
			}
		}
	}
	
	/**
	 * In-memory resource used to feed key and trust stores to the SSL context factory.
	 */
	private static class BytesResource extends Resource
	{
		private byte[] data; private String name;
		
		BytesResource(String name, byte[] data)
		{
			this.name = name;
			this.data = data;
		}
		
		@Override
		public void close()
		{
		}

		@Override
		public boolean delete() throws SecurityException
		{
			return false;
		}

		@Override
		public boolean exists()
		{
			// Always reports existence so the SSL factory accepts the in-memory store without a
			// file behind it.
			return true;
		}

		@Override
		public File getFile() throws IOException
		{
			return null;
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			// Each call wraps the same array in a fresh stream, so the store can be read more than
			// once; null data yields a null stream.
			return(this.data != null ? new ByteArrayInputStream(this.data) : null);
		}

		@Override
		public String getName()
		{
			return this.name;
		}

		@Override
		public URL getURL()
		{
			return null;
		}

		@Override
		public boolean isDirectory()
		{
			return false;
		}

		@Override
		public long lastModified()
		{
			// There is no backing file, so no modification time exists and 0 is returned.
			return 0;
		}

		@Override
		public long length()
		{
			return this.data.length;
		}

		@Override
		public String[] list()
		{
			return null;
		}

		@Override
		public boolean renameTo(Resource dest) throws SecurityException
		{
			return false;
		}

		@Override
		public String toString()
		{
			return(this.getName());
		}

		@Override
		public ReadableByteChannel getReadableByteChannel() throws IOException
		{
			return null;
		}

		@Override
		public boolean isContainedIn(Resource r) throws MalformedURLException {
			return false;
		}

		@Override
		public Resource addPath(String subpath) throws IOException, MalformedURLException {
			return null;
		}
	}
}
