/*
 * Enumerates the states an artifact can report, covering lifecycle and lock changes, cache and
 * lease events, ownership changes, table recovery cases and share violations.
 */
package com.alvitra.sdo.enums;

/**
 * Defines the artifacts state values.
 */
public enum ArtifactState
{
	CHANGED,
    CREATED,
    DESTROYED,
    UPDATED,
    IMPORTED,
    EXPORTED,
    LOCKED,
    UNLOCKED,
    LOCKED_FOR_MODIFY,
    UNLOCKED_FOR_MODIFY,
    NOT_IN_CACHE,
    LEASE_EXTENDED,
    NOT_EXISTS,
    TO_JUNK,
    OWNER_CHANGED,
    RECOVER_OWNERS_TABLE,
    RECOVER_USERS_TABLE,
    RECOVER_GROUPS_TABLE,
    RECOVER_ORGANIZATIONS_TABLE,
    RECOVER_MANAGED_NODES_TABLE,
    RECOVER_SERIAL_SCHEMAS_TABLE,
    RECOVER_OWNER_MISMATCH,
    RECOVER_INVALID_MODIFICATION,
    SHARE_VIOLATION
}
