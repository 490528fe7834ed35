package com.alvitra.lib.analyzer;

/**
 * A strategy handling all the serializable fields only (i.e skipping static and transient fields)
 * as well as the parents hierarchy.
 * 
 * @see TypeGraphCreationStrategy
 */
public class SerializableFieldsAndParentTypesStrategy extends AbstractSkipStaticAndTransientFieldsStrategy {

  /**
   * @see TypeGraphCreationStrategy#shouldIncludeParentTypes()
   */
  @Override
  public boolean shouldIncludeParentTypes() {
    // Also walks the superclass chain, so inherited serializable fields are included.
    return true;
  }

}
