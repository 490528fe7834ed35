/*
 * Implements the terminal on the Windows console through WindowsNativeLibrary. Input bytes come
 * from getch and are turned into InputCharacter values, with 0 or 224 starting a two-byte key.
 * Output goes through System.out, wrapped for in-place line rewriting, with optional per-stream
 * colour. Cursor edits read the native cursor, adjust X with wrapping at the console width, and
 * write it back. The out stream, which setEncoding replaces, and defaultColor, captured once at
 * construction, are shared by the coloured streams.
 */
package com.alvitra.tools.console.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class WindowsTerminal extends  AbstractTerminal
{
	private InputStream in;
	private PrintStream out;
	private Color defaultColor = null;
	private Charset encoding = Charset.defaultCharset();

	/**
	 * Requires the native library to be loaded, since the constructor reads the console attribute
	 * natively. If the platform charset name is rejected, the stack trace is printed and out stays
	 * null.
	 */
	public WindowsTerminal(boolean interruptable)
	{
        super(interruptable);

		in = new InputStream () {
			public int read() throws IOException
			{
				return readByte();
			}
		};

		try {
			setOut(encoding); // By default use the platform default charset for console output
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		defaultColor = new Color(WindowsNativeLibrary.getConsoleTextAttribute());
	}

	/**
	 * -1 gives null; 13 and 32..126 become plain characters; 127 becomes CTRL_BACKSPACE. Listed
	 * control codes map to keys, and anything else, including bytes above 127 other than 224,
	 * becomes UNKNOWN with its code.
	 */
	@Override
	protected InputCharacter convertByteInterruptable(int code, boolean interruptable) throws ReadInterruptedException
	{
		if (code == -1) return null;

		// decoding is now being done at the byte level
		if (code == 13) { // CR is passed through as a regular character
			code = 13;
		}
		if ((code < 32 || code >= 127) && code != 13)
		{
			if (code == 127) return new InputCharacter(Keys.CTRL_BACKSPACE, code);
			Keys key = Keys.UNKNOWN;
			// The returned code is the second byte, not the prefix: 224 then 72 yields UP with
			// code 72. An unlisted second byte, or -1, gives UNKNOWN. When interruptable, a
			// ReadInterruptedException from the second read propagates.
			if (code == 0 || code == 224)
			{
				// extended key: the actual key code follows
				if(interruptable)
					code = readByteInterruptable();
				else
					code = readByte();

				switch (code)
				{
				// navigation and control keys
					case 79: key = Keys.END; break;
					case 80: key = Keys.DOWN; break;
					case 81: key = Keys.PAGEDOWN; break;
					case 71: key = Keys.HOME; break;
					case 72: key = Keys.UP; break;
					case 73: key = Keys.PAGEUP; break;
					case 75: key = Keys.LEFT; break;
					case 83: key = Keys.DEL; break;
					case 77: key = Keys.RIGHT; break;
					case 82: key = Keys.INSERT; break;
					case 116: key = Keys.CTRL_RIGHT; break;
					case 115: key = Keys.CTRL_LEFT; break;
					case 117: key = Keys.CTRL_END; break;
					case 119: key = Keys.CTRL_HOME; break;
				}
				return new InputCharacter(key, code);
			}
			switch (code)
			{
				// navigation and control keys
				case 3: key = Keys.CTRL_C; break;    // Ctrl + C
				case 9: key = Keys.TAB; break;       // TAB
				case 11: key = Keys.CTRL_K; break;
				case 8: key = Keys.BACKSPACE; break; // BACKSPACE
				case 27: key = Keys.ESCAPE; break;   // ESC
			}
			return new InputCharacter(key, code);
		}
		return new InputCharacter(code);
	}

	@Override
	public int readByte()
	{
		return WindowsNativeLibrary.getch();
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

	@Override
	public PrintStream getPrintStream(Color color)
	{
		return new ColouredPrintStream(out, color);
	}

	@Override
	public int getWidth()
	{
		return WindowsNativeLibrary.getTerminalWidth();
	}

	@Override
	public int getHeight()
	{
		return WindowsNativeLibrary.getTerminalHeight();
	}

	/**
	 * Blanks every row from index getHeight() down to 0, then sets column 0 of the saved row,
	 * moved one row on unless that row was 0.
	 */
	@Override
	public void clear()
	{
        WindowsNativeLibrary.COORD current = new WindowsNativeLibrary.COORD();
        WindowsNativeLibrary.getCurrentCursorPosition(current);
        
        WindowsNativeLibrary.COORD top = new WindowsNativeLibrary.COORD();
        top.X = 0;
        top.Y = (short)this.getHeight();

        // Clear screen to topmost position
        while(top.Y >= 0)
        {
            WindowsNativeLibrary.fillWithCharacter(' ', this.getWidth(), top);
            top.Y--;
        }
        
        // Move cursor one line and to the first column
        if(current.Y != 0) 
            current.Y++;
        current.X = 0;
        WindowsNativeLibrary.setCurrentCursorPosition(current);

	}

	@Override
	public void back()
	{
		back(1);
	}

	/**
	 * Moves the cursor left without clearing, and each wrap below column 0 adds width and
	 * increments Y. With width 80, X 2 and count 5, X becomes -3, then 77 with Y+1. Nothing
	 * happens if the position can't be read.
	 */
	@Override
	public void back(int count)
	{
        WindowsNativeLibrary.COORD coord = new WindowsNativeLibrary.COORD();
        
        if(WindowsNativeLibrary.getCurrentCursorPosition(coord))
        {
            int width = WindowsNativeLibrary.getTerminalWidth();
            
            coord.X -= count;
            while(coord.X < 0)
            {
                coord.X += width;
                coord.Y++;
            }
            WindowsNativeLibrary.setCurrentCursorPosition(coord);
        }
    }

	@Override
	public void backspace()
	{
		backspace(1);
	}

	/**
	 * Uses the same arithmetic as back(count), then fills count spaces. Because the fill moves the
	 * cursor, the cursor is set back to the start of the blanked span.
	 */
	@Override
	public void backspace(int count)
	{
        WindowsNativeLibrary.COORD coord = new WindowsNativeLibrary.COORD();
        if(WindowsNativeLibrary.getCurrentCursorPosition(coord))
        {
            int width = WindowsNativeLibrary.getTerminalWidth();
            
            coord.X -= count;
            while(coord.X < 0)
            {
                coord.X += width;
                coord.Y++;
            }
            
            WindowsNativeLibrary.fillWithCharacter(' ', count, coord);
            WindowsNativeLibrary.setCurrentCursorPosition(coord);
        }
	}

    @Override
	public void clearforward()
	{
        clearforward(1);
    }

	/**
	 * Clears in chunks up to the line end. With width 80, X 75 and count 10, it blanks 5, moves to
	 * column 0 with Y-1, then blanks the remaining 5. A count of zero or less does nothing.
	 */
	@Override
	public void clearforward(int count)
	{
        WindowsNativeLibrary.COORD coord = new WindowsNativeLibrary.COORD();
        if(WindowsNativeLibrary.getCurrentCursorPosition(coord))
        {
            int width = WindowsNativeLibrary.getTerminalWidth();
            while(count > 0)
            {
                if(count >= (width - coord.X))
                {
                    int toClearCount = (width - coord.X);
                    WindowsNativeLibrary.fillWithCharacter(' ', toClearCount, coord);
                    coord.X = 0;
                    coord.Y--;
                    WindowsNativeLibrary.setCurrentCursorPosition(coord);
                    count -= toClearCount;
                }
                else
                {
                    WindowsNativeLibrary.fillWithCharacter(' ', count, coord);
                    count = 0;
                }
            }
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
        WindowsNativeLibrary.COORD coord = new WindowsNativeLibrary.COORD();
        if(WindowsNativeLibrary.getCurrentCursorPosition(coord))
        {
            int width = WindowsNativeLibrary.getTerminalWidth();
            
            coord.X += count;
            while(coord.X >= width)
            {
                coord.X -= width;
                coord.Y--;
            }
            
            WindowsNativeLibrary.setCurrentCursorPosition(coord);
        }
	}

	/**
	 * No wrapping here. PrintStreamWithInPlacePrint's call (len-1, -1) shifts X by len-1 and adds
	 * one to Y.
	 */
	@Override
	public void setPositionRelative(int col, int row)
	{
        WindowsNativeLibrary.COORD coord = new WindowsNativeLibrary.COORD();
        if(WindowsNativeLibrary.getCurrentCursorPosition(coord))
        {
            coord.X += col;
            coord.Y -= row;
            WindowsNativeLibrary.setCurrentCursorPosition(coord);
        }
	}

	private class ColouredPrintStream extends AbstractColouredPrintStream
	{
		ColouredPrintStream(PrintStream out, Color color)
		{
			super(out, color);
			setColor(color);
		}

		@Override
		public void onPrint(String s)
		{
			// The attribute is set only around this write and then reset to defaultColor, so
			// output on other streams keeps the original colours.
			if (color != null)
			{
				WindowsNativeLibrary.setConsoleTextAttribute(color.getColor());
				super.onPrint(s);
				WindowsNativeLibrary.setConsoleTextAttribute(defaultColor.getColor());
			} else {
				super.onPrint(s);
			}
		}

		@Override
		public void onNewLine()
		{
			if (color != null)
			{
				WindowsNativeLibrary.setConsoleTextAttribute(color.getColor());
				super.onNewLine();
				WindowsNativeLibrary.setConsoleTextAttribute(defaultColor.getColor());
			}
			else
				super.onNewLine();
		}

		/**
		 * Starts from defaultColor and overrides only the parts the caller set, so a colour with
		 * only a foreground keeps the default background.
		 */
		private void setColor(Color color)
		{
			if (color == null) return;
			// Set current color to be default, but keep specified color parameters
			this.color = new Color(defaultColor.getForegroundColor(), defaultColor.getBackgroundColor());
			if (color.isForegroundColorSet())
				this.color.setForegroundColor(color.getForegroundColor());
			if (color.isBackgroundColorSet())
				this.color.setBackgroundColor(color.getBackgroundColor());
		}
	}

	@Override
	public boolean isEchoEnabled()
	{
		// echo state is always reported as disabled on Windows
		return false;
	}

	/**
	 * Coloured streams already created keep wrapping the previous out. An unsupported charset name
	 * throws before out is replaced.
	 */
	private void setOut(Charset encoding) throws UnsupportedEncodingException
	{
		out = new PrintStreamWithInPlacePrint(
                new PrintStream(System.out, true, encoding.name()),
                this);
	}

	@Override
	public void setEncoding(Charset charset) throws UnsupportedEncodingException
	{
		this.setOut(charset);
	}

	@Override
	public void setEchoEnabled(boolean enable)
	{
		// does nothing on Windows
	}
	
	

}
