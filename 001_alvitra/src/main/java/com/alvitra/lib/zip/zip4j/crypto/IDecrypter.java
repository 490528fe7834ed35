/*
 * Declares decryption over a whole byte buffer or a start and length range.
 */
package com.alvitra.lib.zip.zip4j.crypto;

import net.lingala.zip4j.exception.ZipException;

public interface IDecrypter {
	public int decryptData(byte[] buff) throws ZipException;
	public int decryptData(byte[] buff, int start, int len) throws ZipException;
}
