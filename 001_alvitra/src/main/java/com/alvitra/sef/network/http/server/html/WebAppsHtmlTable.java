/*
 * Renders an admin page listing the web application archives known to the connection's WAR
 * deployer. Each archive gets a row with action buttons, and the page adds an upload form and an
 * optional JavaScript alert. init fills the inherited row set with one row per WarInfo, and
 * getHtml appends the style, the upload form and the alert script to the table markup. The nested
 * page classes handle upload, deploy, undeploy and remove. Each one performs its action in onInit
 * and sets alertText, then builds a new table carrying that text, so the response shows the
 * refreshed list and a popup.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.WarDeployer;
import com.alvitra.sef.network.http.server.jetty.sysint.SysInitScriptsExecutorException;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.FileItem;

public class WebAppsHtmlTable extends AbstractHtmlTable
{
    /**
     * Each column name is used both to declare the column in the constructor and as the key passed
     * to row.setColumn in init, so a row value lands in the right column only through these shared
     * fields.
     */
    public static String COLUMN_WAR_NAME       = "War Name";
    public static String COLUMN_DEPLOYMENT_DIR = "Deployment Dir";
    public static String COLUMN_URL            = "Url";
    public static String COLUMN_DESCRIPTION    = "Description";
    public static String COLUMN_WELCOME_FILES  = "Welcome Files";
    public static String COLUMN_DISTRIBUTABLE  = "Distributable";
    public static String COLUMN_ACTION         = "Actions";
    /**
     * When non-null, getAlertScript turns this into a popup. It must be set before getHtml is
     * called.
     */
    private String alertText                   = null;


    /**
     * Columns are declared in display order. The Actions column is centred and the rest are
     * left-aligned. The resulting RowSet goes into the inherited table field that init fills.
     */
    public WebAppsHtmlTable()
    {
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn(COLUMN_WAR_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_DEPLOYMENT_DIR, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_URL, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_DESCRIPTION, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_WELCOME_FILES, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_DISTRIBUTABLE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_ACTION, ExtendedRowMetaData.Align.CENTER);
        table = new RowSet(meta);
    }


    @Override
    public String getTitle()
    {
        return "Web Application Archives";
    }


    /**
     * Adds the shared deploy-button CSS class to a linked button, which is the same class the
     * upload form's Upload and Browse buttons use.
     */
    public static class DeployUndeployButton extends ButtonToken
    {
        public DeployUndeployButton(String value, String href)
        {
            super(value, href);
            addStyle(SorServletCss.DEPLOY_BUTTON_STYLE);
        }
    }


    public void setAlertText(String alertText)
    {
        this.alertText = alertText;
    }


    /**
     * The buttons depend on the archive's state. An archive with a war name but no deployment
     * directory gets Deploy and Remove, both linked by war name. An archive with any deployment
     * directory gets Undeploy, linked by that directory. When both are null there are no buttons.
     * Any missing value is shown as placeholder text instead.
     */
    @Override
    public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
    {
        for (WarDeployer.WarInfo warInfo : connection.getWarDeployer(url.getRequest()).listWarInfos())
        {
            // Each row has its own try, so an exception for one archive is logged and only that
            // archive is left out of the list.
            try
            {
                Row           row   = table.newRow();
                ComplexToken actionToken = new ComplexToken();
                // For example, an archive that was just uploaded has a war name but a null
                // directory, so it gets Deploy and Remove.
                if (warInfo.getWebAppDirectory() == null && warInfo.getWarName() != null)
                {
                    actionToken.append(new DeployUndeployButton("Deploy", SorUriRegistry.registry().formatFullUri(WebAppsDeployHtml.class, warInfo.getWarName())));
                    actionToken.append(new DeployUndeployButton("Remove", SorUriRegistry.registry().formatFullUri(WebAppsRemoveHtml.class, warInfo.getWarName())));
                }
                else
                if (warInfo.getWebAppDirectory() != null)
                {
                    actionToken.append(new DeployUndeployButton("Undeploy", SorUriRegistry.registry().formatFullUri(WebAppsUndeployHtml.class, warInfo.getWebAppDirectory())));
                }
                row.setColumn(COLUMN_WAR_NAME      , (warInfo.getWarName()      != null) ? warInfo.getWarName()                           : "doesn't exist");
                row.setColumn(COLUMN_DEPLOYMENT_DIR, (warInfo.getWebAppDirectory() != null) ? warInfo.getWebAppDirectory()                : "not deployed");
                row.setColumn(COLUMN_URL           , (warInfo.getUrl()          != null) ? new LinkToken(warInfo.getUrl()) : "not started");
                row.setColumn(COLUMN_DESCRIPTION   , (warInfo.getDescription()  != null) ? warInfo.getDescription()                       : "not deployed");
                // The welcome files are joined with <br> so each shows on its own line, e.g.
                // [index.html, index.jsp] becomes "index.html<br>index.jsp".
                row.setColumn(COLUMN_WELCOME_FILES , (warInfo.getWelcomeFiles() != null) ? warInfo.getWelcomeFiles().stream().collect(Collectors.joining("<br>")) : "not deployed");
                // The Distributable column is always empty.
                row.setColumn(COLUMN_DISTRIBUTABLE , ""    );
                row.setColumn(COLUMN_ACTION        , actionToken);
                // The row is added only after every column has been set, so a failure partway
                // through leaves no half-filled row.
                table.addToRowSet(row);
            }
            catch (Exception exception)
            {
                Trace.logException(this, exception, false);
            }
        }
    }


    @Override
    public String getHtml()
    {
        // The alert script comes last, after the table, style and form markup.
        return super.getHtml() + getUploadFormStyle() + getUploadForm() + getAlertScript();
    }


    /**
     * Single quotes are escaped because the text sits inside a single-quoted JavaScript literal.
     * The subclasses' "\\n" sequences reach the script as \n, which shows as line breaks in the
     * alert. After the popup, window.location sends the browser to the registry prefix plus
     * /webapps, leaving the action URL.
     */
    private String getAlertScript()
    {
        if (alertText != null)
        {
            return "<script type=\"text/javascript\">\n" +
                   "alert('" + alertText.replace("'", "\\'") + "');\n" +
                   "window.location='" + SorUriRegistry.registry().getPrefix() + "/webapps';\n" +
                   "</script>\n";
        }
        return "";
    }


    /**
     * The form posts multipart data to the URI registered for WebAppsUploadHtml. The file input
     * accepts .war files, and its onchange copies the chosen path into the visible FileField box.
     */
    private String getUploadForm()
    {
        return
            "<h4>War Upload</h4>\n" +
            "<div id=\"FileUpload\">\n" +
            "  <form method=\"post\" enctype=\"multipart/form-data\" action=\"" + SorUriRegistry.registry().formatFullUri(WebAppsUploadHtml.class) + "\">\n" +
            "    <table><tr>\n" +
            "      <td><input type=\"file\" name=\"name\" accept=\".war\" id=\"BrowserHidden\" onchange=\"getElementById('FileField').value = getElementById('BrowserHidden').value;\"></td>\n" +
            "      <td><input type=\"submit\" value=\"Upload\" class=\"" + SorServletCss.DEPLOY_BUTTON_STYLE + "\"></td>\n" +
            "    </tr></table>\n" +
            "  </form>\n" +
            "  <div id=\"BrowserVisible\">\n" +
            "    <table><tr>\n" +
            "      <td><input type=\"text\" id=\"FileField\"/></td><td>&nbsp;</td>\n" +
            "      <td><input type=\"button\" value=\"Browse\" class=\"" + SorServletCss.DEPLOY_BUTTON_STYLE + "\"/></td>\n" +
            "    </tr></table>\n" +
            "  </div>\n" +
            "</div>\n";
    }


    /**
     * BrowserHidden, the real file input, is fully transparent and stacked at z-index 2 above the
     * visible BrowserVisible block at z-index 1. That block is pinned to the same top-left corner
     * and is also 340px wide. As a result, clicks on the visible text field and Browse button land
     * on the hidden file input.
     */
    private String getUploadFormStyle()
    {
        return
            "<style type=\"text/css\">\n" +
            "#FileUpload\n" +
            "{\n" +
            "position:relative;\n" +
            "}\n" +
            "#BrowserVisible\n" +
            "{\n" +
            "    position: absolute;\n" +
            "    top: 0px;\n" +
            "    left: 0px;\n" +
            "    z-index: 1;\n" +
            "    height:20px;\n" +
            "    width:340px;\n" +
            "}\n" +
            "#FileField\n" +
            "{\n" +
            "    width:260px;\n" +
            "    height:20px;\n" +
            "    border:solid 1px #000;\n" +
            "}\n" +
            "#BrowserHidden\n" +
            "{\n" +
            "    position:relative;\n" +
            "    width:340px;\n" +
            "    height:20px;\n" +
            "   text-align: right;\n" +
            "   -moz-opacity:0;\n" +
            "    filter:alpha(opacity: 0);\n" +
            "    opacity: 0;\n" +
            "    z-index: 2;\n" +
            "}\n" +
            "</style>\n";
    }


    /**
     * init runs onInit first, which performs the action and sets alertText. Only then does it
     * build the table, so the list reflects the action's outcome. The built response is cached,
     * and buildResponse returns it, or null before init has run. If onInit throws, no table is
     * built.
     */
    abstract static class AbstractDeployUndeployHtml extends AbstractPage
    {
        private Object response;
        protected String alertText = null;

        @Override
        public Object buildResponse(FabricHTTPRequest url) { return response; }

        @Override
        public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
        {
            onInit(runtime, connection, url);

            WebAppsHtmlTable table = new WebAppsHtmlTable();
            table.setAlertText(alertText);
            table.init(runtime, connection, url);
            response = table.buildResponse(url);
        }

        protected abstract void onInit(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception;

        /**
         * Reads the webAppName URI parameter, which the deploy, undeploy and remove pages pass to
         * the deployer.
         */
        protected String getWebAppName(FabricHTTPRequest url)
        {
            return url.getUriParameter("webAppName");
        }
    }


    public static class WebAppsUploadHtml extends AbstractDeployUndeployHtml
    {
        @Override
        public void onInit(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
        {
            // The upload is parsed with the acceptor configuration stored in the servlet context.
            // Form fields are skipped. Each file part is written to a file that the deployer
            // creates under the part's base name.
            List<FileItem> items = MultipartFormDataHelper.getOrParseMultiParts(url.getRequest(), (HTTPAcceptorConfiguration) url.getRequest().getServletContext().getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE), -1);
            for (FileItem item : items)
            {
                if (!item.isFormField())
                {
                    File warFile = connection.getWarDeployer(url.getRequest()).createWar(getBaseName(item.getName()));
                    item.write(warFile);
                }
            }
            alertText= "Archive has been uploaded.\\n\\nClick [Deploy] to deploy application.";
        }

        /**
         * Strips any client-side directory, with either separator, from the file name. For
         * example, "C:\apps\shop.war" has its last backslash at index 7, which gives "shop.war". A
         * name with no separator comes back unchanged, and null stays null.
         */
        private static String getBaseName(String fileName)
        {
            if (fileName == null)
                return null;
            int pos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
            return (pos != -1) ? fileName.substring(pos + 1) : fileName;
        }
    }


    public static class WebAppsDeployHtml extends AbstractDeployUndeployHtml
    {
        @Override
        public void onInit(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
        {
            String webappname = getWebAppName(url);
            // deployWar returns the system-initialization script failures. A non-empty list adds a
            // warning to the success message, while a null or empty list leaves the plain message.
            // An exception thrown by deployWar itself propagates out of init.
            List<SysInitScriptsExecutorException> exceptions = connection.getWarDeployer(url.getRequest()).deployWar(webappname);
            alertText= "Application '" + getWebAppName(url) + "' has been Deployed.";
            if (exceptions != null && exceptions.size() > 0)
                alertText += "\\n\\nWARNING: Some elements of System Initialization scripts (DSQL) have failed.  Please see the node's error log for details.";
        }
    }


    public static class WebAppsUndeployHtml extends AbstractDeployUndeployHtml
    {
        @Override
        public void onInit(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
        {
            // The name here is whatever the Undeploy button put in the URI, which is the
            // deployment directory rather than the war name.
            connection.getWarDeployer(url.getRequest()).undeployWar(getWebAppName(url));
            alertText= "Application '" + getWebAppName(url) + "' has been Un-Deployed.\\n\\nClick [Remove] to delete the associated archive.";
        }
    }

    
    public static class WebAppsRemoveHtml extends AbstractDeployUndeployHtml
    {
        @Override
        public void onInit(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception
        {
            // The Remove button links by war name, so the removal is keyed by the archive's name.
            connection.getWarDeployer(url.getRequest()).removeWar(getWebAppName(url));
            alertText= "Application '" + getWebAppName(url) + "' has been removed.";
        }
    }
}
