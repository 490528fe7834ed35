package com.alvitra.sdo.enums;

/**
 * Defines the read access values.
 */
public class ReadAccess
{
    // Public Constants -------------------------------------------------------

    public static final byte PUBLIC = 27;
    /**
     * All four values must stay distinct: they are switch case labels, and duplicates would not
     * compile.
     */
    public static final byte GROUP  = 26;
    public static final byte USER   = 25;
    public static final byte NONE   = 24;

    // Public Methods ---------------------------------------------------------

    /**
     * Validates the supplied read access value.
     *
     * @param access a read access value.
     *
     * @return <code>true</code> if the read access is valid.
     */
    public static boolean isValid(byte access)
    {
        boolean isValid = false;

        // Only these four exact bytes are valid; every other byte is rejected.
        isValid = (access == PUBLIC) ||
            (access == GROUP) ||
            (access == USER) ||
            (access == NONE);

        return isValid;
    }

    /**
     * Converts the read access value to string.
     *
     * @param access a read access value.
     *
     * @return read access string.
     */
    public static String toString(byte access)
    {
        String access_str = "unknown";

        // A byte matching no case falls through, so the result stays "unknown".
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
