package com.alvitra.sef.network.mf.admin;

import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.mf.config.ConfigurationObject;

/**
* This interface is used for defining acceptors used
* for registration. Acceptors are typically loaded from
* the configuration module and then have their start methods
* called.
*/

public interface Acceptor extends ConfigurationObject {
    
    /**
     * Returns protocol that is used by acceptor.
     * 
     * @return Link protocol that is used by acceptor.
     */
    public LinkProtocol getProtocol();

    /**
     * Returns name of acceptor.
     *
     * @return string name.
     */
   public String getName();

   /**
     * Returns description of acceptor.
     *
     * @return Acceptor's description.
     */
   public String getDescription();
   
   /**
    * Sets description of acceptor.
    * 
    * @param description Description of acceptor.
    */
   public void setDescription(String description);

   /**
    * Returns raw URL of acceptor.
    * 
    * @return URL of acceptor.
    */
   public String getURL();

   /**
    * Sets URL of acceptor.
    * URL must correspond to link protocol used by acceptor.
    * 
    * @param url URL of acceptor.
    */
   public void setURL(String url);
   
    /**
     * Get configured address for start the I/O channel.
     *
     * @return Configured address for start the I/O channel.
     */
    public LinkAddress getAddress();
    
    /**
    * Returns true if acceptor is started on fabric start
    * or later (if fabric starts acceptor factory).
    * 
    * @return true if acceptor is started automatically.
    */
    public boolean autoStart();
    
    /**
    * Set auto start flag (but do not start acceptor).
    * 
    * @param autoStart true if acceptor must be started automatically;
    * otherwise false.
    */
    public void setAutoStart(boolean autoStart);
    
    /**
     * Get policy on acceptor/channel failure.
     *
     * @return Policy on acceptor auto-start failure.
     */
    public boolean abortOnFailure();
    
   /**
    * Sets policy on acceptor/channel failure.
    * 
    * @param abortOnFailure policy on acceptor start failure.
    */
    public void setAbortOnFailure(boolean abortOnFailure);
   
    /**
     * Returns true if anonymous registration is allowed.
     * 
     * @return true if anonymous registration is allowed; otherwise false.
     */
    public boolean anonymousRegistration();
    
    /**
    * If set to true, anonymous registration is allowed.
    * 
    * @param anonymousRegistration allow or disallow anonymous registration.
    */
    public void setAnonymousRegistration(boolean anonymousRegistration);
    
    /**
     * Returns true if the SSL socket is used (only for allowed protocols).
     * 
     * @return true if the SSL socket is used; otherwise false.
     */
    public boolean enableSSL();

    /**
     * Sets enableSSL flag.  
     * Also, changes actual protocol in URL according to enableSSL flag.
     * 
     * @param value New value of enableSSL flag.
     */
    public void setEnableSSL(boolean value);
    
    /**
     * Returns true if acceptor is started.
     * 
     * @return true if acceptor is started; otherwise false.
     */
    public boolean isStarted();
    
    /**
     * Returns true if acceptor has valid configuration.
     * 
     * @return true if acceptor has valid configuration; otherwise false.
     */
    public boolean isValid();
    
    /**
     * Returns error message if acceptor has invalid configuration.
     * 
     * @return error message for invalid acceptor configuration.
     */
    public String getError();
    
    /**
     * Starts acceptor: opens I/O channel and accepts connections
     * from external partners.
     * If acceptor is already started, does nothing.
     * 
     * @throws AcceptorException on error
     */
    public void start() throws AcceptorException; 
    
    /**
     * Stops acceptor: closes I/O channel, breaks external partners connections.
     * If acceptor is not started, does nothing.
     * 
     * @throws AcceptorException on error
     */
    public void stop() throws AcceptorException; 
    
    /**
     * Restarts acceptor: stops it and then starts it again.
     * If acceptor is stopped, works like {@link #start()}.
     * 
     * @throws AcceptorException on error
     */
    public void reset() throws AcceptorException;
}
