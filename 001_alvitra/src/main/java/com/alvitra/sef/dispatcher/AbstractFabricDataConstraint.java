/*
 * Base for data constraints, each of which supplies an Updater through getUpdater. An Updater
 * holds a name, an optional description and an optional exchange role. The constructors chain so
 * that the role-taking forms reuse the name or name-and-description forms, and any field a
 * constructor does not receive stays null. Subclasses define what reset restores.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.DataConstraint;
import com.alvitra.sef.moderator.ExchangeRole;

abstract class AbstractFabricDataConstraint extends CloneableDataObject
    implements DataConstraint
{

    AbstractFabricDataConstraint ()
    {}


    abstract Updater getUpdater ();
    
    
    abstract static class Updater extends CloneableDataObject
    {
        String name;
        String description;
        ExchangeRole exchangeRole;


        Updater (String name)
        {
            this.name = name;
        }


        Updater (String name, String description)
        {
            this.name = name;
            this.description = description;
        }


        Updater (String name, ExchangeRole exchangeRole)
        {
            this (name);

            this.exchangeRole = exchangeRole;
        }


        Updater (String name, String description, ExchangeRole exchangeRole)
        {
            this (name, description);

            this.exchangeRole = exchangeRole;
        }


        void setDescription (String description)
        {
            this.description = description;
        }
        
        

        abstract void reset ();
    }
}
