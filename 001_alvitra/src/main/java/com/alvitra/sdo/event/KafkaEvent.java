package com.alvitra.sdo.event;

import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.utils.SDOUtils;

public final class KafkaEvent extends ObjectEvent  {
   /** The name of the topic of this event. */
   public static final String TOPIC_NAME_PROPERTY = "topicName";
   
   /**
    * Kept outside the event properties, so equals compares it explicitly and getPropertyClass
    * resolves "//key" paths from its runtime class.
    */
   private Object key = null;
     
   /**
    * The trailing slash separates paths into the key's fields from the exact path "//key".
    */
   private static final String KEY = "//key/";
 
   protected KafkaEvent() {
      super();
      // Both constructors register the topic property so that getTopicName works on a new event.
      initProperties();
   }

   protected KafkaEvent(String id) throws SDOFormatException {
      super(id);
      initProperties();
   }
   
   /**
    * Sets up the included <code>EventProperties</code> for the <code>KafkaEvent</code>.
    */
   protected void initProperties() {
      try {     
         setEventStringProperty(TOPIC_NAME_PROPERTY, "");
      } catch (Exception exc) {
         throw new SDORuntimeException("Adding properties failed.", exc);
      }
   }
   
   public String getTopicName(){
      String ret;
      try {
         ret =  getEventStringProperty(TOPIC_NAME_PROPERTY);
      } catch (SDOException exc) {
         throw new RuntimeException(exc);
      }
      return ret;
   }
   
   public void setTopicName(String topicname){
      try {
         setEventStringProperty(TOPIC_NAME_PROPERTY, topicname);
      } catch (SDOException exc) {
         throw new RuntimeException(exc);
      }
   }

    /**
     * Get the key of the message.
     *
     * @return The key.
     * @throws SecurityViolationException If reading of the key is not allowed.
     * @throws SDOException If an exception occurs during the cloning of the key.
     */
    public Object getKey() throws SecurityViolationException, SDOException{
        assertReadAccess();

        // The caller receives a clone, so changing it does not change the stored key.
        return key != null ? SDOUtils.clone(key) : key;
    }

    /**
     * Sets the key of the message. A <code>null</code> key is ignored.
     *
     * @param key The key.
     * @throws SecurityViolationException If writing of the key is not allowed.
     */
    public synchronized void setKey(Object key) throws SecurityViolationException{
        // A null key returns without any state or access check and keeps the current key.
        if (key != null){
            assertState();
            assertWriteAccess();

            this.key = key;
        }
    }

    /**
     * Get the value of the Kafka message, that is the data of the event.
     *
     * @return The Object that represents the data portion of the event.
     * @throws SecurityViolationException If retrieving the value of the data is not allowed.
     * @throws SDOException If an exception occurs while retrieving the data.
     */
    public Object getValue() throws SecurityViolationException, SDOException{
      return this.getData();        
    }

   /**
     * Sets the value of the {@code KafkaEvent}, that is the data of the event.
     *
     * @param newValue The data that represents the value part of a Kafka message.
     * @throws SDOException If an exception occurs while setting the event data.
     * @throws SecurityViolationException If there is no write access.
     */
    public void setValue(Object newValue) throws SDOException, SecurityViolationException {
      this.setData(newValue);
    }

    @Override
    protected Class getPropertyClass(String sdrPath)
            throws SDOPropertyException, TypeAnalyzerException {
        Class result;

        // The class comes from the current key, so the result changes when a key of another type
        // is set and is null while no key is set.
        Class keyClass = key != null ? key.getClass() : null;

       if (sdrPath.equals("//key")){
            result = keyClass;
        } else if (sdrPath.startsWith(KEY)) {
            // Resolve the field path inside the key object
            if (keyClass != null){
                // Turns "//key/a/b" into "//a/b" and resolves it against the key's class.
                result = TypeAnalyzerFactory.getInstance().createTypeAnalyzer()
                        .getFieldClass(keyClass, "//" + sdrPath.substring(KEY.length()));
            } else {
                result = null;
            }
        } else {
            // Any path outside the key falls through to the base event's data.
            result = super.getPropertyClass(sdrPath);
        }

        return result;
    }
    
   
   /**
    * Allows comparison of two <code>KafkaEvent</code> instances.
    *
    * @param other The object against which to compare this event.
    * @return True if all values for this instance are equal to those of the other object, false otherwise.
    */
    @Override
    public boolean equals(Object other){
      return (this == other ) ||
              (other instanceof KafkaEvent &&
              super.equals(other) && 
              SDOUtils.equals(key, ((KafkaEvent) other).key) );               
   }
}
