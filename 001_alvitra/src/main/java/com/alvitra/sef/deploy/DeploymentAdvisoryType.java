package com.alvitra.sef.deploy;

/**
 * This enum list possible deployment advisory types.
 */
public enum DeploymentAdvisoryType {

    /** node checked out advisory */
    NODE_CHECKED_OUT,

    /** node checked in advisory */
    NODE_CHECKED_IN,

    /** node deployed advisory */
    NODE_DEPLOYED,

    /** node updated advisory */
    NODE_UPDATED,

    /** node restored advisory */
    NODE_RESTORED,

    /** node reverted advisory */
    NODE_REVERTED

}
