package com.alvitra.sef.service;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * The service context can be set into 'suspect' state for various reasons.
 * <p>
 * The maintenance of this 'suspect' state is the job of this class.
 * <p>
 * Multiple originators can set the 'suspect' state.  They each provide a
 * reason string.  The context is transitioned to 'suspect' state when any
 * originator sets the state.  If all originators have reset the state,
 * the context is no longer in 'suspect' state.
 */

public class SuspectState {
	

	/**
	 * <p>
	 * Instances of this class represent a party that originated a suspect state
	 * condition.
	 */

	public static abstract class SuspectStateOriginator {
		protected SuspectStateOriginator() {
		}
		
		/**
		 * @return SuspectStateOriginator the service originator
		 */		
		public static SuspectStateOriginator service(){
			// Service and service-context originators are shared singletons. Repeated calls
			// therefore hit the same map key, using identity equality.
			return ServiceOriginator.instance;
		}
		
		/**
		 * @return SuspectStateOriginator the service context originator
		 */		
		public static SuspectStateOriginator serviceContext(){
			return ServiceContextOriginator.instance;
		}
		
		/**
		 * @param name name of the trigger
		 * @return SuspectStateOriginator
		 */		
		public static SuspectStateOriginator trigger(String name){
			// A new object is made on each call. It still matches earlier trigger originators of
			// the same name, because TriggerOriginator defines equals and hashCode by name.
			return new TriggerOriginator(name);
		}
		
		
		
	}
	
	/**
	 * Instances of this class represent the service thread that originated a
	 * suspect state condition.
	 */

	public static class ServiceOriginator extends SuspectStateOriginator {
	
		/**
		 * singleton instance of this class 
		 */
		static ServiceOriginator instance = new ServiceOriginator();
		
		/**
		 * constructor
		 */
		ServiceOriginator() {
			super();
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override public String toString(){
			return "service";
		}
		
	}
	
	/**
	 * Instances of this class represent the Service Context 
	 * that originated a suspect state condition.
	 */

	public static class ServiceContextOriginator extends SuspectStateOriginator {
		
		/**
		 * singleton instance of this class 
		 */
		static ServiceContextOriginator instance = new ServiceContextOriginator();
		
		/**
		 * constructor
		 */
		ServiceContextOriginator() {
			super();
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override public String toString(){
			return "service context";
		}
		
	}
	
	/**
	 * Instances of this class represent an originator that's not handled by 
	 * a dedicated class.  It is represented by an arbitrary name.
	 */

	public static class TriggerOriginator extends SuspectStateOriginator {
		
		/**
		 * Identifier of the trigger  
		 */
		protected String name;
		
		/**
		 * Constructor 
		 * @param name of the trigger
		 */
		TriggerOriginator(String name) {
			super();
			this.name = name;
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override public String toString(){
			return "trigger '"+this.name+"'";
		}
		
		@Override public int hashCode() {
			if (this.name == null){
				// A null name gets a fixed hash, so all unnamed triggers land on one key. This is
				// consistent with equals treating two null names as equal.
				return 31;
			} else {
				return this.name.hashCode();
			}
		}
		
		@Override public boolean equals(Object o){
			if (o==this){
				return true;
			} else if (o instanceof TriggerOriginator){
				TriggerOriginator oo = (TriggerOriginator)o;
				// Reference equality covers the case where both names are null. Otherwise an
				// equals call on a non-null name decides.
				return (oo.name==this.name || (oo.name!=null && oo.name.equals(this.name)));
			} else {
				return false;
			}
		}
	
	}
	
	/**
	 * Collection of the particular entities that put Service Context to 
	 * Suspected state. The collection maps originator (Service Thread, Service 
	 * Context or Trigger) to the reason why it was suspected 
	 */
	private Map<SuspectStateOriginator,String> originators = 
		new HashMap<SuspectStateOriginator,String>();

	/**
	 * Set the suspectness of an originator.
	 *
	 * @param originator the unit that is setting suspectness
	 * @param lastError reason for the suspect state
	 * @return true if the originator was not suspect before
	 */

	public boolean setSuspectState(SuspectStateOriginator originator, String lastError) {
		// Setting again for the same originator replaces its reason. It returns false, unless the
		// reason stored before was null.
		return originators.put(originator, lastError) == null;
	}
	
	/**
	 * Reset the suspectness of an originator
	 *
	 * @param originator the unit that is resetting to absence of
	 *  suspectness
	 * @return true if the originator was suspect before
	 */

	public boolean resetSuspectState(SuspectStateOriginator originator) {
		// The context stays suspect until every originator has been removed.
		return originators.remove(originator) != null;
	}
	
	/**
	 * Remove all originators
	 * 
	 */
	public void reset() {
		originators.clear();
	}

	/**
	 * @return whether there is at least one originator of suspectness
	 */
	public boolean isSuspect() {
		return !originators.isEmpty();
	}
	
	/**
	 * @return reference to the Map of suspect state originators
	 */
	public Map<SuspectStateOriginator,String> getOriginators(){
		// This is the live map, so changes made through it affect isSuspect().
		return originators;
	}


}
