package com.alvitra.service.osf.registry;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.AdvisoriesConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * AdvisoryEvents defines the set of Advisory event ids and state Advisory
 * definitions of a given service configuration.
 *
 * @see #AdvisoryEvents()
 */
public class AdvisoryEvents
   extends CloneableDataObject
   implements AdvisoriesConfiguration
{
   /**
    * State advisory definitions keyed by name; removeAdvisory also drops a definition whose name
    * equals the removed event id.
    */
   private Hashtable<String, StateAdvisoryDefinition> stateAdvisoriesTable;
   private List<String> advisoriesTable;





   /**
    * Constructor: AdvisoryEvents
    *
    * Creates an empty instance of AdvisoryEvents.
    *
    * @see #listAdvisories()
    */
   public AdvisoryEvents()
   {
      stateAdvisoriesTable = new Hashtable<String, StateAdvisoryDefinition>();
      advisoriesTable = new ArrayList<String>();
   }
   // end constructor AdvisoryEvents()






   /**
    * addStateAdvisory
    *
    * Adds an Advisory definition to the configuration. Note that if a state
    * Advisory definition that has the same name exists the system will throw a
    * ServiceConfigurationException.
    *
    * @param advisory - StateAdvisoryDefinition
    * @throws ServiceConfigurationException
    *
    * @see #getStateAdvisoryDefinitions()
    */
   public void addStateAdvisory(StateAdvisoryDefinition advisory) throws ServiceConfigurationException
   {
      if (advisory == null)
      {
         throw new ServiceConfigurationException("Null Advisory definition.");
      }
      if (advisory.getName() == null)
      {
         throw new ServiceConfigurationException("Null Advisory name specified.");
      }
      // An empty name is rejected with the same message as a null one.
      if (advisory.getName().equals(""))
      {
         throw new ServiceConfigurationException("Null Advisory name specified.");
      }
      // A duplicate name is an error here, not a replacement as in addProperty.
      if (this.stateAdvisoriesTable.containsKey(advisory.getName()))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Duplicate Advisory name specified '%1$s'.", "State: " + advisory.getName()));
      }
      this.stateAdvisoriesTable.put(advisory.getName(), advisory);
   }
   // end addStateAdvisory(StateAdvisoryDefinition advisory)






   /**
    * addAdvisory
    *
    * Adds an advisory event id to the configuration.
    *
    * @param eventId String - Event Id.
    * @throws ServiceConfigurationException
    *
    * @see #removeAdvisory(String eventId)
    * @see #listAdvisories()
    */
   public void addAdvisory(String eventId) throws ServiceConfigurationException
   {
      if (eventId == null)
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Null eventId specified."));
      }
      if (!StringUtils.validateEventId(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
      }
      // The prototype check runs only while the runtime is active, so ids added before startup
      // skip it.
      if (RuntimeState.isActive())
      {
         Prototype prototype = RuntimeContext.getInstance().getDatagramPrototypeCache().lookupPrototype(eventId);

         // Verify that the prototype is not the ServiceStateAdvisory
         if (prototype.getInstanceName().equals("ServiceStateAdvisory"))
         {
            throw new ServiceConfigurationException(ErrorMessages.format("Invalid Prototype specified [%1$s].", prototype.getInstanceName()));
         }
      }

      // Duplicates are refused, so the list holds each id at most once.
      if (this.advisoriesTable.contains(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Duplicate Advisory name specified '%1$s'.", eventId));
      }
      this.advisoriesTable.add(eventId);
   }
   // end addAdvisory(String eventId)






   /**
    * removeAdvisory(String eventId)
    *
    * Removes an advisory event id, and any state Advisory definition of the
    * same name, from the configuration.
    *
    * @param eventId String - Event Id.
    * @throws ServiceConfigurationException
    *
    * @see #addAdvisory(String eventId)
    * @see #listAdvisories()
    */
   public void removeAdvisory(String eventId) throws ServiceConfigurationException
   {
      // Unlike addAdvisory, there is no separate null check; a null id goes straight to
      // validateEventId.
      if (!StringUtils.validateEventId(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
      }
      if (!this.advisoriesTable.contains(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Unknown Advisory name specified '%1$s'.", eventId));
      }
      // Removing an advisory id also removes any state definition stored under the same name.
      if (this.stateAdvisoriesTable.containsKey(eventId))
      {
         this.stateAdvisoriesTable.remove(eventId);
      }
      this.advisoriesTable.remove(eventId);
   }
   // end removeAdvisory(String eventId)







   /**
    * getStateAdvisoryDefinition
    *
    * Retrieves a state Advisory definition by name. If no such Advisory is
    * defined a ServiceConfigurationException will be thrown.
    *
    * @param eventId - String the name of the state Advisory.
    * @throws ServiceConfigurationException
    *
    * @see #getStateAdvisoryDefinitions()
    *
    * @see #addStateAdvisory(StateAdvisoryDefinition advisory)
    *
    * @return a StateAdvisoryDefinition that defines the state Advisory.
    */
   public StateAdvisoryDefinition getStateAdvisoryDefinition(String eventId)
      throws ServiceConfigurationException
   {
      if (!StringUtils.validateEventId(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
      }
      if (!this.stateAdvisoriesTable.containsKey(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Unknown Advisory name specified '%1$s'.", eventId));
      }
      return this.stateAdvisoriesTable.get(eventId);
   }
   // end getStateAdvisoryDefinition(String eventId)


   /**
    * removeAllAdvisories
    *
    * Removes all the Advisories and state Advisory definitions from the
    * configuration.
    *
    */
   public void removeAllAdvisories()
   {
      // Both tables are cleared, so no state definition outlives its advisory id.
      this.stateAdvisoriesTable.clear();
      this.advisoriesTable.clear();
   }
   // end removeAllAdvisories()


   /**
    * hasAdvisories
    *
    * Predicate Method to determine if the configuration has any Advisory
    * event ids.
    *
    * @return a boolean indicating whether there are any Advisory event ids for
    * the configuration or not.
    */
   public boolean hasAdvisories()
   {
      return !this.advisoriesTable.isEmpty();
   }
   // end hasAdvisories()

   /**
    * listAdvisories
    *
    * Returns a sorted List of Strings that contain all of the Advisory event
    * ids defined in the configuration.
    *
    * @see #getStateAdvisoryDefinition(String eventId)
    * @see #getStateAdvisoryDefinitions()
    *
    * @see #addStateAdvisory(StateAdvisoryDefinition advisory)
    *
    * @return a List of Strings that contain all of the Advisory event ids
    * defined in the configuration.
    */
   public List<String> listAdvisories()
   {
      List<String> list = new ArrayList<String>(this.advisoriesTable);

      Collections.sort(list);

      return list;
   }
   // end listAdvisories()

   /**
    *
    * Checks if an Advisory event id exists in the configuration.
    *
    * @param eventId - String the Advisory event id to check for.
    * @return a boolean indicating whether the Advisory event id is
    * defined for the configuration.
    */
   public boolean existsAdvisory(String eventId)
   {
      return this.advisoriesTable.contains(eventId);
   }
   // end existsAdvisory(String eventId)


   /**
    * getStateAdvisoryDefinitions
    *
    * Returns a List of all of the state StateAdvisoryDefinition objects for a
    * given configuration.
    *
    * @see #addStateAdvisory(StateAdvisoryDefinition advisory)
    * @see #listAdvisories()
    *
    * @return a List of StateAdvisoryDefinition objects contained within the
    * configuration.
    */
   public List<StateAdvisoryDefinition> getStateAdvisoryDefinitions()
   {
      // Order follows the hashtable; definitions are returned without sorting.
      List<StateAdvisoryDefinition> list = new ArrayList<StateAdvisoryDefinition>(this.stateAdvisoriesTable.values());

      return list;
   }

   /**
    * @see com.alvitra.sdo.CloneableDataObject#clone()
    */
   @Override
   public Object clone()
   {
      AdvisoryEvents advisories = (AdvisoryEvents) super.clone();

      // Each state definition is cloned into the copy's table, replacing the entries it got from
      // super.clone.
      if (this.stateAdvisoriesTable != null)
      {
         for (Map.Entry<String,StateAdvisoryDefinition> entry : this.stateAdvisoriesTable.entrySet())
            advisories.stateAdvisoriesTable.put(entry.getKey(), (StateAdvisoryDefinition) entry.getValue().clone());
      }
      // The id list is copied so adding or removing ids on the clone leaves this instance
      // unchanged.
      advisories.advisoriesTable = this.advisoriesTable != null ? (List<String>) ((ArrayList<String>) this.advisoriesTable).clone() : null;
      return advisories;
   }
   // end clone()





}
// end class AdvisoryEvents
