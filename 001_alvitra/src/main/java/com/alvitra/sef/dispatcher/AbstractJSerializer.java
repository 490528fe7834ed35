package com.alvitra.sef.dispatcher;

import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.omf.java.SerialSupport;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.AbstractSerializer;
import com.alvitra.repository.types.SemanticType;

/**
 * The overrides below only widen access so classes in this package, such as the MNode container,
 * can reach the base lookups.
 */
public abstract class AbstractJSerializer extends AbstractSerializer {

  protected AbstractJSerializer(ObjectMediationAliasManager aliasManager) {
    super(aliasManager);
  }
  
  /** exports the {@code lookupSemanticClass} method */
  @Override
  protected SemanticType lookupSemanticClass(Class clazz) {
    // Delegates unchanged; any lookup behaviour comes from the base serializer.
    return super.lookupSemanticClass(clazz);
  }

  /**
   * generates Java serialization support for a given class and serial schema
   * 
   * @param clazz the class needing Java serialization support
   * @param serialSchema the serialization schema to use
   * @return the generated Java serialization support
   */
  protected abstract SerialSupport generateSerialSupport(Class clazz,
      SerialSchema serialSchema) throws JSerializerException;
  
  /** exports the {@code lookupSemanticClassFull} method */
  @Override
  protected SemanticType lookupSemanticClassFull(Class clazz) {
    // Delegates unchanged to the base full lookup.
    return super.lookupSemanticClassFull(clazz);
  }

}
