package com.alvitra.lib.analyzer;

/**
 * A strategy handling all the serializable fields only (i.e skipping static and transient fields).
 * This particular strategy doesn't consider the parents hierarchy.
 * 
 * @see TypeGraphCreationStrategy
 */
public class SerializableFieldsOnlyStrategy extends AbstractSkipStaticAndTransientFieldsStrategy {

   /**
    * @see TypeGraphCreationStrategy#shouldIncludeParentTypes()
    */
   @Override
   public boolean shouldIncludeParentTypes() {
      // Only fields declared on the type itself are considered.
      return false;
   }
}
