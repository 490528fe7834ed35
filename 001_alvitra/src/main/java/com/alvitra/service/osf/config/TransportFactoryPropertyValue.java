/*
 * Factory value for TRANSPORT_FACTORY properties; its clone builds a new instance from copies of
 * the name and type strings.
 */
package com.alvitra.service.osf.config;

public class TransportFactoryPropertyValue extends AbstractFactoryPropertyValue
{
    public TransportFactoryPropertyValue( String name, String type )
    {
        super( name, type );
    }
    
    public Object clone()
    {  
        // create completely unlinked transport factory object
        return new TransportFactoryPropertyValue( new String(this.factoryName), new String(this.factoryType) );
    }
}
