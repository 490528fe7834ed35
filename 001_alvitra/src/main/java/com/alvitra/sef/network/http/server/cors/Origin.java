package com.alvitra.sef.network.http.server.cors;

import com.alvitra.sdo.CloneableDataObject;

/**
 *
 * The cross-domain access settings of one origin, such as "http://example.com"; the origin "*"
 * stands for every origin without settings of its own.
 *
 */
public class Origin extends CloneableDataObject {

   private String origin = "*";
   private boolean enabled = false;
   private boolean allowCredentials = false;
   private String allowedHeaders;   // empty: the headers that the request asks for
   private String allowedMethods;   // empty: the method that the request asks for
   private String exposedHeaders;
   private long maxAge = 0;         // seconds a preflight answer may be cached, 0: not sent

   public String getOrigin() {
      return origin;
   }

   public void setOrigin(String origin) {
      this.origin = origin;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isAllowCredentials() {
      return allowCredentials;
   }

   public void setAllowCredentials(boolean allowCredentials) {
      this.allowCredentials = allowCredentials;
   }

   public String getAllowedHeaders() {
      return allowedHeaders;
   }

   public void setAllowedHeaders(String allowedHeaders) {
      this.allowedHeaders = allowedHeaders;
   }

   public String getAllowedMethods() {
      return allowedMethods;
   }

   public void setAllowedMethods(String allowedMethods) {
      this.allowedMethods = allowedMethods;
   }

   public String getExposedHeaders() {
      return exposedHeaders;
   }

   public void setExposedHeaders(String exposedHeaders) {
      this.exposedHeaders = exposedHeaders;
   }

   public long getMaxAge() {
      return maxAge;
   }

   public void setMaxAge(long maxAge) {
      this.maxAge = maxAge;
   }
}
