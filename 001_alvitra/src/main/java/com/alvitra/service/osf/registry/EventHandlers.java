package com.alvitra.service.osf.registry;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.EventHandlersConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * EventHandlers specifies the set of Sink Event handlers defined by a given
 * service configuration.
 */
public class EventHandlers
   extends CloneableDataObject
   implements EventHandlersConfiguration
{
   /**
    * Keyed by handler name; addEventHandler also keeps each request event id unique across
    * handlers.
    */
   private Hashtable<String, EventHandler> handlersTable;





   /**
    * Constructor: EventHandlers
    *
    * Creates an empty instance of EventHandlers.
    *
    * @see #addEventHandler(EventHandler evh)
    * @see #removeEventHandler(String evhName)
    * @see #removeEventHandlerByMethodName(String methodName)
    * @see #getEventHandler(String evhName)
    * @see #hasEventHandlers()
    * @see #existsEventHandler(String evhName)
    * @see #listEventHandlers()
    * @see #getEventHandlers()
    */
   public EventHandlers()
   {
      this.handlersTable = new Hashtable<String, EventHandler>();
   }
   // end constructor EventHandlers()





   /**
    * addEventHandler
    *
    * Method: Adds the Event Handler to the configuration.
    *
    * @param evh - EventHandler to add to the configuration.
    * @throws ServiceConfigurationException
    */
   public void addEventHandler(EventHandler evh) throws ServiceConfigurationException
   {
      if (evh == null)
         throw new ServiceConfigurationException("Null Event Handler object specified.");
      // An empty name is rejected like a null one.
      if (evh.getHandlerName() == null || evh.getHandlerName().equals(""))
         throw new ServiceConfigurationException("Null Event Handler name specified.");

      if (this.handlersTable.containsKey(evh.getHandlerName()))
         throw new ServiceConfigurationException(ErrorMessages.format("Handler name '%1$s' already defined.", evh.getHandlerName()));

      // also make sure that not only that the event handler name is unique but that the
      // Sink event id is not already registered against an existing Event Handler object.
      List<String> registeredEvents = this.listSinkEvents();
      // Only one handler may sink a given event id; the check scans every handler, so its cost
      // grows with the number of handlers.
      if (registeredEvents.contains(evh.getRequestEventId()))
         throw new ServiceConfigurationException(ErrorMessages.format("Event Sink Id [%1$s] already registered.", evh.getRequestEventId()));

      this.handlersTable.put(evh.getHandlerName(), evh);
   }







   /**
    * removeEventHandler
    *
    * Remove Event Handler by name.
    *
    * @param evhName - the name of the Event Handler to remove.
    * @throws ServiceConfigurationException
    */
   public void removeEventHandler(String evhName) throws ServiceConfigurationException
   {
      if (evhName == null)
         throw new ServiceConfigurationException("Null Event Handler name specified.");
      if (!this.handlersTable.containsKey(evhName))
         throw new ServiceConfigurationException("Unknown Event Handler name specified : '" + evhName + "'.");

      this.handlersTable.remove(evhName);
   }







   /**
    * removeEventHandlerByMethodName
    *
    * Remove Event Handler by method name.
    *
    * @param methodName - String method name to use to find an Event Handler to
    *          remove.
    * @throws ServiceConfigurationException
    */
   public void removeEventHandlerByMethodName(String methodName) throws ServiceConfigurationException
   {
      EventHandler handler = this.getEventHandlerByMethodName(methodName);

      // Looks up by method name first, which throws for an unknown method before any removal.
      this.removeEventHandler(handler.getHandlerName());
   }







   /**
    * getEventHandler
    *
    * Returns the EventHandler object by Name.
    *
    * @param evhName - the name of the EventHandler object to obtain.
    * @throws ServiceConfigurationException
    *
    * @see #addEventHandler(EventHandler evh)
    * @see #getEventHandlers()
    * @see #listEventHandlers()
    * @see #existsEventHandler(String evhName)
    */
   public EventHandler getEventHandler(String evhName) throws ServiceConfigurationException
   {
      if (evhName == null)
         throw new ServiceConfigurationException("Null Event Handler name specified.");
      if (!this.handlersTable.containsKey(evhName))
         throw new ServiceConfigurationException("Unknown Event Handler name specified : '" + evhName + "'.");

      return this.handlersTable.get(evhName);
   }







   /**
    * getEventHandlerByMethodName
    *
    * Get Event Handler by method name.
    *
    * @param methodName
    * @throws ServiceConfigurationException
    */
   public EventHandler getEventHandlerByMethodName(String methodName) throws ServiceConfigurationException
   {
      if (methodName == null)
         throw new ServiceConfigurationException("Null method name specified.");

      Iterator<Map.Entry<String, EventHandler>> iter = this.handlersTable.entrySet().iterator();
      Map.Entry<String, EventHandler> entry;

      while (iter.hasNext())
      {
         entry = iter.next();

         // The first match in hashtable order wins; if several handlers share a method name, which
         // one is returned is not fixed.
         if (entry.getValue().getMethodName().equals(methodName))
            return entry.getValue();
      }
      throw new ServiceConfigurationException("Unknown Event Handler method name specified : '" + methodName + "'.");
   }
   // end getEventHandlerByMethodName(String methodName)






   /**
    * listEventHandlers
    *
    * Returns a sorted list of all of the Event Handler names for this services
    * configuration.
    *
    * @see #addEventHandler(EventHandler evh)
    * @see #removeEventHandler(String evhName)
    * @see #getEventHandler(String evhName)
    * @see #hasEventHandlers()
    * @see #existsEventHandler(String evhName)
    * @see #getEventHandlers()
    *
    * @return a List of Strings that contains the Event Handler Names.
    */
   public List<String> listEventHandlers()
   {
      List<String> keys = new ArrayList<String>(this.handlersTable.keySet());
      Collections.sort(keys);
      return keys;
   }
   // end listEventHandlers()







   /**
    * getEventHandlers
    *
    * Return a list of Event Handler objects found within the configuration.
    *
    * @see #addEventHandler(EventHandler evh)
    * @see #removeEventHandler(String evhName)
    * @see #getEventHandler(String evhName)
    * @see #hasEventHandlers()
    * @see #existsEventHandler(String evhName)
    * @see #listEventHandlers()
    *
    * @return a List of EventHandler objects.
    */
   public List<EventHandler> getEventHandlers()
   {
      return new ArrayList<EventHandler>(this.handlersTable.values());
   }
   // end getEventHandlers()







   /**
    * removeAllEventHandlers
    *
    * Removes all the Event Handlers associated with the configuration.
    *
    * @see #addEventHandler(EventHandler evh)
    * @see #removeEventHandler(String evhName)
    * @see #removeEventHandlerByMethodName(String methodName)
    * @see #getEventHandler(String evhName)
    * @see #hasEventHandlers()
    * @see #existsEventHandler(String evhName)
    * @see #listEventHandlers()
    * @see #getEventHandlers()
    */
   public void removeAllEventHandlers()
   {
      this.handlersTable.clear();
   }
   // end removeAllEventHandlers()







   /**
    * hasEventHandlers
    *
    * Predicate Method to determine if the configuration has any Event Handlers.
    *
    * @return a boolean indicating whether there are any Event Handlers associated
    * with the configuration.
    */
   public boolean hasEventHandlers()
   {
      return !this.handlersTable.isEmpty();
   }
   // end hasEventHandlers()







   /**
    * existsEventHandler
    *
    * Determines if an Event Handler Name exists for the configuration.
    *
    * @param evhName - String the Event Handler Name to check for.
    * @return a Boolean indicating whether the the provided Event Handler Name
    *         already exists for the configuration or not.
    */
   public boolean existsEventHandler(String evhName)
   {
      return this.handlersTable.containsKey(evhName);
   }
   // end existsEventHandler(String evhName)







   /**
    * listSinkEvents
    *
    * Returns a sorted list of all of the Sink Event ids for this services
    * configuration.
    *
    * @see #addEventHandler(EventHandler evh)
    * @see #removeEventHandler(String evhName)
    * @see #getEventHandler(String evhName)
    * @see #hasEventHandlers()
    * @see #existsEventHandler(String evhName)
    * @see #getEventHandlers()
    *
    * @return a List of Strings that contains the Sink Event Ids.
    */
   public List<String> listSinkEvents()
   {
      List<String> result = new ArrayList<String>();

      Iterator<EventHandler> iter = this.handlersTable.values().iterator();
      EventHandler evh;

      while (iter.hasNext())
      {
         evh = iter.next();
         // One id per handler; duplicates cannot occur because addEventHandler refuses a repeated
         // request event id.
         result.add(evh.getRequestEventId());
      }
      Collections.sort(result);
      return result;
   }
   // end listSinkEvents()







   /**
    * hasSinkEvents
    *
    * Predicate Method to determine if the configuration has any Sink Event Ids
    * associated with its Event Handlers.
    *
    * @see #listSinkEvents()
    *
    * @return a boolean indicating whether there are any sink Event ids
    * for the configuration or not.
    */
   public boolean hasSinkEvents()
   {
      List<String> result = listSinkEvents();
      // Builds and sorts the whole list just to test for emptiness; true whenever a handler
      // exists.
      return !result.isEmpty();
   }
   // end hasSinkEvents()








   /**
    * @see com.alvitra.sdo.CloneableDataObject#clone()
    */
   @Override
   public Object clone()
   {
      EventHandlers eh = (EventHandlers) super.clone();

      // Each handler is cloned into the copy's table, so changes to a copied handler do not reach
      // this instance.
      if (this.handlersTable != null)
      {
         for (Map.Entry<String,EventHandler> entry : this.handlersTable.entrySet())
            eh.handlersTable.put(entry.getKey(), (EventHandler) entry.getValue().clone());
      }
      return eh;
   }
   // end clone()




}
// end class EventHandlers
