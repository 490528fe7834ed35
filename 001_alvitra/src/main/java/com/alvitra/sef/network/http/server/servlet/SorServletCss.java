/*
 * Supplies the shared look of the SOR HTML pages: CSS class names, the two stylesheets read once
 * from the classpath, and static helpers that wrap fragments in tags. makeFullHtml assembles a
 * complete page from a body fragment plus the header from getHeaderVersion, the buttons from
 * getNavigateButtons and the logout form. The placeholder variant writes marker comments instead
 * and inlines the stylesheet. Stylesheet text is cached in a lazily created singleton, so the
 * files are read on the first getInstance call and reused afterwards.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.utils.Banner;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDoc;
import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDocHtmlFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SorServletCss {

    /**
     * Class names written into the generated markup; they must match selectors in the stylesheets.
     * Every *_ALT constant has the value alt, so all alternate table variants share one class.
     */
    public static String TABLE_LIST_STYLE = "sor-table-list";
    public static  String TABLE_LIST_STYLE_ALT = "alt";
    public static  String TABLE_PROPERTIES_STYLE = "sor-table-properties";
    public static  String TABLE_METHODS_STYLE = "sor-table-methods";
    public static  String TABLE_METHODS_STYLE_ALT = "alt";
    public static  String TABLE_SERVICE_CALL_STYLE = "sor-table-service-call";
    public static  String SERVICE_CALL_TAB_STYLE = "sor-service-call-tab";
    public static  String TABLE_SEMANTIC_MAPPER_RULES_STYLE = "sor-table-semantic-mapper-rule";
    public static  String TABLE_SEMANTIC_MAPPER_RULES_STYLE_ALT = "alt";
    public static  String TABLE_DS_ROW_SET_RESPONSE_STYLE = "sor-table-rowset";
    public static  String TABLE_DS_ROW_SET_RESPONSE_STYLE_ALT = "alt";
    public static  String TABLE_DATASPACE_REST_CALL_STYLE = "sor-table-dataspace-rest-call";
    public static  String TABLE_DATASPACE_REST_CALL_STYLE_ALT = "alt";
    public static  String LINK_STYLE = "sor-link";
    public static  String DEFAULT_DIV_STYLE = "sor-div-default";
    public static String JAVADOC_DIV_STYLE = "sor-div-javadoc";
    public static  String CODE_PRE_STYLE = "sor-pre-code";
    public static  String LINK_BUTTON_STYLE = "sor-button-link";
    public static  String DEPLOY_BUTTON_STYLE = "sor-button-deploy";
    
	/**
	 * Built from this class's package with dots turned into slashes, giving
	 * /com/alvitra/sef/network/http/server/servlet/html/css/sorrowset.css; moving the class to
	 * another package moves where the file is looked up.
	 */
	private static String SOR_ROWSET_CSS_FILENAME = "/" +
		SorServletCss.class.getPackage().getName().replaceAll("\\.", "/" ) + "/html/css/sorrowset.css";
    
	private static String SOR_SERVLET_CSS_FILENAME = "/" +
		SorServletCss.class.getPackage().getName().replaceAll("\\.", "/" ) + "/html/css/sorservlet.css";
    
    
    /**
     * These markers bracket the inlined stylesheet when bCssAsLink is false, and the two
     * placeholders below stand where makeFullHtmlWithPlaceHolders leaves out the header and
     * navigation buttons.
     */
    private static String SOR_SERVLET_CSS_START = "<!-- SOR SERVLET CSS START -->";
    private static String SOR_SERVLET_CSS_END = "<!-- SOR SERVLET CSS END -->";
    private static String HEADER_VERSION_PLACE_HOLDER = "<!-- HEADER VERSION PLACE HOLDER -->";
    private static String NAVIGATION_PLACE_HOLDER = "<!-- NAVIGATION PLACE HOLDER -->";
    
    private static SorServletCss instance;
    
    private String sorServletCss;
    private String sorRowSetCss;

    /**
     * At most one thread constructs the instance under the class lock, and construction reads both
     * stylesheet files, so the first caller pays that I/O.
     */
    public static SorServletCss getInstance() {        
        if (instance == null) {
            synchronized (SorServletCss.class) {                
                if (instance == null) {                
                    instance = new SorServletCss();
                }
            }
        }
        return instance;
    }
    
    /**
     * Both fields end up holding file text or an empty string, because readCssFile returns an
     * empty string on I/O failure.
     */
    private SorServletCss() {
    	this.sorServletCss="";
    	this.sorRowSetCss="";
        sorServletCss = readCssFile(SOR_SERVLET_CSS_FILENAME);
        sorRowSetCss = readCssFile(SOR_ROWSET_CSS_FILENAME);
    }
    
    /**
     * Reads the whole stream in 1 KB chunks and decodes it with the platform default charset. When
     * the classpath lookup returns null it logs an error and retries from the file system under
     * ./html/css/ with the same name appended; any IOException, including a missing file, is
     * logged and yields an empty string.
     */
    private String readCssFile(String name) {
        InputStream in = SorServletCss.class.getResourceAsStream(name);
        try {        
            if(in==null)
            {
            	Trace.logError(this, "Failed to read " + name + " from jar.");
            	in = new FileInputStream(new File("./html/css/" + name));
            }
            
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int count = -1;
            while((count = in.read(buffer))!=-1) {
                bos.write(buffer, 0, count);
            }
            return bos.toString();            
        } catch (IOException exception) {
            Trace.logException(this, exception, false);
            return "";
        }
    }
    
    /**
     * With asLink true returns a link tag for the browser to fetch; otherwise returns the cached
     * text for inlining, empty if the read failed.
     */
    public String getSorServletCss(boolean asLink) {
    	if(asLink) {
    		return "<link href='/public/css/sorservlet.css' rel='stylesheet'/>\n";
    	}
    	else {
    		return this.sorServletCss;
    	}
    }

    /**
     * Same choice as getSorServletCss, for the row set stylesheet.
     */
    public String getSorRowSetCss(boolean asLink) {
    	if(asLink) {
    		return "<link href='/public/css/sorrowset.css' rel='stylesheet'/>\n";
    	}
    	else {
    		return this.sorRowSetCss;
    	}
    }

    public static String header(String text) {
    	return "<h2>" + text + "</h2>";
    }
    
    public static String subheader(String text) {
    	return "<h3>" + text + "</h3>";
    }
    
    public static String bold(String text) {
    	return "<b>" + text + "</b>";
    }

    /**
     * Normal page: live header and navigation buttons, stylesheet referenced by a link instead of
     * inlined.
     */
    public static String makeFullHtml(String htmlTitle, String html) {
    	return makeFullHtml(htmlTitle, html, getHeaderVersion(), getNavigateButtons(),true);
    }  
    
    /**
     * Inlines the stylesheet between the start and end markers and writes the placeholders; the
     * logout form is still appended.
     */
    public static String makeFullHtmlWithPlaceHolders(String htmlTitle, String html) {
    	return makeFullHtml(htmlTitle, html, HEADER_VERSION_PLACE_HOLDER, NAVIGATION_PLACE_HOLDER,false);
    }  
    
    /**
     * Fixed order: Prism stylesheet, servlet CSS, then the body with the Prism script and a
     * one-column table whose first row holds headerVersion and second row the content, then
     * navigateButtons and the logout form. html must not be null, since startsWith is called on
     * it.
     */
    public static String makeFullHtml(String htmlTitle, String html, 
    		String headerVersion, String navigateButtons, boolean bCssAsLink) {
    	StringBuilder builder = new StringBuilder();
        builder.append("<html>\n");
        builder.append("<head>\n");
        builder.append("<link href='/public/css/prism.css' rel='stylesheet'/>\n");      
        
        if(!bCssAsLink) builder.append("\n\n").append(SOR_SERVLET_CSS_START).append("\n\n");
        builder.append(SorServletCss.getInstance().getSorServletCss(bCssAsLink));
        if(!bCssAsLink) builder.append("\n\n").append(SOR_SERVLET_CSS_END).append("\n\n");

        builder.append("</head>\n");
        builder.append("<body>\n");
        builder.append("<script src='/public/css/prism.js'></script>\n");
        builder.append("<table class=\"sor-main-table\"><tr><td>\n");
        builder.append(headerVersion);
        builder.append("</td></tr><tr><td>\n");
        // Content that opens with a table gets a line break first, so it does not sit directly
        // against the header row.
        if(html.startsWith("<table")) {
        	builder.append("<br>");
        }
        if(htmlTitle != null && htmlTitle.length() > 0) {
            builder.append("<title>").append(htmlTitle).append("</title>");
        }
        builder.append(html);
        builder.append("</td></tr></table>");
        builder.append(navigateButtons);
        builder.append(getLogoutButton());
        builder.append("</body>\n");
        builder.append("</html>\n");
        return builder.toString();
    }

    /**
     * The inline ExpandToggle script flips an element between display none and block; clicking the
     * user image or the banner text toggles the initially hidden jvminfo text holding the JVM
     * banner. Node name and domain are read from RuntimeContext on each call, and banner newlines
     * become <br> so multi-line text keeps its lines.
     */
    public static String getHeaderVersion() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("\n<script>");
    	builder.append("function ExpandToggle(topicID) {");
    	builder.append("var expand=document.getElementById(topicID);");
    	builder.append("if(!expand)  return true;");
    	builder.append("if(expand.style.display==\"none\") {  expand.style.display=\"block\"} else {  expand.style.display=\"none\" }");
    	builder.append("return true;");
    	builder.append("}");
    	builder.append("</script>\n");
    	builder.append("<div class=\"sor-div-page-header\"><table>\n");
        builder.append("<tr><td align=\"left\" width=60px><img onClick=\"return ExpandToggle('jvminfo')\" src=\"/public/images/fabricUser.png\" class=\"sor-img-fabric-user\"></td>");
        builder.append("<td><table><tr><td width=90px><b>Fabric Node:</b></td><td><b>").append(RuntimeContext.getInstance().getName()).append("</b></td></tr>\n");
        builder.append("<tr><td><b>Domain:</b></td><td><b>").append(RuntimeContext.getInstance().getDomain()).append("</b></td></tr>");
        builder.append("</table>");
        builder.append("</td>\n");
        builder.append("</tr></table>\n");
        
        builder.append("<p class=\"sor-p-version\">").append("\n");
        builder.append("<text onClick=\"return ExpandToggle('jvminfo')\">").append(Banner.getAlvitraBanner().trim().replaceAll("\n", "<br>")).append("</text>\n");
        builder.append("<text id=\"jvminfo\" style=\"display:none\">").append("<br>").append(Banner.getJvmBanner().trim().replaceAll("\n", "<br>")).append("</text>\n");
        builder.append("</p>\n");
        builder.append("</div>\n");
        return builder.toString();    	
    }
    
    /**
     * Home points at the prefix from the SOR URI registry, so this call also triggers that
     * registry's one-time setup; Back uses browser history.
     */
    public static String getNavigateButtons() {
        StringBuilder builder = new StringBuilder();
        builder.append("<div class=\"sor-div-navigate-buttons\">\n");
        builder.append("<input type=\"submit\" class=\"sor-navigate-button\" value=\"Home\" onclick=\"location.href='"+SorUriRegistry.registry().getPrefix()+"'\"/>");
        builder.append("<input type=\"submit\" class=\"sor-navigate-button\" value=\"Back\" onclick=\"history.back();\"/>\n");
        builder.append("</div>");
        return builder.toString();
    }

    /**
     * Posts to the API-key token revoke endpoint with basePath and redirectUri both set to /sor.
     */
    public static String getLogoutButton() {
        StringBuilder builder = new StringBuilder();
        builder.append("<div class=\"sor-div-navigate-buttons\">\n");
        builder.append("<form class=\"logout\" id=\"logoutform\" action=\"/sor/security/apikey/token/revoke\" method=\"post\">");
        builder.append("<input type=\"hidden\" id=\"basePath\" name=\"basePath\" value=\"/sor\"/>");
        builder.append("<input type=\"hidden\" id=\"redirectUri\" name=\"redirectUri\" value=\"/sor\"/>");
        builder.append("<input type=\"submit\" name=\"Logout\" id=\"logout\" value=\"Logout\"/>");
        builder.append("</form>");
        builder.append("</div>");
        return builder.toString();
    }

    public static String makeDefaultDiv(String html) {
    	return "<div class=\"" + DEFAULT_DIV_STYLE + "\">" + html +"</div>\n";
    }
    
    /**
     * The language-<lang> class lets the Prism script loaded by makeFullHtml pick a highlighter;
     * lang sql gives language-sql.
     */
    public static String hightlightCode(String code, String lang) {
    			return "\n<pre style='background: #FFFFFF;'; class='" + CODE_PRE_STYLE + "'><code class='language-"+lang+"'>" + code + "</code></pre>";
    }  
    
    /**
     * Parses raw Javadoc text through JavaDoc.Builder, then delegates to makeJavaDocHtml.
     */
    public static String makeJavaDocHtm(String javaDoc, DataspaceType dataspaceType, String dataspaceName) {
        return makeJavaDocHtml( 
            		new JavaDoc.Builder().appendUnformattedJavaDoc(javaDoc).build(),
            		dataspaceType, dataspaceName );
    }

    /**
     * Formats with an HTML formatter bound to the given dataspace type and name, inside a
     * JAVADOC_DIV_STYLE div.
     */
    public static String makeJavaDocHtml(JavaDoc javaDoc, DataspaceType dataspaceType, String dataspaceName) {
    	return "<div class =\"" + JAVADOC_DIV_STYLE + "\">" + javaDoc.format( new JavaDocHtmlFormatter( dataspaceType, dataspaceName ) ) + "</div>";
    }

    /**
     * Shorthand for hightlightCode with java; hightlightCodeSQL below does the same with sql.
     */
    public static String hightlightCodeJava(String code) {
			return hightlightCode(code, "java");
    }  
    
    public static String hightlightCodeSQL(String code) {
			return hightlightCode(code, "sql");
    }  
    
}
