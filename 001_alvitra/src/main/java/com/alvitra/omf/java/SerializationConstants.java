package com.alvitra.omf.java;

/**
 * This class maintains the serialization constants that are used in
 * serializing / deserializing objects to / from a data buffer.
 */
final class SerializationConstants
{
	//  The serialization block types.
	public static final byte OBJECT_BLOCK      = 0x00;
	public static final byte NULL_BLOCK        = 0x01;
	public static final byte ALIAS_BLOCK       = 0x02;
	public static final byte SERIAL_ID_BLOCK   = 0x03;
}
