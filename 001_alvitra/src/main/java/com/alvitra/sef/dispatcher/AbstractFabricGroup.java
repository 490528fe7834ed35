package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class AbstractFabricGroup extends AbstractNamedObject
    implements FabricGroup, ExchangeEventPublisher
{
    String description;
    Set<String> members;
    /**
     * The -1 default is always overwritten, because every constructor assigns uid.
     */
    short uid = -1;
    
    transient Moderator moderator;
    transient EventDispatcher dispatcher;

    
    AbstractFabricGroup (String name, String description, short uid)
    {
        super (name);
        this.description = description;

        this.uid = uid;
    }
    
    AbstractFabricGroup (AbstractFabricGroup group)
    {
        this (group.name, group.description, group.uid);

        // Assigns the same set reference, not a copy, so member changes made through either group
        // are visible in both.
        this.members = group.members;
    }
    
    
    public String getDescription ()
    {
        return description;
    }

    
    public boolean hasMember (String name)
    {
        return members != null && members.contains (name);
    }
    
    public boolean hasMembers ()
    {
        return members != null && !members.isEmpty();
    }
    
    /**
     * Member names are resolved through the moderator set in initDispatcher; names the moderator
     * cannot find are left out of the result.
     */
    public List<ComponentReference> getMembers ()
    {
        List<ComponentReference> result = new ArrayList<>();
        
        if (members != null)
            for (String name : listMembers()) 
            {
                ComponentReference component = moderator.lookupComponent (name);
                if (component != null) result.add (component);
            }
        
        return result;
    }

    public synchronized List<String> listMembers ()
    {
        // Returns a sorted copy; for example, members {"b","a"} give ["a","b"].
        List<String> result = members != null ? new ArrayList<>(members) : new ArrayList<String>();
        Collections.sort (result);
        return result;
    }

    
    void addMember (ComponentReference component)
    {
        addMember (component.getName());
    }
    synchronized void addMember (String name)
    {
        initMembers();
        // initDispatchers runs on every add, before the name is inserted; subclasses decide
        // whether repeated calls do anything.
        initDispatchers();
        
        members.add (name);
    }
    synchronized void removeMember (String name)
    {
        if (members != null) members.remove (name);
    }
    synchronized void initMembers ()
    {
        if (members == null) members = new HashSet<>();
    } 
    
    
    /**
     * Merges only the other group's members into this one; description and uid stay as they are,
     * and existing members are never removed.
     */
    void update (AbstractFabricGroup group)
    {
        if (group.hasMembers())
        {
            initMembers();
            members.addAll (group.members);
        }
    }
    

    abstract void initDispatchers ();


    static class EventDispatcher extends ExchangeEventDispatcher
    {
        private EventDispatcher (AbstractExchange exchange)
        {
            super (exchange);
        }
                
        
        /**
         * The synchronized override serializes deliveries through each dispatcher instance.
         */
        @Override
        protected synchronized void deliverEvent (ImmutableEventDatagram event, FabricAddress destAddress)
            throws EventException
        {
            super.deliverEvent (event, destAddress);
        }
    }
    
    void initDispatcher (AbstractExchange exchange)
    {
        // The dispatcher starts as soon as it is created, and the moderator is taken from the same
        // exchange.
        dispatcher = new EventDispatcher (exchange);
        dispatcher.start ();
        
        moderator = exchange.moderator;
    }
    
    abstract AbstractExchange.NetworkConsumersStore getNetworkDispatcher ();
    
    
    void destroy ()
    {
        if (dispatcher != null)
        {
            // Stops the dispatcher and clears the field, so a second destroy call does nothing.
            dispatcher.stop ();
            dispatcher = null;
        }
    }
    
    
    void clear ()
    {
    }
    
    
    @Override
    public boolean equals (Object obj)
    {
        // Compares name through super, then description and uid; member sets are not part of
        // equality.
        return obj instanceof AbstractFabricGroup && super.equals (obj)
            && description.equals (((AbstractFabricGroup)obj).description)
            && uid == ((AbstractFabricGroup)obj).uid;
    }
}
