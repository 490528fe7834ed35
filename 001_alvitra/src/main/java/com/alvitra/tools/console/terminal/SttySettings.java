package com.alvitra.tools.console.terminal;

import com.alvitra.Trace;

import java.io.IOException;

/**
 * Terminal settings of a UNIX-like terminal, applied and read through the {@code stty} utility
 * run by a shell on the terminal device. {@code init} saves the current settings and switches the
 * terminal to non-canonical mode without echo (keys are read one by one, Enter as CR),
 * {@code restore} brings back the saved settings.
 */
public class SttySettings
{
  /** stty arguments applied by init */
  private static final String TERMINAL_MODE = "-icanon min 1 -icrnl -echo";

  private String shCommand = null;
  private String tty = null;
  private String savedSettings = null;

  /**
   * Constructor.
   *
   * @param withDefaults if true, the shell is "sh" and the device the controlling terminal
   *                     "/dev/tty", unless set otherwise; if false (as for Cygwin), both must be set
   */
  public SttySettings(boolean withDefaults)
  {
    if (withDefaults)
    {
      shCommand = "sh";
      tty = "/dev/tty";
    }
  }

  public void setSHCommand(String shCommand)
  {
    this.shCommand = shCommand;
  }

  public void setTty(String tty)
  {
    this.tty = tty;
  }

  /**
   * Saves the current terminal settings and applies the console mode.
   */
  public void init() throws Exception
  {
    savedSettings = stty("-g").trim();
    stty(TERMINAL_MODE);
  }

  /**
   * Restores the settings saved by init.
   */
  public void restore() throws Exception
  {
    if (savedSettings != null)
    {
      stty(savedSettings);
      savedSettings = null;
    }
  }

  /**
   * Returns a numeric terminal property (such as the number of rows) as printed by "stty -a",
   * either "name value" or "value name"; -1 if the property is not found or can't be read.
   *
   * @param name the property name
   */
  public int getProperty(String name)
  {
    try
    {
      for (String setting : stty("-a").split("[;\n]"))
      {
        String[] words = setting.trim().split("\\s+");
        if (words.length == 2)
        {
          if (words[0].equals(name) && words[1].matches("\\d+"))
          {
            return Integer.parseInt(words[1]);
          }
          if (words[1].equals(name) && words[0].matches("\\d+"))
          {
            return Integer.parseInt(words[0]);
          }
        }
      }
    }
    catch (Exception e)
    {
      Trace.logException(this, e, false);
      Trace.logError(this, "Reading stty property '" + name + "' failed.");
    }
    return -1;
  }

  /**
   * Runs stty with the given arguments on the terminal device and returns its output.
   */
  private String stty(String args) throws IOException, InterruptedException
  {
    if (shCommand == null || tty == null)
    {
      throw new IOException("Shell command or tty for stty not specified.");
    }
    Process process = new ProcessBuilder(shCommand, "-c", "stty " + args + " < " + tty).start();
    String output = new String(process.getInputStream().readAllBytes());
    String error = new String(process.getErrorStream().readAllBytes());
    int exitCode = process.waitFor();
    if (exitCode != 0)
    {
      throw new IOException("stty " + args + " failed with exit code " + exitCode + ": " + error.trim());
    }
    return output;
  }
}
