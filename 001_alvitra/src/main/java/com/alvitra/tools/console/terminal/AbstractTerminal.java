package com.alvitra.tools.console.terminal;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Abstract implementation of {@code Terminal} interface. Implements common
 * methods used by system-specific implementations, leaving only the set of
 * keys and ANSI or VT100 escape sequences to be put in concrete implementation
 * classes. Introduces interruptable read methods by means of
 * {@code NonBlockingReader} implementation (a decorator over the read methods
 * provided by concrete OS-specific implementations).
 *
 */
abstract class AbstractTerminal implements Terminal
{
  private NonBlockingReader nonBlockingReader = null;

  /**
   * Constructor.
   *
   * @param interruptable if true, the non-interruptable (blocking) read methods will be converted
   *                      to non-blocking by putting them in a separate thread (running NonBlockingReader)
   */
  AbstractTerminal(boolean interruptable)
  {
    if (interruptable)
    {
      // creating polling thread
      nonBlockingReader = new NonBlockingReader();
    }
  }

  public void init() throws Exception
  {};
  public void destroy()
  {};

  @Override
  public void setEncoding(Charset charset) throws UnsupportedEncodingException
  {
    // default implementation does nothing
  }

  @Override
  public InputCharacter read() {
    int code = readByte();
    return convertByte(code);
  }

  protected InputCharacter convertByte(int code)
  {
    try
    {
      return convertByteInterruptable(code, false);
    }
    catch (ReadInterruptedException e) { /* this block will never be executed */ }
    return null;
  }

  protected abstract InputCharacter convertByteInterruptable(int code, boolean interruptable)
      throws ReadInterruptedException;

  @Override
  public InputCharacter readInterruptable() throws ReadInterruptedException {
    return readInterruptable(0);
  }

  @Override
  public InputCharacter readInterruptable(long timeout)
      throws ReadInterruptedException
  {
    if (nonBlockingReader != null)
    {
      return convertByteInterruptable(nonBlockingReader.readByteInterruptable(timeout), true);
    }
    else
    {
      return convertByte(readByte());
    }
  }

  @Override
  public int readByteInterruptable() throws ReadInterruptedException {
    return readByteInterruptable(0);
  }

  @Override
  public int readByteInterruptable(int timeout) throws ReadInterruptedException {
    int code;
    if (nonBlockingReader != null)
    {
      code = nonBlockingReader.readByteInterruptable(timeout);
    }
    else
    {
      code = readByte();
    }
    return code;
  }

  @Override
  public void interrupt() {
    if (nonBlockingReader != null)
    {
      nonBlockingReader.interrupt();
    }
  }

  /**
   * Utility class to achieve non-blocking reading from stdin.
   * NonBlockingReader utilises a separate thread for reading,
   * and fetches readed character in non-blocking manner.
   */
  class NonBlockingReader implements Runnable {
    private final Object mutex = new Object();
    private int lastCharacter = -1;
    private boolean lastCharacterSet = false;
    private boolean needToRead = false;
    private boolean interrupted = false;
    private boolean stopped = false;

    NonBlockingReader()
    {
      Thread t = new Thread(this);
      t.setName("NonBlockingReaderThread");
      t.setDaemon(true);
      t.start();
    }

    synchronized int readByteInterruptable() throws ReadInterruptedException {
      return readByteInterruptable(0);
    }

    synchronized int readByteInterruptable(long timeout) throws ReadInterruptedException {
      if (stopped)
      {
        throw new ReadInterruptedException("NonBlockingReader thread is not running.");
      }

      synchronized (mutex)
      {
        interrupted = false;
      }

      synchronized (mutex)
      {
        if (!lastCharacterSet)
        {
          needToRead = true;
          mutex.notify();
        }
      }

      int c;
      long startTime = System.currentTimeMillis();
      while (!interrupted && (timeout <= 0 ||
          (timeout > 0 && System.currentTimeMillis() - startTime <= timeout)))
      {
        synchronized (mutex)
        {
          if (!lastCharacterSet)
          {
            try
            {
              if (timeout <= 0)
              {
                mutex.wait(500);
              }
              else
              {
                long t = timeout - (System.currentTimeMillis() - startTime);
                if (t > 0)
                {
                  mutex.wait(t);
                }
              }
            } catch (InterruptedException e) { /* timeout expired */ }
          }
          else
          {
            c = lastCharacter;
            lastCharacter = -1;
            lastCharacterSet = false;
            mutex.notify();
            return c;
          }
        }
      }

      synchronized (mutex)
      {
        mutex.notify();
      }
      if (interrupted)
      {
        throw new ReadInterruptedException( "Read has been interrupted.");
      }
      else
      {
        return -1;
      }
    }

    void interrupt()
    {
      synchronized (mutex)
      {
        interrupted = true;
        mutex.notify();
      }
    }

    public void stop()
    {
      synchronized (mutex)
      {
        stopped = true;
        mutex.notify();
      }
    }

    public void run()
    {
      // starts readin characters from System.in into lastCharacter and notifies readers
      while (!stopped)
      {

        // waiting for read request
        while (!needToRead && !stopped)
        {
          synchronized (mutex)
          {
            if (!needToRead && !stopped)
            {
              try
              {
                mutex.wait();
              }
              catch (InterruptedException e) { /* ignore this exception */ }
            }
          }
        }

        if (stopped) break;

        // performing actual (blocking) read
        int c = readByte();
        // shared memory pattern: a fetch -> until read from must be set -> it is set back to unset
        synchronized (mutex)
        {
          lastCharacter = c;
          lastCharacterSet = true;
          needToRead = false;
          mutex.notify();
        }

        // waiting until the read character is fetched
        while (lastCharacterSet && !stopped)
        {
          synchronized (mutex)
          {
            if (lastCharacterSet && !stopped)
            {
              try
              {
                mutex.wait();
              }
              catch (InterruptedException e) { /* ignore */ }
            }
          }
        }

      }
    }
  }

}
