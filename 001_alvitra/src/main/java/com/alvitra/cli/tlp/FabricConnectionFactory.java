package com.alvitra.cli.tlp;

import com.alvitra.sef.dispatcher.AbstractFabricConnectionFactory;

/**
 * Public factory of fabric connections. Without a URL, or with the local URL, it gives a
 * connection to the runtime of this process; with "tlp://host:port" (several joined by '&') a
 * connection to a remote node.
 */
public class FabricConnectionFactory extends AbstractFabricConnectionFactory
{
    public FabricConnectionFactory()
    {
        super();
    }

    public FabricConnectionFactory(String url)
        throws FabricConnectionFactoryException
    {
        super(url);
    }

    @Override
    public FabricConnection createConnection()
        throws FabricConnectionFactoryException
    {
        return super.createConnection();
    }

    @Override
    public FabricConnection createConnection(String userName, String password)
        throws FabricConnectionFactoryException
    {
        return super.createConnection(userName, password);
    }

    /**
     * Creates a connection that authenticates with the given security token instead of the
     * factory's one.
     */
    public FabricConnection createConnection(String securityToken)
        throws FabricConnectionFactoryException
    {
        try
        {
            FabricConnection result = createConnection();

            result.setSecurityToken(securityToken);

            return result;
        }
        catch (FabricConnectionException e)
        {
            throw new FabricConnectionFactoryException(e.getErrorCode(), e.toString());
        }
    }

    @Override
    public void setType(String type)
    {
        super.setType(type);
    }

    @Override
    public void setDescription(String description)
        throws FabricConnectionFactoryException
    {
        super.setDescription(description);
    }

    @Override
    public void setReconnectAttempts(int reconnectAttempts)
    {
        super.setReconnectAttempts(reconnectAttempts);
    }

    @Override
    public void setReconnectInterval(long reconnectInterval)
        throws FabricConnectionFactoryException
    {
        super.setReconnectInterval(reconnectInterval);
    }

    @Override
    public void setSecurityToken(String securityToken)
    {
        super.setSecurityToken(securityToken);
    }
}
