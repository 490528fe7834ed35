/*
 * Launches the stplotter jar as a child Java process, sends it plot data as one JSON line at a
 * time on stdin, and reads its text replies back. start() builds the command from javaHome and the
 * jar path, checks that the jar exists and registers a shutdown hook that destroys the child.
 * write() serializes PlotData to compact JSON. The public StreamReader returns output lines, gives
 * null at the end of a plot or on timeout, and throws an IOException when the plotter reports an
 * exception. stop() destroys the process and removes the hook.
 */
package com.alvitra.tools.slang;

import com.alvitra.Trace;
import com.alvitra.lib.utils.JVM;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.tools.slang.plot.PlotData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This class allows to call STPLotter from java.
 */
public class STPlotterRunner {

  private String          javaHome;
  private String          javaExecutable;
  private String          platformLibPath;
  private String          stplotterJar          = "stplotter.jar";

  private String          classpath;


  private Process         process;
  private CloseChildThread closeChildThread;
  private StreamReader    processStreamReader;


  /**
   * JAVA_HOME is used directly here; no bundled JRE under STROOT is tried.
   */
  public STPlotterRunner() {

    if (System.getenv("STROOT") != null) {
      platformLibPath = System.getenv("STROOT")+"/platform/lib";
    }

    if (System.getenv("JAVA_HOME") != null) {
      javaHome = System.getenv("JAVA_HOME");
    }

    if (JVM.isWindowsOS()) {
      javaExecutable = "java.exe";
    }
    else {
      javaExecutable = "java";
    }

  }

  public void start() throws IOException {

    if (platformLibPath == null && classpath == null) {
      throw new IOException("Platform lib path and classpath does not set. Set STROOT variable or set path/classpath directly.");
    }
    if (stplotterJar == null) {
      throw new IOException("Slang jar doesn't set.");
    }

    String javaCommand = javaExecutable;
    if (javaHome != null) {
      javaCommand = javaHome+"/bin/"+javaExecutable;
    }

    String cp = classpath;
    if (cp == null) {
      cp = platformLibPath+"/"+stplotterJar;
    }

    // The classpath value is treated as one file path and run with -jar, so it must name a single
    // existing jar.
    Path path = Paths.get(cp);
    if (!Files.exists(path)) {
      throw new IOException("stplotter.jar not found.");
    }
    String[] command = new String[]{javaCommand, "-jar", cp};

    Trace.logDebug(this, "Launching stplotter with command '"+javaCommand+" -jar "+cp+"'...");
    // No startup handshake is awaited; the reader is created right away over the merged stdout and
    // stderr.
    process = new ProcessBuilder(command).redirectErrorStream(true).start();

    processStreamReader = new StreamReader();

    closeChildThread = new CloseChildThread();
    Runtime.getRuntime().addShutdownHook(closeChildThread);
  }

  public void stop() {
    close();
  }

  /**
   * Destroys and awaits the child, clears the reference even if interrupted, then removes the
   * shutdown hook. Each step checks for null, so repeated calls do nothing more.
   */
  protected void close() {
    if (process != null) {
      try {
        process.destroy();
        process.waitFor();
      } catch (InterruptedException exception) {
        Trace.logError(this, "Destroying SLANG process failed. Cause: "+exception.toString());
      } finally {
        process = null;
      }
    }

    if (closeChildThread != null) {
      Runtime.getRuntime().removeShutdownHook(closeChildThread);
      closeChildThread = null;
    }
  }

  /**
   * Pretty printing is off, so the serialized data fills exactly one newline-terminated line.
   */
  public void write(PlotData data) throws IOException, SerializerException {

    String json = JSONSerializer.builder()
        .setName("Plotter")
        .setJsonNotationLevel(JsonNotationLevel.NONE)
        .setJsonNotation(JsonNotation.TYPE)
        .setAliasManager(new ObjectMediationAliasManager())
        .build()
        .withPrettyPrint(false)
        .serialize(data);

    process.getOutputStream().write(json.getBytes());
    process.getOutputStream().write("\n".getBytes());
    process.getOutputStream().flush();
  }

  public StreamReader getStreamReader() {
    return processStreamReader;
  }

  public class StreamReader {
    private BufferedReader inputReader;

    StreamReader() {
      inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    void close() throws IOException {
      inputReader.close();
    }

    void skipAll() throws IOException{
      while (inputReader.ready()) {
        inputReader.skip(1000);
      }
    }

    /**
     * Returns the next meaningful output line and skips lines starting with "SLF4J:". A timeout of
     * -1 means 20000 ms, restarted for each line. Returns null when nothing arrives in time or
     * when the "Plotter: displayed.." line is read. The raw null from readLine is returned at end
     * of stream.
     */
    public String readLine(long timeout) throws IOException{
      if (timeout == -1) {
        timeout = 20000;
      }

      String line;
      long startTime;
      while (true) {
        startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout && !inputReader.ready()) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {}
        }

        if (!inputReader.ready()) {
          return null;
        }
        line = inputReader.readLine();

        // The lines that follow are gathered by recursive calls with a 1000 ms timeout until one
        // returns null, and they become the exception message. Example: "Plotter: exception:",
        // then "bad axis", then silence gives the message "bad axis\n".
        if ("Plotter: exception:".equals(line)) {
          StringBuilder builder = new StringBuilder();
          while ((line = readLine(1000)) != null) {
            builder.append(line).append("\n");
          }
          throw new IOException(builder.toString());
        }
        else if ("Plotter: displayed..".equals(line)) {
          return null;
        }
        else if (line == null || !line.startsWith("SLF4J:")) {
          break;
        }
      }

      return line;
    }
  }

  /**
   * Shutdown hook that destroys the child if the JVM exits while the child is still referenced.
   */
  private class CloseChildThread extends Thread {
    public void run() {
      if (process != null) {
        process.destroy();
      }
    }
  }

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

  /**
   * These accessors read and write stplotterJar, the jar name used when no classpath is set.
   */
  public String getSlangJar() {
    return stplotterJar;
  }

  public void setSlangJar(String slangJar) {
    this.stplotterJar = slangJar;
  }

  public String getClasspath() {
    return classpath;
  }

  public void setClasspath(String classpath) {
    this.classpath = classpath;
  }

}
