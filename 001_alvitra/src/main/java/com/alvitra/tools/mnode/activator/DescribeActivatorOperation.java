package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.tools.log.monitor.LogMonitor;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Describes Activator and returns various information about running Activator.
 */
class DescribeActivatorOperation extends AbstractLogMonitorOperation {
  public static final String NAME = "describe activator";

  DescribeActivatorOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("DESCRIBE ACTIVATOR");
    syntax.setDescription("Shows information about Activator.");
  }

  /*
   * See superclass
   */
  @Override
  public SLStatement convertDslToSl(
    DSLStatement dslStatement)
    throws ParsingException {
    return new Definition();
  }

  /**
   * Executes the operation.
   * @param stmt  operation definition
   * @param session  session
   * @param timeout  timeout
   * @return  response
   * @throws  Exception
   */
  @Override
  public SLResponse invoke(
    SLStatement stmt,
    MFSession session,
    long timeout)
    throws Exception {
    // Two-column table of property and value rows, in the order added below.
    RowSet rs = new RowSet(createResultDescriptor());
    rs.addToRowSet(new Object[] {"Mnode Domain", callable.getDomain()});
    rs.addToRowSet(new Object[] {"Mnode Name", callable.getNodeName()});
    rs.addToRowSet(new Object[] {"Mnode State", getMnodeState()});
    rs.addToRowSet(new Object[] {"Mnode PID", callable.getMnodePid()});
    // The error row is added only when an error is present, so the row count can vary.
    if (callable.getMnodeError() != null) {
      rs.addToRowSet(new Object[] {"Mnode Error", callable.getMnodeError()});
    }
    rs.addToRowSet(new Object[] {"User", callable.getUserName()});
    rs.addToRowSet(new Object[] {"Host", getHost()});
    rs.addToRowSet(new Object[] {"PID", getProcessId()});
    rs.addToRowSet(new Object[] {"Current Time", formatDate(new Date())});
    // Canonical path with '/' separators on every platform.
    rs.addToRowSet(new Object[] {"Working Dir", new File(".").getCanonicalPath().replace(File.separatorChar, '/')});
    rs.addToRowSet(new Object[] {"Access Point", callable.getAccessPoint()});
    rs.addToRowSet(new Object[] {"Log Monitor", getLogMonitorState(callable.getLogMonitor())});

    return new SLResponse(rs);
  }

  /**
   * Determines current state of the management node.
   * @return  management node state
   */
  private String getMnodeState() {
    // Connected takes precedence; a started but unconnected mnode is reported as DISCONNECTED.
    return callable.isMnodeConnected() ? "CONNECTED" : (callable.isMnodeStarted() ? "DISCONNECTED" : "STOPPED");
  }

  /**
   * Returns local host.
   * @return  host name
   */
  private String getHost() {
    try {
      return InetAddress.getLocalHost().toString();
    }
    catch (UnknownHostException e) {
      return "n/a";
    }
  }

  /**
   * Returns process id.
   * @return  process id
   */
  private String getProcessId() {
    try {
      String name = ManagementFactory.getRuntimeMXBean().getName();
      // Relies on the runtime bean name having the form "pid@host", e.g. "1234@box" gives "1234";
      // any other form yields "n/a".
      return Integer.toString(Integer.parseInt(name.substring(0, name.indexOf('@'))));
    }
    catch (Exception e) {
      return "n/a";
    }
  }

  /**
   * Determines the state of Log Monitor and returns it.
   * @return  Log Monitor state
   */
  private String getLogMonitorState(
    LogMonitor logMonitor) {
    // A null monitor means it is not loaded, which is distinct from loaded but stopped.
    return logMonitor == null ? "UNLOADED" : (logMonitor.isStarted() ? "STARTED" : "STOPPED");
  }

  /**
   * Defines result table descriptor.
   * @return  table descriptor
   */
  private static RowMetaData createResultDescriptor() {
    RowMetaData rmd = new RowMetaData();
    addColumn(rmd, "Property");
    addColumn(rmd, "Value");
    return rmd;
  }

  /**
   * Parameters of the operation.
   */
  static class Definition extends AbstractSLStatement {
    /**
     * Constructor.
     */
    Definition() {
      super(NAME);
    }
  }
}
