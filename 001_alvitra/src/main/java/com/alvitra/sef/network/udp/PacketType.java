/*
 * Byte codes that tell request packets apart from response packets.
 */
package com.alvitra.sef.network.udp;

public class PacketType {

    public static final byte REQUEST            = 0;
    public static final byte RESPONSE           = 1;

}
