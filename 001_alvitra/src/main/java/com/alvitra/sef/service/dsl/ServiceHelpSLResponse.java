/*
 * Help response for a service that adds two name sets to the base help: operations from custom DSL
 * providers and operations of the dataspace. When custom operations are present, an extra "DSL
 * Extensions" context column is declared and their set is appended to the context operation lists.
 * The foreign-side overrides only delegate to the base class.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.rowset.RowMetaData;

import java.util.List;
import java.util.Set;

public class ServiceHelpSLResponse extends HelpSLResponse {
  public static final String EVENT_ID = "e.sys.sl.ServiceHelpResponse";
  
  private Set<String> customOperations;
  private Set<String> dataspaceOperations;

  public ServiceHelpSLResponse() {
  }

  ServiceHelpSLResponse(HelpSLResponse pBaseResponse, Set<String> pCustomOperations, Set<String> pDataSpaceOperations) {
    super(pBaseResponse);
    this.customOperations = pCustomOperations;
    this.dataspaceOperations = pDataSpaceOperations;
  }

  public Set<String> getCustomOperations() {
    return customOperations;
  }

  public void setCustomOperations(Set<String> pCustomOperations) {
    this.customOperations = pCustomOperations;
  }

  public Set<String> getDataspaceOperations() {
    return dataspaceOperations;
  }

  public void setDataspaceOperations(Set<String> pDataspaceOperations) {
    this.dataspaceOperations = pDataspaceOperations;
  }

  @Override
  public String getEventId() {
    return EVENT_ID;
  }

  @Override
  protected void addContextColumn(RowMetaData pMetaData) {
    super.addContextColumn(pMetaData);
    // Must match the null check in getAllContextOperations, so that the declared columns and the
    // operation sets stay aligned one to one.
    if(this.customOperations != null){
      pMetaData.addColumn("DSL Extensions",SQLType.STRING);
    }
  }

  @Override
  protected String getContextColumnName(){
    return "Service Commands";
  }

  @Override
  protected List<Set<String>> getAllContextOperations(){
    // A null custom set leaves the base lists unchanged, matching the column left out above.
    List<Set<String>> lists = super.getAllContextOperations();
    if(this.customOperations != null){
      lists = getList(lists,this.customOperations);
    }
    return lists;
  }
  
  
  @Override
  protected void addForeignColumn(RowMetaData pMetaData) {
    super.addForeignColumn(pMetaData);
  }

  @Override
  protected List<Set<String>> getAllForeignOperations(){
    List<Set<String>> lists = super.getAllForeignOperations();
    return lists;
  }

}
