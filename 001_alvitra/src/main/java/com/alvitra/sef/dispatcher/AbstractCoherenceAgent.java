package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.coherence.CoherenceAgentFactory;
import com.alvitra.sef.coherence.ReplicationRules;

import java.lang.reflect.Method;
import java.util.Set;

/** <b>AbstractCoherenceAgent</b> encapsulates a core of Coherence Agent, which holds the replication rules
 * for transferring data from current node to target nodes.
 */
public abstract class AbstractCoherenceAgent
{
    protected transient CoherenceAgentFactory       factory;
    protected transient RuntimeContext              context;    

    /** Replication rules. */
    protected ReplicationRules        replicationRules;  
    
    /** Constructs a core Coherence Agent.
     */
    protected AbstractCoherenceAgent()
    {
        replicationRules = new ReplicationRules();
    }  
    
    /** Initializes a core Coherence Agent.
     */
    protected abstract void init();      
    
    /** Destroys a core Coherence Agent.
     */
    protected abstract void destroy();          

    /** Updates agent in repository when its properties changed.
     */
    protected abstract void updateInRepository();

    /** Sets exclusion list in the core Coherence Agent.
     * @param exclusionList exclusion list for updating existed one.
     */
    protected abstract void setExclusionList(ReplicationRules.ExclusionList exclusionList);  
    
    /** Updates exclusion list of the core Coherence Agent by invoking given method on it and,
     * if the list was changed, updates Coherence Agent in the repository.
     * @return true if exclusion list was changed.
     */
    protected synchronized boolean doUpdateExclusionListCore(Method doUpdateMethod, Set<String> exclusionSet, String ownerJvm) 
    {
        try
        {
            // The method is invoked reflectively on the exclusion list and must return a Boolean
            // saying whether the list changed.
            boolean ret = (Boolean)doUpdateMethod.invoke(replicationRules.getExclusionList(), exclusionSet, ownerJvm);
            // The repository is written only when the list actually changed.
            if( ret )
                updateInRepository();               
            return ret;
        }
        catch(Exception ex)
        {
            // Reflection and update failures are rethrown unchecked, wrapped in a
            // RuntimeException.
            throw new RuntimeException(ex);
        }       
    }
}
