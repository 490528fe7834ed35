package com.alvitra.sdo.enums;

/**
 * Defines the write access values.
 */
public class WriteAccess
{
    // Public Constants -------------------------------------------------------

    public static final byte PUBLIC = '%';
    /**
     * The four constants must remain distinct bytes for both isValid and the switch below.
     */
    public static final byte GROUP  = '$';
    public static final byte USER   = '#';
    public static final byte NONE   = '"';

    // Public Methods ---------------------------------------------------------

    /**
     * Validates the supplied write access value.
     *
     * @param access a write access value.
     *
     * @return <code>true</code> if the write access is valid.
     */
    public static boolean isValid(byte access)
    {
        boolean isValid = false;

        // Only these four exact bytes are accepted; all others are invalid.
        isValid = (access == PUBLIC) ||
            (access == GROUP) ||
            (access == USER) ||
            (access == NONE);

        return isValid;
    }

    /**
     * Converts the write access value to string.
     *
     * @param access a write access value.
     *
     * @return write access string.
     */
    public static String toString(byte access)
    {
        String access_str = "unknown";

        // A byte that matches no case leaves the result as "unknown".
        switch (access)
        {
            case PUBLIC :
            {
                access_str = "public";

                break;
            }

            case GROUP :
            {
                access_str = "group";

                break;
            }

            case USER :
            {
                access_str = "user";

                break;
            }

            case NONE :
            {
                access_str = "none";

                break;
            }
        }

        return access_str;
    }
}
