package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.DaemonServiceBlockedException;
import com.alvitra.sef.service.ServiceContextException;
import com.alvitra.sef.service.dsl.DSLProcessor;
import com.alvitra.service.osf.CancellableService;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.eim.EventIdentityPlugin;
import com.alvitra.slex.lang.DSLStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * This class creates a pool of instances of a service.
 */
class ServicePool {

  /**
   * Operations to service instances.
   */
  enum ServicePoolOperation {
    INIT,
    DESTROY,
    START,
    STOP,
    SUSPEND,
    RESUME;
  }

  /**
   * Fixed at construction; doOperation and onStatement borrow exactly this many instances, so
   * every instance takes part in each operation.
   */
  protected int size = 0;
  protected List<Service> freeServices = null;
  protected List<Service> busyServices = null;
  protected EventIdentityPlugin defaultEIMPlugin;
  /**
   * Each thread that borrows a service gets its own clone of the default plugin here, so identity
   * changes made while handling one request stay out of other threads.
   */
  protected ThreadLocal<EventIdentityPlugin> threadLocalEventIdentityPlugin;
  protected ThreadLocal<MacroProcessor> threadLocalMacroProcessor;
  protected ThreadLocal<ImmutableEventDatagram> threadLocalEvent;
  private Service serviceForDsl = null;
  private int serviceForDslCount = 0;

  /**
   * Create a pool of service objects.
   * 
   * @param size size of the pool
   * @param serviceClass class implemented the service
   * @param eimPlugin event identity manipulator
   * @throws ServiceContextException if exception thrown during service instance creation
   */
  ServicePool(int size, Class<?> serviceClass, EventIdentityPlugin eimPlugin) 
                                                          throws ServiceContextException {
    // A size of zero leaves both lists empty; invokeForDsl rejects such a pool, and borrowService
    // with no timeout would wait forever.
    this.size = size;
    this.freeServices = new ArrayList<>();
    this.busyServices = new ArrayList<>();
    this.defaultEIMPlugin = eimPlugin;
    this.threadLocalEventIdentityPlugin = new ThreadLocal<>();
    this.threadLocalMacroProcessor = new ThreadLocal<>();
    this.threadLocalEvent = new ThreadLocal<>();
    
    try {
      for (int i = 0; i < size; i++) {
        // Needs an accessible no-argument constructor; any failure, including a cast to Service,
        // is rethrown as error 6065.
        Service service = (Service) serviceClass.newInstance();
        freeServices.add(service);
        
        // Daemon services read the per-thread plugin through this shared ThreadLocal, so they see
        // whatever the borrowing thread set.
        if (service instanceof AbstractDaemonService) {
          ((AbstractDaemonService) service).setThreadLocalEventIdentityPlugin
              (threadLocalEventIdentityPlugin, defaultEIMPlugin);
        }
      }
         
    } catch (Exception e) {
      throw new ServiceContextException(6065,
          "Initialization of Service class instance failed.", e);
    }
  }

  /* Check if a service is in this pool */
  public synchronized boolean isInPool(Service srv) {
    // Compares by identity, not equals(), so only the exact instances created by this pool match.
    return freeServices.stream().anyMatch(service -> {
      return (service == srv);
    }) || busyServices.stream().anyMatch(service -> {
      return (service == srv);
    });
  }

  /* Borrow an available service from the pool */
  public Service borrowService() {
    return borrowService(null);
  }

  /* Borrow an available service from the pool */  
  public synchronized Service borrowService(Long timeout) {
    Service result = null;

    // Without a timeout, repeat until a Service object is obtained.
    while (result == null) {
      if (freeServices.size() > 0) {
        result = freeServices.remove(0);
      }
  
      // If all services are busy, wait until one becomes free or until the specified timeout       
      if ((result == null) && ((timeout == null) || (timeout > 0L))) {
        Trace.logDebug(ServiceContextImpl.class, "Waiting for service to complete previous request(s)..."); 
        try {
          if (timeout == null)
            this.wait();
          else
            this.wait(timeout);
        } catch (InterruptedException ie) {}
      }
      
      // With a timeout there is exactly one attempt after the wait, so a spurious wakeup also
      // returns null.
      if (timeout != null) {
        break;
      }
    }
    
    if (result != null) { 
      busyServices.add(result);
      
      if (defaultEIMPlugin != null)
        threadLocalEventIdentityPlugin.set(defaultEIMPlugin.clone());
      
      threadLocalMacroProcessor.set(new MacroProcessor());    
    }
    
    return result;
  } 
  
  /* Make a borrowed service available in the pool */  
  public synchronized void releaseService(Service service) {
    busyServices.remove(service);
    freeServices.add(service);
    // Wakes threads blocked in borrowService.
    this.notifyAll();

    threadLocalEventIdentityPlugin.remove();
    threadLocalMacroProcessor.remove();
    releaseEvent();
  }
  
  public EventIdentityPlugin getCurrentEIM() { return threadLocalEventIdentityPlugin.get(); }
  public EventIdentityPlugin getDefaultEIM() { return (defaultEIMPlugin == null) ? null : defaultEIMPlugin.clone(); }
  public MacroProcessor getMacroProcessor() { 
    MacroProcessor result = threadLocalMacroProcessor.get();
    if (result == null)
      result = new MacroProcessor();
    return result; 
  }
  
  public void setEvent(ImmutableEventDatagram event) { threadLocalEvent.set(event); }
  /* Returns the event of the current thread */
  ImmutableEventDatagram getEvent() { return threadLocalEvent.get(); }
  /* Clears the event of the current thread */
  void releaseEvent() { threadLocalEvent.remove(); }
  
  void doOperation(ServicePoolOperation operation) throws ServiceContextException {
    doOperation(operation, null);
  }
  
  /**
   * Holds the pool lock while borrowing all instances. wait() releases that lock, so releases from
   * other threads can still wake it. The first failure stops the loop, and only the instances
   * already borrowed are released in finally.
   */
  synchronized void doOperation(ServicePoolOperation operation, Long timeout) throws ServiceContextException {
    Service[] services = new Service[size];
    try {
      for (int i = 0; i < size; i++) {
        Service service = borrowService(timeout);
        // A null from a timed borrow leaves that slot skipped; the operation then silently covers
        // fewer instances.
        if (service != null) {
          services[i] = service;
    
          switch (operation) {
            case INIT: service.init(); break; 
            case DESTROY: service.destroy(); break;
            case START: service.start(); break;
            case STOP: service.stop(); break;
            case SUSPEND: service.suspend(); break;
            case RESUME: service.resume(); break;
            default: break;
          }
        }
      }
    } catch (ServiceFrameworkException e) {
      throw new ServiceContextException(e.getErrorCode(), e);
    } catch (Exception e) {
      throw new ServiceContextException(6002, 
          operation + " of service failed.", e);
    } catch (Throwable e) {
      Trace.logException(this, e, true);
      throw new ServiceContextException(6002, 
          operation + " of service failed.", e);
    } finally {
      for (int i = 0; i < size; i++)
        if (services[i] != null)
          releaseService(services[i]);
    }    
  }

  // Call the cancel() method of implemented services 
  synchronized void cancelOperation() throws ServiceContextException {
    try {
      int counter = 0;
      // Only instances currently borrowed are cancelled; free ones are idle and have nothing to
      // cancel.
      for (Service service : busyServices) {
        if (service instanceof CancellableService) {
          counter++;
          Trace.logDebug(this, "Cancelling service instance " + counter +"...");
          
          ((CancellableService)service).cancel();

          Trace.logDebug(this, "Cancel request is sent to service instance " + counter + ".");
        }
      }
    } catch (Exception e) {
      throw new ServiceContextException(6002, 
          "Canceling of service failed.", e);
    }
  }

  // Call the onStatement() method of implemented services 
  public synchronized SLResponse onStatement(DSLStatement statement) throws Exception {
    Service[] services = new Service[size]; 
    SLResponse response = null;
    try {
      for (int i = 0; i < size; i++) {
        services[i] = borrowService(null);
        if (!(services[i] instanceof DSLProcessor))
          throw new Exception("Service does not implement interface DSLProcessor.");
        else
          response = ((DSLProcessor)services[i]).onStatement(statement); 
      }
    } finally {
      for (int i = 0; i < size; i++) {
        if (services[i] != null) {
          releaseService(services[i]);
        }
      }
    }    
    
    return response;    
  }      
    
  public void setCurrentEIM(EventIdentityPlugin eim) {
    threadLocalEventIdentityPlugin.set(eim);
  }

  public void releaseCurrentEIM() {
    threadLocalEventIdentityPlugin.remove();
  }
  
  /**
   * Checks if this component type (Daemon services only) is not blocked and locked by auto-suspend functionality.
   * For all busy services postpones auto-suspend task for this service.
   * Throws exception if DaemonService is blocked.
   * 
   * @throws DaemonServiceBlockedException
   */
  public synchronized void checkServiceIsNotBlocked() throws DaemonServiceBlockedException {
    for (Service service : freeServices)
      if (service instanceof AbstractDaemonService)
        ((AbstractDaemonService)service).checkServiceIsNotBlocked();
    for (Service service : busyServices)
      if (service instanceof AbstractDaemonService)
        ((AbstractDaemonService)service).checkServiceIsNotBlocked();
  }

  /**
   * Invokes a DSL callback on a service from the pool.
   * The borrowed service is locked for the whole invocation sequence
   * to maintain all the states of persistent attributes. When this method is 
   * recursively executed, the locked service is used.
   * 
   * @throws Exception
   */
  public SLResponse invokeForDsl(Function<Service, SLResponse> callback) throws Exception {
    SLResponse result = null;
    
    if (size == 0)
      throw new Exception("Service pool is not initialized.");
    
    Service service = borrowServiceFroDsl();
    try {
      result = callback.apply(service);
    } finally {
      releaseServiceForDsl(service);
    }
    
    return result;
  }
  
  /**
   * Borrows a service instance from the pool to be used exclusively for DSL. 
   * Protected by locks.
   * 
   * @return - service instance
   */
  private synchronized Service borrowServiceFroDsl() {
    // The counter tracks nesting depth; each borrow must be matched by exactly one
    // releaseServiceForDsl.
    if (serviceForDsl != null) {
      serviceForDslCount++;
      return serviceForDsl;
    }

    // This can block in wait() while holding the lock; the count is raised only after an instance
    // is obtained.
    serviceForDsl = borrowService();
    serviceForDslCount++;
    
    return serviceForDsl;
  }
  
  /**
   * Releases a service instance borrowed for DSL.
   * Protected by locks.
   * 
   * @param service - service instance for DSL
   */
  private synchronized void releaseServiceForDsl(Service service) {
    serviceForDslCount--;
    
    // Reaches zero only after the outermost invocation ends, so nested invocations keep the same
    // instance and its state.
    if (serviceForDslCount == 0) {
      serviceForDsl = null;
      releaseService(service);
    }
  }

  /**
   * Returns the version of this component.
   * The version is returned by method getVersion() of Service interface.
   *  
   * @return Version of the component and its implementation
   */
  public synchronized String getVersion() {
        
    // All instances share one class, so any instance reports the same version. Returns null only
    // for an empty pool.
    if (freeServices.size() > 0) {  
      return freeServices.get(0).getVersion();  
    } else {
      if (busyServices.size() > 0)
        return busyServices.get(0).getVersion();
    }
    
    return null;
  }
}
