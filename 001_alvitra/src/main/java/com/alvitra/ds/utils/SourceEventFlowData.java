package com.alvitra.ds.utils;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.HashMap;

/**
 * Read-only view of the event flow entity a source event came from: the entity itself, its name,
 * its scope and its instance parameters.
 */
public interface SourceEventFlowData {
    /**
     * Entity.
     */
    public EventFlowEntity getEntity();
    
    /**
     * Entity name.
     */
    public String getEntityName();
    
    /**
     * Scope of the entity.
     */
    public EventScope getEntityScope();
    
    /**
     * Entity instance parameters.
     */
    public HashMap<String, String> getEntityParameters();
}
