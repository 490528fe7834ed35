/*
 * Declares encryption over a whole byte buffer or a start and length range.
 */
package com.alvitra.lib.zip.zip4j.crypto;

import net.lingala.zip4j.exception.ZipException;

public interface IEncrypter {
	public int encryptData(byte[] buff) throws ZipException;
	public int encryptData(byte[] buff, int start, int len) throws ZipException;
}
