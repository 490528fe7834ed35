/*
 * Checked exception that can carry an SLResponse; its protected constructors leave the response
 * null.
 */
package com.alvitra.ds.mf;

import com.alvitra.sdo.operation.SLResponse;

public class RuntimeOperationException extends Exception {

  SLResponse response;

  public RuntimeOperationException(SLResponse resp) {
    super();
    this.response = resp;
  }

  protected RuntimeOperationException() {
    super();
  }

  protected RuntimeOperationException(String message) {
    super(message);
  }
}
