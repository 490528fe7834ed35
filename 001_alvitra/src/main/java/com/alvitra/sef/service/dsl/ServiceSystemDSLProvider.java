/*
 * System DSL provider for services that swaps in ServiceSystemHelpOperation as its help command.
 * It keeps a base processor that the help operation uses for foreign and dataspace operations.
 * Custom providers reach help through addCustomDSLProvider.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.sdo.operation.Operation;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.system.SystemDSLProvider;
import com.alvitra.slex.system.SystemHelpOperation;

public class ServiceSystemDSLProvider extends SystemDSLProvider {

  SemanticLexiconProcessor baseProcessor;

  public ServiceSystemDSLProvider(SemanticLexiconProcessor pProcessor, SemanticLexiconProcessor pBaseProcessor) {
    super(pProcessor);
    this.baseProcessor = pBaseProcessor;
    /* Help needs to be overridden */
  }

  @Override
  protected SystemHelpOperation createHelpOperation() {
    return new ServiceSystemHelpOperation(this);
  }
  
  public void addCustomDSLProvider(final AbstractDSLProvider pProvider) {
    // Visits every data node of the prefix tree and registers the provider with each
    // ServiceSystemHelpOperation it finds there.
    this.prefixTree.accept(new PrefixTree.DataNodesVisitor<Operation<SemanticLexiconProcessor>>() {
      @Override
      public void onDataNode(PrefixTree.Node<Operation<SemanticLexiconProcessor>> pNode) {
        if(pNode.getData() instanceof ServiceSystemHelpOperation){
          ((ServiceSystemHelpOperation)pNode.getData()).addCustomProvider(pProvider)
          ;
        }
      }
    });
  }
  
}
