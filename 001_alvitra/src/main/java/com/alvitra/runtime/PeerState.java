/*
 * Defines peer states for joining, rejoining and merging an SPX, with failure variants.
 */
package com.alvitra.runtime;

public enum PeerState {

	STANDALONE, JOINING_SPX, JOINED_SPX, JOIN_SPX_FAILED, REJOINING_SPX, REJOIN_SPX_FAILED, MERGING_SPX, MERGE_SPX_FAILED, UNDEFINED;
	
}
