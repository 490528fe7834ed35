/*
 * Declares what any console offers: reading commands, user names and passwords, prompt and
 * delimiter control, interruption, output streams chosen by kind and color, printing of tagged
 * help, running a console command, and setting the encoding. The read methods may throw
 * ReadInterruptedException, and readCommand comes in two forms, one using the current delimiter
 * and one taking an explicit delimiter.
 */
package com.alvitra.tools.console;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.tools.console.terminal.Color;
import com.alvitra.tools.console.terminal.Keys;
import com.alvitra.tools.console.terminal.ReadInterruptedException;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/** Interface of a Console. */
public interface Console {

    public String readCommand() throws ReadInterruptedException;

    public String readCommand(String delimiter) throws ReadInterruptedException;

    public String readUser() throws ReadInterruptedException;

    public String readUser(String pr) throws ReadInterruptedException;

    public String readPassword() throws ReadInterruptedException;

    public String readPassword(String pr) throws ReadInterruptedException;

    public void destroy();

    public void waitForInterrupt(String prompt);

    /**
     * The default throws RuntimeException, so only implementations that override this method can
     * wait for keys, and callers holding a plain Console must expect the exception.
     */
    default public Keys waitForCtrlKC(long timeOut) {
        throw new RuntimeException("Not supported operation for this type of console.");
    }

    public boolean interrupt();

    public void setPrompt(String pr);

    public String getPrompt();

    /**
     * @param isNoPrompt whether to set no prompt
     */
    public void setNoPrompt(boolean isNoPrompt);

    /**
     * @return true if no prompt state
     */
    public boolean isNoPrompt();

    public void setDelimiter(String delim);

    public String getDelimiter();

    public PrintStream getPrintStream();

    /**
     * The Less variants form a stream family separate from getPrintStream, though an
     * implementation may return the same stream for both.
     */
    public PrintStream getPrintStreamLess();

    public PrintStream getPrintStream(Color color);

    public PrintStream getPrintStreamLess(Color color);

    public PrintStream getErrorPrintStream();

    public PrintStream getWarningPrintStream();

    public void printWithTags(PrintStream out, String help);

    public SLResponse invokeConsoleCommand(String command);

    /** 
     * Set console encoding.
     *
     * @param encoding charset to use.
     * @throws UnsupportedEncodingException
     */
    public void setEncoding(Charset encoding) throws UnsupportedEncodingException;
}
