/*
 * Factory for the node `Container`, built on `AbstractContainerFactory` under namespace
 * "/sys/container" with object name "Container". Its constructor stores the factory in
 * `Container.containerFactory` so `destroy` can reach it. Before loading, it maps the
 * `loggerParameters` field to the XML name "logger" and sets `XConstants.NULL` as the default for
 * two `Integer` fields. After creation it hands the runtime context to `Container.context`.
 */
package com.alvitra.sef.container;

import com.alvitra.omf.xml.XConstants;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.xstream.converters.reflection.FabricDefaultsProvider;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractContainerFactory;

public class ContainerFactory extends AbstractContainerFactory {

   /**
    * Static, so all `ContainerFactory` instances share one creation flag.
    */
   private static boolean isCreated = false;

   public ContainerFactory (RuntimeContext context) {
      super(context);
      Container.containerFactory = this;
   }

   @Override
   protected boolean isCreated () {
      return isCreated;
   }

   @Override
   protected void setCreated (boolean isCreated) {
      ContainerFactory.isCreated = isCreated;
   }

   @Override
   protected Container createDefaultObject () {
      return new Container();
   }

   @Override
   protected Class getObjectClass () {
      return Container.class;
   }

   @Override
   protected String getObjectNamespace () {
      return "/sys/container";
   }

   @Override
   protected String getObjectName () {
      return "Container";
   }

   @Override
   protected void addSemanticTypesAndAliases () throws Exception {
      XSerializer xSerializer = getSerializer();
      xSerializer.mapAttribute(Container.class, "loggerParameters", "logger");

      // set defaults
      FabricDefaultsProvider defaultsProvider = xSerializer.getDefaultsProvider();
      defaultsProvider.setFieldDefault("maxFiles", Integer.class, ContainerLoggerParameters.class, XConstants.NULL);
      defaultsProvider.setFieldDefault("advisoryGeneration", Integer.class, ContainerLoggerParameters.class, XConstants.NULL);
   }

   @Override
   protected void processCreatedObject (Container object) {
      super.processCreatedObject(object);
      Container.context = getContext();
   }

}
