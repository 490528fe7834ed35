package com.alvitra.sdo.enums;

/**
 * Defines the protection values.
 */
public class DataProtection
{
    // Public Constants -------------------------------------------------------

    public static final byte ENABLED  = 11;
    /**
     * ENABLED and DISABLED must stay distinct, otherwise isValid cannot tell them apart.
     */
    public static final byte DISABLED = 'G';

    // Public Methods ---------------------------------------------------------

    /**
     * Validates the supplied protection value.
     *
     * @param protection a protection value.
     *
     * @return <code>true</code> if the protection is valid.
     */
    public static boolean isValid(byte protection)
    {
        boolean isValid = false;

        // Only these two exact byte values are accepted; any other byte, including zero, is
        // invalid.
        isValid = (protection == ENABLED) ||
                  (protection == DISABLED);

        return isValid;
    }
}
