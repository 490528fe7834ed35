package com.alvitra.sdo.enums;

/**
 * Defines the transmit access values.
 */
public class TransmitAccess
{
    // Public Constants -------------------------------------------------------

    public static final byte DOMAIN = '/';
    /**
     * Each constant must stay a distinct byte; the switch in toString needs unique case labels.
     */
    public static final byte GLOBAL = '.';
    public static final byte OBSERVE = '-';
    public static final byte LOCAL  = ',';

    // Public Methods ---------------------------------------------------------

    /**
     * Validates the supplied transmit access value.
     *
     * @param access a transmit access value.
     *
     * @return <code>true</code> if the transmit access is valid.
     */
    public static boolean isValid(byte access)
    {
        boolean isValid = false;

        // Only the four defined bytes pass; anything else, zero included, is invalid.
        isValid = (access == LOCAL) ||
            (access == OBSERVE) ||
            (access == GLOBAL) ||
            (access == DOMAIN);

        return isValid;
    }

    /**
     * Converts the transmit access value to string.
     *
     * @param access a transmit access value.
     *
     * @return transmit access string.
     */
    public static String toString(byte access)
    {
        String access_str = "unknown";

        // Unmatched bytes skip every case and return "unknown".
        switch (access)
        {
            case LOCAL :
            {
                access_str = "local";

                break;
            }

            case OBSERVE :
            {
                // OBSERVE is rendered as "observable", not "observe".
                access_str = "observable";

                break;
            }

            case GLOBAL :
            {
                access_str = "global";

                break;
            }

            case DOMAIN :
            {
                access_str = "domain";

                break;
            }
        }

        return access_str;
    }
}
