/*
 * Two URL helpers: one reads a URL's text into a String line by line, and the other turns a URL's
 * path into a file-system path using the platform separator.
 */
package com.alvitra.lib.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import sun.net.www.ParseUtil;

public class URLUtils
{
    /**
     * method for getting contents of the HTML page into String.
     */
    public static String getURLContents(String urlString)
    {
        // Returned unchanged when the URL is malformed or reading fails; the error goes to
        // standard output instead of being thrown.
        String thePage = "null doc";
        try {
            URL url = new URL(urlString);
            BufferedReader page = new BufferedReader(new InputStreamReader(url.openStream()));

            StringWriter pw = new StringWriter();
            String sReturned=null;
            while ((sReturned = page.readLine()) != null)
            {
                pw.write(sReturned);
                // Every line, the last included, is followed by "\n", so "\r\n" endings come back
                // as "\n". The reader decodes with the platform default charset.
                pw.write("\n");
            }
            page.close();
            thePage = pw.toString();
        } catch (MalformedURLException e) {
            System.out.print("URL Exception: "+e.getMessage());
        } catch (IOException e) {
            System.out.print("I/O Exception: "+e.getMessage());
        }
        return thePage;
    }

    /**
     * method to present URL as file system path.
     */

    public static String getFsPathByUrl( URL url )
    {
       // The path is decoded before the separators are swapped; '/' is only replaced where the
       // platform separator differs, such as '\' on Windows.
       String path = ParseUtil.decode(url.getPath());
       if( File.separatorChar != '/' )
       {
          path = path.replace( '/', File.separatorChar );
       }

       return path;
    }
}
