package com.alvitra.service.osf.config;

import com.alvitra.sef.FabricEventAdvisorySource;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;

import java.util.List;

/**
 * AdvisoriesConfiguration.java
 * This Interface specifies methods for adding and removing Advisories to/from a
 * AlviTra Service Configuration.
 */
public interface AdvisoriesConfiguration extends FabricEventAdvisorySource
{

   /**
    * Registers a state advisory from its full definition, unlike addAdvisory, which takes only a
    * name.
    */
   public void addStateAdvisory(final StateAdvisoryDefinition advisory) throws ServiceConfigurationException;

   /**
    * Adds an advisory by its event name alone.
    */
   public void addAdvisory(String advisoryName) throws ServiceConfigurationException;


   /**
    * Remove an Advisory from this service.
    *
    * @param <advisoryName> name of an Advisory FabricEvent
    * @throws ServiceConfigurationException
    */
   public void removeAdvisory(String advisoryName) throws ServiceConfigurationException;


   /**
    * Looks up the definition registered through addStateAdvisory under the given advisory name.
    */
   public StateAdvisoryDefinition getStateAdvisoryDefinition(String advisoryName) throws ServiceConfigurationException;

   /**
    * Lists only the advisories added with a full StateAdvisoryDefinition.
    */
   public List<StateAdvisoryDefinition> getStateAdvisoryDefinitions();

   /**
    * Remove all Advisory FabricEvent IDs associated with a Configuration.
    */
   public void removeAllAdvisories();
}
