package com.alvitra.slex.file;

/**
 * This enum defines the context within which a SL file related object is 
 * operating.
 *
 */
public enum SLFileSessionContext { 
	/**
	 * The factory turns CLIENT into a remote raiser and SERVER into a local raiser.
	 */
	CLIENT, // the SL file object runs on client node
			// controlled by user's program
	
	SERVER; // the SL file object runs on cluster node
			// controlled by slcluster's program
}
