package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * Various customizations of the fabric utilities for the management node tools.
 *
 */
public class Utils extends com.alvitra.sef.utils.Utils
{
    /**
     * The buffer size.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * The prefix that is used to report an error while starting a process.
     */
    private static final String ERROR_PREFIX = "Starting process failed.";

    /**
     * Fills the args list with all values needed to start the tnode process.
     *
     * @param node the managed node for which the args will be filled
     * @param rootDir the root directory of the current installation
     * @param lastArg value that will be appended as last argument
     * @param result the list that will be filled with the start tnode arguments
     *
     * @throws FabricException if the tnode executable cannot be found
     */
    public static void fillCommandArgs(ManagedNode node, String rootDir, String lastArg, List<String> result)
            throws FabricException
    {
        String exeFilename = "tnode";

        if (JVM.isWindowsOS())
        {
            exeFilename += ".exe";
        }

        // The lookup order is the node's exec dir, then rootDir/bin, then the working directory.
        File execFile = new File(node.getExecDir(), exeFilename);

        if (!execFile.exists())
        {
            execFile = new File(rootDir + "/bin", exeFilename);

            if (!execFile.exists())
            {
                // A bare file name resolves against the current working directory.
                execFile = new File(exeFilename);

                if (!execFile.exists())
                {
                    throw new FabricException("TNode executable not found.");
                }
            }
        }

        result.add(execFile.getPath());

        addArg("-dir", node.getDir(), result);
        addArg("-java-cfg", node.getJavaCfg(), result);
        addArg("-java-args", node.getJavaArgs(), result);
        addArg("-java-home", node.getJavaHome(), result);
        addArg("-ddx", node.getDdx(), result);
        addArg("-log", node.getLog(), result);

        if (node.isLogBroadcast())
        {
            result.add("-log-broadcast");
        }

        if (node.isDebug())
        {
            result.add("-debug");
        }

        // lastArg always comes after all options, so the tnode command line ends with it.
        result.add(lastArg);
    }

    /**
     * Adds the specified argument to the arguments list if its value is not null.
     *
     * @param parameterName the name of the argument that will be added
     * @param parameterValue the value of the argument that will be added
     * @param result the list that will be filled with the arguments
     */
    static void addArg(String parameterName, String parameterValue, List<String>result)
    {
        // A null option is omitted entirely, so no flag is passed without its value.
        if (parameterValue != null)
        {
            result.add(parameterName);
            result.add(parameterValue);
        }
    }

    /**
     * Starts the process specified with the command args argument as a child of this process.
     *
     * @param commandArgs the start process arguments
     *
     * @return the new process object
     *
     * @throws Exception if starting the process fails to complete
     */
    public static Process startProcessAsChild(String[] commandArgs) throws Exception
    {
        return startProcessAsChild(commandArgs, null);
    }

    /**
     * Starts the process specified with the command args argument as a child of this process.
     *
     * @param commandArgs the start process arguments
     * @param error receives the exception describing the failure if the process reports an error; may be null
     *
     * @return the new process object
     *
     * @throws Exception if starting the process fails to complete
     */
    public static Process startProcessAsChild(String[] commandArgs, Pair<Exception, Exception> error) throws Exception
    {
        // Null environment and directory mean the child inherits those of this process.
        Process result = Runtime.getRuntime().exec(commandArgs, null, null);

        long time = System.currentTimeMillis();

        InputStream stream = result.getInputStream();

        // Wait up to 2 seconds for output.
        while (stream.available() == 0 && System.currentTimeMillis() - time < 2000)
        {
            sleep(200);
        }

        if (stream.available() != 0)
        {
            // At most BUFFER_SIZE bytes of startup output are drained and discarded.
            stream.read(new byte[BUFFER_SIZE]);

            // With output present, stderr is checked once with no wait and only logged, without
            // throwing.
            checkProcessErrorStream(result, 0, false, error);
        }
        else
        {
            // With no output, stderr is given 1 second, and any data there is treated as a start
            // failure.
            checkProcessErrorStream(result, 1000, true, error);
        }

        return result;
    }

    /**
     * Checks the error stream of the specified process.
     *
     * @param process the process whose error stream will be checked
     * @param waitTimeout the time that the check will wait until the process error stream becomes available
     * @param throwException if set to true the method will throw an exception when the error stream of the
     *                       specified process contains data; in any case the error stream data is logged
     * @param error contains an instance of the Exception thrown while starting the process in case of unsuccessful
     *              process creation
     *
     * @throws Exception if the throwException argument is true and the error stream of the specified process is
     *         available
     */
    private static void checkProcessErrorStream(Process process, long waitTimeout, boolean throwException,
            Pair<Exception, Exception> error) throws Exception
    {
        long time = System.currentTimeMillis();

        InputStream errStream = process.getErrorStream();

        while ((errStream.available() == 0) && (System.currentTimeMillis() - time < waitTimeout))
        {
            sleep(200);
        }

        if (errStream.available() != 0)
        {
            byte[] causeBytes = new byte[BUFFER_SIZE];

            int readBytes = errStream.read(causeBytes);
            // readBytes is used so only the bytes actually read become the message.
            String cause = new String(causeBytes, 0, readBytes);

            if (error != null)
            {
                // The cause is stored in error.first for callers that pass a holder, even when no
                // exception is thrown.
                error.first = new Exception(ERROR_PREFIX, new Exception(cause));
            }

            Trace.logError(Utils.class, ERROR_PREFIX + " Cause: " + cause);

            if (throwException)
            {
                // The stored exception is thrown when present, so the caller gets the same object
                // it holds.
                throw error != null ? error.first : new Exception(ERROR_PREFIX + " Cause: " + cause);
            }
        }
    }

    /**
     * Starts the process specified with the command args argument and waits for it to finish.
     *
     * @param commandArgs the start process arguments
     *
     * @throws Exception if starting the process fails or waiting for it has been interrupted
     */
    public static void startProcessAndWaitForCompletion(String[] commandArgs) throws Exception
    {
        Process result = Runtime.getRuntime().exec(commandArgs, null, null);

        long time = System.currentTimeMillis();

        InputStream stream = result.getInputStream();

        while (stream.available() == 0 && System.currentTimeMillis() - time < 2000)
        {
            sleep(200);
        }

        if (stream.available() != 0)
        {
            // Only one byte is consumed here, which just confirms that the process produced
            // output.
            stream.read();
        }
        else
        {
            time = System.currentTimeMillis();

            InputStream errorStream = result.getErrorStream();

            while ((errorStream.available() == 0) && (System.currentTimeMillis() - time < 1000))
            {
                sleep(200);
            }

            if (errorStream.available() != 0)
            {
                byte[] bytes = new byte[BUFFER_SIZE];

                errorStream.read(bytes);

                Trace.logError(Utils.class, ERROR_PREFIX + " Cause: " + new String(bytes));
            }
        }

        // This blocks until the process exits, with no timeout.
        result.waitFor();
    }

    /**
     * Writes a bat file that starts the specified program in a new window and executes it.
     *
     * @param processName the title of the started window and the name of the bat file
     * @param commandArgs the start process arguments
     *
     * @return the process executing the bat file
     *
     * @throws Exception if writing the bat file or starting the process fails
     */
    static Process startProcessByBat(String processName, String[] commandArgs) throws Exception
    {
        // The quoted first argument of "start" is the window title, so processName is used as that
        // title.
        StringBuilder builder = new StringBuilder("start \"" + processName + "\" ");

        for (String commandArg : commandArgs)
        {
            builder.append(commandArg).append(" ");
        }

        File batFile = new File(processName + ".bat");

        // The bat file is removed when the JVM exits, not once the process finishes.
        batFile.deleteOnExit();

        PrintWriter writer = new PrintWriter(batFile);

        writer.write(builder.toString());

        writer.close();

        // The file is run by name, so it resolves against the current working directory where it
        // was written.
        return Runtime.getRuntime().exec(batFile.getName(), null, null);
    }
}
