/*
 * Factory that creates and deserializes MNodeContainer objects. It registers XML attribute aliases
 * for the activator field and the connection url, and gives the four port-range fields an explicit
 * null default. Once an object is created and processed by the base class, the factory installs it
 * in MNodeContainer's shared context.
 */
package com.alvitra.tools.mnode;

import com.alvitra.omf.xml.XConstants;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.xstream.converters.reflection.FabricDefaultsProvider;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.container.ContainerFactory;

public class MNodeContainerFactory extends ContainerFactory {

  public MNodeContainerFactory(RuntimeContext context) {
    super(context);
  }

  @Override
  protected Class getObjectClass() {
    return MNodeContainer.class;
  }

  @Override
  protected MNodeContainer createDefaultObject() {
    return new MNodeContainer();
  }

  @Override
  protected void addSemanticTypesAndAliases() throws Exception {
    super.addSemanticTypesAndAliases();
    XSerializer xSerializer = getSerializer();
    // Two attribute names are registered for the activator field and two for ActivatorConnection's
    // url. In each pair, one name is the field's own.
    xSerializer.mapAttribute(MNodeContainer.class, "activator", "activationManager");
    xSerializer.mapAttribute(MNodeContainer.class, "activator", "activator");
    xSerializer.mapAttribute(ActivatorConnection.class, "url", "link");
    xSerializer.mapAttribute(ActivatorConnection.class, "url", "url");
    FabricDefaultsProvider defaultsProvider = xSerializer.getDefaultsProvider();
    // Each port bound defaults to XConstants.NULL rather than a numeric value.
    defaultsProvider.setFieldDefault("minTlpPort", Integer.class, MNodeContainer.class, XConstants.NULL);
    defaultsProvider.setFieldDefault("maxTlpPort", Integer.class, MNodeContainer.class, XConstants.NULL);
    defaultsProvider.setFieldDefault("minHttpPort", Integer.class, MNodeContainer.class, XConstants.NULL);
    defaultsProvider.setFieldDefault("maxHttpPort", Integer.class, MNodeContainer.class, XConstants.NULL);
  }

  @Override
  protected void processCreatedObject(Container object) {
    super.processCreatedObject(object);
    // Runs after the base processing, then publishes the container through MNodeContainer's static
    // context.
    MNodeContainer.getContext().setContainer((MNodeContainer)object);
  }

}
