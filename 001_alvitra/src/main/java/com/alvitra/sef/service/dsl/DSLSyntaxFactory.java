/*
 * Keeps the DSL statement syntaxes of one service type in memory and persists them through a
 * Configurator rooted at the type's own namespace. Construction creates the Configurator,
 * registers the syntax semantic type if it is absent, and loads every bound syntax. addDSLSyntax
 * and removeDSLSyntax change only memory; removals are remembered until save() unbinds them and
 * rebinds the rest. saveDSLSyntax binds one syntax at once, and remove() unbinds the held syntaxes
 * and destroys the context.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.utils.Configurator;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DSLSyntaxFactory extends AbstractRuntimeFactory{
  private String namespace;

  private String serviceType;
  private Map<String,DSLStatementSyntax> syntaxes = new HashMap<String,DSLStatementSyntax>();
  /**
   * Names removed since the last save(), so that save() can unbind them from the store.
   */
  private Set<String> removedSyntaxes = new HashSet<String>();

  private Configurator<DSLStatementSyntax> configurator;
  
  DSLSyntaxFactory(String pServiceType) throws FabricException {
    this.serviceType = pServiceType;
    // For service type "jdbc" the namespace is "/sys/dsl/jdbc", a subcontext of the manager's
    // namespace.
    this.namespace = DSLSyntaxFactoryManager.DSL_SYNTAX_NAMESPACE 
          + "/" 
          + this.serviceType;
    checkContext();
    init();
  }
  
  public String getServiceType() { 
    return serviceType;
  }

  public List<DSLStatementSyntax> getDSLSyntaxes() {
    return new ArrayList<DSLStatementSyntax>(this.syntaxes.values());
  }

  public List<String> listDSLSyntaxes() {
    return new ArrayList<String>(this.syntaxes.keySet());
  }

  public DSLStatementSyntax lookupDSLSyntax(String pName) {
    return this.syntaxes.get(pName);
  }

  public boolean existsDSLSyntax(String pName) {
    return this.syntaxes.containsKey(pName);
  }
    
  public void addDSLSyntax(DSLStatementSyntax pSyntax) {
    this.syntaxes.put(pSyntax.getName(), pSyntax);
  }

  public void removeDSLSyntax(String pName) {
    this.syntaxes.remove(pName);
    // The name stays in this set even if the syntax is added again; save() unbinds before it
    // binds, so a re-added syntax still ends up bound.
    this.removedSyntaxes.add(pName);
  }

  public void saveDSLSyntax(DSLStatementSyntax pSyntax) throws ObjectConfigurationException {
    configurator.bindObject(pSyntax.getName(), pSyntax);
    addDSLSyntax(pSyntax);
  }

  public void remove() throws ObjectConfigurationException {
    for(DSLStatementSyntax ds : this.syntaxes.values()){
      configurator.unbindObject(ds.getName());
    }
    this.syntaxes.clear();
    configurator.destroyContext();
  }

  public void save() throws ObjectConfigurationException {
    // Remove the syntaxes removed
    for(String name : removedSyntaxes){
      configurator.unbindObject(name);
    }
    removedSyntaxes.clear();
    // save all the syntaxes
    for(DSLStatementSyntax ds : this.syntaxes.values()){
      configurator.bindObject(ds.getName(), ds);
    }
  }
  
  protected void init() throws FabricException {
    checkContext();
    try{
      // The Configurator must exist before loadSyntaxes, which reads bound names from it; any
      // failure here is wrapped in a FabricException.
      configurator = new Configurator<DSLStatementSyntax>(this.namespace);
      addSemanticTypes();
      loadSyntaxes();
    }catch(Exception e){
      throw new FabricException("Initialization of DSLSyntaxFactory failed.", e);
    }
  }

  protected void addSemanticTypes() throws SemanticTypeFactoryException {
    if(!TypeFactory.existsSemanticClass(DSLStatementSyntax.class)){
      Configurator.addSemanticType(DSLStatementSyntax.class, "DSL Statement Syntax object.");
    }

  }
  
  protected void loadSyntaxes() throws Exception {
    List<String> objectNames = configurator.listBoundNames();
    for(String objectName : objectNames) {
      Object object = configurator.loadObject(objectName);
      // Entries are keyed by the bound name, not by the syntax's getName().
      this.syntaxes.put(objectName, (DSLStatementSyntax)object);
    }

  }


}
