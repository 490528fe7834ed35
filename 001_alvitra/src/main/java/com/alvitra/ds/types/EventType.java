/*
 * SQL type for event values: JDBC callers see ImmutableEventDatagram, and both the name and the
 * definition print as EVENT. An optional event id ties the type to an event prototype schema
 * object, whose name getReferences adds to the inherited references so dependency tracking
 * includes that prototype.
 */
package com.alvitra.ds.types;

import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * Type for event data.
 */
public final class EventType extends OtherType {
  
  /**
   * Null or empty means no prototype reference is added.
   */
  private String eventId = null;
  
  public EventType() {
    super(1113);
  }
  
  public EventType(String name, Class<?> internalType) {
    super(name, internalType);
  }
  
  public void setEventId(String eventId) {
    this.eventId = eventId;
  }
  
  public String getEventId() {
    return this.eventId;
  }
  
  @Override
  public Class<?> getJDBCClass() {
    return ImmutableEventDatagram.class;
  }
  
  @Override
  public String getJDBCClassName() {
    return ImmutableEventDatagram.class.getName();
  }
  
  @Override
  public String getNameString() {
    return "EVENT";
  }
  
  @Override
  public String getDefinition() {
    return "EVENT";
  }
  
  @Override
  public OrderedHashSet getReferences() {
    // The inherited set is extended in place and returned.
    OrderedHashSet set = super.getReferences();
    if( eventId != null && eventId.length() > 0 ) {
      set.add( SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetEventPrototypeObjectName( eventId ) );
    }
    return set;
  }
  
}
