package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;

import java.util.Map;

/**
 * Runs a SLang operation on the local node and merges the answers of a broadcast into one
 * SLResponse.
 */
public interface LocalDSLOperation {
  
  /**
   *  Performs local SLang operation and returns SLResponse with result
   *
   *  @param  dispatcherAccessor - accessor reference for operation dispatcher component
   *  @param  slRequest - SLang request with operation parameters
   *  @param  abstractSlangSession - SLang session which evaluates this request
   *  @param  requestThreadId - ID of thread executing this request (in order to wait for inter-threaded DSL use-cases)
   *
   *  @return SLang response with operation result
   */
  SLResponse     invokeLocal(FabricNodeReference    dispatcherAccessor,
                             SLStatement            slRequest,
                             AbstractMFSession abstractSlangSession,
                             long   requestThreadId) throws Exception;
  
  /**
   *  Process the response, consolidating broadcast exception list, and checking if SIC message is responded
   *
   * @param queryId - ID assigned by fabric to distinguish broadcast response from FN
   * @param rsv - broadcast response variable
   * @param userStatementParameters - parameters (including aplus template binding and column list)
   * @return SLResponse
   * @throws Exception
   */
  SLResponse     processBroadcastResponse(String           queryId,
                                          SLResponse       rsv,
                                          Map             <String,Object>  userStatementParameters) throws Exception;
}
