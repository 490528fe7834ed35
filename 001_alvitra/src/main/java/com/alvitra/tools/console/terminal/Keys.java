package com.alvitra.tools.console.terminal;

/**
 * An enumeration of the special keys
 * that are most generally consumed by the terminal implementations.
 * Can be used to triangulate the user-issued commands with artbitrary system-specific
 * VT100 or ANSI escape sequences.
 *
 */
public enum Keys {
  UP, DOWN, LEFT, RIGHT, ALT_UP, ALT_DOWN,
  CTRL_UP, CTRL_DOWN, CTRL_LEFT, CTRL_RIGHT, PAGEUP, PAGEDOWN, HOME, END,
  CTRL_PAGEUP, CTRL_PAGEDOWN, CTRL_HOME, CTRL_END, DEL, INSERT, CTRL_C, BACKSPACE, CTRL_BACKSPACE,
  ESCAPE, TAB, CTRL_K, UNKNOWN
}
