/*
 * Prints the product banner, lines of component versions and host and JVM details to a stream, or
 * captures the same text as a String. Each get method runs the matching print method against an
 * in-memory stream and returns what it wrote.
 */
package com.alvitra.lib.utils;

import com.alvitra.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Banner
{
    public static void printAlvitraBanner(final PrintStream out)
    {
        out.println("\n    Service Event Fabric Runtime");
        // The evaluation marker is appended only when Version reports a trial build.
        out.println("    Release " + Version.getVersion() + (Version.isTrial()? " (Eval)" : ""));
        out.println("    Copyright (c) 2015-2025 Example Software Corp");
        out.println("    All rights reserved.\n");
    }

    /**
     * Component versions are printed four per line, the line ending with Lucene adds a blank line,
     * and host name, OS version and three JVM lines follow.
     */
    public static void printJvmBanner(final PrintStream out)
    {
        new JVM();
        out.print("    Runtime-" + com.alvitra.runtime.Version.getVersion());
        out.print(", SEF-" + com.alvitra.sef.Version.getVersion());
        out.print(", SDO-" + com.alvitra.sdo.Version.getVersion());
        out.print(", OMF-" + com.alvitra.omf.Version.getVersion() + "\n");
        out.print("    OSF-" + com.alvitra.service.osf.Version.getVersion());
        out.print(", CLI-" + com.alvitra.cli.Version.getVersion());
        out.print(", Utils-" + com.alvitra.lib.Version.getVersion());
        out.print(", Repo-" + com.alvitra.repository.Version.getVersion() + "\n");
        out.print("    DS-" + com.alvitra.ds.Version.getVersion());
        out.print(", HTTP-" + com.alvitra.sef.network.http.server.Version.getVersion());
        out.print(", XMPP-" + com.alvitra.sef.network.xmpp.server.Version.getVersion());
        out.print(", Lucene-" + org.apache.lucene.util.Version.LATEST + "\n\n");
        out.println("    Local host: " + JVM.getPrimaryHostName(true) + " " + JVM.getOSVersion() + "\n");
        out.println("    " + JVM.getJVMInfo());
        out.println("    " + JVM.getJVMName());
        out.println("    " + JVM.getJVMNVendorHome() + "\n");
    }

    public static void printBanner(final PrintStream out)
    {
        printAlvitraBanner(out);
        printJvmBanner(out);
    }

    public static String getAlvitraBanner()
    {
        // toString decodes the captured bytes with the platform default charset.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        printAlvitraBanner(new PrintStream(outputStream, true));
        return outputStream.toString();
    }

    public static String getJvmBanner()
    {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        printJvmBanner(new PrintStream(outputStream, true));
        return outputStream.toString();
    }

    /**
     * Holds both parts in print order, as printBanner writes them.
     */
    public static String getBanner()
    {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        printBanner(new PrintStream(outputStream, true));
        return outputStream.toString();
    }

    /**
     * Prints the full banner to standard output.
     */
    public static void main(String[] args)
    {
        printBanner(System.out);
    }
}
