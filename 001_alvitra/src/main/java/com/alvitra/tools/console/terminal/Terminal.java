package com.alvitra.tools.console.terminal;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/** Defines a terminal */
public interface Terminal
{

	/**
	 * Initializes this terminal for input/output.
	 * Note that once {@link #init()} has been called {@link #destroy()} must be called
	 * at exit, to restore terminal settings.
	 * @throws Exception if the terminal cannot be initialized
	 */
	public void init() throws Exception;

	/**
	 * Destoys this terminal for input/output, and restores
	 * terminal to the settings prior {@link #init()}.
	 */
	public void destroy();

	/**
	 * Gets next input character from the terminal synchronously, eager blocking
     * until the character was read. This method returns each input character
     * only once. Usually this method is used to read character by character
     * from input stream.
	 * @return the character or null on EOS or exception while reading character
	 */
	public InputCharacter read();

	/**
	 * Returns the next raw input byte, blocking until one is available.
	 */
	public int readByte();

	/**
	 * Like read(), but can be ended early by interrupt(), which then throws
	 * ReadInterruptedException.
	 */
	public InputCharacter readInterruptable() throws ReadInterruptedException;

	/**
	 * timeout bounds how long the read waits; its unit and what is returned on expiry are left to
	 * the implementation.
	 */
	public InputCharacter readInterruptable(long timeout) throws ReadInterruptedException;

	/**
	 * Byte-level counterpart of readInterruptable(), ended early by interrupt().
	 */
	public int readByteInterruptable() throws ReadInterruptedException;

	/**
	 * Byte-level read bounded by timeout, ended early by interrupt().
	 */
	public int readByteInterruptable(int timeout) throws ReadInterruptedException;

	/**
	 * Interrupts input read operations.
	 */
	public void interrupt();

	/**
	 * Gets input stream associated with the terminal.
	 *
	 * @return Input stream.
	 */
	public InputStream getInputStream();

	/**
	 * Gets output stream interface associated with the terminal.
	 *
	 * @return Output stream interface.
	 */
	public PrintStream getPrintStream();

	/**
	 * Gets output stream interface associated with the terminal and coloured with a given colour
	 * text.
	 *
	 * @param color Colour of the printed text
	 * @return Coloured output stream interface.
	 */
	public PrintStream getPrintStream(Color color);

	/**
	 * Gets width of the terminal window.
	 *
	 * @return Terminal window width.
	 */
	public int getWidth();

	/**
	 * Gets height of the terminal window.
	 *
	 * @return Terminal window height.
	 */
	public int getHeight();

	/**
	 * Clears screen.
	 */
	public void clear();

	/**
	 * Backs cursor by 1 position.
	 */
	public void back();
    
	/**
	 * Backs cursor by <code>count</code> positions.
	 *
	 * @param count Count of positions to move cursor back by
	 */
	public void back(int count);
	/**
	 * Backspaces and clears one character after previous cursor position.
	 */
	public void backspace();

	/**
	 * Backspaces and clears <code>count</code> characters after previous cursor position.
	 *
	 * @param count Count of characters to backspace
	 */
	public void backspace(int count);

    /**
     * Clears the character at the current cursor position
     */
    public void clearforward();
    
	/**
	 * Clears specified number of characters from the current cursor position.
	 *
	 * @param count Count of characters to clear
	 */
	public void clearforward(int count);

	/**
	 * Writes a character and moves cursor position forward by 1 position,
	 * without going to the new line.
	 *
	 * @param c Character to write to the terminal.
	 */
	public void forward(Character c);

	/**
	 * Writes a character and moves cursor position forward by
	 * <code>count</code> positions, without going to the new line.
	 *
	 * @param count         Count of positions to move forward by.
	 * @param forwardString String to write to the terminal.
	 */
	public void forward(int count, String forwardString);

	/**
	 * Sets current cursor position relative the the current position.
	 *
	 * @param col Column offset
	 * @param row Row offset
	 */
	public void setPositionRelative(int col, int row);

	/**
	 * Checks if terminal echoes read characters.
	 * Note that echoing of read characters may be enabled or disabled.
	 *
	 * @return true if terminal echoes read characters, false otherwise.
	 */
	public boolean isEchoEnabled();

	/**
	 * Enables or disables echoing of read characters.
	 * Note that for some reason enable of echoing characters may not have any effect,
	 * that is, characters may never be echoed. You can check if read characters echoing
	 * is enabled using {@link #isEchoEnabled()} method.
	 *
	 * @param enable true to enable echoing, false to disable it
	 */
	public void setEchoEnabled(boolean enable);

	/**
	 * Sets the encoding used by the terminal.
	 *
	 * @param charset Encoding to use
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public void setEncoding(Charset charset) throws UnsupportedEncodingException;
}
