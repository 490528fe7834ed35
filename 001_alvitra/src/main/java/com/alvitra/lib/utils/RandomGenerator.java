/*
 * Static helpers that produce random identifiers: non-negative longs from a SecureRandom seeded
 * with the text of a new VMID, the VMID text itself as a string id, and a bounded pseudo-random
 * long.
 */
package com.alvitra.lib.utils;

import java.rmi.dgc.VMID;
import java.security.SecureRandom;
import java.util.Random;

public class RandomGenerator 
{ 
	public static final long generateSerialVersionUID() 
	{ 
		SecureRandom secureRandom = null;
		long uuid = 0;
		VMID vmid = new VMID();
		// Each call builds a fresh VMID and a fresh generator seeded with that VMID's text bytes.
		secureRandom = new SecureRandom(vmid.toString().getBytes());
		uuid = secureRandom.nextLong();
		//it is possible for nextLong() to return negative values
		uuid = java.lang.Math.abs(uuid);
		return uuid; 
	} 

    public static final long generateUniqueID()
    {
        SecureRandom secureRandom = null;
        long uuid = 0;
        VMID vmid = new VMID();
        // Uses the same steps as generateSerialVersionUID; MacroProcessor uses it for $rand.
        secureRandom = new SecureRandom(vmid.toString().getBytes());
        uuid = secureRandom.nextLong();
        //it is possible for nextLong() to return negative values
        uuid = java.lang.Math.abs(uuid);
        return uuid;
    }

    public static final String getGUID (){
        return new VMID().toString();
    }
    
    /**
     * Generates pseudo universally unique identifiers using random 
     */
    public static long getPseudoUUID() {
    	Random secureRandom = null;
		long uuid = 0;		
		try {
			// Falls back to java.util.Random when the SHA1PRNG algorithm from the SUN provider
			// cannot be obtained.
			secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");			
		} catch (Exception e) {
			secureRandom = new Random();
		}

		uuid = secureRandom.nextLong();
		uuid = java.lang.Math.abs(uuid);
		// Rejection loop: values above 2^47 are drawn again, so no result above that bound is
		// returned.
		while(uuid > 140737488355328l){
			uuid = secureRandom.nextLong();
			uuid = java.lang.Math.abs(uuid);		
		}
		
		return uuid;
    }
    
}
