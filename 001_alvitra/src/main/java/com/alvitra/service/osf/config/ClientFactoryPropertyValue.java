package com.alvitra.service.osf.config;

/**
 * ClientFactoryPropertyValue.java
 * This Class represents a AlviTra Client Factory Property.
 */
public class ClientFactoryPropertyValue extends AbstractFactoryPropertyValue
{
   /**
    * Create an ClientFactoryPropertyValue.
    *
    * @param <factoryName>
    * @param <factoryType>
    */
   public ClientFactoryPropertyValue(String factoryName, String factoryType)
   {
      // Arguments are passed in name-then-type order, matching the superclass constructor.
      super(factoryName, factoryType);
   }


   /**
    * Clones this ClientFactoryPropertyValue
    * @return AbstractFactoryPropertyValue
    */
   @Override
   public Object clone()
   {
      // Builds new String instances from the fields, so a null name or type makes clone throw
      // NullPointerException.
      return (new ClientFactoryPropertyValue(new String(this.factoryName), new String(this.factoryType)));
   }
}
