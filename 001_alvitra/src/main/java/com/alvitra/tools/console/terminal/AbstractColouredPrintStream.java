package com.alvitra.tools.console.terminal;

import java.io.PrintStream;

/**
 * Abstract {@code PrintStream} decorator that is a base class for coloured print streams.
 * Implements common functional intended to faciliate the displayed colour formattinf.
 * Mainly the implementatuion of the "strikethrough" displaing mode, which is difficult
 * to achieve via platform-specific colour code. Concrete system-specific implementations
 * of this class should only overwrite the {@code onPrint} method.
 *
 */
public abstract class AbstractColouredPrintStream extends PrintStreamDecorator
{
  protected Color color;
  /**
   * Constructor.
   * @param printStream the printstream to be decorated with colours and underlying Terminal implementation
   * @param color the <code>Color</code> to be used to print the decorated printstream methods
   */
  public AbstractColouredPrintStream(PrintStream printStream, Color color)
  {
    super(printStream);
    this.color = color;
  }

  @Override
  protected void onPrint(String s)
  {
    if (color.isForegroundColorSet() && (color.getForegroundColor()&2048) == 2048)
    {
      // strikethrough effect
      for (char c: s.toCharArray())
      {
        super.onPrint(c);
        if (!Character.isWhitespace(c))
        {
          // every non-whitespace character is followed by the strikethrough sequence
          super.onPrint("");
        }
      }
    }
    else
    {
      super.onPrint(s);
    }
  }

}
