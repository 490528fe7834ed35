package com.alvitra.sef.network.http.server.cors;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Contains the configuration used to enable cross-domain access for an origin with this
 * acceptor.
 *
 */
public class OriginAccessControlConfiguration extends CloneableDataObject {

   private List<Origin> origins = new ArrayList<Origin>(); // the list of origins for cross-domain access

   public OriginAccessControlConfiguration() {
      origins.add(new Origin());
   }

   /**
    * Adds or updates a corresponding entry to the list
    * 
    * @param origin the entry to add or update
    * 
    * @return the existing origin configuration if present, null otherwise
    */
   public Origin setOrigin(Origin origin) {
      for(int i = 0; i < origins.size(); i++){
         if(origins.get(i).getOrigin().equalsIgnoreCase(origin.getOrigin())) {
            return origins.set(i, origin);
         }
      }

      origins.add(origin);
      return null;
   }

   /**
    * @param origins the origins to set
    * @throws Exception
    */
   public void setOrigins(List<Origin> origins) throws Exception {
      Set<String> originMap = new HashSet<String>();
      // check to see if we have duplicate URL's:
      for (Origin origin : origins) {
         if (!originMap.add(origin.getOrigin().toLowerCase()))
            throw new Exception("Origin URL '" + origin.getOrigin() + "' present twice.");
      }
      this.origins = origins;
   }

   /**
    * Retrieves an origin entry from the list
    * 
    * @param origin the origin to retrieve
    * 
    * @return the existing origin configuration if present, null otherwise
    */
   public Origin lookupOrigin(String origin) {
      for(Origin o : origins) {
         if(o.getOrigin().equalsIgnoreCase(origin))
            return o;
      }

      return null;
   }

   /**
    * Remove an origin entry from the list
    * 
    * @param origin the origin to remove
    * 
    * @return the existing origin configuration if present, null otherwise
    */
   public Origin removeOrigin(String origin) {
      for(int i = 0; i<origins.size(); i++){
         if(origins.get(i).getOrigin().equalsIgnoreCase(origin)) {
            Origin result = origins.get(i);
            origins.remove(i);
            return result;
         }
      }

      return null;
   }

   /**
    * Returns the origins
    * 
    * @return the origins
    */
   public List<Origin> getOrigins() {
      return new ArrayList<Origin>(origins);
   }
}
