/*
 * Help command for services that also consults registered custom DSL providers and the base
 * processor. Lookups of a named operation try custom providers first, in registration order,
 * before the native ones. Foreign lookups fall back to the base processor. Help without parameters
 * lists custom operations and the base processor's dataspace operations in a
 * ServiceHelpSLResponse.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.system.SystemHelpOperation;

import java.util.Set;
import java.util.TreeSet;

import org.antlr.v4.runtime.misc.OrderedHashSet;

public class ServiceSystemHelpOperation extends SystemHelpOperation {

  private ServiceSystemDSLProvider provider;
  /**
   * OrderedHashSet keeps insertion order and drops a provider added twice, which fixes the lookup
   * order used in getNativeOperation.
   */
  private Set<AbstractDSLProvider> customProviders = new OrderedHashSet<AbstractDSLProvider>();

  ServiceSystemHelpOperation(ServiceSystemDSLProvider pProvider) {
    this.provider = pProvider;
  }
  
  void addCustomProvider(AbstractDSLProvider pProvider) {
    customProviders.add(pProvider);
  }
  
  @Override
  protected Operation getNativeOperation(HelpOperation.Definition pStatement, MFSession pSession) {
    if(this.customProviders == null || this.customProviders.size() == 0) {
      return super.getNativeOperation(pStatement, pSession);
    }
    
    for(AbstractDSLProvider provider : this.customProviders) {
      // The first provider that exposes a visible operation of this name wins; later providers are
      // not consulted.
      Operation op = provider.getVisibleOperation(pStatement.getOperationName(), pSession);
      if(op != null) {
        return op;
      }
    }
    
    return super.getNativeOperation(pStatement, pSession);
  }

  @Override
  protected Operation getForeignOperation(HelpOperation.Definition pStatement, MFSession pSession) {
    Operation result = super.getForeignOperation(pStatement, pSession);
    if(result != null) {
      return result;
    }
    return this.provider.baseProcessor.getForeignOperation(pStatement.getOperationName(), pSession);
  }

  @Override
  protected SLResponse invokeHelpWithoutParameters(boolean pCompact, Set<String> pContextOps, MFSession pSession, String pSystemVersion) {
    // TreeSet sorts the names and merges duplicates across providers.
    Set<String> customOperations = new TreeSet<String>();
    this.customProviders.forEach(provider -> customOperations.addAll(provider.listVisibleOperations(pSession, pSystemVersion)));
    
    // The base response is always built compact so that it can be wrapped; conversion to the user
    // form happens once below.
    HelpSLResponse response =  (HelpSLResponse)super.invokeHelpWithoutParameters(true, pContextOps, pSession, pSystemVersion);
    Set<String> dataspaceOps = this.provider.baseProcessor.listForeignOperations(pSession, pSystemVersion);
    
    // An empty custom set is passed as null, so ServiceHelpSLResponse leaves out the DSL
    // Extensions column.
    response = new ServiceHelpSLResponse(response, customOperations.isEmpty() ? null : customOperations, dataspaceOps);
    
    return pCompact ? response : response.convertToUserResponse();
  }

  @Override
  protected boolean isEmpty(HelpSLResponse pResponse) {
    return super.isEmpty(pResponse)
          && (!(pResponse instanceof ServiceHelpSLResponse) ||
               (Utils.isEmpty(((ServiceHelpSLResponse)pResponse).getCustomOperations())
                && Utils.isEmpty(((ServiceHelpSLResponse)pResponse).getDataspaceOperations())));
  }
}
