package com.alvitra.service.osf.config;

/**
 * A factory property value for a JDBC factory.
 */
public class JDBCFactoryPropertyValue extends AbstractFactoryPropertyValue
{
    /**
     * Create a JDBCFactoryPropertyValue.
     *
     * @param <factoryName>
     * @param <factoryType>
     */
    public JDBCFactoryPropertyValue(String factoryName, String factoryType)
    {
        super(factoryName, factoryType);
    }


    /**
     * Clones this JDBCFactoryPropertyValue
     * @return AbstractFactoryPropertyValue
     */
    @Override
    public Object clone()
    {
	// Builds new String instances from the fields, so a null name or type makes clone throw
	// NullPointerException.
	return (new JDBCFactoryPropertyValue(new String(this.factoryName), new String(this.factoryType)));
    }
}
