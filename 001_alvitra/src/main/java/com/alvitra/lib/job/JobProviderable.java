package com.alvitra.lib.job;

/**
 * Implemented by the file server connections that can run jobs on their cluster, for example
 * the connection of a Hadoop file server.
 */
public interface JobProviderable {

	JobProvider createJobProvider();
}
