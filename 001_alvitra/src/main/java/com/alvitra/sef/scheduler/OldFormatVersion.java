package com.alvitra.sef.scheduler;

/**
 * List of EPN project formats that can be imported.
 */
enum OldFormatVersion {
    /* 2022 */
    FORMAT_2022,
    /* 2023 v1 */
    FORMAT_2023_1,
    /* 2023 v2 */
    FORMAT_2023_2,
    /* 2024 v1 */
    FORMAT_2024_1,
    /* 2024 v2 */
    FORMAT_2024_2,
    /* 2024 v3 */
    FORMAT_2024_3,
    /* 2024 v4 */
    FORMAT_2024_4;

    /**
     * Length of the "FORMAT_" prefix that toString strips from every constant name.
     */
    private static final int PREFIX_LENGTH;
    static {
        /* Keep only version part, e.g.:
         * FORMAT_2024_3 -> 2024_3 */
        PREFIX_LENGTH = "FORMAT_".length();
    }

    @Override
    public String toString() {
        return name().substring(PREFIX_LENGTH);
    }
}
