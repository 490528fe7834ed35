/*
 * Carries the reply to a session request: its state, a reference to the opened session and the
 * event ids that the component's handlers accept. The open factory fills all three. The close
 * factory sets only CLOSE and leaves the reference and the list null.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.enums.SessionState;
import com.alvitra.sef.moderator.RequestConsumerReference;

import java.util.List;

/**
 * SessionResponse is used internally by AlviTra messaging fabric.
 * It is created at session open or close.
 * SessionResponse contains a reference to the session and session state (opening or closing).
 */
@SuppressWarnings("serial")
final class SessionResponse extends CloneableDataObject {

  static final String EVENT_ID = "e.sys.SessionResponse";

  /**
   * Defaults to CLOSE, so an instance made by the no-argument constructor reads as a closed
   * session.
   */
  private SessionState sessionState = SessionState.CLOSE;
  private RequestConsumerReference session;
  private List<String> handlerEventIds;
  
  static SessionResponse createOpenResponse(RequestConsumerReference session, List<String> handlerEventIds) {
    return new SessionResponse(SessionState.OPEN, session, handlerEventIds);
  }
  
  static SessionResponse createCloseResponse() {
    return new SessionResponse(SessionState.CLOSE, null, null);
  }
  
  SessionResponse() {}
  
  SessionResponse(SessionState sessionState, RequestConsumerReference session, List<String> handlerEventIds) {
    super();
    this.sessionState = sessionState;
    this.session = session;
    this.handlerEventIds = handlerEventIds;
  }
  
  SessionState getSessionState() {
    return sessionState;
  }
  
  RequestConsumerReference getSession() {
    return session;
  }

  /**
   * Returns the stored list itself, which is null for a close response.
   */
  List<String> getHandlerEventIds() {
    return handlerEventIds;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("sessionState: ").append(sessionState)
      .append(", session: ").append(session)
      .append(", handlerEventIds: ").append(handlerEventIds);

    return sb.toString();
  }
}
