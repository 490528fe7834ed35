/*
 * Callback that receives the session a lifecycle event concerns.
 */
package com.alvitra.sef.network.http.server.jetty;

import javax.servlet.http.HttpSession;

public interface HttpSessionListener {
    void onEvent(HttpSession session);
}
