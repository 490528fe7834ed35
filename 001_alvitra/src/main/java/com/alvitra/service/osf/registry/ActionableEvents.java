package com.alvitra.service.osf.registry;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.ActionableEventsConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ActionableEvents defines the set of Actionable event ids to a given service
 * configuration.
 *
 * @see #ActionableEvents()
 */
public class ActionableEvents
   extends CloneableDataObject
   implements ActionableEventsConfiguration
{
   /**
    * A list, not a set: addActionableEvent does not check for duplicates, so one id can be held
    * more than once.
    */
   private List<String> actionableEventsTable;




   /**
    * Constructor: ActionableEvents
    *
    * Creates an empty instance of ActionableEvents.
    *
    * @see #listActionableEvents()
    */
   public ActionableEvents()
   {
      actionableEventsTable = new ArrayList<String>();
   }
   // end constructor ActionableEvents()





   /**
    * addActionableEvent
    *
    * Adds actionable event id to the configuration.
    *
    * @param eventId String - Event Id.
    * @throws ServiceConfigurationException
    *
    * @see #removeActionableEvent(String eventId)
    * @see #listActionableEvents()
    */
   public void addActionableEvent(String eventId) throws ServiceConfigurationException
   {
      if (eventId == null)
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Null eventId specified."));
      }
      if (!StringUtils.validateEventId(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
      }
      // No duplicate check here; adding the same id twice stores it twice, and
      // listActionableEvents then shows it twice.
      actionableEventsTable.add(eventId);
   }
   // end addActionableEvent(String eventId)






   /**
    * removeActionableEvent
    *
    * Removes actionable event id from the configuration.
    *
    * @param eventId String - Event Id.
    * @throws ServiceConfigurationException
    *
    * @see #addActionableEvent(String eventId)
    * @see #listActionableEvents()
    */
   public void removeActionableEvent(String eventId) throws ServiceConfigurationException
   {
      if (eventId == null)
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Null eventId specified."));
      }
      if (!StringUtils.validateEventId(eventId))
      {
         throw new ServiceConfigurationException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
      }
      // List.remove drops only the first match, so an id added twice is still present after one
      // removal.
      actionableEventsTable.remove(eventId);
   }
   // end removeActionableEvent(String eventId)






   /**
    * listActionableEvents
    *
    * Returns a sorted list of all of the Actionable Event Ids for this services
    * configuration.
    *
    * @see #addActionableEvent(String eventId)
    * @see #removeActionableEvent(String eventId)
    * @see #hasActionableEvents()
    * @see #existsActionableEvent(String eventId)
    *
    * @return a List of Strings that contains the Actionable Event Ids.
    */
   public List<String> listActionableEvents()
   {
      // Sorts a copy, so callers never see or change the stored order.
      List<String> events = new ArrayList<String>(actionableEventsTable);
      Collections.sort(events);
      return events;
   }
   // end listActionableEvents()







   /**
    * hasActionableEvents
    *
    * Predicate Method to determine if the configuration has any Actionable
    * Event Ids.
    *
    * @return a boolean indicating whether there are any Actionable Event Ids for
    * the configuration or not.
    */
   public boolean hasActionableEvents()
   {
      return !this.actionableEventsTable.isEmpty();
   }
   // end hasActionableEvents()






   /**
    * removeAllActionableEvents
    *
    * Removes all the Actionable Event Ids from the configuration.
    *
    */
   public void removeAllActionableEvents()
   {
      this.actionableEventsTable.clear();
   }
   // end removeAllActionableEvents()






   /**
    * existsActionableEvent(String eventId)
    *
    * Determines if an Actionable Event Id exists for the configuration.
    *
    * @param eventId String - the Actionable Event Id to check for.
    * @return a Boolean indicating whether the the provided Event Id already
    * exists for the configuration or not.
    */
   public boolean existsActionableEvent(String eventId)
   {
      // A null id returns false, not an exception, unlike add and remove.
      return this.actionableEventsTable.contains(eventId);
   }
   // end existsActionableEvent(String eventId)





   /**
    * @see com.alvitra.sdo.CloneableDataObject#clone()
    */
   @Override
   public Object clone()
   {
      ActionableEvents ae = (ActionableEvents) super.clone();
      // The list is copied so the clone's add and remove calls do not affect this instance; the id
      // strings themselves are shared.
      ae.actionableEventsTable = this.actionableEventsTable != null ? (List<String>) ((ArrayList<String>) this.actionableEventsTable).clone() : null;
      return ae;
   }
   // end clone()





   @Override
   public void setActionableEventId(String oldActionableEventId, String newActionableEventId)
      throws ServiceConfigurationException
   {
      // If the new id fails validation, the old id has already been removed and is not restored.
      this.removeActionableEvent(oldActionableEventId);
      this.addActionableEvent(newActionableEventId);
   }
   // end setActionableEventId(String oldActionableEventId, String newActionableEventId)



   
}
// end class ActionableEvents
