/*
 * Holds the entity, its name, scope and parameter map given at construction and returns them
 * unchanged from the SourceEventFlowData getters. The parameter map is kept by reference, so
 * changes made through the caller's map or the returned map are visible to both.
 */
package com.alvitra.ds.utils;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.HashMap;

public class SourceEventFlowDataImpl implements SourceEventFlowData{
    
    EventFlowEntity entity;
    String entityName;
    EventScope entityScope;
    HashMap<String, String> entityParameters;
    
    public SourceEventFlowDataImpl(EventFlowEntity entity, String entityName,
            EventScope entityScope, HashMap<String, String> entityParameters) {
        super();
        this.entity = entity;
        this.entityName = entityName;
        this.entityScope = entityScope;
        this.entityParameters = entityParameters;
    }

    @Override
    public EventFlowEntity getEntity(){
        return this.entity;
    }    
    
    @Override
    public String getEntityName() {
        return this.entityName;
    }

    @Override
    public EventScope getEntityScope() {
        return this.entityScope;
    }    
   
    @Override
    public HashMap<String, String> getEntityParameters() {
        return this.entityParameters;
    }
 
}
