package com.alvitra.sef.dataspace;

import com.alvitra.sdo.CloneableDataObject;

/**
 * ReplicationTriggers specify which source collection is to be replicated to a
 * target collection. A trigger may be asynchronous, active, and global in scope.
 */
public class ReplicationTrigger extends CloneableDataObject
  {
    private String  sourceCollection;
    private String  targetCollection;
    /**
     * Defaults: asynchronous, inactive and local unless a constructor or setter says otherwise.
     */
    private boolean isAsync     = true;
    private boolean isActive    = false;
    private boolean isGlobal    = false;


    /**
     * Constructs a ReplicationTrigger
     * @param sourceCollection Name of the source collection.
     * @param targetCollection Name of the target collection, which stores events from the source.
     */
    public ReplicationTrigger (String sourceCollection, String targetCollection)
      {
        // Collection names are stored without checks; a null source or target makes equals() throw
        // a NullPointerException.
        this.sourceCollection = sourceCollection;
        this.targetCollection = targetCollection;
      }


    /**
     * Constructs a ReplicationTrigger.
     * @param sourceCollection Name of the source collection.
     * @param targetCollection Name of the target collection, which stores events from the source.
     * @param isAsync Indicates whether or not the replication should be done asynchronously.
     */
    public ReplicationTrigger(String sourceCollection, String targetCollection, boolean isAsync)
      {
        this(sourceCollection, targetCollection);

        this.isAsync = isAsync;
      }


    /**
     * Constructs a ReplicationTrigger.
     * @param sourceCollection Name of the source collection.
     * @param targetCollection Name of the target collection, which stores events from the source.
     * @param isAsync Indicates whether or not the replication should be done asynchronously.
     * @param isActive Should the trigger be enabled by default?
     * @param isGlobal Is the event replication global in scope?
     */
    public ReplicationTrigger(String sourceCollection, String targetCollection, boolean isAsync, boolean isActive, boolean isGlobal)
      {
        // Chains through the three-argument constructor so that isAsync is set before the other
        // flags.
        this (sourceCollection, targetCollection, isAsync);

        this.isActive = isActive;
        this.isGlobal = isGlobal;
      }


    /**
     * Returns the name of the source collection.
     */
    public String getSourceCollection ()
      {
        return this.sourceCollection;
      }


    /**
     * Returns the name of the target collection.
     */
    public String getTargetCollection ()
      {
        return this.targetCollection;
      }


    /**
     * Returns the synchronization status for this trigger
     */
    public boolean isAsync()
      {
        return this.isAsync;
      }


    /**
     * Returns whether the trigger is active.
     * @return Returns <i>true</i> if the trigger is active.
     */
    public boolean isActive ()
      {
        return this.isActive;
      }


    /**
     * Sets whether the trigger is active.
     */
    public void setActive (boolean active)
      {
        this.isActive = active;
      }


    /**
     * Indicates whether or not the event replication is global in scope or
     * local to the Fabric.
     * @return Returns <i>true</i> if the event replication is of global scope,
     * and <i>false</i> otherwise (<i>default</i>).
     */
    public boolean isGlobal()
      {
        return isGlobal;
      }

    
    /**
     * Scope can be changed after construction, but isAsync and the collection names cannot.
     */
    public void setGlobal (boolean global)
      {
        this.isGlobal = global;
      }


    /**
     * Equality covers all five fields, so toggling setActive or setGlobal changes equality.
     * hashCode is not overridden, so hash-based collections may not find equal triggers.
     */
    @Override
    public boolean equals (Object o)
      {
        if (this == o) return true;
        if (!(o instanceof ReplicationTrigger)) return false;

        final ReplicationTrigger that = (ReplicationTrigger)o;

        return  this.sourceCollection.equals(that.sourceCollection) &&
                this.targetCollection.equals(that.targetCollection) &&
                this.isAsync   == that.isAsync &&
                this.isActive  == that.isActive &&
                this.isGlobal  == that.isGlobal;
      }

  }
