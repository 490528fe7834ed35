package com.alvitra.sef.network;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;

/**
 * A link address includes both protocol and network address.
 */
public class LinkAddress implements Comparable<LinkAddress> {
   private LinkProtocol protocol = LinkProtocol.TLP;
   private Address address = new Address();

   /**
    * Check the URL if it has a valid format. Nothing happens if it does.
    * 
    * @exception FabricException
    *               if the url has a wrong format or is null.
    */
   public static LinkProtocol checkFormat(String url) throws FabricException {
      Pair<LinkProtocol, Integer> protocol = getProtocol(url);
      Address.checkFormat(url.substring(protocol.second.intValue() + LinkProtocol.DELIMITER.length()));
      return protocol.first;
   }

   /**
    * Constructor that initializes from Address
    * 
    * @param address
    *           the Address.
    */
   public LinkAddress(Address address) {
      this(LinkProtocol.TLP, address);
   }

   /**
    * Constructor that initializes from protocol and Address.
    * 
    * @param protocol
    *           The protocol.
    * @param address
    *           the Address.
    */
   public LinkAddress(LinkProtocol protocol, Address address) {
      this.protocol = protocol;
      this.address = address;
   }

   /**
    * Constructor that initializes from an URL string.
    * 
    * @param url
    *           Url string. For example, "TLP://hostname:port" or "TLP://hostname:port".
    * 
    * @exception FabricException
    *               if the url has a wrong format.
    */
   public LinkAddress(String url) throws FabricException {
      Pair<LinkProtocol, Integer> pair = getProtocol(url);
      this.protocol = pair.first;
      // IllegalArgumentException comes from InetSocketAddress, for example for a port above 65535.
      // SecurityException can come from name resolution. Both are reported as format errors.
      try {
         this.address = new Address(url.substring(pair.second + LinkProtocol.DELIMITER.length()));
         // A host that cannot be resolved is rejected here, although checkFormat would accept the
         // same string.
         if (this.address.getAddress() == null) {
            throw new FabricException("URL cannot be resolved.");
         }
      } catch (IllegalArgumentException e) {
         throw new FabricException("URL has wrong format (" + e.toString() + ").");
      } catch (SecurityException e) {
         throw new FabricException("URL has wrong format (" + e.toString() + ").");
      }
   }

   /**
    * Split a url into protocol and address.
    * 
    * @param url
    *           Url string. For example, "TLP://hostname:port".
    * @return Pair <protocol, index>.
    * @exception FabricException
    *               if the url has a wrong format or is null.
    */
   private static Pair<LinkProtocol, Integer> getProtocol(String url) throws FabricException {
      if (url == null) {
         throw new FabricException("URL is null.");
      }

      // Only the first "://" counts. Everything after it is left to the Address parser.
      int i = url.indexOf(LinkProtocol.DELIMITER);
      if (i == -1) {
         throw new FabricException("URL has wrong format (delimiter '" + LinkProtocol.DELIMITER + "' missed).");
      }

      try {
         // An empty prefix, as in "://h:1", or an unknown name becomes an "invalid protocol"
         // error.
         LinkProtocol proto = LinkProtocol.fromString(url.substring(0, i));
         return new Pair<LinkProtocol, Integer>(proto, i);
      } catch (IllegalArgumentException e) {
         throw new FabricException("URL has wrong format (invalid protocol).");
      }
   }

   /**
    * Retrieve a protocol from a link url.
    * 
    * @param url
    *           Url string. For example, "TLP://hostname:port".
    * @return protocol.
    * @exception FabricException
    *               if the protocol here is invalid.
    */
   public static LinkProtocol extractProtocol(String url) throws FabricException {
      // Unlike getProtocol, a missing delimiter returns null rather than throwing. A null url
      // throws NullPointerException.
      int i = url.indexOf(LinkProtocol.DELIMITER);
      if (i != -1) {
         try {
            return LinkProtocol.fromString(url.substring(0, i));
         } catch (IllegalArgumentException e) {
            throw new FabricException("URL has wrong format (invalid protocol).");
         }
      }
      return null;
   }

   /**
    * Get the host and port part from a link url without protocol.
    * 
    * @param url
    *           Url string. For example, "TLP://host:port".
    * @return an url address part.
    */
   public static String extractAddress(String url) {
      int i = url.indexOf(LinkProtocol.DELIMITER);
      // Without "://" the input is returned unchanged.
      return (i != -1) ? (url.substring(i + LinkProtocol.DELIMITER.length())) : url;
   }

   /**
    * Get Protocol.
    */
   public LinkProtocol getProtocol() {
      return protocol;
   }

   /**
    * Get Address.
    */
   public Address getAddress() {
      return address;
   }

   /**
    * Format url link include protocol and address and all other fields.
    */
   public String toString() {
      // The protocol prints lower case and the address as an IP literal, so the result can differ
      // from the URL string the object was built from.
      return protocol.toString() + LinkProtocol.DELIMITER + address.toString();
   }

   /**
    * Compare two link addresses.
    *
    * @param obj the link address to compare.
    * @return true if the two link addresses are equal.
    */
   public boolean equals(Object obj) {
      return (this == obj || (obj instanceof LinkAddress && this.protocol.equals(((LinkAddress) obj).protocol) && this.address
            .equals(((LinkAddress) obj).address)));
   }

   /**
    * Compare two link address.
    *
    * @param obj the link address to compare.
    */
   public int compareTo(LinkAddress obj) {
      return this.toString().compareTo(obj.toString());
   }
}
