/*
 * Names the two kinds of Hadoop virtual table. Each constant carries a camel-case key, and parse
 * maps a key back to its constant.
 */
package com.alvitra.ds.schema.collection.fspace.hadoop;

public enum HadoopVirtualTableType {
	HADOOP_APPLICATIONS("hadoopApplications"),
	HADOOP_CLUSTER_METRICS("hadoopClusterMetrics");

	private String name;

	HadoopVirtualTableType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matching ignores case; an unknown or null name gives null.
	 */
	public static HadoopVirtualTableType parse(String name) {
		for (HadoopVirtualTableType value : values()) {
			if (value.getName().equalsIgnoreCase(name)) {
				return value;
			}
		}
		return null;
	}
}
