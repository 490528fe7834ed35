/*
 * A console that takes its commands line by line from an InputStream instead of from a user.
 * readLine echoes the prompt and the line read unless no-prompt mode is on. The methods that need
 * typed user input throw, interruption is refused, and waitForInterrupt consumes one line.
 */
package com.alvitra.tools.slang;

import com.alvitra.tools.console.AbstractJavaConsole;

import java.io.BufferedReader;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SlangConsoleFromFile extends AbstractJavaConsole
{
    /**
     * InputStreamReader is built without a charset, so bytes decode with the platform default.
     */
    private BufferedReader in;

    SlangConsoleFromFile(InputStream inputStream)
    {
        this.in = new BufferedReader(new InputStreamReader(inputStream));
    }

    @Override
    protected String readLine(String prompt)
    {
        try
        {
            if (isNoPrompt())
            {
                // In no-prompt mode the line is returned without any echo.
                return in.readLine();
            }
            else
            {
                // echo the prompt and the command read from the file
                String line = in.readLine();
                // At end of stream in.readLine returns null; nothing is echoed, and the null is
                // passed back to the caller.
                if (line != null)
                {
                    getPrintStream().print(prompt);
                    getPrintStream().println(line);
                }

                return line;
            }
        }
        catch (IOException xcp)
        {
            // IOException is wrapped in the unchecked IOError, because the overridden method
            // declares no checked exceptions.
            throw new IOError(xcp);
        }
    }

    @Override
    public String readUser(String prompt)
    {
        // Any command that needs the user name or password fails when commands come from a file.
        throw new RuntimeException("Interactive operations not allowed when reading commands from file.");
    }

    @Override
    public String readPassword(String prompt)
    {
        throw new RuntimeException("Interactive operations not allowed when reading commands from file.");
    }

    @Override
    public boolean interrupt()
    {
        // Returns false, reporting that no interruption is supported.
        return false;
    }

    @Override
    public void waitForInterrupt(String allowedNonInterruptionChars)
    {
        // Consumes the next line from the input instead of waiting for keyboard input; the
        // allowed-characters argument is ignored.
        readLine("");
    }
}
