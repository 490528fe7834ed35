package com.alvitra.sef.network.http.server.authentication.runtime;

import java.math.BigInteger;
import java.security.SecureRandom;

public interface TokenGenerator {	
	/**
	 * Generate a new random, secure token.
	 * @param name Name to include as part of the token.
	 * @return the generated token
	 */
	String generate(String name);
	
	/**
	 * Token is the prefix, then the current time in base 32, then random hex padding when the
	 * prefix is shorter than segmentLength, then 130 random bits in base 32.
	 */
	static String generateUtil(String tokenNamePrefix, int segmentLength) {
		new SecureRandom();

		String tokenPartDatePrefix = BigInteger.valueOf(System.currentTimeMillis()).toString(32);
		// 5 * 26 = 130 bits, which is at most 26 base-32 digits.
		String tokenPartRandom = new BigInteger(5 * 26, new SecureRandom()).toString(32); // 130 bit

		String tokenPartName = "";
		if (tokenNamePrefix.length() < segmentLength) { // Segmented name to random size
			// Each missing prefix character adds 16 random bits, for example 3 missing characters
			// give 48 bits, at most 12 hex digits.
			int randomSize = segmentLength - tokenNamePrefix.length();

			// If too short, fill with random hex
			tokenPartName = new BigInteger(randomSize * 16, new SecureRandom()).toString(16);
		}		

		return tokenNamePrefix + tokenPartDatePrefix + tokenPartName + tokenPartRandom;
	}
	
	/**
	 * Shortens a name to initials, for example "Red Square" gives "rs". Null or blank gives "",
	 * and maxLength of zero or less means no limit.
	 */
	public static String compressName(String name, int maxLength) {
		if (name == null) {
			return "";
		}

		name = name.trim();

		if (name.length() == 0) {
			return "";
		}
		
		final String delimiters = ",|\"';()[]{}_-";
		
		// Starting as true makes the first non-delimiter character count as an initial.
		boolean lastIsDelimiter = true;		
		StringBuilder fakeName = new StringBuilder();
		
		// Take the first character after each delimiter run, plus all uppercase letters and digits
		for(int i=0; i<name.length(); ++i) {
			char c = name.charAt(i);
			
			boolean isDelimiter = (Character.isWhitespace(c) || delimiters.indexOf(c) != -1); 
					
			if ((lastIsDelimiter && !isDelimiter) ||
				 Character.isUpperCase(c) ||
				 Character.isDigit(c)) {
				fakeName.append(Character.toLowerCase(c));
			}
			
			lastIsDelimiter = isDelimiter;
			
			if (maxLength > 0 && fakeName.length() >= maxLength) {
				break;
			}
		}
	
		return fakeName.toString();
	}
}
