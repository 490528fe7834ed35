package com.alvitra.sdo.sys;

import com.alvitra.Trace;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SystemDataObject;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * System identification data object
 */
public class SysId extends CloneableDataObject implements SystemDataObject {

    //------------------------------------------------------
    //
    //  private part
    //
    //------------------------------------------------------

    /** OS name */
    private String  os = System.getProperty("os.name");

    /** OS version */
    private String  ver = System.getProperty("os.version");

    /** Name of entity that created this object */
    private String creator = null;

    /** Last modification time */
    private String lastModified = null;

    /** Unique identifier */
    private String id = UUID.randomUUID().toString();

    /** Timestamp */
    private long timeStamp = System.currentTimeMillis();

    /** Process id (if available) */
    private long pid = 0;

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     * @param xCreator creator name
     */
    public SysId(String xCreator) {
        
        creator = xCreator;
        
        try {
            // JVM name has the form "pid@host"
            String tmp = ManagementFactory.getRuntimeMXBean().getName();
            // A JVM name without '@' makes indexOf return -1, and substring then throws; pid stays
            // 0 in that case.
            pid = Long.valueOf(tmp.substring(0, tmp.indexOf('@')));
        } catch (Exception eXmp) {
            // The failure is logged only, so construction still succeeds with pid 0.
            Trace.logError(this, "Obtaining JVM process id failed.");
        }

        // This must run after the field initialisers so that lastModified reflects the creation
        // timestamp.
        setLastModified(timeStamp);
    }

    /**
     * Getter
     * @return OS name
     */
    public String getOSName() { return os; }

    /**
     * Getter
     * @return OS version
     */
    public String getOSVersion() { return ver; }

    /**
     * Getter
     * @return JVM pid
     */
    public long getPid() { return pid; }

    /**
     * Getter
     * @return creator name
     */
    public String getCreator() { return creator; }

    /**
     * Getter
     * @return last modification time
     */
    public String getLastModified() { return lastModified; }

    /**
     * Setter
     * @param xLastModified last-modify time stamp
     */
    public void setLastModified(long xLastModified) { this.lastModified = getDateTime(xLastModified); }

    /**
     * Convert time (millis) to string
     * @param xMillis time in millis
     * @return string representation
     */
    private static String getDateTime(long xMillis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        return (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(xMillis);
    }

    /**
     * Getter
     * @return id object id
     */
    public String getId() {
        return id;
    }

    /**
     * Setter
     * @param id object id
     */
    public void setId(String id) {
         this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override public Date getTimestamp() {
        return new Date(timeStamp);
    }

    /**
     * {@inheritDoc} 
     */
    @Override public void touch() {
        // This updates only timeStamp; lastModified keeps its old text until setLastModified is
        // called.
        timeStamp = System.currentTimeMillis();    
    }
}
