/*
 * Implements the terminal for UNIX-like systems on top of the abstract terminal's non-blocking
 * reader, reading raw bytes from System.in and writing ANSI control sequences to System.out.
 * Callers must call init() before reading or printing, because init() applies the stty settings,
 * builds the escape-sequence prefix tree and creates the wrapped input and print streams.
 * convertByteInterruptable turns each first byte into an InputCharacter: printable ASCII, a
 * special key found by walking the prefix tree after ESC, a decoded UTF-8 character, or a control
 * key. The inner coloured stream maps Color flag bits to numeric SGR codes and resets the colours
 * after every print.
 */
package com.alvitra.tools.console.terminal;

import com.alvitra.slex.lang.PrefixTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Terminal implementation for UNIX-like OS, based on ANSI escape codes.
 *
 */
public class LinuxTerminal extends AbstractTerminal
{
  /**
   * Null until init(); reads through readByte() directly, so it bypasses the non-blocking reader
   * thread.
   */
  private InputStream in;
  private PrintStream out;
  /**
   * May stay null until init(), which then creates default settings; destroy() restores whatever
   * instance is held here.
   */
  SttySettings sttySettings = null;

  /**
   * Built by initKeysMap() during init(); convertByteInterruptable dereferences it, so reading
   * keys before init() fails.
   */
  private PrefixTree<Keys> keysMap;

  /**
   * Constructor.
   * Default {@code SttySettings} are created when the terminal is initialised.
   */
  public LinuxTerminal()
  {
    this(null);
  }

  /**
   * Constructor.
   * The provided {@code SttySettings} are applied when the terminal is initialised
   * and restored when it is destroyed.
   *
   * @param sttySettings the SttySettings class instance providing definition of stty
   *                     properties to be submitted to stty utility
   */
  public LinuxTerminal(SttySettings sttySettings)
  {
    // Passing true starts the NonBlockingReader thread, which the ESC and UTF-8 branches use for
    // their 10 ms follow-up reads.
    super(true);
    this.sttySettings = sttySettings;
  }

  @Override
  public void init() throws Exception
  {
    if (sttySettings == null)
    {
      sttySettings = new SttySettings(true);
    }
    // The settings are applied before any stream exists, so the first byte read already sees the
    // configured stty mode.
    sttySettings.init();
    initKeysMap();
    in = new InputStream()
    {
      @Override
        public int read() throws IOException
      {
        return readByte();
      }
    };

    // getPrintStream(Color) wraps this stream, so coloured streams can only be created after
    // init().
    out = new PrintStreamWithInPlacePrint(System.out, this);
  }

  @Override
  public void destroy()
  {
    // Errors are printed rather than thrown; with the default constructor and no init(), the null
    // settings fail here and are only printed.
    try
    {
      // returning to the origins
      sttySettings.restore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected void initKeysMap()
  {
    keysMap = new PrefixTree<>(true);
    keysMap.setIgnoreMultilineComments(false);
    keysMap.setIgnoreOneLineComments(false);

    keysMap.add("", Keys.ALT_UP);
    keysMap.add("", Keys.ALT_DOWN);
    keysMap.add("", Keys.UP);
    keysMap.add("", Keys.DOWN);
    keysMap.add("", Keys.RIGHT);
    keysMap.add("", Keys.LEFT);
    keysMap.add("", Keys.CTRL_UP);
    keysMap.add("", Keys.CTRL_DOWN);
    keysMap.add("", Keys.CTRL_RIGHT);
    keysMap.add("", Keys.CTRL_LEFT);
    keysMap.add("", Keys.PAGEUP);
    keysMap.add("", Keys.PAGEDOWN);
    keysMap.add("", Keys.HOME);
    keysMap.add("", Keys.END);
    keysMap.add("", Keys.CTRL_PAGEUP);
    keysMap.add("", Keys.CTRL_PAGEDOWN);
    keysMap.add("", Keys.CTRL_HOME);
    keysMap.add("", Keys.CTRL_END);
    keysMap.add("", Keys.DEL); // Linux DELETE
    keysMap.add("", Keys.INSERT); // Linux INSERT
  }

  @Override
  protected InputCharacter convertByteInterruptable(int code, boolean interruptable)
      throws ReadInterruptedException
  {
    // -1 means end of stream, a read error or an expired timeout, and produces no character at
    // all.
    if (code == -1) return null;

    // Processing printable ASCII keys
    if (code >= 32 && code < 127 || code == 13)
    {
      // printable ascii characters
      return new InputCharacter(code);
    }

    // processing special characters
    Keys key = Keys.UNKNOWN;
    if (code == 27)
    {
      // this is a sequence of chars representing a special key
      int bytesRead = 0;
      // The walk starts at the node returned for the escape prefix and follows one tree edge per
      // further byte until it reaches a data node or finds no matching child.
      PrefixTree.Node<Keys> node = keysMap.lookupNode("");
      while (node != null && !node.isDataNode())
      {
        if (interruptable)
        {
          // A 10 ms timeout lets a lone ESC press end the walk when no further byte arrives; the
          // blocking branch below waits for the next byte instead.
          code = readByteInterruptable(10);
        }
        else
        {
          code = readByte();
        }
        if (code == -1) break;
        bytesRead++;

        node = node.lookupChild((char) code, true);
      }

      // With no follow-up byte the key is a plain ESCAPE; bytes that led nowhere in the tree give
      // UNKNOWN. Every result keeps 27 as its code.
      if (bytesRead > 0)
      {
        if (node != null && node.isDataNode())
        {
          return new InputCharacter(node.getData(), 27);
        }
        else
        {
          return new InputCharacter(Keys.UNKNOWN, 27);
        }
      }
      else
      {
        return new InputCharacter(Keys.ESCAPE, 27);
      }
    }

    // processing UTF-8 character
    if (code > 127)
    {
      int bytesCount = 1;
      // The widest mask is tested first because a 4-byte lead such as 0xF0 also passes the 0xE0
      // and 0xC0 tests. Example: 0xE2 gives 0xE2 & 0xF0 = 0xE0, then matches 0xE0, so 3 bytes are
      // read.
      if ((code & 0xf0) == 0xf0)
      {
        bytesCount = 4;
      }
      else if ((code & 0xe0) == 0xe0)
      {
        bytesCount = 3;
      }
      else if ((code & 0xc0) == 0xc0)
      {
        bytesCount = 2;
      }

      // Continuation bytes 0x80 to 0xBF keep bytesCount 1 and fall through to the switch, which
      // reports them as UNKNOWN with their raw code.
      if (bytesCount > 1)
      {
        byte[] bytes = new byte[bytesCount];
        bytes[0] = (byte) code;

        // reading the remaining bytes of the sequence
        int bytesRead = 1;
        while (bytesRead < bytesCount)
        {
          if (interruptable)
          {
            code = readByteInterruptable(10);
          }
          else
          {
            code = readByte();
          }

          // If the stream ends mid-sequence, the unfilled slots stay zero but the whole array is
          // still decoded.
          if (code == -1) break;
          bytes[bytesRead] = (byte) code;
          bytesRead++;
        }

        String s = new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);

        // Only the first char of the decoded string is wrapped.
        return new InputCharacter(s.charAt(0));
      }
    }

    // Code 13 has already returned as a plain character, so Enter never reaches this switch; any
    // code not listed becomes UNKNOWN with its raw value kept.
    switch (code)
    {
      case 3:
        key = Keys.CTRL_C;
        break;
      case 9:
        key = Keys.TAB;
        break;
      case 11:
        key = Keys.CTRL_K;
        break;
      case 27:
        key = Keys.ESCAPE;
        break;
      case 31:
        key = Keys.CTRL_BACKSPACE;
        break;
      case 127:
        key = Keys.BACKSPACE;
        break;
      default:
        break;
    }


    return new InputCharacter(key, code);
  }



  @Override
  public int readByte()
  {
    try
    {
      return System.in.read();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      // An IOException is reported as -1, the same value as end of stream, so callers cannot tell
      // the two apart.
      return -1;
    }
  }

  @Override
  public InputStream getInputStream()
  {
    return in;
  }

  @Override
  public PrintStream getPrintStream()
  {
    return out;
  }

  public PrintStream getPrintStream(Color color)
  {
    // A new coloured stream is created on every call; it writes through the shared out stream.
    return new ColouredPrintStream(out, color);
  }


  public int getWidth()
  {
    return sttySettings.getProperty("");
  }

  @Override
  public int getHeight()
  {
    return sttySettings.getProperty("");
  }

  @Override
  public void clear()
  {
    printAnsiSequence("");
    // The second sequence carries the current height from getHeight() as its numeric parameter.
    printAnsiSequence(getHeight()+"");
  }

  @Override
  public void back()
  {
    back(1);
  }

  @Override
  public void back(int count)
  {
    for (int i = 0; i < count; i ++)
    {
      out.print("");
    }
  }


  @Override
  public void backspace()
  {
    backspace(1);
  }

  @Override
  public void backspace(int count)
  {
    for (int i = 0; i < count; i ++)
    {
      // Each step writes a space between the two control strings, so the character cell is
      // overwritten by a blank.
      out.print("");
      out.print(" ");
      out.print("");
    }
  }

  @Override
  public void clearforward()
  {
    clearforward(1);
  }

  @Override
  public void clearforward(int count)
  {
    for (int i = 0; i < count; i ++)
    {
      // Writing count spaces overwrites the cells ahead of the cursor and advances it by count.
      out.print(" ");
    }
  }


  @Override
  public void forward(Character c)
  {
    forward(1, c.toString());
  }


  @Override
  public void forward(int count, String forwardString)
  {
    // Prints at most count characters: count 5 with "abc" prints "abc", count 2 prints "ab". A
    // negative count makes substring throw.
    out.print(forwardString.substring(0, count < forwardString.length() ? count : forwardString.length()));
  }

  @Override
  public void setPositionRelative(int dx, int dy)
  {
    // The vertical move is written before the horizontal one; a zero delta writes nothing, and a
    // negative delta is sent as its magnitude.
    if (dy > 0)
    {
      printAnsiSequence(dy+"");
    }
    else if (dy < 0)
    {
      printAnsiSequence(-dy+"");
    }
    if (dx > 0)
    {
      printAnsiSequence(dx+"");
    }
    else if (dx < 0)
    {
      printAnsiSequence(-dx+"");
    }
  }

  @Override
  public boolean isEchoEnabled()
  {
    // Always false, since echo is left to the stty settings and setEchoEnabled does nothing.
    return false;
  }

  @Override
  public void setEchoEnabled(boolean enabled)
  {
    // Echoing is controlled by stty in the UNIX systems.
    // No all-terminal echo control is available.
  }

  private void printAnsiSequence(String sequence)
  {
    // write(int) sends only the low byte of each char, so sequences must be ASCII; the flush
    // pushes each control sequence out at once.
    out.write(27);
    out.write('[');
    for (Character c: sequence.toCharArray())
    {
      out.write(c);
    }
    out.flush();
  }

  private class ColouredPrintStream extends AbstractColouredPrintStream {

    /**
     * Written in the finally blocks after every colour change so the terminal returns to its
     * default colours.
     */
    final static String DEFAULT_FG_COLOR  = "";
    final static String DEFAULT_BG_COLOR  = "";

    /**
     * Null means that side was not set; then neither the colour sequence nor its reset is written.
     */
    String fgColorString = null;
    String bgColorString = null;

    ColouredPrintStream(PrintStream out, Color color)
    {
      super(out, color);
      initColorStrings(color);
    }

    @Override
    protected void onPrint(String s)
    {
      // The finally block resets the colours even if printing throws, so colours never leak into
      // later output.
      try
      {
        // printing colour control characters
        if (fgColorString != null)
        {
          printAnsiSequence(fgColorString);
        }
        if (bgColorString != null)
        {
          printAnsiSequence(bgColorString);
        }
        // adding strikethrough if needed
        super.onPrint(s);
      }
      finally
      {
        // defaulting foreground and background colors set in this class
        if (fgColorString != null)
        {
          printAnsiSequence(DEFAULT_FG_COLOR);
        }
        if (bgColorString != null)
        {
          printAnsiSequence(DEFAULT_BG_COLOR);
        }
      }
    }
    @Override
    protected void onNewLine()
    {
      try
      {
        // printing colour control characters
        if (fgColorString != null)
        {
          printAnsiSequence(fgColorString);
        }
        if (bgColorString != null)
        {
          printAnsiSequence(bgColorString);
        }
        super.onNewLine();
      }
      finally
      {
        // defaulting foreground and background colors set in this class
        if (fgColorString != null)
        {
          printAnsiSequence(DEFAULT_FG_COLOR);
        }
        if (bgColorString != null)
        {
          printAnsiSequence(DEFAULT_BG_COLOR);
        }
      }

    }

    private void initColorStrings(Color color)
    {
      fgColorString = null;
      bgColorString = null;
      if (color == null) return;


      if (color.isForegroundColorSet())
      {
        int ifgColor = color.getForegroundColor();
        int ansiColor = 30;
        // italic, bold or underlined
        String decorators =
            decoratorsString(ifgColor, Color.FOREGROUND_INTENSITY);
        // Decorator bits are read first and then cleared, leaving only the base colour bits for
        // the comparisons below. Example: FOREGROUND_YELLOW | FOREGROUND_INTENSITY = 0x0E becomes
        // 6, which fails the black, red and green tests and matches yellow, giving 33.
        ifgColor = unsetDecorators(ifgColor, Color.FOREGROUND_INTENSITY);

        // one of the basic colours should remain
        if ((ifgColor | Color.FOREGROUND_BLACK) == Color.FOREGROUND_BLACK)
        {
          ansiColor += 0;
        }
        else
          if ((ifgColor | Color.FOREGROUND_RED) == Color.FOREGROUND_RED)
        {
          ansiColor += 1;
        }
        else
          if ((ifgColor | Color.FOREGROUND_GREEN) == Color.FOREGROUND_GREEN)
        {
          ansiColor += 2;
        }
        else
          if ((ifgColor | Color.FOREGROUND_YELLOW) == Color.FOREGROUND_YELLOW)
        {
          ansiColor += 3;
        }
        else
          if ((ifgColor | Color.FOREGROUND_BLUE) == Color.FOREGROUND_BLUE)
        {
          ansiColor += 4;
        }
        else
          if ((ifgColor | Color.FOREGROUND_MAGENTA) == Color.FOREGROUND_MAGENTA)
        {
          ansiColor += 5;
        }
        else
          if ((ifgColor | Color.FOREGROUND_CYAN) == Color.FOREGROUND_CYAN)
        {
          ansiColor += 6;
        }
        else
          if ((ifgColor | Color.FOREGROUND_WHITE) == Color.FOREGROUND_WHITE)
        {
          ansiColor += 7;
        }

        // establishing string for foreground color (only one color is defined here)
        fgColorString =
            ansiColor + decorators + "";
      }

      if (color.isBackgroundColorSet())
      {
        int ibgColor = color.getBackgroundColor();
        int ansiColor = 40;
        // italic, bold or underlined
        String decorators =
            decoratorsString(ibgColor, Color.BACKGROUND_INTENSITY);
        // Background bits are compared the same way: BACKGROUND_RED 0x40 gives 41,
        // BACKGROUND_WHITE 0x70 gives 47.
        ibgColor = unsetDecorators(ibgColor, Color.BACKGROUND_INTENSITY);

        // one of the basic colours should remain
        if ((ibgColor | Color.BACKGROUND_BLACK) == Color.BACKGROUND_BLACK)
        {
          ansiColor += 0;
        }
        else
          if ((ibgColor | Color.BACKGROUND_RED) == Color.BACKGROUND_RED)
        {
          ansiColor += 1;
        }
        else
          if ((ibgColor | Color.BACKGROUND_GREEN) == Color.BACKGROUND_GREEN)
        {
          ansiColor += 2;
        }
        else
          if ((ibgColor | Color.BACKGROUND_YELLOW) == Color.BACKGROUND_YELLOW)
        {
          ansiColor += 3;
        }
        else
          if ((ibgColor | Color.BACKGROUND_BLUE) == Color.BACKGROUND_BLUE)
        {
          ansiColor += 4;
        }
        else
          if ((ibgColor | Color.BACKGROUND_MAGENTA) == Color.BACKGROUND_MAGENTA)
        {
          ansiColor += 5;
        }
        else
          if ((ibgColor | Color.BACKGROUND_CYAN) == Color.BACKGROUND_CYAN)
        {
          ansiColor += 6;
        }
        else
          if ((ibgColor | Color.BACKGROUND_WHITE) == Color.BACKGROUND_WHITE)
        {
          ansiColor += 7;
        }

        // establishing string for background color (only one color is defined here)
        bgColorString =
            ansiColor + decorators + "";
      }

    }

    private String decoratorsString(int color, short bold)
    {
      // The intensity flag passed by the caller stands for bold, so one method serves both
      // foreground and background.
      boolean isBold = (color & bold) == bold;
      boolean isItalic = (color & Color.ITALIC) == Color.ITALIC;
      boolean isUnderline = (color & Color.UNDERLINE) == Color.UNDERLINE;
      boolean isStrikethrough = (color & Color.STRIKETHROUGH) == Color.STRIKETHROUGH;
      // we assume that intensity is always set with foreground or background color


      String s = "";
      if (isBold)
      {
        s += "";
      }
      if (isItalic)
      {
        s += "";
      }
      if (isUnderline)
      {
        s += "";
      }
      if (isStrikethrough)
      {
        s += "";
      }
      return s;
    }

    int unsetDecorators(int color, int bold)
    {
      color = unsetBit(color, bold);
      color = unsetBit(color, Color.UNDERLINE);
      color = unsetBit(color, Color.STRIKETHROUGH);
      color = unsetBit(color, Color.ITALIC);
      // we assume that a foreground or a background color remain
      return color;
    }

    int unsetBit(int color, int bit)
    {
      // XOR with 0xFFFF builds a mask with only the given bit cleared; the AND also drops any bits
      // above the low 16.
      return color & (0xFFFF ^ bit);
    }

  }

}
