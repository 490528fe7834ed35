package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.OperationTag;

import java.util.Collections;
import java.util.List;

/**
 * Base for moderator operations; the default constructor marks them neither admin nor diagnostic.
 */
public abstract class AbstractModeratorOperation
    extends AbstractOperation<RuntimeContext> {

  /**
   * creates an instance of this class.
   */
  protected AbstractModeratorOperation() {
    super(false, false);
  }

  protected AbstractModeratorOperation(boolean admin, boolean diagnostic) {
    super(admin, diagnostic);
  }

  /**
   * add the moderator SLANG tag to this operation's signature
   * @param desc the op signature's name
   */
  @Override
  protected void createDSLSyntax(String desc) {
    super.createDSLSyntax(desc);
    // The moderator tag is added after the base syntax exists.
    syntax.addTag( OperationTag.moderator );
  }

  protected HTTPAcceptor getAdminAcceptor() {
    return callable.getAdminAcceptor();
  }
  
  protected List<String> listClusters() {
    return callable.exchange.listClusters();
  }
  /**
   * checks if the component's owner
   * is sysadmin and if the session is running
   * under sysadmin
   * @param session the session
   * @param ref the component reference
   * @return true if the session owner is sysadmin or
   *      if the component owner is not sysadmin
   */
  protected static boolean checkSysadmin(MFSession session, ComponentReference ref) {
    // A null reference fails the check, while a null context or owner passes it.
    return ref != null && checkSysadmin(session, ref.getSecurityContext());
  }
  
  /**
   * same as above
   */
  protected static boolean checkSysadmin(MFSession session, SecurityContext sc) {
    return sc == null || checkSysadmin(session, sc.getOwnerName());
  }
  
  /**
   * same as above
   */
  protected static boolean checkSysadmin(MFSession session, String owner) {
    // Only components owned by sysadmin (any case) need a session owned by sysadmin, matched
    // case-sensitively.
    return owner == null || !owner.equalsIgnoreCase("sysadmin") ||
        session.getOwner().getName().equals("sysadmin");
  }

  /**
   * adds quotes around the event ids and sorts them
   * @param eventIds the ids
   * @return the sorted ids
   */
  public static List<String> formatEventIds(List<String> eventIds) {
    // Sorts and rewrites the caller's list in place, so it must be mutable; sorting happens before
    // wrapping.
    Collections.sort(eventIds);
    for (int i = 0; i < eventIds.size(); i++)
      eventIds.set(i, StringUtils.wrapEventId(eventIds.get(i)));
    return eventIds;
  }
}
