/*
 * Tracks one DSLSyntaxFactory per service type under the "/sys/dsl" namespace. On construction it
 * makes sure that namespace's reference context exists, then builds a factory for each subcontext
 * found there, and each factory loads its own syntaxes. Factories created or added later are held
 * in the in-memory map; removing one also unbinds its syntaxes and destroys its context.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSLSyntaxFactoryManager extends AbstractRuntimeFactory{
  static final String DSL_SYNTAX_NAMESPACE = "/sys/dsl"; 

  private Map<String,DSLSyntaxFactory> factories = new HashMap<String,DSLSyntaxFactory>(); 
  private ReferenceContext configContext;
  
  public DSLSyntaxFactoryManager() throws FabricException{
    checkContext();
    init();
  }
    
  public List<DSLSyntaxFactory> getDSLSyntaxFactories() {
    return new ArrayList<DSLSyntaxFactory>(this.factories.values());
  }

  public List<String> listDSLSyntaxFactories() {
    return new ArrayList<String>(this.factories.keySet());
  }

  public DSLSyntaxFactory lookupDSLSyntaxFactory(String pServiceType) {
    return this.factories.get(pServiceType);
  }
  
  public DSLSyntaxFactory createDSLSyntaxFactory(String pServiceType) throws FabricException {
    DSLSyntaxFactory factory = new DSLSyntaxFactory(pServiceType);
    // An existing factory for the same service type is replaced in the map without being removed
    // from the store.
    this.factories.put(pServiceType, factory);
    return factory;
  }

  public void removeDSLSyntaxFactory(String pServiceType) throws ObjectConfigurationException{
    DSLSyntaxFactory factory = this.factories.remove(pServiceType);
    // An unknown service type gives null from the map and is ignored.
    if(factory != null){
      factory.remove();
    }
  }
  
  public void addDSLSyntaxFactory(DSLSyntaxFactory pFactory) throws FabricException{
    this.factories.put(pFactory.getServiceType(),pFactory);
  }
  
  protected void init() throws FabricException{
    checkContext();
    try{
      configContext = SemanticObjectReferenceStore.lookupReferenceContext(DSL_SYNTAX_NAMESPACE);
      if(configContext == null) {
        // if context not found, create
        SemanticObjectReferenceStore.beginXact();
        // Looked up again inside the transaction, so the context is created only if it is still
        // missing.
        configContext = SemanticObjectReferenceStore.lookupReferenceContext(DSL_SYNTAX_NAMESPACE);
        if(configContext == null)
          configContext = SemanticObjectReferenceStore.createSubcontextFromNamespace(DSL_SYNTAX_NAMESPACE);
        SemanticObjectReferenceStore.commitXact();
      }
      SemanticObjectReferenceStore.beginXact();
      // listSubcontexts reads from the context set here, so these two calls must stay in this
      // order within the transaction.
      SemanticObjectReferenceStore.setReferenceContext(configContext);
      List<String> contexts = SemanticObjectReferenceStore.listSubcontexts();
      SemanticObjectReferenceStore.commitXact();
      for(String context : contexts){
        DSLSyntaxFactory syntaxFactory = new DSLSyntaxFactory(context);
        this.factories.put(context, syntaxFactory);
      }
    }catch(Exception e){
      throw new FabricException("Initialization of DSLSyntaxFactoryManager failed.", e);
    }
  }

}
