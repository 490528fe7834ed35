package com.alvitra.service.osf.evh;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.config.AbstractServiceConfigurationObject;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ServiceConfigurationValidator;
import com.alvitra.service.osf.config.ServiceConfigurationValidatorResults;
import com.alvitra.service.osf.config.ServiceConfigurationValidatorResults.ValidatorResult;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * <p>EventHandlerValidator</p>
 * 
 * <p>This class validates the following:</p>
 * 
 * 1) If the Event Handler service is a Daemon, it must declare a
 * "run()" method. The method must take no arguments and return void,
 * e.g., public void run().
 * 
 * 2) If the Event Handler service is Interruptable, it must declare a
 * "cancel()" method. The method must take no arguments and return void,
 * e.g., public void cancel().
 * 
 * 3) Each Event Handler method specified for this AbstractServiceConfigurationObject
 * must be declared in the Event Handler Service class specified for this 
 * AbstractServiceConfigurationObject.
 */
public class EventHandlerValidator 
  implements ServiceConfigurationValidator
{
  /**
   * Stays null until a constructor or setServiceConfiguration() supplies it; validate() reports
   * that case as an error instead of throwing.
   */
  private ConfigurationObject serviceConfig = null;
  private Service serviceClass = null;
  /**
   * Created once per validator, so results from repeated validate() calls pile up in the same set.
   */
  private ServiceConfigurationValidatorResults validationResult = 
    new ServiceConfigurationValidatorResults();
  
  /**
   * Creates a new instance using the specified EventHandlerConfiguration.
   * @param sco the AbstractServiceConfigurationObject being validated.
   */
  public EventHandlerValidator(ConfigurationObject sco)
  {
    this.serviceConfig = sco;
  }

  public EventHandlerValidator()
  {
  }

  public final void setServiceConfiguration(ConfigurationObject sco)
  {
    this.serviceConfig = sco;
    // sco must not be null here, since its service name is read for the log line.
    Trace.logDebug(this, "Event Handler Validator: Service Configuration set for service "+sco.getServiceName());
  }

  public final ConfigurationObject getServiceConfiguration()
  {
    return this.serviceConfig;
  }

  public final ServiceConfigurationValidatorResults getValidationResultSet()
  {
    return this.validationResult;
  }

  /**
   * Perform the validation.
   * @see com.alvitra.service.osf.config.ServiceConfigurationValidator#validate()
   */
  @Override
  public ServiceConfigurationValidatorResults validate()
  {  
    Trace.logDebug(this, "Event Handler Validator: validate called. Instantiating service class..");
    
    // Without a configuration there is no class name to load, so validation stops after recording
    // a single error.
    if(this.serviceConfig == null)
    {
      ValidatorResult scoErr = 
        this.validationResult.createValidationResult(
          "ServiceConfigurationObject");
      scoErr.setType(2);
      scoErr.setMessage("Service Configuration Object is null.  " +
          "Use setServiceConfiguration().");
      this.validationResult.addResult(scoErr);
      Trace.logError(this, "Service Configuration Object is null."+
      "  Use setServiceConfiguration().");
      return this.validationResult;
    }
    
    //Retrieve the Event Handler Service class.
    try
    {
      // The service class is instantiated, not just loaded. hasMethod(), hasRun() and hasCancel()
      // reflect on this instance's runtime class and throw if it is null.
      this.serviceClass = (Service) ClassUtils.createFromClassName(this,
        this.serviceConfig.getServiceClassName(),false);
    }
    catch (UtilitiesException ex)
    {
      ValidatorResult classErr = 
        this.validationResult.createValidationResult(
          "ServiceClass");
      classErr.setType(2);
      classErr.setMessage("Class Loading Error: "+ex.getMessage());
      this.validationResult.addResult(classErr);
      Trace.logError(this, "Event Handler Validator: Class Loader Exception: "
        +ex.getMessage());
      return this.validationResult;
    }

    // This branch returns in both outcomes. For a daemon service the cancel() check and the
    // per-handler checks below are never reached.
    if(this.serviceConfig.isDaemonService())
    {
      //Then the class must have a run() method
      try
      {
        // Only a UtilitiesException thrown from the check adds an error entry here.
        this.hasRun();
        return this.validationResult;
      }
      catch (UtilitiesException ex)
      {
        ValidatorResult methodErr = 
          this.validationResult.createValidationResult(
              "ServiceConfiguration");
        methodErr.setType(2);
        methodErr.setMessage("Event Handler Configuration Error: "
          +ex.getMessage());
        this.validationResult.addResult(methodErr);
        Trace.logError(this, "Event Handler Validator Exception: "
          +ex.getMessage());
        return this.validationResult;
      }
    }

    // Reached only for non-daemon services.
    if(this.serviceConfig.isInterruptableService())
    {
      //Then the class must have a cancel() method
      try
      {
        this.hasCancel();
      }
      catch (UtilitiesException ex)
      {
        ValidatorResult methodErr = 
          this.validationResult.createValidationResult(
              "ServiceConfiguration");
        methodErr.setType(2);
        methodErr.setMessage("Event Handler Configuration Error: "
          +ex.getMessage());
        this.validationResult.addResult(methodErr);
        Trace.logError(this, "Event Handler Validator Exception: "
          +ex.getMessage());
        return this.validationResult;
      }
    }

    // The cast assumes the configuration is an AbstractServiceConfigurationObject. Any other
    // ConfigurationObject fails here with a ClassCastException.
    List<EventHandler> evh = ((AbstractServiceConfigurationObject)
        this.serviceConfig).getEventHandlers();
    Iterator<EventHandler> it = evh.iterator();
    while(it.hasNext())
    //validate an Event Handler's config.
    {
      EventHandler config = it.next();
      Object outputClass = null;
      Object inputClass = null;
      Class<?>[] parms = null;

      // Each handler is checked on its own. A failing handler adds an error and the loop moves on
      // to the next one.
      Trace.logInfo(this, "Validating Event Handler: "
        +config.getMethodName());
      try
      {
        // The literal string "void" marks a handler with no return value. outputClass stays null,
        // and null is passed on as the return type.
        if(config.getResponseObjectClass().equals("void"))
        {
          //do nothing
        }
        else
        {
          Trace.logInfo(this, "Event Handler "+config.getMethodName()
            +" has return Class: "+config.getResponseObjectClass());
          outputClass = ClassUtils.createFromClassName(this,
            config.getResponseObjectClass(),true);
        }
        // The literal string "null" marks a handler without a parameter, so parms stays null and
        // only no-argument methods match.
        if(config.getRequestObjectClass().equals("null"))
        {
          //do nothing
        }
        else
        {
          Trace.logInfo(this, "Event Handler "+config.getMethodName()
            +" has parameter Class: "+
            config.getRequestObjectClass());
          parms = new Class<?>[1];
          // The request class is instantiated only to get its runtime class, so it must be
          // creatable by ClassUtils. Otherwise a UtilitiesException is recorded for this handler.
          inputClass = ClassUtils.createFromClassName(this,
            config.getRequestObjectClass(),true);
          parms[0] = inputClass.getClass();
        }
        // A lookup that finds no match adds an error but does not stop validation of the remaining
        // handlers.
        if(!this.hasMethod(config.getMethodName(), parms,
          outputClass == null ? null : outputClass.getClass()))
        {
          ValidatorResult methodErr = 
            this.validationResult.createValidationResult(
                "ServiceConfiguration");
          methodErr.setType(2);
          methodErr.setMessage("Unsatisfied Event Handler method. "
              + "Check method signature. : "+
              config.getMethodName());
          this.validationResult.addResult(methodErr);
          Trace.logError(this, "Unsatisfied Event Handler method. " + 
              "Check method signature. : "+config.getMethodName());
        }
      }
      catch (UtilitiesException ex)
      {
        // Class loading or lookup failures for one handler are recorded, and the loop continues.
        ValidatorResult methodErr = 
          this.validationResult.createValidationResult(
              "ServiceConfiguration");
        methodErr.setType(2);
        methodErr.setMessage("Event Handler Validator Exception: "
          +ex.getMessage());
        this.validationResult.addResult(methodErr);
        Trace.logError(this, "Event Handler Validator Exception: "
          +ex.getMessage());
      }
    }
    return this.validationResult;
  }

  /**
   * Returns true only if the service can resolve a method
   * with the given method name and parameter
   * The return object must also match that in the configuration.
   * @param methodName the method name.
   * @param parms an array of Class objects representing the method args.
   * @param returnObject the Class of the object returned by the method,
   *        or null for void.
   * @throws UtilitiesException
   * @return a boolean.
   */
  private boolean hasMethod(String methodName, Class<?>[] parms,
    Class<?> returnObject) throws UtilitiesException
  {
    // Guards against validate() failing to set serviceClass before a lookup.
    if(this.serviceClass == null)
    {
      throw new UtilitiesException("Null class object specified.");
    }

    // Two-stage match: first by name and parameter classes, then those candidates are filtered by
    // return type, where null means void.
    List<Method> methods = ClassUtils.findSatisfiableMethods(
        this.serviceClass.getClass(),methodName,parms,false,false);
    Trace.logDebug(this, "Found "+methods.size()+" matching "+methodName
      +" method(s)..");
    //For each, look for an exact match on return type
    Method[] meth = new Method[methods.size()];
    meth = methods.toArray(meth);
    List<Method> results = 
      ClassUtils.findSatisfiableMethodsWithReturnType(meth, 
      returnObject,false);
    Trace.logDebug(this, "Found "+results.size()+" matching "
      +methodName
      +" methods w/ return type '"
      +(returnObject == null ? "void" : returnObject.getName())+"'.");
  
    // More than one match, for example overloads on the same parameter type, still counts as
    // satisfied.
    return results.size() > 0;
  }

  /**
   * Returns true only if the service implements a run method with
   * return type void, and no arguments.
   * @throws UtilitiesException
   * @return a boolean.
   */
  private boolean hasRun() throws UtilitiesException
  {
    Class<?>[] parms = null;

    if(this.serviceClass == null)
    {
      throw new UtilitiesException("Null class object specified.");
    }

    //locate the class' run method.
    String methodName = "run";
    // Null parms asks for a method that takes no arguments.
    List<Method> methods = ClassUtils.findSatisfiableMethods(
      this.serviceClass.getClass(),methodName,parms,false,false);
    Trace.logDebug(this, "Found "+methods.size()+" matching "+methodName
      +"() methods..");
    //For each, look for an exact match on return type
    Method[] meth = new Method[methods.size()];
    meth = methods.toArray(meth);
    List<Method> results = 
      ClassUtils.findSatisfiableMethodsWithReturnType(meth, 
      null,false);
    Trace.logDebug(this, "Found "+results.size()+" matching "
      +methodName
      +"() methods w/ return type 'void'.");
  
    return results.size() > 0;
  }

  /**
   * Returns true only if the service implements a cancel method with
   * return type void, and no arguments.
   * @throws UtilitiesException
   * @return a boolean.
   */
  private boolean hasCancel() throws UtilitiesException
  {
    Class<?>[] parms = null;

    if(this.serviceClass == null)
    {
      throw new UtilitiesException("Null class object specified.");
    }

    //locate the class' cancel method.
    String methodName = "cancel";
    // Null parms asks for a method that takes no arguments.
    List<Method> methods = ClassUtils.findSatisfiableMethods(
      this.serviceClass.getClass(),methodName,parms,false,false);
    Trace.logDebug(this, "Found "+methods.size()+" matching "+methodName
      +"() methods..");
    //For each, look for an exact match on return type
    Method[] meth = new Method[methods.size()];
    meth = methods.toArray(meth);
    List<Method> results = 
      ClassUtils.findSatisfiableMethodsWithReturnType(meth, 
      null,false);
    Trace.logDebug(this, "Found "+results.size()+" matching "
      +methodName
      +"() methods w/ return type 'void'.");
  
    return results.size() > 0;
  }
    
}
