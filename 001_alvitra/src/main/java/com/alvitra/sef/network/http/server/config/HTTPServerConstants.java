/*
 * Shared constants for the HTTP server: default timeouts, default host:port addresses, cache, web
 * application and extension directory names, a log file name pattern, and path prefixes for the
 * REST, security, chart and public resources.
 */
package com.alvitra.sef.network.http.server.config;

/**
 * The constants used in the HTTP services.
 */
public class HTTPServerConstants
{

   public static final int DEFAULT_SESSION_TIMEOUT = 1;
   public static final int DEFAULT_KEEP_ALIVE_TIMEOUT = 15;
   /**
    * The default addresses are host:port strings with no scheme, using the standard HTTP port 80
    * and HTTPS port 443.
    */
   public static final String DEFAULT_URL = "localhost:80";
   public static final String DEFAULT_SSL_URL = "localhost:443";
   public static final int UNLIMITED_NUMBER = -1;
   public static final String UTF8 = "UTF-8";
   public static final String ROOT_DIRECTORY = ".htcache";
   public static final String HTML_DIRECTORY = "html";
   /**
    * The web application and archive directory names end in a slash, unlike the cache and html
    * names above.
    */
   public static final String DEFAULT_WEB_APPLICATION_DIR = "webapps/";
   public static final String DEFAULT_WEB_ARCHIVE_DIR = "war/";
   public static final String LOG_FILE = "acceptor_yyyy_mm_dd.log";
   /**
    * Both extension paths start with a slash, unlike the directory names above.
    */
   public static final String EXT_SYS_DIRECTORY = "/ext/sys";
   public static final String EXT_USR_DIRECTORY = "/ext/usr";

   // REST paths
   public static final String FABRIC_CLIENT_PATH = "/fabric";
   public static final String DROPBOX_PATH = "/dropbox";
   public static final String REST_CLIENT_PATH = "/exchange";
   public static final String TFCACHE_PATH = "/repository";
   public static final String SOR_PATH = "/sor";
   public static final String SOR_QUILT_PATH = "/sorquilt";
   public static final String SERVICE_PATH = "/service";
   public static final String DATASPACE_PATH = "/ds";
   public static final String ODATA_V4_PATH = "/odata/v4";
   public static final String SWAGGER_CLIENT_GEN_PATH = "/swagger/v2/client/gen";
   public static final String SWAGGER_PATH = "/swagger/v2";
   
   // Security URLs
   public static final String SECURITY_PATH = "/security";
   public static final String CHART_PATH = "/chart";
   /**
    * Built from CHART_PATH, so the value is "/chart/{payload}/{cid}", with two brace-delimited
    * placeholders after the chart prefix.
    */
   public static final String CHART_EXT_URI = CHART_PATH + "/{payload}/{cid}";
   public static final String SECURITY_REALM_NAME = "Security";
   public static final String PUBLIC_PATH = "/public";
   
   public static final String FILESPACE_URL = "filespace";


}
