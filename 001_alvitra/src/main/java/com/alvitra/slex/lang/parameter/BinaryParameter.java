package com.alvitra.slex.lang.parameter;

/**
 * Parser of binary values with special syntax like "0x000F3455FD"
 */
public class BinaryParameter extends StringParameter {
	
	public BinaryParameter( String name ) {
		super( name );
		// The value must be "0x" followed by an even number of hex digits; "0x" alone is accepted
		// and gives an empty array.
		setValueValidator( new RegexpValidator( "^0x([A-Fa-f0-9]{2})*$" ) );
	}
	
	public static byte[] convertStringToByteArray( String value ) {
		// Skips the two-character "0x" prefix, e.g. "0x0AFF" has 4 digits and gives 2 bytes {10,
		// -1}.
		int valueLen = (value.length() - 2) / 2;
		byte[] result = new byte[ valueLen ];
		
		for( int i = 0; i < valueLen; i++ ) {
			// Each pair of hex digits after the "0x" prefix gives one byte, e.g. "A1" -> 161
			result[i] = (byte) ( Character.digit( value.charAt( ( i + 1 ) * 2 ), 16 ) * 16 + Character.digit( value.charAt( ( i + 1 ) * 2 + 1 ), 16 ) );
		}
		
		return result;
	}
}
