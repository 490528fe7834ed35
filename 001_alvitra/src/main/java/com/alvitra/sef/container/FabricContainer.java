/*
 * Gives callers a container's logger settings and banner printing.
 */
package com.alvitra.sef.container;

import java.io.PrintStream;

public interface FabricContainer {
    ContainerLoggerParameters getLoggerParameters();
    void printBanner(PrintStream printStream);
}
