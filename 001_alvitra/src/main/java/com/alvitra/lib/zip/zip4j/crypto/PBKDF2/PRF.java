/*
 * Package-private contract: init takes key bytes, doFinal maps a message to bytes.
 */
package com.alvitra.lib.zip.zip4j.crypto.PBKDF2;

/**
 * 
 * Internal interface
 *
 */
interface PRF
{
	void init(byte[] key);
	
	byte[] doFinal(byte[] message);
	
	int getHLen();
}
