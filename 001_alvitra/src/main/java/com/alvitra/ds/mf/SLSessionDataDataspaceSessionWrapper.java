package com.alvitra.ds.mf;

import com.alvitra.ds.session.Session;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.file.SLFileSessionContext;

/**
 * Wraps session data so that the transfer buffer size, fetch size and file session
 * context are read from and written to the Dataspace session, while the data object
 * notation stays with the wrapped session data.
 */
public class SLSessionDataDataspaceSessionWrapper extends CloneableDataObject implements SLSessionData {

  /**
   * Transient, so a serialized copy has no session, and the buffer, fetch and file accessors need
   * one.
   */
  private transient Session session;
  private SLSessionData slSessionData;

  public SLSessionDataDataspaceSessionWrapper(SLSessionData slSessionData, Session session) {
    this.session = session;
    this.slSessionData = slSessionData;
  }

  /**
   * The buffer size, fetch size and file context go to the dataspace session. The notation is kept
   * in the wrapped session data.
   */
  @Override
  public int getTransferBufferSize() {
    return session.getTransferBufferSize();
  }

  @Override
  public void setTransferBufferSize(int transferBufferSize) {
    session.setTransferBufferSize(transferBufferSize);
  }

  @Override
  public int getFetchSize() {
    return session.getFetchSize();
  }

  @Override
  public void setFetchSize(int fetchSize) {
    session.setFetchSize(fetchSize);
  }

  @Override
  public SLFileSessionContext getSLFileSessionContext() {
    return session.getSLFileSessionContext();
  }

  @Override
  public void setSLFileSessionContext(SLFileSessionContext sessionContext) {
    session.setSLFileSessionContext(sessionContext);
  }

  @Override
  public void setDataObjectNotation(DataObjectNotation notation) {
    slSessionData.setDataObjectNotation(notation);
  }

  @Override
  public DataObjectNotation getDataObjectNotation() {
    return slSessionData.getDataObjectNotation();
  }

  @Override
  public String toString() {
    // Returns null, not a string, when there is no wrapped session data.
    return slSessionData != null ? slSessionData.toString() : null;
  }
}
