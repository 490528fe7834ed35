package com.alvitra.runtime.stats;

import com.alvitra.sdo.CloneableDataObject;

/**
 * A snapshot of the host and JVM figures that do not change while the node runs, filled in
 * directly through package-private fields.
 */
public class SystemEnvironment extends CloneableDataObject {
    String osName;
    String osArchitecture;
    String osVersion;
    int processorsNumber;
    long totalPhysicalMemorySize;
    long totalSwapSpaceSize;

    String jvmName;
    String jvmVendor;
    String jvmVersion;
    long jvmStartTime;

    public String getOsName() {
        return osName;
    }

    public String getOsArchitecture() {
        return osArchitecture;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getProcessorsNumber() {
        return processorsNumber;
    }

    public long getTotalPhysicalMemorySize() {
        return totalPhysicalMemorySize;
    }

    public long getTotalSwapSpaceSize() {
        return totalSwapSpaceSize;
    }

    public String getJvmName() {
        return jvmName;
    }

    public String getJvmVendor() {
        return jvmVendor;
    }

    public String getJvmVersion() {
        return jvmVersion;
    }
}
