package com.alvitra.sef.service;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Service Manifest Data Object.
 * Container for service descriptors which are used for configuration of 
 * services.
 * @see com.alvitra.sef.service.ServiceDescriptor
 *
 */
public class ServiceManifest extends CloneableDataObject {	
	/**
	 * Service manifest flag to enable/disable service manifest usage 
	 */
	protected boolean		useManifest = true;	
	/**
	 * Flag indicating whether the services defined in the manifest should start 
	 * even if data space is suspect
	 */
	protected boolean		startOnSuspectDataspace = false;
	/**
	 * Timeout for waiting until all initialized services start. 
	 * Default value is 0.
	 */
	protected int 			startTimeout = 0;
	/**
	 * Flag indicating whether to abort if a service fails to start
	 */
	protected boolean 		abortOnFailure = false;	
	/**
	 * Timestamp of the manifest
	 */
	protected java.util.Date	timestamp = new java.util.Date(System.currentTimeMillis());
	/**
	 * List of service descriptors.
	 * @see com.alvitra.sef.service.ServiceDescriptor
	 */
	protected List<ServiceDescriptor>	services = new ArrayList<ServiceDescriptor>();	
	
	/**
	 * Returns the timeout for waiting until all initialized services start.
	 * @return Start timeout
	 */
	public int getStartTimeout() {
		return startTimeout;
	}
	/**
	 * @param timeout Start timeout.
	 * @see #getStartTimeout()
	 */
	public void setStartTimeout(int timeout) {
		this.startTimeout = timeout;
	}	
	
	/**
	 * Set whether or not to abort if any of started services does not report 
	 * running state.
	 * @param abort
	 */
	public void setAbortOnFailure(boolean abort) {
		this.abortOnFailure = abort;
	}
		
	/**
	 * Returns whether or not to abort if any of started services does not 
	 * report running state.
	 * @return
	 */
	public boolean isAbortOnFailure() {
		return abortOnFailure;
	}
	
	/**
	 * Set whether the services should start if data space is suspect
	 * @param value
	 */
	public void setStartOnSuspectDataspace(boolean value) {
		startOnSuspectDataspace = value;
	}
	
	/**
	 * @return Flag indicating whether services should start even if the data 
	 * space is suspect. 
	 */
	public boolean isStartOnSuspectDataspace() {
		return startOnSuspectDataspace;
	}
	
	/**
	 * Add <code>service</code> descriptor to the end of list of services 
	 * in the manifest.
	 * @param service Service descriptor.
	 */
	public void addService(ServiceDescriptor service) {
		services.add(service);
	}

	/**
	 * Inserts the service at the given 1-based sequence position.
	 * @param index Service sequence position
	 * @param service Service Descriptor to insert
	 * @throws ServiceManagerException if <code>index</code> is out of bounds 
	 */
	public void addServiceAt(int index, ServiceDescriptor service) 
																throws ServiceManagerException {
		// The position is 1-based, and size()+1 is allowed as an append. With three services, 1..4
		// are valid. 0 and 5 throw with code 6080.
		if (index > 0 && index <= services.size()+1)
			services.add(index-1, service);
		else
			throw new ServiceManagerException(
							6080,
							"Service index " + index + " is out of bounds.");
	}
	
	/**
	 * Remove <code>service</code> from the list.
	 * @param service Descriptor instance of
	 * @see com.alvitra.sef.service.ServiceDescriptor
	 */
	public void removeService(ServiceDescriptor service) {
		services.remove(service);
	}
	
	/**
	 * Removes the service instance from the service list
	 * @param type Service type
	 * @param name Service name within the type space
	 * @return true if the service was successfully removed, 
	 * 		false - otherwise ( service was not in the list)
	 */
	public boolean removeService(String type, String name) {
		Iterator<ServiceDescriptor> iter = services.iterator();
		while (iter.hasNext()) {
			ServiceDescriptor serviceDescriptor = iter.next();
			// Only the first descriptor matching both type and name is removed. Any duplicates
			// stay in the list.
			if (serviceDescriptor.getType().equals(type) && 
					serviceDescriptor.getName().equals(name)) {
				iter.remove();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Method to search for the service within the manifest
	 * @param serviceName Full service name
	 * @return true if service with given name exists in Service Manifest 
	 * configuration and false otherwise
	 */
	public boolean existsService(String serviceName) {
		// getFullName() is called on each descriptor, and equals is called on its result. A null
		// serviceName only matches nothing.
		return services.stream().anyMatch(s -> s.getFullName().equals(serviceName));
	}
	
	/**
	 * Method to get service descriptor by service name
	 * @param fullName Full service name
	 * @return Service descriptor if service with given name exists in Service 
	 * Manifest configuration and null otherwise
	 */
	public ServiceDescriptor getService(String fullName) {
		return services.stream().filter(s -> s.getFullName().equals(fullName)).findFirst().orElse(null);
	}
	
	/**
	 * Remove service descriptor from the <code>position</code>
	 * @param position Position of the descriptor
	 */
	public void removeService(int position) {
		services.remove(position);
	}
	
	
	/**
	 * @return The whole list of service descriptors.
	 */
	public List<ServiceDescriptor> services() {
		// This is the live list, not a copy. Callers that change it change the manifest, and the
		// timestamp is not updated.
		return services;
	}
	
	/**
	 * @return The service manifest flag 
	 */
	public boolean isManifestUsed() {
		return useManifest;
	}	
	
	/**
	 * Use the service manifest for service configuration 
	 * @param value
	 */
	public void useManifest(boolean value) {
		this.useManifest = value;
	}
	
	/**
	 * Get the service sequence number of the service. If the service wasn't 
	 * found method returns -1;
	 * @param serviceName Name of the service. 
	 * @return Service sequence number
	 */
	public int getServiceSequence(String serviceName) {
		// The sequence is 1-based. The first matching descriptor wins, and -1 means no match.
		int 		index = 0;
		
		for (Iterator<ServiceDescriptor> descriptors = services.iterator(); descriptors.hasNext(); ) {
			index++;
			ServiceDescriptor descriptor = descriptors.next();
			if (descriptor.getFullName().equals(serviceName)) {
				return index;
			}
		}
		
		return -1;
	}
	

	/**
	 * Set the service sequence within Manifests's services
	 * @param serviceName Name of the service
	 * @param sequence Sequence to set
	 * @throws ServiceManagerException if the service does not exist or the 
	 * sequence is out of bounds.
	 */
	public void setServiceSequence(String serviceName, int sequence) 
																throws ServiceManagerException {
		int index = getServiceSequence(serviceName);

		if (index == -1)
			throw new ServiceManagerException(
					6068,
							"Service '" + serviceName + "' does not exist.");
		
		// sequence may equal size()+1. After the removal above, that becomes an insert at index
		// size()-1. So with three services, moving the first one to 4 leaves it second, not last.
		if (sequence <= 0 || sequence > services.size()+1)
			throw new ServiceManagerException(
					6080,
					"Service sequence " + sequence + " is out of bounds.");
		
		if (index != sequence) {
			// Removing first shifts every later element down by one. A descriptor moving to a
			// later position is therefore inserted at sequence-2. Example: moving from 1 to 3 in
			// [A,B,C] removes A to give [B,C], then inserts at 1 to give [B,A,C].
			ServiceDescriptor descriptor = services.remove(index-1);
			if (index < sequence)
				services.add(sequence-2, descriptor);	
			else
				services.add(sequence-1, descriptor);	
		}
	}
	
	/**
	 * Get the service manifest last update time stamp.
	 * @return Last update time stamp.
	 */
	public java.util.Date getLastModified() {
		return timestamp;
	}
	
	/**
	 * Update the manifest's timestamp to current time
	 */
	public void touch() {
		this.timestamp = new java.util.Date(System.currentTimeMillis());
	}

	/**
	 * Clear list of services. The new list is created but not populated.
	 */
	public void clear() {
		// A fresh list replaces the old one. Lists handed out earlier by services() keep the old
		// entries.
		services = new ArrayList<ServiceDescriptor>();
	}

	/**
	 * Enable or disable the service manifest
	 * @param value When true service manifest is used.
	 */
	public void enableServiceManifest(boolean value) {
		this.useManifest = value;
	}

	/**
	 * Method clones this object.
	 * @return Clone of the object.
	 */
	@Override
	public ServiceManifest clone() {
		ServiceManifest clon = (ServiceManifest)super.clone();

		// Clone the service list
		clon.services = new ArrayList<ServiceDescriptor>();
		for (Iterator<ServiceDescriptor> iter = services.iterator(); 
				iter.hasNext(); ) {
			ServiceDescriptor sd = (ServiceDescriptor) iter.next();
			clon.services.add(sd.clone());
		}

		return clon;
	}
}
