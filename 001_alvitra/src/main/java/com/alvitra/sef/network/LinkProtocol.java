package com.alvitra.sef.network;

/**
 * Each link address includes a protocol, such as TLP, HTTP/S, XMPP/S.
 */
public enum LinkProtocol {
   HTTP, HTTPS, TLP, TLPS, XMPP, XMPPS;

   /** delimite between protocol and address. */
   public static final String DELIMITER = "://";

   /**
    * Convert a name to a LinkProtocol.
    *
    * @param name
    *           Name of LinkProtocol.
    * @return LinkProtocol.
    * @exception IllegalArgumentException
    *               if no enum constant corresponding to the name.
    */
   public static LinkProtocol fromString(String name) {
      // Upper-casing makes "tlp", "Tlp" and "TLP" equivalent, so the lower-case toString output
      // parses back. A null name throws NullPointerException.
      return Enum.valueOf(LinkProtocol.class, name.toUpperCase());
   }

   /**
    * Get URL prefix.
    *
    * @return URL prefix.
    */
   public String getURLPrefix() {
      return this + DELIMITER;
   }

   /**
    * @see Object#toString().
    */
   public String toString() {
      return super.toString().toLowerCase();
   }

   /**
    * Whether the protocol is SSL.
    */
   public boolean isSSL() {
      return this == LinkProtocol.HTTPS || this == LinkProtocol.TLPS || this == LinkProtocol.XMPPS;
   }
}
