package com.alvitra.sef.service;

import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricManagedComponent;
import com.alvitra.sef.FabricManagedComponentException;
import com.alvitra.sef.IllegalComponentStateException;

/**
 * Base interface for all service component types. Base-interface defines some
 * elements that's shared among all mf components. Those shared elements 
 * are extracted out to different level interfaces and serve as "optional mix-in"
 * of features a particular component allowed/needed to use.
 *
 */
public interface ServiceComponent extends FabricComponent, FabricManagedComponent {

    /**
     * Initializes this service. The preferred way is to override this method
     * in the sub-classes of each particular service type. 
     * 
     * @throws IllegalComponentStateException if the service is in an 
     *   inappropriate state.
     * @throws FabricManagedComponentException if error occurs
     */
    void init() throws IllegalComponentStateException, FabricManagedComponentException;

    /**
     * Destroys this service. The preferred way is to override this method
     * in the sub-classes of each particular service type. 
     * 
     * @throws IllegalComponentStateException if the service is in an 
     *   inappropriate state.
     * @throws FabricManagedComponentException if error occurs
     */
    void destroy() throws IllegalComponentStateException, FabricManagedComponentException;

    /**
     * Starts the service. The preferred way is to override this method
     * in the sub-classes of each particular service type. 
     * 
     * @throws IllegalComponentStateException if the service is in an 
     *   inappropriate state.
     * @throws FabricManagedComponentException if error occurs
     */
    void start() throws IllegalComponentStateException, FabricManagedComponentException;

    /**
     * Suspends the service. The preferred way is to override this method
     * in the sub-classes of each particular service type. 
     * 
     * @throws IllegalComponentStateException if the service is in an 
     *   inappropriate state.
     * @throws FabricManagedComponentException if error occurs
     */
    void suspend() throws IllegalComponentStateException, FabricManagedComponentException;

    /**
     * Resumes the service. The preferred way is to override this method
     * in the sub-classes of each particular service type. 
     * 
     * @throws IllegalComponentStateException if the service is in an 
     *   inappropriate state.
     * @throws FabricManagedComponentException if error occurs
     */
    void resume() throws IllegalComponentStateException, FabricManagedComponentException;

    /**
     * Stops the service. The preferred way is to override this method
     * in the sub-classes of each particular service type. 
     * 
     * @throws IllegalComponentStateException if the service is in an 
     *   inappropriate state.
     * @throws FabricManagedComponentException if error occurs
     */
    void stop() throws IllegalComponentStateException, FabricManagedComponentException;

}
