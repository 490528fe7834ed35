/*
 * Callback contract that receives connection state change advisories.
 */
package com.alvitra.service.osf.jdbc;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;

public interface StateNotificationEventListener
{
  public void onEvent(ConnectionStateChangeAdvisory advisory);
}
