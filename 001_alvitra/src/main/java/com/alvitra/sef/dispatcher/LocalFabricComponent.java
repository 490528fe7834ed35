package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;

/**
 * Base for components that live inside a fabric node; context is unset until setContext is called
 * and must be set before event flows or the manifest manager are used.
 */
abstract class LocalFabricComponent extends AbstractFabricComponent {
  
  
  protected transient RuntimeContext              context;
  
  // -------------------- Constructor -----------------------------
  LocalFabricComponent() {}
  
  LocalFabricComponent(String type,String name,ComponentModel model,ComponentState state) {
    super(type,name,model,state);
  }
  
  /**
   *  Sets fabric node runtime context this component initializes client for
   */
  void setContext(RuntimeContext context) {
    this.context = context;
  }
  
  /**
   *  Adds event flow for further evaluation
   */
  @Override
  void addEventFlow(EventFlowImpl eventFlow) {
    addEventFlow(context,eventFlow);
  }
  
  /**
   *  Adds event flow for further evaluation
   */
  static void addEventFlow(AbstractRuntimeContext context,EventFlowImpl eventFlow) {
    // The static form lets a component with no context field of its own, such as
    // LocalClientComponent, register against a given context.
    context.addEventFlow(eventFlow);
  }
  
  /**
   *  Removes event flow from a component name/type
   */
  @Override
  void removeEventFlow(EventFlowImpl eventFlow) {
    removeEventFlow(context,eventFlow);
  }
  
  /**
   *  Removes event flow from a component name/type
   */
  static void removeEventFlow(AbstractRuntimeContext context,EventFlowImpl eventFlow) {
    context.removeEventFlow(eventFlow);
  }
  
  /**
   *  Initializes fabric package manifest for this component 
   */
  @Override
  protected void initPackageManifestManager() {
    manifestManager = new ComponentManifestManager(context,this);
  }
}
