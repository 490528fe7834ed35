/*
 * OutputStream base that drops single bytes; inherited array writes, which call write(int), drop
 * data too.
 */
package com.alvitra.lib.zip.zip4j.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BaseOutputStream extends OutputStream
{
	/**
	 * Single-byte writes are ignored.
	 */
	@Override
	public void write(int buff) throws IOException {}
}
