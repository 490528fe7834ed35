/*
 * Builds and configures fabric connections, choosing an in-process local connection or a remote
 * one from which state is active and which URLs were registered. createConnection first makes the
 * instance, then copies the factory's stored settings onto it: description, scope, credentials,
 * security token, URLs and, for remote connections, reconnect settings. addURL validates each URL
 * and keeps the list either local-only or non-local with one shared protocol; adding a TLPS URL
 * switches the type and description to their TLPS values. Generated client names draw numbers from
 * per-type allocators held in a static map that every factory shares.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientState;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFabricConnectionFactory extends AbstractFabricContextFactory
{
    static final String TLP_TYPE = "Client_TLP";
    static final String TLPS_TYPE = "Client_TLPS";
    static final String TLP_DESCRIPTION = "TLP Connection";
    static final String TLPS_DESCRIPTION = "TLPS Connection";


    private String name;
    private String type = TLP_TYPE;
    private String description = TLP_DESCRIPTION;
    private EventScope eventScope = EventScope.GLOBAL;
    private List<String> urls = new ArrayList<>();
    /**
     * Default of -1 is copied as is onto remote connections only; local connections never receive
     * it.
     */
    private int reconnectAttempts = -1;
    /**
     * Default interval, set directly and not through setReconnectInterval; the setter only accepts
     * values above zero.
     */
    private long reconnectInterval = 30L;
    private String userName;
    private String password;
    private String securityToken;

    /**
     * One allocator per connection type, shared by all factory instances; getClientName
     * synchronizes on this map both to create an entry and to draw a number from it.
     */
    protected static final Map<String, LongNumberAllocatorSimple> CLIENT_NUMBER_ALLOCATORS = new HashMap<>();


    protected AbstractFabricConnectionFactory () 
    {
    }
    protected AbstractFabricConnectionFactory (String url)
        throws FabricConnectionFactoryException
    {
        // The string is split on '&', so "a&b" becomes two entries, and each one passes through
        // addURL's checks.
        this (StringUtils.split (url, '&'));
    }

    protected AbstractFabricConnectionFactory (List<String> urls)
        throws FabricConnectionFactoryException
    {
        // Any URL that fails validation aborts construction with the exception addURL throws.
        for (String url : urls) addURL (url);
    } 
    
    protected FabricConnection createConnection () 
        throws FabricConnectionFactoryException
    {
        // The instance must exist before parameters can be applied; the kind of instance created
        // decides which parameters apply later.
        FabricConnection result = createConnectionInstance ();

        initConnectionParameters (result);
        return result;
    }
    
    protected FabricConnection createConnectionInstance ()
    {
        // Order matters: an active runtime forces a local connection even if remote URLs are set,
        // and an active client forces remote. Otherwise the URL list decides: a non-empty list
        // without the local URL gives remote, and an empty list or one holding the local URL gives
        // local.
        if (RuntimeState.isActive()) return createLocalConnectionInstance ();
        else if (ClientState.isActive()) return createRemoteConnectionInstance();
        else if (!urls.isEmpty() && !urls.contains(FabricConnection.LOCAL_URL)) return createRemoteConnectionInstance ();
        else return createLocalConnectionInstance ();
    }


    protected void initConnectionParameters (FabricConnection connection)
        throws FabricConnectionFactoryException
    {
        try
        {
            initBasicConnectionParameters (connection);
            
            // With no URLs configured, the connection is pointed at the local URL, which matches
            // the local instance createConnectionInstance picks in that case.
            if (urls.isEmpty()) connection.addURL (FabricConnection.LOCAL_URL);
            else for (String url : urls) connection.addURL (url);
            
            // Local connections get the no-argument setURL call, and only remote connections take
            // reconnect attempts and interval.
            if (connection instanceof LocalFabricConnection) ((LocalFabricConnection)connection).setURL();
            else if (connection instanceof RemoteFabricConnection)
            {
                connection.setReconnectAttempts (reconnectAttempts);
                connection.setReconnectInterval (reconnectInterval);
            }
        }
        catch (FabricConnectionException e)
        {
            // Keeps the connection's error code but carries the original exception only as its
            // string form.
            throw new FabricConnectionFactoryException (e.getErrorCode(), e.toString());
        }
    }

    protected void initBasicConnectionParameters (FabricConnection connection)
        throws FabricConnectionException
    {
        doInitBasicConnectionParameters (connection);

        // The token is set here rather than in the overridable hook, so a subclass replacing
        // doInitBasicConnectionParameters still gets it applied.
        connection.setSecurityToken (securityToken);
    }
    
    protected void doInitBasicConnectionParameters (FabricConnection connection)
        throws FabricConnectionException
    {
        connection.setDescription (description);
        connection.setEventScope (eventScope);

        connection.setUserName (userName);
        connection.setPassword (password);
    }
    

    private FabricConnection createLocalConnectionInstance ()
    {
        return new LocalFabricConnection (type, getClientName(), getRuntimeContext());
    }
    
    private FabricConnection createRemoteConnectionInstance ()
    {
        return new RemoteFabricConnection (type, getClientContext());
    }

    /**
     * Builds a fully configured connection, then overwrites the factory's stored user name and
     * password with the given ones for this connection only.
     */
    protected FabricConnection createConnection (String userName, String password)
        throws FabricConnectionFactoryException
    {
        try
        {
            FabricConnection result = createConnection ();

            result.setUserName (userName);
            result.setPassword (password);
            
            return result;
        }
        catch (FabricConnectionException e)
        {
            throw new FabricConnectionFactoryException (e.getErrorCode(), e.toString());
        }
    }

    protected String getName ()
    {
        return this.name;
    }

    protected void setName (String name)
    {
        this.name = name;
    }

    protected String getType ()
    {
        return this.type;
    }

    protected void setType (String type)
    {
        this.type = type;
    }
    
    protected String getDescription ()
    {
        return this.description;
    }

    protected void setDescription (String description)
        throws FabricConnectionFactoryException
    {
        // Descriptions longer than 20 characters are rejected with code 1009, and the stored value
        // is left unchanged.
        if (description.length() > 20)
            throw new FabricConnectionFactoryException (1009, 
                "Description length cannot be more than 20 symbols.");
        
        this.description = description;
    }
    
    protected synchronized void addURL (String url)
        throws FabricConnectionFactoryException
    {
        LinkProtocol protocol = null;
        
        try
        {
            // The local URL skips the format check, so protocol stays null for it; every other URL
            // must parse, and its protocol is kept for the checks below.
            if (!url.equals(FabricConnection.LOCAL_URL)) protocol = LinkAddress.checkFormat (url);
        }
        catch (FabricException e)
        {
            throw new FabricConnectionFactoryException (1005, e.getMessage());
        }
        // A URL already in the list is ignored silently: nothing is added and type and description
        // do not change.
        if (!urls.contains(url))
        {
            if (!urls.isEmpty())
            {
                if (url.equals(FabricConnection.LOCAL_URL))
                {
                    if (!urls.contains(FabricConnection.LOCAL_URL))
                        throw new FabricConnectionFactoryException (1006, 
                            "Local URL cannot be added to list of non-local URLs.");
                }
                else
                {
                    if (urls.contains(FabricConnection.LOCAL_URL)) 
                        throw new FabricConnectionFactoryException (1006, 
                            "Non-local URL cannot be added to list of local URLs.");
                    
                    try
                    {
                        // Only the first stored URL is compared, which is enough because every
                        // earlier addition had to match it. For example, adding a TLPS URL to a
                        // list holding a TLP URL fails with 1006.
                        if (!Utils.equalsNullSafe(protocol, LinkAddress.extractProtocol(urls.get(0))))
                            throw new FabricConnectionFactoryException (1006, 
                                "URL '" + url + "' has different protocol than other URLs.");
                    }
                    catch (FabricException e)
                    {
                        throw new FabricConnectionFactoryException (1005, e.getMessage());
                    }
                }
            }
            doAddURL (url);
            // Once switched to TLPS, type and description are not set back here, and removeURL
            // does not reset them either.
            if (protocol == LinkProtocol.TLPS)
            {
                type = TLPS_TYPE;
                description = TLPS_DESCRIPTION;
            }
        }
    }
    protected void doAddURL (String url)
    {
        urls.add (url);
    }
    
    protected synchronized void removeURL (String url)
    {
        urls.remove (url);
    }

    protected List<String> getURLs ()
    {
        // Returns a copy, so callers cannot change the factory's list through it.
        return new ArrayList<>(urls);
    }

    /**
     * Replaces the whole list without addURL's format, mixing and protocol checks, and without the
     * TLPS type switch.
     */
    protected void setURL (String url)
    {
        urls.clear();
        urls.add (url);
    }

    protected int getReconnectAttempts ()
    {
        return reconnectAttempts;
    }

    protected void setReconnectAttempts (int reconnectAttempts)
    {
        this.reconnectAttempts = reconnectAttempts;
    }
    
    protected long getReconnectInterval ()
    {
        return reconnectInterval;
    }
    
    protected void setReconnectInterval (long reconnectInterval)
        throws FabricConnectionFactoryException
    {
        // Zero and negative intervals are rejected with code 1006.
        if (reconnectInterval <= 0)
            throw new FabricConnectionFactoryException (1006, 
                "Reconnect interval must be positive.");
        
        this.reconnectInterval = reconnectInterval;
    }

    protected EventScope getEventScope ()
    {
        return this.eventScope;
    }

    protected void setEventScope (EventScope eventScope)
    {
        this.eventScope = eventScope;
    }

    protected String getUserName ()
    {
        return this.userName;
    }

    protected void setUserName (String userName)
    {
        this.userName = userName;
    }

    protected String getPassword ()
    {
        return this.password;
    }

    protected void setPassword (String password)
    {
        this.password = password;
    }

    protected String getSecurityToken ()
    {
        return this.securityToken;
    }

    protected void setSecurityToken (String securityToken)
    {
        this.securityToken = securityToken;
    }


    protected String getClientName ()
    {
        return getClientName (getType());
    }
    static String getClientName (String type)
    {
        synchronized (CLIENT_NUMBER_ALLOCATORS)
        {
            if (!CLIENT_NUMBER_ALLOCATORS.containsKey (type))
                CLIENT_NUMBER_ALLOCATORS.put (type, new LongNumberAllocatorSimple());

            // Draws the next number from the type's allocator and combines it with the runtime
            // context's name.
            return getClientName (CLIENT_NUMBER_ALLOCATORS.get(type).getNumber(), getRuntimeContext().getName());
        }
    }

    static String getClientName (long number, String contextName)
    {
        // Dots in the context name become underscores; for example, number 3 and context "a.b"
        // give "Client3_a_b".
        return "Client" + number + "_" + contextName.replace ('.', '_');
    }


    private static synchronized RuntimeContext getRuntimeContext ()
    {
        // getInstance is called only while no context is stored; its return value is not used, and
        // the result is the shared static context field cast to the runtime type.
        if (context == null) RuntimeContext.getInstance();
        return (RuntimeContext)context;
    }
    
    private static synchronized ClientContext getClientContext ()
    {
        if (context == null) ClientContext.getInstance();
        return (ClientContext)context;
    }
}
