package com.alvitra.sdo.security.cipher;

/**
 * Default event datagram cipher suite. Its name is empty.
 * 
 */
public class DefaultCipherSuite implements EventDatagramCipherSuite {
	
	@Override
	public String getName() {
		// An empty name identifies the default suite, so callers must not treat an empty name as
		// missing.
		return "";
	}
}
