/*
 * Holds a factory name and type pair. Subclasses such as ClientFactoryPropertyValue and
 * JDBCFactoryPropertyValue each supply clone by building a new instance from copies of both
 * strings.
 */
package com.alvitra.service.osf.config;

/**
 * AbstractFactoryPropertyValue.java
 * This Class represents an abstract AlviTra Factory Property.
 */
public abstract class AbstractFactoryPropertyValue
{

   protected String factoryType = "";
   protected String factoryName = "";

   public AbstractFactoryPropertyValue(String name,String type)
   {
      factoryName = name;
      factoryType = type;
   }


   public void setFactoryName(String name)
   {
      factoryName = name;
   }


   public void setFactoryType(String type)
   {
      factoryType = type;
   }


   public String getFactoryName()
   {
      return (factoryName);
   }


   public String getFactoryType()
   {
      return (factoryType);
   }

   @Override
   public String toString()
   {
      // Type comes first, though the constructor takes the name first: name "queueFactory" with
      // type "JMS" prints as "JMS.queueFactory".
      return (factoryType + "." + factoryName);
   }

   @Override
   public abstract Object clone();
}
