/*
 * Base for acceptors that turns a configured URL into a link address, validates it and drives the
 * start and stop lifecycle, with subclasses filling in doStart, doStop and the doSet hooks. setURL
 * and setEnableSSL keep the URL prefix and the SSL flag in agreement: the URL wins in setURL, and
 * the flag wins in setEnableSSL. start runs doValidate, which resolves the address, then doStart,
 * and only on success notifies the helper and marks the acceptor started. Failures are kept in
 * isValid and error, where callers read them through isValid and getError.
 */
package com.alvitra.sef.network.mf.admin;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AcceptorHelper;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;

/**
 * Base Acceptor configuration object.
 */

public abstract class AbstractAcceptor extends AcceptorHelper
                                       implements Acceptor {
    
    /**
     * Back-reference to the owning factory, filled in by AbstractAcceptorFactory.initObject before
     * the object is initialised.
     */
    protected transient AbstractAcceptorFactory factory;
    protected transient MacroProcessor macroProcessor = new MacroProcessor();
    /**
     * Written by resolveAddress, but only while the acceptor is stopped, so a running acceptor
     * keeps the address it was started on.
     */
    protected transient LinkAddress linkAddress;
    /**
     * Guards start and stop so that repeated calls do nothing; it is set only after doStart and
     * onStartAcceptor have both completed.
     */
    protected transient boolean isStarted;
    protected transient boolean isValid = true;
    protected transient String error;

    public AbstractAcceptor()
    {
        super();
    }

    public void init(RuntimeContext context) throws Exception 
    {
        super.init(context);
        // The field is transient, so an instance restored through Java deserialization would have
        // it null; recreating it here gives resolveAddress a processor however the object was
        // built.
        macroProcessor = new MacroProcessor();
    }

    public void destroy()
    {
    }

    /**
     * Passed to onStartAcceptor and onStopAcceptor; false in this base.
     */
    protected boolean isTLP()
    {
        return false;
    }
    
    public LinkAddress getAddress()
    {
        return linkAddress;
    }
    
    public synchronized void setURL(String url)
    {
        // Nothing happens when the URL is unchanged, including null to null. After a change, if
        // the new prefix names a protocol whose SSL flag differs from enableSSL(), the flag
        // follows the URL: with enableSSL() false and an SSL prefix, doSetEnableSSL(true) runs.
        // The hook is called directly rather than setEnableSSL, so the URL is not rewritten back.
        // A URL whose protocol cannot be read leaves the flag alone.
        if (!Utils.equalsNullSafe(getURL(), url)) {
            doSetURL(url);
            LinkProtocol urlProtocol = getURLProtocol();
            if (urlProtocol != null) {
                if (urlProtocol.isSSL() != enableSSL()) {
                    doSetEnableSSL(urlProtocol.isSSL());
                }
            }
        }
    }
    
    public boolean enableSSL()
    {
        return false;
    }

    public synchronized void setEnableSSL(boolean value)
    {
        // The reverse of setURL: here the flag wins, and isSuitableProtocol then rewrites the URL
        // prefix to match getProtocol(). Its result is not needed here.
        if (enableSSL() != value) {
            doSetEnableSSL(value);
            isSuitableProtocol();
        }
    }

    /**
     * Returns true only when it rewrote the URL. It keeps the address part and replaces the prefix
     * with that of getProtocol(), which must already reflect the current SSL flag. This is a
     * separate method from the abstract overload that takes a protocol.
     */
    protected boolean isSuitableProtocol()
    {
        LinkProtocol urlProtocol = getURLProtocol();
        if (urlProtocol != null) {
            if (urlProtocol.isSSL() != enableSSL()) {
                doSetURL(getProtocol().getURLPrefix() + LinkAddress.extractAddress(getURL()));
                return true;
            }
        }
        return false;
    }
    
    protected LinkProtocol getURLProtocol()
    {
        // Returns null both when no protocol is found and when extraction throws, so callers treat
        // a broken URL like one with no prefix.
        try {
            return LinkAddress.extractProtocol(getURL());
        } catch (FabricException e) {
            return null;
        }
    }
    
    /**
     * Empty hooks in this base; unless a subclass stores the values, setURL and setEnableSSL
     * change nothing.
     */
    protected void doSetURL(String url)
    {
    }
    
    protected void doSetEnableSSL(boolean value)
    {
    }
    
    public void start() throws AcceptorException
    {
        // The order matters. doValidate runs while isStarted is still false, so resolveAddress
        // refreshes linkAddress before doStart uses getAddress(). Any failure is recorded through
        // processValidationException; an AcceptorException is rethrown as is and anything else is
        // wrapped. As a result, onStartAcceptor and isStarted are reached only on success.
        if (!isStarted) {
            try {
                Trace.logDebug(this, "Validating " + getPrintName() + " (url: " + getURL() + ")...");
                doValidate();
                Trace.logDebug(this, "Starting " + getPrintName() + " (url: " + getURL() + 
                                     ", address: " + getAddress() + ")...");
                doStart();
                isValid = true;
            } catch (Exception e) {
                processValidationException(e);
                if (e instanceof AcceptorException) {
                    throw (AcceptorException) e;
                }
                else {
                    throw new AcceptorException(6002,
                                                "Starting " + getPrintName() + " failed.", e);
                }
            }
            onStartAcceptor(getAddress(), isTLP());
            isStarted = true;
            Trace.logInfo(this, getPrintName() + " started (address: " + getAddress() + ").");
        }
    }
    
    protected abstract void doStart() throws AcceptorException;
    
    public void stop() throws AcceptorException
    {
        // If doStop throws, onStopAcceptor is skipped and isStarted stays true, so a later stop
        // tries again.
        if (isStarted) {
            Trace.logDebug(this, getPrintName() + " stopping...");
            doStop();
            onStopAcceptor(getAddress(), isTLP());
            isStarted = false;
            Trace.logInfo(this, getPrintName() + " stopped.");
        }
    }
    
    protected abstract void doStop() throws AcceptorException;
    
    public void reset() throws AcceptorException
    {
        // If stop throws, start is not attempted; on a stopped acceptor only start has any effect.
        stop();
        start();
    }
    
    public boolean isStarted()
    {
        return isStarted;
    }

    /**
     * Runs the same checks as start, but instead of throwing it logs the failure and records it in
     * isValid and error. The factory calls it after saving and after initialising an acceptor.
     */
    protected void validate()
    {
        try {
            doValidate();
            isValid = true;
        } catch(Exception e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Validation of " + getPrintName() + " failed.");
            processValidationException(e);
        }
    }
    
    protected void doValidate() throws Exception
    {
        resolveAddress();
    }
    
    protected void processValidationException(Exception e)
    {
        isValid = false;
        error = Utils.formatException(e, " ");
    }
    
    public boolean isValid()
    {
        return isValid;
    }

    public String getError()
    {
        return error;
    }
    
    protected void resolveAddress() throws FabricException
    {
        // Macros in the URL are expanded first. The protocol always comes from getProtocol(). A
        // protocol in the URL is only checked for support; when it differs from getProtocol() it
        // is ignored with a warning, and only the address part after its prefix is used. A URL
        // with no prefix is taken whole as the address.
        String url = macroProcessor.process(getURL());
        LinkAddress newAddress;
        LinkProtocol paramsProtocol = getProtocol();

        LinkProtocol urlProtocol = LinkAddress.extractProtocol(url);
        if (urlProtocol != null) {
            if (!isSuitableProtocol(urlProtocol)) {
                throw new FabricException(getPrefix() + " does not support " + urlProtocol.name() + " protocol.");
            }
            if (paramsProtocol != urlProtocol) {
                Trace.logInfo(this, "WARNING: Parameters mismatch (" + urlProtocol.getURLPrefix() + 
                                    " in URL, but enableSSL = " + enableSSL() + 
                                     "). Protocol in URL will be ignored.");
            }
            newAddress = new LinkAddress(paramsProtocol, new Address(LinkAddress.extractAddress(url)));
        } else {
            newAddress = new LinkAddress(paramsProtocol, new Address(url));
        }
        if (!isStarted) {
            // Can't change address for started acceptor.
            linkAddress = newAddress;  
        }
    }

    protected abstract boolean isSuitableProtocol(LinkProtocol protocol);
    
    /**
     * A prefix P and a name n give "P 'n'".
     */
    protected String getPrintName()
    {
        return getPrefix() + " '" + getName() + "'";
    }
    
    protected abstract String getPrefix();
    }
