/*
 * Carries the parameters of a request to open or close a SLANG session, with the session state
 * fixed by whichever static factory builds it. An open request carries the accessor, owner,
 * routing flag and session data, and leaves sessionName null. A close request carries the session
 * names, leaves accessor, owner and session data null, and has isRouted false. The getters only
 * read the stored fields back, except getSLSessionData, which supplies an empty default.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.enums.SessionState;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.SLSessionDataImpl;

/**
 * SessionRequest is used internally by AlviTra messaging fabric
 * to pass session parameters to the SessionManager.
 */
@SuppressWarnings("serial")
public final class SessionRequest extends CloneableDataObject {

  /**
   * Event identifier for session requests, kept package-private so only code in this package
   * refers to it.
   */
  static final String EVENT_ID = "e.sys.SessionRequest";

  private String clientName;
  private String accessorName;
  private String ownerName;
  private boolean isRouted;
  private String sessionName;  
  private SessionState sessionState;
  private boolean isInstant;
  private String slSessionName;
  private SLSessionData slSessionData;
  
  /**
   * The argument sesionName fills slSessionName, not sessionName, which stays null for an open
   * request; impersonationData becomes slSessionData.
   */
  public static SessionRequest createOpenRequest(String clientName, String accessorName, String ownerName, boolean isRouted,
      boolean isInstant, String sesionName, SLSessionData impersonationData) {
    return new SessionRequest(clientName, accessorName, ownerName, isRouted, null, SessionState.OPEN, isInstant,
        sesionName, impersonationData);
  }

  /**
   * Names the session to close in sessionName and the SLANG session in slSessionName; accessor,
   * owner and session data stay null and isRouted is false.
   */
  public static SessionRequest createCloseRequest(String clientName, String sessionName, boolean isInstant,
      String slSessionName) {
    return new SessionRequest(clientName, null, null, false, sessionName, SessionState.CLOSE, isInstant, slSessionName,
        null);
  }
  
  /**
   * Leaves every field at its default: the strings, state and session data are null and both flags
   * are false.
   */
  SessionRequest() {}
  
  SessionRequest(String clientName, String accessorName, String ownerName, boolean isRouted, String sessionName, 
      SessionState sesionState, boolean isInstant, String slSessionName, SLSessionData slSessionData) {
    super();
    this.clientName = clientName;
    this.accessorName = accessorName;
    this.ownerName = ownerName;
    this.isRouted = isRouted;
    this.sessionName = sessionName;
    this.sessionState = sesionState;
    this.isInstant = isInstant;
    this.slSessionName = slSessionName;
    this.slSessionData = slSessionData;
  }

  public String getClientName() {
    return clientName;
  }

  public String getAccessorName() {
    return accessorName;
  }

  public String getOwnerName() {
    return ownerName;
  }
  
  public boolean isRouted() {
    return isRouted;
  }

  public String getSessionName() {
    return sessionName;
  }

  public SessionState getSessionState() {
    return sessionState;
  }

  public boolean isInstant() {
    return isInstant;
  }

  public String getSLSessionName() {
    return slSessionName;
  }
  
  /**
   * Never returns null: when no session data was stored, as in every close request, a new empty
   * SLSessionDataImpl is made on each call and not kept, so changes to it are lost.
   */
  public SLSessionData getSLSessionData() {
    return ((slSessionData != null) ? slSessionData : new SLSessionDataImpl());
  }
  
  /**
   * Prints slSessionData as stored, so a missing value shows as null rather than as the empty
   * default returned by getSLSessionData.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("clientName: ").append(clientName)
    .append(", accessorName: ").append(accessorName)
    .append(", ownerName: ").append(ownerName)
    .append(", isRouted: ").append(isRouted)
    .append(", sessionName: ").append(sessionName)
    .append(", sessionState: ").append(sessionState)
    .append(", isInstant: ").append(isInstant)
    .append(", slSessionName: ").append(slSessionName)
    .append(", slSessionData: ").append(slSessionData);  
    
    return sb.toString();
  }
}
