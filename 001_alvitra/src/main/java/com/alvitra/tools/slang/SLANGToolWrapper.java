/*
 * Runs the SLANG tool as a child Java process and talks to it over its standard streams, one text
 * command per line. The constructor and setters choose the java binary and the classpath. start()
 * launches WrappedSLANGTool, waits for its startup marker line and registers a shutdown hook that
 * destroys the child. Each request goes to the child's stdin, and the inner StreamReader collects
 * output lines up to the operation-end marker; those lines are then split into an SLResponse.
 * start() must succeed before any request, and close() tears down the reader, process and hook,
 * which any failed liveness probe also triggers.
 */
package com.alvitra.tools.slang;

import com.alvitra.Trace;
import com.alvitra.lib.utils.JVM;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class allows to call SLANG tool from java.
 */
public class SLANGToolWrapper {

  /**
   * Directory holding bin/ with the java binary; when null, start() runs javaExecutable by its
   * bare name.
   */
  private String          javaHome;
  private String          javaExecutable;
  private String          platformLibPath;
  /**
   * Jar file name appended to platformLibPath, used only when no explicit classpath is set.
   */
  private String          slangJar          = "slang.jar";

  /**
   * Explicit classpath; when set it replaces platformLibPath plus slangJar entirely.
   */
  private String          classpath;


  /**
   * Null before start() and after close(), which is how checkSlangProcessStatus tells that the
   * tool is not running.
   */
  private Process         slangProcess;
  private CloseChildThread closeChildThread;
  private StreamReader    slangStreamReader;

  /**
   * Milliseconds start() waits without any new output line before giving up on the startup marker.
   */
  private static final long START_TIMEOUT = 10000;

  public SLANGToolWrapper() {

    // With STROOT set, libraries come from STROOT/platform/lib and the bundled STROOT/platform/jre
    // is preferred. JAVA_HOME replaces it only when that directory does not exist, and if
    // JAVA_HOME is unset the bundled path is kept anyway.
    if (System.getenv("STROOT") != null) {
      platformLibPath = System.getenv("STROOT")+"/platform/lib";

      javaHome = System.getenv("STROOT")+"/platform/jre";
      if (!new File(javaHome).exists()) {
        if (System.getenv("JAVA_HOME") != null) {
          javaHome = System.getenv("JAVA_HOME");
        }
      }
    }
    else {
      if (System.getenv("JAVA_HOME") != null) {
        javaHome = System.getenv("JAVA_HOME");
      }
    }

    if (JVM.isWindowsOS()) {
      javaExecutable = "java.exe";
    }
    else {
      javaExecutable = "java";
    }
  }

  public void start() throws IOException {
    // Closing first means a second start() discards any child launched earlier instead of leaving
    // it running.
    close();

    if (platformLibPath == null && classpath == null) {
      throw new IOException("Platform lib path and classpath do not set. Set STROOT variable or set path/classpath directly.");
    }
    if (slangJar == null) {
      throw new IOException("SLANG jar does not set.");
    }

    String javaCommand = javaExecutable;
    if (javaHome != null) {
      javaCommand = javaHome+"/bin/"+javaExecutable;
    }

    // Example: with classpath null and STROOT=/opt/st, cp becomes /opt/st/platform/lib/slang.jar.
    String cp = classpath;
    if (cp == null) {
      cp = platformLibPath+"/"+slangJar;
    }
    List<String> command = new ArrayList<>(Arrays.asList(javaCommand, "-cp", cp));

    // Open internal JDK packages to the child process on newer JVMs
    if (JVM.is14()) {
      command.addAll(Arrays.asList(
          "--add-opens=java.base/jdk.internal.loader=ALL-UNNAMED",
          "--add-opens=java.base/sun.net.www=ALL-UNNAMED",
          "--add-opens=java.base/sun.security.util=ALL-UNNAMED",
          "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED",
          "--add-opens=java.base/jdk.internal.ref=ALL-UNNAMED",
          "--add-opens=java.xml/com.sun.org.apache.xerces.internal.jaxp.datatype=ALL-UNNAMED",
          "--add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED",
          "--add-opens=java.base/sun.security.provider=ALL-UNNAMED",
          "--add-opens=java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
          "--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED",
          "--add-opens=java.base/sun.security.action=ALL-UNNAMED",
          "--add-opens=java.base/sun.security.pkcs=ALL-UNNAMED",
          "--add-opens=java.base/jdk.internal.reflect=ALL-UNNAMED",
          "--add-opens=java.base/jdk.internal.access=ALL-UNNAMED",
          "--add-opens=java.base/java.util=ALL-UNNAMED",
          "--add-opens=java.base/java.text=ALL-UNNAMED",
          "--add-opens=java.desktop/java.awt.font=ALL-UNNAMED",
          "--add-opens=java.base/java.net=ALL-UNNAMED",
          "--add-opens=java.base/java.lang=ALL-UNNAMED",
          "--add-opens=java.base/sun.security.rsa=ALL-UNNAMED",
          "--add-opens=java.base/sun.nio.cs=ALL-UNNAMED"
      ));
    }
    // The class name comes after all JVM options, so the child runs WrappedSLANGTool as its main
    // class.
    command.add(WrappedSLANGTool.class.getName());

    Trace.logDebug(this, "Launching SLANG tool with command '" + command.stream().map(s -> s + " ").collect(Collectors.joining()) + "'...");
    // Stderr is merged into stdout, so error text from the child shows up in the same reader and
    // lands in lastBuffer.
    slangProcess = new ProcessBuilder(command).redirectErrorStream(true).start();

    try {
      slangStreamReader = new StreamReader();
      // Output lines printed before the marker are kept in lastBuffer and logged if startup fails.
      // NO_DELIMITER comes back when 10 seconds pass without a new line.
      if (slangStreamReader.read(START_TIMEOUT) != WrappedSLANGTool.StreamDelimiter.SLANG_STARTED) {
        throw new IOException("Startup signal was not received from SLANG tool.");
      }
    } catch (IOException exception) {
      Trace.logError(this, "Starting SLANG tool failed (exception : " + exception.toString() +
                         ", output: " + slangStreamReader.getLastBuffer().toString() + ").");
      // close() runs before the rethrow, so a failed start leaves no child process or reader
      // behind.
      close();
      throw exception;
    }

    checkSlangProcessStatus();

    // The hook is added only after a successful start, and close() removes it again, so hooks do
    // not pile up across restarts.
    closeChildThread = new CloseChildThread();
    Runtime.getRuntime().addShutdownHook(closeChildThread);
  }

  /**
   * Reports liveness by attempting the probe write. A failed probe also closes this wrapper, so
   * after a false result start() is needed again.
   */
  public boolean isRunning() {
    try {
      checkSlangProcessStatus();
    }
    catch (IOException ex) {
      return false;
    }
    return true;
  }

  /**
   * "exit" is sent first so the tool can end on its own; errors are ignored because close()
   * destroys the process either way.
   */
  public void stop() {
    try {
      slangRequest("exit");
    } catch (IOException exception) {
      //Process or sl tool was not running
    }
    close();
  }


  /**
   * User and password are wrapped in single quotes in the command line; the URL is passed as is.
   */
  public SLResponse connect(String url, String user, String password) throws IOException {
    return slangRequest("connect "+url+" '"+user+"' '"+password+"'");
  }

  public SLResponse disconnect() throws IOException {
    return slangRequest("disconnect");
  }

  public SLResponse setReplyTimeout(long timeout) throws IOException {
    return slangRequest("set reply timeout "+timeout);
  }

  public SLResponse getReplyTimeout() throws IOException {
    return slangRequest("get reply timeout");
  }

  /**
   * Sends one command line and blocks until the child prints the operation-end marker. read() here
   * has no timeout, so it waits as long as the child stays alive, since each poll runs the
   * liveness probe.
   */
  public SLResponse slangRequest(String request) throws IOException {
    checkSlangProcessStatus();
    // Unread output from earlier commands is dropped and the buffer reset, so the response holds
    // only lines printed for this command.
    slangStreamReader.skipAll();
    slangStreamReader.resetLastBuffer();

    request += "\n";
    slangProcess.getOutputStream().write(request.getBytes());
    slangProcess.getOutputStream().flush();

    if (slangStreamReader.read() != WrappedSLANGTool.StreamDelimiter.SLANG_OPERATION_STARTED) {
      throw new IOException("Operation start signal was not received.");
    }

    // Lines before the end marker accumulate in lastBuffer, which convertToSLResponse then parses.
    if (slangStreamReader.read() != WrappedSLANGTool.StreamDelimiter.SLANG_OPERATION_ENDED) {
      throw new IOException("Operation end signal was not received. Output: "+slangStreamReader.getLastBuffer().toString());
    }

    return convertToSLResponse(slangStreamReader.getLastBuffer());
  }

  /**
   * Picks the earliest of three error markers in the output and returns the text from there on as
   * the message; the second SLResponse argument is true only when no marker was found. Example:
   * "a\nb\nERROR: x\n" gives position 3, so the message is "\nERROR: x\n" with false. With no
   * marker, the whole buffer comes back with true.
   */
  private SLResponse convertToSLResponse(StringBuilder buffer) {
    int pos1 = buffer.indexOf("\nERROR: ");
    int pos2 = buffer.indexOf(ParsingException.INVALID_OPERATION_SYNTAX);
    int pos = getMinPos(pos1, pos2);

    pos2 = buffer.indexOf("Syntax Error: ");
    pos = getMinPos(pos, pos2);

    String message = buffer.substring(pos == -1 ? 0 : pos);
    return new SLResponse(message, pos == -1);
  }

  /**
   * Earliest of two indexOf results, where -1 means not found: (-1, 7) gives 7, (12, 5) gives 5
   * and (-1, -1) stays -1.
   */
  private int getMinPos(int pos1, int pos2) {
    if (pos1 == -1) {
      return pos2;
    }

    if (pos2 == -1) {
      return pos1;
    }

    return Math.min(pos1, pos2);
  }

  /**
   * Releases the reader, then the process (destroyed and awaited), then the shutdown hook. Each
   * step checks for null, so calling it again or before start() does nothing more.
   */
  protected void close() {
    if (slangStreamReader != null) {
      try {
        slangStreamReader.close();
      } catch (IOException exception) {
        Trace.logError(this, "Failed to close slang stream reader. Cause: "+exception.toString());
      }
    }

    if (slangProcess != null) {
      try {
        slangProcess.destroy();
        // waitFor blocks until the child has exited. If it is interrupted, the error is logged and
        // the finally block still clears the reference.
        slangProcess.waitFor();
      } catch (InterruptedException exception) {
        Trace.logError(this, "Failed to destroy slang process. Cause: "+exception.toString());
      } finally {
        slangProcess = null;
      }
    }

    if (closeChildThread != null) {
      Runtime.getRuntime().removeShutdownHook(closeChildThread);
      closeChildThread = null;
    }
  }

  /**
   * Checks liveness by writing a dummy command line to the child's stdin. A failed write means the
   * pipe is broken, and then the last output is logged, everything is closed and a generic
   * IOException is thrown.
   */
  private void checkSlangProcessStatus() throws IOException {
    if (slangProcess == null) {
      throw new IOException("Slang tool process is not running.");
    }

    try {
      slangProcess.getOutputStream().write("__FAKE_CHECK_STATUS_OPERATION__".getBytes());
      slangProcess.getOutputStream().write("\n".getBytes());
      slangProcess.getOutputStream().flush();

    } catch (IOException exception) {
      Trace.logError(this, "SLANG tool check status failed. Cause: "+exception.getMessage());
      Trace.logError(this, "Last output: "+slangStreamReader.getLastBuffer().toString());
      close();
      throw new IOException("SLANG tool process is not running.");
    }
  }

  /**
   * Line reader over the child's merged output; lastBuffer gathers every non-marker line since the
   * last reset.
   */
  private class StreamReader {
    private BufferedReader inputReader;
    private StringBuilder  lastBuffer;

    StreamReader() {
      resetLastBuffer();
      inputReader = new BufferedReader(new InputStreamReader(slangProcess.getInputStream()));
    }

    void resetLastBuffer() {
      lastBuffer = new StringBuilder();
    }

    StringBuilder getLastBuffer() {
      return lastBuffer;
    }

    void close() throws IOException {
      inputReader.close();
    }

    /**
     * Discards characters already available, in chunks of up to 1000, until ready() reports
     * nothing left.
     */
    void skipAll() throws IOException{
      while (inputReader.ready()) {
        inputReader.skip(1000);
      }
    }

    WrappedSLANGTool.StreamDelimiter read() throws IOException{
      return read(-1);
    }

    /**
     * Reads lines until one parses as a marker and returns that marker; ordinary lines are
     * appended to lastBuffer. The timeout restarts for each line, so it bounds the silence between
     * lines, not the whole call, and -1 waits indefinitely. On timeout NO_DELIMITER is returned.
     */
    WrappedSLANGTool.StreamDelimiter read(long timeout) throws IOException{
      long startTime;
      WrappedSLANGTool.StreamDelimiter delimiter = WrappedSLANGTool.StreamDelimiter.NO_DELIMITER;

      if (timeout == -1) {
        timeout = Long.MAX_VALUE;
      }
      while (true) {
        startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout && !inputReader.ready()) {
          // Probing every 200 ms makes a dead child surface as an IOException instead of an
          // endless wait.
          checkSlangProcessStatus();
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {}
        }

        if (!inputReader.ready()) {
          break;
        }
        String newLine = inputReader.readLine();
        delimiter = WrappedSLANGTool.StreamDelimiter.parse(newLine);
        if (delimiter != WrappedSLANGTool.StreamDelimiter.NO_DELIMITER) {
          break;
        }

        lastBuffer.append(newLine).append("\n");
      }
      return delimiter;
    }
  }

  /**
   * Shutdown hook that destroys the child if the JVM exits while the child is still referenced.
   */
  private class CloseChildThread extends Thread {
    public void run() {
      if (slangProcess != null) {
        slangProcess.destroy();
      }
    }
  }

  /**
   * Setters take effect only at the next start(); a running process keeps the command it was
   * launched with.
   */
  public String getJavaHome() {
    return javaHome;
  }

  public void setJavaHome(String javaHome) {
    this.javaHome = javaHome;
  }

  public String getJavaExecutable() {
    return javaExecutable;
  }

  public void setJavaExecutable(String javaExecutable) {
    this.javaExecutable = javaExecutable;
  }

  public String getPlatformLibPath() {
    return platformLibPath;
  }

  public void setPlatformLibPath(String platformLibPath) {
    this.platformLibPath = platformLibPath;
  }

  public String getSlangJar() {
    return slangJar;
  }

  public void setSlangJar(String slangJar) {
    this.slangJar = slangJar;
  }

  public String getClasspath() {
    return classpath;
  }

  public void setClasspath(String classpath) {
    this.classpath = classpath;
  }

}
