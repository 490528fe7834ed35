package com.alvitra.repository.types;

/**
 * Language
 *
 *
 * Defines string constants for implementation languages
 */
public class Language {
    /** C Implementation */
    public final static String C = "C";
    /** Java Implementation */
    public final static String JAVA = "JAVA";
    /** .NET Implementation */
    public final static String NET = "NET";
}
