package com.alvitra.tools.console.terminal;

/**
 * Class representing font color styles. Used to define the format and colours
 * of the terminal text.
 *
 */
public class Color
{
  // fg colors
  /**
   * Foreground colour string for black.
   */
  public static final short FOREGROUND_BLACK = 0x0000;
  /**
   * Foreground colour string for blue.
   */
  public static final short FOREGROUND_BLUE = 0x0001;    // text color contains blue.
  /**
   * Foreground colour string for green.
   */
  public static final short FOREGROUND_GREEN = 0x0002;    // text color contains green.
  /**
   * Foreground colour string for red.
   */
  public static final short FOREGROUND_RED = 0x0004;    // text color contains red.
  /**
   * Foreground colour string for intensity.
   */
  public static final short FOREGROUND_INTENSITY = 0x0008; // text color is intensified.

  // and some combinations
  /**
   * Foreground colour string for yellow.
   */
  public static final short FOREGROUND_YELLOW = FOREGROUND_RED | FOREGROUND_GREEN;
  /**
   * Foreground colour string for magenta.
   */
  public static final short FOREGROUND_MAGENTA = FOREGROUND_RED | FOREGROUND_BLUE;
  /**
   * Foreground colour string for cyan.
   */
  public static final short FOREGROUND_CYAN = FOREGROUND_GREEN | FOREGROUND_BLUE;
  /**
   * Foreground colour string for white.
   */
  public static final short FOREGROUND_WHITE = FOREGROUND_RED | FOREGROUND_GREEN | FOREGROUND_BLUE;

  /**
   * Foreground colour string for gray (the intensity flag alone).
   */
  public static final short FOREGROUND_GRAY = FOREGROUND_INTENSITY;

  // bg colors
  /**
   * Background colour string for black.
   */
  public static final short BACKGROUND_BLACK = 0x0000;

  /**
   * Background colour string for blue.
   */
  public static final short BACKGROUND_BLUE = 0x0010;    // background color contains blue.
  /**
   * Background colour string for green.
   */
  public static final short BACKGROUND_GREEN = 0x0020;    // background color contains green.
  /**
   * Background colour string for red.
   */
  public static final short BACKGROUND_RED = 0x0040;    // background color contains red.
  /**
   * Background colour string for intensity.
   */
  public static final short BACKGROUND_INTENSITY = 0x0080; // background color is intensified.

  // and some combinations
  /**
   * Background colour string for yellow.
   */
  public static final short BACKGROUND_YELLOW = BACKGROUND_RED | BACKGROUND_GREEN;
  /**
   * Background colour string for magenta.
   */
  public static final short BACKGROUND_MAGENTA = BACKGROUND_RED | BACKGROUND_BLUE;
  /**
   * Background colour string for cyan.
   */
  public static final short BACKGROUND_CYAN = BACKGROUND_GREEN | BACKGROUND_BLUE;
  /**
   * Background colour string for white.
   */
  public static final short BACKGROUND_WHITE = BACKGROUND_RED | BACKGROUND_GREEN | BACKGROUND_BLUE;
  /**
   * Background colour string for gray (the intensity flag alone).
   */
  public static final short BACKGROUND_GRAY = BACKGROUND_INTENSITY;

  /**
   * Decoration string for italic.
   */
  public static final short ITALIC = 0x0200;  // decoration for italic
  /**
   * Decoration string for underline.
   */
  public static final short UNDERLINE = 0x0400;         // decoration for underline
  /**
   * Decoration string for strikethrough.
   */
  public static final short STRIKETHROUGH = 0x0800; // decoration for strike through

  private short foreground;
  private short background;

  /**
   * Constructor.
   * @param color a colour code representing combination of flags provided
   *              via Color class constants
   */
  public Color(int color)
  {
    foreground = (short) (color & 0x0f0f);
    background = (short) (color & 0x0ff0);
  }

  /**
   * Constructor.
   * @param foreground a colour code representing combination of flags that provides
   *                   format encoding for foreground (text) colour
   * @param background a colour code representing combination of flags that provides
   *                   format encoding for background colour
   */
  public Color(int foreground, int background)
  {
    this.foreground = (short) foreground;
    this.background = (short) background;
  }

  /**
   * The method that returns a combination of current foreground and background
   * color represented as a Color code that is consumed by the target
   * system via {@code PrintStream} implementation.
   *
   * @return the short code that contains the internal representation of the colour code
   */
  public short getColor()
  {
    return (short) (foreground | background);
  }

  /**
   * Returns true if foreground color has been set.
   *
   * @return true if foreground color has been set
   */
  public boolean isForegroundColorSet()
  {
    return foreground != -1;
  }

  /**
   * Returns true if background colour has been set.
   *
   * @return true if background colour has been set
   */
  public boolean isBackgroundColorSet()
  {
    return background != -1;
  }

  /**
   * Returns a conﬁgured terminal text style.
   *
   * @return a conﬁgured terminal text style
   */
  public short getForegroundColor()
  {
    return foreground;
  }

  /**
   * Returns a conﬁgured terminal text background colour formatting style
   * in the form represented by internal combinations of implementation-specific
   * codes.
   *
   * @return a conﬁgured terminal background  colour style
   */
  public short getBackgroundColor()
  {
    return background;
  }

  /**
   * Sets the provided foreground color on the instance.
   * No validations are done as the colour type is specific to implementation.
   *
   * @param color the code of style to set on the instance
   */
  public void setForegroundColor(short color)
  {
    foreground = color;
  }

  /**
   * Sets the provided background color on the instance.
   * No validations are done as the colour type is specific to implementation.
   *
   * @param color the code of colour to set on the instance
   */
  public void setBackgroundColor(short color)
  {
    background = color;
  }


}
