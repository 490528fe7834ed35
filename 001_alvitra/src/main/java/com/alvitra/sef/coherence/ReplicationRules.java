/*
 * Holds a coherence agent's replication rules, which are an exclusion list of extension archives,
 * packages, semantic types and event prototypes. ExclusionList sends every add and remove through
 * the base class helpers doAddObject and doRemoveObject. Its getters return copies of its sets.
 * init links the rules to their agent and links the list back to the rules. Both links are
 * transient, so init rebuilds them instead of relying on stored state. setExclusionList needs the
 * agent link, because after swapping the list it writes the agent back through the agent's
 * factory.
 */
package com.alvitra.sef.coherence;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.dispatcher.AbstractExclusionList;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class ReplicationRules
    extends CloneableDataObject
{
    //-----------------------------------------------------------------------
    // Private static fields.
    //-----------------------------------------------------------------------

    private static final Method ADD_OBJECT_METHOD;

    /**
     * Reflective handles on AbstractExclusionList's doAddObject and doRemoveObject. Each takes a
     * target set and a name, and both are resolved once when the class loads.
     */
    private static final Method REMOVE_OBJECT_METHOD;

    //-----------------------------------------------------------------------
    // Private transient fields.
    //-----------------------------------------------------------------------

    private transient CoherenceAgent coherenceAgent;

    //-----------------------------------------------------------------------
    // Private attribute fields.
    //-----------------------------------------------------------------------

    private ExclusionList exclusionList;

    //-----------------------------------------------------------------------
    // Static initialization.
    //-----------------------------------------------------------------------

    static
    {
        try
        {
            ADD_OBJECT_METHOD =
                AbstractExclusionList.class.
                    getDeclaredMethod("doAddObject", Set.class, String.class);

            // setAccessible lets the handle be invoked whatever access the helper is declared
            // with.
            ADD_OBJECT_METHOD.setAccessible(true);

            REMOVE_OBJECT_METHOD =
                AbstractExclusionList.class.
                    getDeclaredMethod("doRemoveObject", Set.class, String.class);

            REMOVE_OBJECT_METHOD.setAccessible(true);
        }
        catch (Exception exception)
        {
            // A failed lookup, for example after a helper is renamed or its parameters change,
            // stops class initialization, and the caught exception is not attached.
            // ReplicationRules then cannot be used at all.
            throw new RuntimeException("Initialization of ReplicationRules failed.");
        }
    }

    {
        // Gives every new instance an exclusion list before init runs; init still checks for null
        // before linking it.
        exclusionList = new ExclusionList();
    }

    //-----------------------------------------------------------------------
    // Public inner classes.
    //-----------------------------------------------------------------------

    public static class ExclusionList
        extends AbstractExclusionList
    {
        //-------------------------------------------------------------------
        // Private fields.
        //-------------------------------------------------------------------

        private transient ReplicationRules replicationRules;

        //-------------------------------------------------------------------
        // Public methods.
        //-------------------------------------------------------------------

        public void addExtensionArchive(String jarName) { addObject(extensionArchives, jarName); }

        
        public void removeExtensionArchive(String jarName) { removeObject(extensionArchives, jarName); }

        
        /**
         * Reads the live set directly, without taking the monitor that the synchronized getters
         * hold.
         */
        public boolean containsExtensionArchive(String jarName) { return extensionArchives.contains(jarName); }

        
        /**
         * Copies the set while holding the list's monitor, so callers can iterate or change the
         * copy without touching the list.
         */
        public synchronized Set<String> getExtensionArchives() { return new HashSet<String>(extensionArchives); }

        
        public void addPackage(String pkgName) { addObject(packages, pkgName); }

        
        public void removePackage(String pkgName) { removeObject(packages, pkgName); }

        
        public boolean containsPackage(String pkgName) { return packages.contains(pkgName); }

        
        public synchronized Set<String> getPackages() { return new HashSet<String>(packages); }

        
        public void addSemanticType(String typeName) { addObject(semanticTypes, typeName); }

        
        public void removeSemanticType(String typeName) { removeObject(semanticTypes, typeName); }

        
        public boolean containsSemanticType(String typeName) { return semanticTypes.contains(typeName); }

        
        public synchronized Set<String> getSemanticTypes() { return new HashSet<String>(semanticTypes); }

        
        public void addEventPrototype(String eventId) { addObject(eventPrototypes, eventId); }

        
        public void removeEventPrototype(String eventId) { removeObject(eventPrototypes, eventId); }

        
        public boolean containsEventPrototype(String eventId) { return eventPrototypes.contains(eventId); }

        
        public synchronized Set<String> getEventPrototypes() { return new HashSet<String>(eventPrototypes); }

        
        /**
         * Each name in other goes through this list's own add method, so it reaches doAddObject
         * exactly like a direct add.
         */
        public void merge(ExclusionList other)
        {
            // adds all exclusions of the other instance to this one
            other.extensionArchives.forEach(this::addExtensionArchive);
            other.packages.forEach(this::addPackage);
            other.semanticTypes.forEach(this::addSemanticType);
            other.eventPrototypes.forEach(this::addEventPrototype);
        }

        //-------------------------------------------------------------------
        // Private methods.
        //-------------------------------------------------------------------

        private void addObject(Set<String> objects, String objectName)
        {
            // All adds and removes pass through this wrapper or removeObject, so the base class
            // handles every change.
            doAddObject(objects, objectName);
        }


        private void removeObject(Set<String> objects, String objectName)
        {
            doRemoveObject(objects, objectName);
        }


        /**
         * The override only delegates, but it redeclares init in this package. That lets
         * ReplicationRules.init call it, which the inherited protected method from another package
         * would not allow.
         */
        @Override
        protected void init()
        {
            super.init();
        }
    }

    //-----------------------------------------------------------------------
    // Public methods.
    //-----------------------------------------------------------------------

    void init(CoherenceAgent coherenceAgent)
    {
        // setExclusionList calls back through this agent, so init must run before any list is
        // replaced.
        this.coherenceAgent = coherenceAgent;

        if (exclusionList == null)
            exclusionList = new ExclusionList();

        exclusionList.init();
        exclusionList.replicationRules = this;
    }


    public ExclusionList getExclusionList() { return exclusionList; }


    /**
     * Swaps in the new list and points it back at these rules; the argument must be non-null
     * because it is dereferenced at once. The method ends in the agent's updateInRepository, which
     * passes the agent to its factory's updateObject.
     */
    protected void setExclusionList(ExclusionList exclusionList)
    {
        this.exclusionList = exclusionList;
        this.exclusionList.replicationRules = this;

        coherenceAgent.updateInRepository();
    }
}
