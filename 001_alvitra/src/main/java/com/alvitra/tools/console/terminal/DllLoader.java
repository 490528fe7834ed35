package com.alvitra.tools.console.terminal;

import com.alvitra.lib.utils.FileIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for loading native libraries (DLL files), either by name,
 * from a file or bundled in the JAR archive.
 *
 */
public class DllLoader
{

  /**
   * Loads the library by the provided name, searching it among
   * the namespaces known to JVM.
   *
   * @param libname the name of library to be loadded
   * @throws DllLoaderException if there was a problem loading the library
   */
  public static void loadLibrary(String libname)
      throws DllLoaderException
  {
    try
    {
      System.loadLibrary(libname);
    }
    catch (Error | Exception ex)
    {
      throw new DllLoaderException("Loading library '"+libname+"' failed.", ex);
    }
  }

  /**
   * Searches the provided library file and loads it into memory.
   * Better to provide absolute names to avoid errors.
   * @param filename the name of the file to be loaded
   * @throws DllLoaderException if there was no such library
   */
  public static void load(String filename) throws DllLoaderException
  {
    try
    {
      System.load((new File(filename)).getAbsolutePath());
    }
    catch (Error | Exception ex)
    {
      throw new DllLoaderException("Loading library '" + filename + "' failed.", ex);
    }
  }

  /**
   * Loads DLL files from JAR archive.
   * The library is extracted into the directory returned by {@link #getPathForDLL()}
   * and loaded from there.
   *
   * @param filename the name of the file
   * @throws DllLoaderException if loading failed
   *
   */
  public static void loadFromJar(String filename) throws DllLoaderException
  {
    // check if bundled library exists
    InputStream in = DllLoader.class.getResourceAsStream(filename);
    if (in == null)
    {
      throw new DllLoaderException("Loading library '" + filename + "' failed. Cause: library not found.");
    }

    try
    {
      String dllFileName = new File(filename).getName();
      // we always extract into TEMP, TMP or the working directory
      String dllPath = getPathForDLL() + "/" + dllFileName;
      File dllFile = new File(dllPath);

      // replace with newer version of dll if possible
      if (dllFile.exists())
      {
        dllFile.delete();
      }

      // create the file and store dll
      if (!dllFile.exists())
      {

        //extract the dll from the jar
        OutputStream out = new FileOutputStream(dllFile);
        FileIOUtils.copy(in, out);

        // close and flush outputStreams
        out.close();
        in.close();
      }

      // load the extracted dll
      load(dllFile.getAbsolutePath());
    }
    catch (Error | Exception ex)
    {
      throw new DllLoaderException("Loading library '" + filename + "' failed.", ex);
    }
  }

  /**
   * Returns path where the DLL file needs to be located.
   *
   * @return the implicitely defined path for DLL file storage
   */
  public static String getPathForDLL()
  {
    // we always extract dll into TMP, TEMP or the JVM work path
    String path = System.getenv("TMP");
    if (path == null)
    {
      path = System.getenv("TEMP");
    }
    if (path == null)
    {
      path = ".";
    }
    return path;
  }

}
