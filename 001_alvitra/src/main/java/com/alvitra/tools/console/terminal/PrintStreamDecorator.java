package com.alvitra.tools.console.terminal;

import java.io.PrintStream;

/**
 * Base of the {@code PrintStream} decorators of the console. Every {@code print} and
 * {@code println} call is turned into {@code onPrint(String)}, {@code onPrint(char)} or
 * {@code onNewLine()}, which subclasses override to add their behaviour; by default these write to
 * the decorated stream. {@code println(x)} prints the value followed by "\n" as one string, only a
 * bare {@code println()} is a new line. Raw {@code write} calls go to the decorated stream
 * unchanged.
 */
public abstract class PrintStreamDecorator extends PrintStream
{
  protected final PrintStream printStream;

  /**
   * Constructor.
   * @param printStream the print stream to be decorated
   */
  public PrintStreamDecorator(PrintStream printStream)
  {
    super(printStream, true);
    this.printStream = printStream;
  }

  protected void onPrint(String s)
  {
    printStream.print(s);
  }

  protected void onPrint(char c)
  {
    printStream.print(c);
  }

  protected void onNewLine()
  {
    printStream.println();
  }

  @Override
  public void print(String s)
  {
    onPrint(String.valueOf(s));
  }

  @Override
  public void print(char c)
  {
    onPrint(c);
  }

  @Override
  public void print(boolean b)
  {
    onPrint(String.valueOf(b));
  }

  @Override
  public void print(int i)
  {
    onPrint(String.valueOf(i));
  }

  @Override
  public void print(long l)
  {
    onPrint(String.valueOf(l));
  }

  @Override
  public void print(float f)
  {
    onPrint(String.valueOf(f));
  }

  @Override
  public void print(double d)
  {
    onPrint(String.valueOf(d));
  }

  @Override
  public void print(char[] s)
  {
    onPrint(new String(s));
  }

  @Override
  public void print(Object obj)
  {
    onPrint(String.valueOf(obj));
  }

  @Override
  public void println()
  {
    onNewLine();
  }

  @Override
  public void println(String x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void println(char x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void println(boolean x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void println(int x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void println(long x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void println(float x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void println(double x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void println(char[] x)
  {
    onPrint(new String(x) + "\n");
  }

  @Override
  public void println(Object x)
  {
    onPrint(x + "\n");
  }

  @Override
  public void flush()
  {
    printStream.flush();
  }
}
