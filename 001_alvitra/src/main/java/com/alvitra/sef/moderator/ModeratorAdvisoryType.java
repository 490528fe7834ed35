package com.alvitra.sef.moderator;

/**
 * Kinds of advisory a moderator can report. Each entry already carries a one-line meaning, so
 * these comments cover only ordering and grouping. The enum has no explicit values, so any code
 * that uses ordinal() or persists ordinals depends on declaration order. Add new constants at the
 * end to keep existing ordinals stable.
 */
public enum ModeratorAdvisoryType {
    /**
     * SysPlex lifecycle: attaching is followed by either failed or attached. Detached and
     * detached-forcibly are distinct terminal outcomes.
     */
    ATTACHING_TO_SYSPLEX    ,   // Component is attempting to connect to SysPlex.
    ATTACH_TO_SYSPLEX_FAILED,   // Component failed to connect to SysPlex.
    ATTACHED_TO_SYSPLEX     ,   // Component has successfully attached to SysPlex.
    DETACHED_FROM_SYSPLEX   ,   // Component has disconnected from SysPlex.    
    DETACHED_FROM_SYSPLEX_FORCIBLY,   // Component has forcibly disconnected from SysPlex.    
    /**
     * Node-level connection states. Forcible disconnect is kept separate from normal disconnect so
     * listeners can tell the two apart.
     */
    NODE_CONNECTED          ,   // Component has connected to the server.
    NODE_DISCONNECTED       ,   // Component has disconnected from the server.
    NODE_DISCONNECTED_FORCIBLY,   // Component has forcibly disconnected from the server.
    NODE_JOIN_INTERRUPTED   ,   // Node's join to the fabric was interrupted.
    /**
     * Client-level states relative to the peer. Reconnected is its own advisory rather than a
     * disconnected/connected pair.
     */
    CLIENT_CONNECTED        ,   // Client connected to the peer.
    CLIENT_RECONNECTED      ,   // Client disconnected and reconnected to the peer.
    CLIENT_DISCONNECTED     ,   // Client disconnected from the peer.
    CLIENT_DISCONNECTED_FORCIBLY,   // Client forcibly disconnected from the peer.
    /**
     * The entries from here on follow a repeated ADDED/REMOVED/CHANGED triple per entity kind.
     * Keep that pattern when adding a new kind.
     */
    COMPONENT_ADDED         ,   // Component has been added to the server.
    COMPONENT_REMOVED       ,   // Component has been removed from the server.
    COMPONENT_CHANGED       ,   // Component has been changed in the server.
    DIRECT_CONSUMER_ADDED   ,   // Direct consumer has been added to the server.
    DIRECT_CONSUMER_REMOVED ,   // Direct consumer has been removed from the server.
    DIRECT_CONSUMER_CHANGED ,   // Direct consumer has been changed in the server.
    ASYNC_CONSUMER_ADDED    ,   // Asynchronous consumer has been added to the server.
    ASYNC_CONSUMER_REMOVED  ,   // Asynchronous consumer has been removed from the server.
    ASYNC_CONSUMER_CHANGED  ,   // Asynchronous consumer has been changed in the server.
    REQUEST_CONSUMER_ADDED  ,   // Request consumer has been added to the server.
    REQUEST_CONSUMER_REMOVED,   // Request consumer has been removed from the server.
    REQUEST_CONSUMER_CHANGED,   // Request consumer has been changed in the server.
    RECEIVER_ADDED          ,   // Receiver has been added to the server.
    RECEIVER_REMOVED        ,   // Receiver has been removed from the server.
    RECEIVER_CHANGED        ,   // Receiver has been changed in the server.
    EVENT_CACHE_ADDED,          // Event cache has been added to the peer.
    EVENT_CACHE_REMOVED,        // Event cache has been removed from the peer.
    EVENT_CACHE_CHANGED,        // Event cache has been changed in the peer.
    DOMAIN_CONSTRAINT_ADDED,    // Domain constraint has been added to the peer.
    DOMAIN_CONSTRAINT_REMOVED,  // Domain constraint has been removed from the peer.
    DOMAIN_CONSTRAINT_CHANGED,  // Domain constraint has been changed within the peer.
    NUMERIC_RANGE_CONSTRAINT_ADDED,    // Numeric range constraint has been added to the peer.
    NUMERIC_RANGE_CONSTRAINT_REMOVED,  // Numeric range constraint has been removed from the peer.
    NUMERIC_RANGE_CONSTRAINT_CHANGED,  // Numeric range constraint has been changed within the peer.
    DATE_RANGE_CONSTRAINT_ADDED,    // Date range constraint has been added to the peer.
    DATE_RANGE_CONSTRAINT_REMOVED,  // Date range constraint has been removed from the peer.
    DATE_RANGE_CONSTRAINT_CHANGED,  // Date range constraint has been changed within the peer.
    REPLICATION_SOURCE_ADDED,       // Replication source has been added to the peer.
    REPLICATION_SOURCE_REMOVED,     // Replication source has been removed from the peer.
    REPLICATION_SOURCE_CHANGED,     // Replication source has been changed within the peer.
    REPLICATION_TARGET_ADDED,       // Replication target has been added to the peer.
    REPLICATION_TARGET_REMOVED,     // Replication target has been removed from the peer.
    REPLICATION_TARGET_CHANGED,     // Replication target has been changed within the peer.
    TIME_WINDOW_ADDED,              // Time window has been added to the peer.
    TIME_WINDOW_REMOVED,            // Time window has been removed from the peer.
    TIME_WINDOW_CHANGED,            // Time window has been changed within the peer.
    /**
     * Access points and producer bindings have no CHANGED variant, only add/remove or bind/unbind.
     */
    ACCESS_POINT_ADDED,       // Access point has been added to the peer.
    ACCESS_POINT_REMOVED,     // Access point has been removed from the peer.
    PRODUCER_BOUND,           // Producer bound to remote access point.
    PRODUCER_UNBOUND,         // Producer has unbound from remote access point.
    /**
     * Consumer group lifecycle, covering the group itself and its membership.
     */
    GROUP_CREATED,            // Group of consumers has been created.
    GROUP_DROPPED,            // Group of consumers has been dropped.
    GROUP_MEMBER_ADDED,       // Consumer has been added to the group.
    GROUP_MEMBER_REMOVED      // Consumer has been removed from the group.
}
