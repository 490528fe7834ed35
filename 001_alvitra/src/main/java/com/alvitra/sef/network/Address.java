package com.alvitra.sef.network;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.StringTokenizer;

/**
 * Extend {@link InetSocketAddress} class with more constructors and convertors.
 * suitable for recognizing both cases URL in string form and resolved
 * InetSocketAddress.
 */
public class Address extends InetSocketAddress {

   /**
    * Check the URL if it has a valid format. Nothing happens if it does.
    * 
    * @exception FabricException
    *               if the url has a wrong format or is null.
    */
   public static void checkFormat(String url) throws FabricException {
      // Only parses the string. The host is not resolved and the port range is not checked, so a
      // string that passes here can still fail in the constructor.
      splitURL(url);
   }

   /**
    * Default contructor.
    */
   public Address() {
      super("localhost", 5000);
   }

   /**
    * Constructor that initializes only port while host name is assigned 'localhost'.
    *
    * @param port the port number.
    *
    * @exception (@IllegalArgumentException) if the port parameter is outside the specified range of valid port values (0 to 65535), inclusive.
    */
   public Address(int port) {
      super("localhost", port);
   }


   /**
    * Constructor that initializes host name and port.
    *
    * @param hostname the Host name.
    * @param port the port number.
    *
    * @exception (@IllegalArgumentException) if the port parameter is outside the specified range of valid port values (0 to 65535), inclusive.
    */
   public Address(String hostname, int port) {
      super(hostname, port);
   }

   /**
    * Constructor that initializes InetAddress and port.
    *
    * @param address the IP address.
    * @param port the port number.
    *
    * @exception (@IllegalArgumentException) if the port parameter is outside the specified range of valid port values (0 to 65535), inclusive.
    */
   public Address(InetAddress address, int port) {
      super(address, port);
   }

   /**
    * Constructor that initializes from an existing InetSocketAddress instance.
    *
    * @param socketAddress an existing InetSocketAddress instance.
    */
   public Address(InetSocketAddress socketAddress) {
      // Only the resolved address and port are copied. An unresolved input has a null address,
      // which InetSocketAddress turns into the wildcard address, so its host name is lost.
      super(socketAddress.getAddress(), socketAddress.getPort());
   }

   /**
    * Constructor that initializes from an URL string.
    *
    * @param url Url string. For example, "hostname:port".
    *
    * @exception FabricException if the url has a wrong format.
    */
   public Address(String url) throws FabricException {
      // Parsing has to happen inside the this(...) argument, because a constructor call must come
      // first. That is why splitURL is static and returns a Pair.
      this(splitURL(url));
   }

   /**
    * Constructor that initializes from a Pair<hostname, port>.
    *
    * @param hostAndPort <hostname, port>.
    */
   protected Address(Pair<String, Integer> hostAndPort) throws FabricException {
      // InetSocketAddress tries to resolve the host name here. If that fails, getAddress() stays
      // null, which LinkAddress checks for.
      super(hostAndPort.first, hostAndPort.second.intValue());
   }

   /**
    * Split a url into host and port.
    *
    * @param url Url string. For example, hostname:port.
    * @return Pair <host, port>.
    * @exception FabricException if the url has a wrong format or is null.
    */
   protected static Pair<String, Integer> splitURL(String url) throws FabricException {
      if (url == null) {
         throw new FabricException("URL is null.");
      }

      // Empty tokens are skipped, so "host::80" still gives two tokens. Any host containing
      // colons, such as an IPv6 literal, gives more than two.
      StringTokenizer st = new StringTokenizer(url, ":", false);
      if (st.countTokens() == 2) {
         try {
            String host = st.nextToken();
            // parseInt accepts a sign, as in "+80" or "-1". A port outside 0..65535 only fails
            // later, with IllegalArgumentException from InetSocketAddress.
            Integer port = Integer.parseInt(st.nextToken());
            return new Pair<String, Integer>(host, port);
         } catch (NumberFormatException e) {
            throw new FabricException("URL has wrong format (port is not a valid number).");
         }
      } else if (st.countTokens() == 1) {
         throw new FabricException("URL has wrong format (port is absent).");
      } else {
         // Also reached for an empty string or one made only of colons, since those give zero
         // tokens.
         throw new FabricException("URL has wrong format (too many delimiters).");
      }
   }

   /**
    * Format a host address and port to url.
    */
   public String toString() {
      // A resolved address prints as its IP literal, not the name it was built from. Only an
      // unresolved one prints the host name.
      return (getAddress() != null ? getAddress().getHostAddress() : getHostName()) + ":" + getPort();
   }
}
