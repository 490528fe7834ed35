/*
 * Appends timestamped lines to a tx.log file under a given directory and flushes after every
 * entry. Debug, info and error messages all go through logInfo with no level marker. After close,
 * the next logInfo reopens the file in append mode, and close can also delete the file together
 * with its directory.
 */
package com.alvitra.lib.txfs.utils;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLog implements Logger
{
    /**
     * Shared by every instance; each entry starts with a bracketed two-digit year, month and day
     * and a time with milliseconds, then a space.
     */
    public final static SimpleDateFormat FORMATTER = new SimpleDateFormat("[yy/MM/dd HH:mm:ss.SSS] ");
    protected File logFile;
    protected final String logDir;
    protected BufferedOutputStream logStream;
    private boolean closed;

    public FileLog(String logDirectory)
    {
        logDir = logDirectory;
        logFile = new File(logDir + "/tx.log");
        FileOutputStream fileOutputStream = null;
        try
        {
            // Missing directories are created and an existing log is kept, since the stream opens
            // in append mode.
            logFile.getParentFile().mkdirs();
            logFile.createNewFile();
            fileOutputStream = new FileOutputStream(logFile, true);
        }
        catch (Exception e)
        {
            Trace.logException(this, e, true);
            throw new RuntimeException(e);
        }
        logStream = new BufferedOutputStream(fileOutputStream);
    }

    @Override
    public void logDebug(String msg)
    {
        logInfo(msg);
    }

    @Override
    public void logInfo(final String action)
    {
        // Reopening lets a closed log keep taking entries; a failed reopen is only traced, and any
        // IOException from the write below is only traced as well.
        if (isClosed()) try {logStream = new BufferedOutputStream(new FileOutputStream(logFile, true)); closed = false;}
        catch (FileNotFoundException e) {Trace.logException(this, e, false);}
        try
        {
            logStream.write((FORMATTER.format(new Date()) + action+"\n").getBytes());
            logStream.flush();
        }
        catch (IOException e) {Trace.logException(this, e, false);}
    }

    @Override
    public void logError(String msg)
    {
        logInfo(msg);
    }

    /**
     * closed is set in the finally block even when flush or close fails, so the next logInfo still
     * reopens the file.
     */
    public void close(boolean toDeleteLog)
    {
        try
        {
            logStream.flush();
            logStream.close();
        }
        catch (IOException e) {Trace.logException(this, e, false);}
        finally {closed = true;}

        if (toDeleteLog) delete();
    }

    /**
     * Deletes tx.log first and then its parent, which is the directory given to the constructor;
     * either failure throws an unchecked exception.
     */
    protected void delete()
    {
        boolean result = logFile.delete();
        if ( !result ) throw new RuntimeException(new IOException("Cannot delete log file: " + logFile.getPath()));
        result = FileIOUtils.deleteFileDir(logFile.getParentFile());
        if ( !result ) throw new RuntimeException(new IOException("Cannot delete log directroy: " + logFile.getPath()));
    }

    public boolean isClosed()
    {
        return closed;
    }

    public File getLogFile(){return logFile;}
}
