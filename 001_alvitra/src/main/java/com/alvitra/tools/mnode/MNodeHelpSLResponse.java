/*
 * Help response that adds a "Management Node Commands" column holding the management-node
 * operation names, ahead of the base context column. It reports its own event id. The no-argument
 * constructor leaves the operation set null.
 */
package com.alvitra.tools.mnode;

import com.alvitra.lib.utils.SQLType;
import com.alvitra.runtime.RuntimeHelpSLResponse;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.rowset.RowMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MNodeHelpSLResponse extends RuntimeHelpSLResponse {

  public final static String EVENT_ID = "e.sys.sl.MNodeHelpResponse";

  private Set<String> mnodeOperations;

  public MNodeHelpSLResponse(){}

  MNodeHelpSLResponse(Set<String> contextOperations, Set<String> mnodeOperations){
    super(contextOperations);
    this.mnodeOperations = mnodeOperations;
  }

  MNodeHelpSLResponse(HelpSLResponse response, Set<String> mnodeOperations){
    super(response);
    this.mnodeOperations = mnodeOperations;
  }

  Set<String> getMNodeOperations() {
    return mnodeOperations;
  }

  void setMNodeOperations(Set<String> mnodeOperations) {
    this.mnodeOperations = mnodeOperations;
  }

  @Override
  public String getEventId() {
    return EVENT_ID;
  }

  @Override
  protected void addContextColumn(RowMetaData descriptor) {
    // The new column is added before the base one, matching getAllContextOperations, which puts
    // mnodeOperations at index 0.
    descriptor.addColumn("Management Node Commands", SQLType.STRING);
    super.addContextColumn(descriptor);
  }

  @Override
  protected List<Set<String>> getAllContextOperations() {
    List<Set<String>> result = super.getAllContextOperations();
    // A null list from the base is replaced by an empty one, so the management set can still be
    // inserted first.
    if (result == null)
      result = new ArrayList<>();
    result.add(0, mnodeOperations);
    return result;
  }

}
