package com.alvitra.tools.console.terminal;

/**
 * Class representing a key or character read from stdin by the {@code Terminal} instance.
 * Special characters are returned wrapped as a {@code Keys} enumeration constant.
 * If the reader does not return any symbols, it is regarded as end of stream.
 *
 */
public class InputCharacter {

  private Keys specialKey = null;
  private int code = -1;
  private char c;

  /**
   * Constructor for instantiating a special "key" (not consideres a valid character)
   * @param specialKey the "key" type to be eunclosed into this instance
   */
  public InputCharacter(Keys specialKey)
  {
    this.specialKey = specialKey;
  }

  /**
   * Constructor that encapsulates a code of character within a special key. Used to produce
   * the value be retrieved by getCode method.
   * @param specialKey the key to encapsulate
   * @param code the code associated with this special key
   */
  public InputCharacter(Keys specialKey, int code)
  {
    this.specialKey = specialKey;
    this.code = code;
  }

  /**
   * Constructor that a wraps the provided character integer in a {@code InputCharacter}
   * instance
   * @param code the code to be wrapped
   */
  public InputCharacter(int code)
  {
    this.code = code;
  }

  /**
   * Constructor that wraps the provided char into a {@code InputCharacter} instance
   * @param c the c
   */
  public InputCharacter(char c)
  {
    this.c = c;
  }

  /**
   * Returns true if this is a special character denoting a special command
   * or operation.
   * @return true if this is a special character denoting a special command
   * or operation
   */
  public boolean isSpecialCharacter() {
    return specialKey != null;
  }

  /**
   * Returns an integer code associated with the character
   * @return an integer code associated with the character
   */
  public int getCode() {
    return code != -1 ? code : (int) c;
  }

  /**
   * Returns a character read from stdin
   * @return a character read from stdin
   */
  public char getCharacter() {
    return code != -1 ? (char) code : c;
  }

  /**
   * Returns a special key corresponding to the command
   * or operation issued in stdin
   * @return a special key corresponding to the command
   * or operation issued in stdin
   */
  public Keys getSpecialKey()
  {
    return specialKey;
  }

}
