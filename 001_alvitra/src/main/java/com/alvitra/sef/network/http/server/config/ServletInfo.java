package com.alvitra.sef.network.http.server.config;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * A servlet that an HTTP acceptor registers: the path it serves, its class and its init
 * parameters.
 *
 */
public class ServletInfo {

   protected String servletPath;
   protected String className;
   protected HashMap<String, String> parameters = new HashMap<String, String>();

   public ServletInfo(String servletPath, String className) {
      this.servletPath = servletPath;
      this.className = className;
   }

   /**
    * @return the path the servlet is mapped to, e.g. "/sor/*"
    */
   public String getServletPath() {
      return servletPath;
   }

   /**
    * @return the fully qualified class name of the servlet
    */
   public String getClassName() {
      return className;
   }

   /**
    * @return the init parameters of the servlet, never null
    */
   public Map<String, String> getParameters() {
      // A configuration read back without the field gets an empty map.
      if (parameters == null)
         parameters = new HashMap<String, String>();
      return parameters;
   }
}
