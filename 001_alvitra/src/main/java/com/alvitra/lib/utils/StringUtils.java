/*
 * Static string helpers: character-set checks for names, event ids and filters, splitting and path
 * trimming, a modified UTF-8 codec with a two-byte length prefix, and a packer for a host and
 * port. The static block builds the shared forbidden-character tables, the whitespace regex and
 * the encoded empty string. It also looks up the two private character predicates by reflection,
 * so those predicates must keep their names and single char parameter. Event id and filter checks
 * share one segment walker that calls whichever predicate it is given. Each list-returning split
 * overload delegates to an overload that appends to a caller-supplied list, and the trim and
 * empty-token variants post-process that output.
 */
package com.alvitra.lib.utils;

import java.io.File;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

public class StringUtils {

    // helper constants
    private static byte[]                    EMPTY_UTF;
    /**
     * Reflective handles to the private predicates below; validateEventIdOrFilter takes one of
     * them and invokes it for each character.
     */
    private static final Method               IS_CHARACTER_VALID_FOR_EVENT_ID;
    private static final Method               IS_CHARACTER_VALID_FOR_EVENT_FILTER;
    private static final Pattern              WHITESPACE_PATTERN;
    private static final char[]               OBJECT_NAME_INVALIDS;
    private static final char[]               SEMANTIC_NAME_INVALIDS ;
    private static final char[]               STRING_INVALIDS;
    /**
     * Single-element list holding the empty string, passed to removeAll in
     * splitWithoutEmptyTokens; Arrays.asList returns a fixed-size list, so adding to it or
     * removing from it throws UnsupportedOperationException.
     */
    public static final List<String>          EMPTY_TOKENS;

    static
    {
        // initialize static constants
        try
        {
            // An empty input encodes to zero data bytes, far below the 65535-byte limit, so the
            // catch below cannot fire here.
            EMPTY_UTF = StringUtils.stringToUTF("");
        }
        catch (UtilitiesException exception)
        {
        }

        // One match is a space, a no-break space (U+00A0) or any whitespace character, followed by
        // any further whitespace. U+00A0 is listed because \s does not match it by default.
        // normalizeSpace replaces each match with one space, so "a \t b" becomes "a b".
        WHITESPACE_PATTERN = Pattern.compile("(?: |\\u00A0|\\s|[\\s&&[^ ]])\\s*");
        try
        {
            // The lookup is by method name and char parameter; renaming either predicate or
            // changing its signature makes this throw, and the class then fails to initialize.
            IS_CHARACTER_VALID_FOR_EVENT_ID     = StringUtils.class.getDeclaredMethod("isCharacterValidForEventId",     char.class);
            IS_CHARACTER_VALID_FOR_EVENT_FILTER = StringUtils.class.getDeclaredMethod("isCharacterValidForEventFilter", char.class);
        }
        catch (Exception exception)
        {
            throw new RuntimeException("StringUtils initialization failed.");
        }

        EMPTY_TOKENS = Arrays.asList(new String[]{""});
        // SEMANTIC_NAME_INVALIDS is this set plus ':' and '.'. STRING_INVALIDS is a different set:
        // it drops '?', '@', the brackets, braces, parentheses and the apostrophe, and adds '.'.
        OBJECT_NAME_INVALIDS = new char[] {'?', '*', '#', '<', '>', '@', '[', ']', '{', '}', '|', '(', ')', '&', '!', '^', '%', '"', '\'', '/', '\\', '~', '+', '=', '`', ';', ','};
        SEMANTIC_NAME_INVALIDS = new char[] {'?', '*', '#', '<', '>', '@', '[', ']', '{', '}', '|', '(', ')', '&', '!', '^', '%', '"', '\'', '/', '\\', '~', '+', '=', '`', ';', ',', ':', '.'};
        STRING_INVALIDS = new char[] { '&', '*', '#', '!', '^', '%', '"', '/', '\\', '~', '+', '=', '`', ';', '<', '>', ',', '.', '|' };

    }

    /**
     * <code>containsChars</code> returns true if forbidden character
     * is found in text.
     *
     * @param text a <code>String</code> value
     * @param characters a <code>char[]</code> value
     * @return a <code>boolean</code> value
     */
    public static boolean containsChars( String text, char[] characters, boolean withSpaces )
    {
        // sanity checks.
        if( text == null || text.isEmpty() ||
            characters == null || characters.length == 0 )
        {
            return false;
        }

        // The whitespace test sits inside the loop over forbidden characters, so it only runs when
        // that array is non-empty; with an empty array, whitespace is never reported. Example:
        // containsChars("a b", "#", true) returns true at the space.
        for( int i = 0; i < text.length(); ++i )
        {
            char ch = text.charAt(i);
            for( char searchChar : characters )
            {
                if( searchChar == ch || (withSpaces && Character.isWhitespace(ch)) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean containsChars(String text, String characters, boolean withSpaces)
    {
        // A null character set gives false here; a null or empty text is handled by the array
        // overload.
        return ((characters == null) ? false : containsChars(text, characters.toCharArray(), withSpaces));
    }

    /**
     * <code>validateConsumerName</code> verifies that every character of the
     * consumer name is either a Java identifier part or one of the specific
     * extra allowed characters.
     *
     * @param consumerName a <code>String</code> value
     * @return a <code>boolean</code> value
     */
    public static boolean validateConsumerName( String consumerName )
    {
        // sanity checks
        if( consumerName == null || consumerName.isEmpty() )
            return false;

        // Extra characters accepted on top of Java identifier parts; "svc.main-1" passes, while "a
        // b" fails at the space.
        String valueChars = new String(new char[] { '?', '#', '&', '@', '!', '%', '/', '+', '-', '=', '.', ']', '[' });

        for( int i = 0; i < consumerName.length(); ++i )
        {
            char ch = consumerName.charAt(i);

            // if it is not legal Java identifier
            // and we do not find it in extra allowed
            // characters -- we fail.
            if( !Character.isJavaIdentifierPart(ch) &&
                valueChars.indexOf( ch ) == -1 )
            {
                return false;
            }
        }

        return true;
    }


    /**
     * <code>hashEventId</code> method calculates the MD5 digest
     * of a valid event id.
     *
     * @param eventId a <code>String</code> value
     * @return a <code>String</code> value that represents the digest of the Event Id
     */
    public static String hashEventId(String eventId) throws UtilitiesException
    {
        // Need to convert eventId to byte array to pass in digest() function.
        try {
            // Only ids accepted by validateEventId are hashed; an invalid id raises
            // UtilitiesException, as does a missing MD5 provider below. getBytes uses the platform
            // default charset.
            if(validateEventId(eventId)) {
                    // Calculate the MD5 hash of the event.
                    return CryptoUtils.calculateDigest(eventId.getBytes(), "MD5" );
            } else {
                throw new UtilitiesException("Invalid Event Id specified.");
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new UtilitiesException("No Such Algorithm Exception: " + ex.getMessage());
        }
    }


    /**
     * Reached only through reflection via IS_CHARACTER_VALID_FOR_EVENT_ID. A segment character is
     * valid if it is a Java identifier part or one of '[', ']' or '-'.
     */
    private static boolean isCharacterValidForEventId(char c )
    {
        return Character.isJavaIdentifierPart(c) ||
               c == '[' ||
               c == ']' ||
               c == '-';
    }

    /**
     * Accepts everything the id predicate accepts plus '*', '#' and '!', so every valid event id
     * also passes validateEventFilter.
     */
    private static boolean isCharacterValidForEventFilter(char c )
    {
        return isCharacterValidForEventId(c) ||
               c == '*'                      ||
               c == '#'                      ||
               c == '!';
    }

    /**
     * <code>validateEventId</code> verifies if event id passed as a parameter
     * is valid.
     *
     * @param eventId a <code>String</code> value
     */
    public static boolean validateEventId( String eventId )
    {
        return validateEventIdOrFilter(eventId, IS_CHARACTER_VALID_FOR_EVENT_ID);
    }

    public static boolean validateEventFilter( String eventFilter )
    {
        return validateEventIdOrFilter(eventFilter, IS_CHARACTER_VALID_FOR_EVENT_FILTER);
    }

    /**
     * Splits the id into segments at '.' or '/' and requires each segment to be non-empty and
     * every character to pass the given predicate. Traces: "a.b" is valid; ".a" fails on the empty
     * first segment; "a..b" fails between the separators; "a/" fails as a trailing separator. Null
     * or empty input is invalid.
     */
    private static boolean validateEventIdOrFilter( String eventId, Method characterValidator )
    {
        // sanity checks.
        if( eventId == null || eventId.length() == 0 )
            return false;

        int iBegin = 0;
        int iEnd   = 0;
        while( iEnd < eventId.length() )
        {
            char c;
            while( iEnd < eventId.length() &&
                   (c = eventId.charAt(iEnd)) != '.' &&
                   c != '/' )
            {
                try
                {
                    // The receiver argument is ignored because the predicates are static; the char
                    // is boxed, and the result is unboxed from Boolean.
                    if (!(Boolean)characterValidator.invoke(StringUtils.class, c))
                        return false;
                }
                catch (Exception exception)
                {
                    // Reflection failures are rethrown unchecked, so callers never see a checked
                    // exception from validation.
                    throw new RuntimeException("Critical error!", exception);
                }

                ++iEnd;
            }

            // iEnd == iBegin means the scan stopped at once on a separator, which covers both a
            // leading separator and two adjacent ones.
            if( iEnd > iBegin )
            {
                // Steps past the separator. After the last segment, iEnd becomes length + 1, which
                // ends the outer loop and avoids the trailing check below.
                ++iEnd;

                // a trailing separator -- this is invalid
                if( iEnd == eventId.length() )
                {
                    return false;
                }

                iBegin = iEnd;
            }
            else
            {
                // two separators are following
                // each other -- this is invalid
                return false;
            }
        }

        return true;
    }

    /**
     * name must be non-null because startsWith dereferences it. Inner dots are allowed, but a
     * leading or trailing dot, any OBJECT_NAME_INVALIDS character or any whitespace is rejected.
     */
    public static boolean validateObjectName( String name )
    {
        if( name.startsWith(".") || name.endsWith(".") ||
            StringUtils.containsChars(name, OBJECT_NAME_INVALIDS, true) )
        {
            return false;
        }

        return true;
    }

    // verify if any of the characters like . # % @, etc. are present in the string
    public static boolean validateSemanticName( String name )
    {
        // A null or empty name passes, because containsChars returns false for it; whitespace, ':'
        // and '.' are all rejected.
        if( StringUtils.containsChars(name, SEMANTIC_NAME_INVALIDS, true) )
        {
            return false;
        }

        return true;
    }

    // verify if any of the characters like "#&", etc. are present in the string
    public static boolean validateString( String text )
    {
        // Whitespace is allowed here (withSpaces is false), and null or empty text counts as
        // valid.
        return !containsChars( text, STRING_INVALIDS, false );
    }

    public static String normalizeObjectName( String string )
    {
        // The round trip with deNormalizeObjectName only holds when the input has no '%': "a.b"
        // becomes "a%b" and then "a.b" again, but "5%" comes back as "5.".
        return string.replace('.', '%');
    }

    public static String deNormalizeObjectName( String string )
    {
        return string.replace('%', '.');
    }

    public static String normalizeString( String string )
    {
        // Each listed character becomes '_'. The list matches STRING_INVALIDS except that it also
        // replaces space and leaves '.' and '|' alone, so the result can still fail
        // validateString.
        string = string.replace(' ', '_');
        string = string.replace('&', '_');
        string = string.replace('*', '_');
        string = string.replace('#', '_');
        string = string.replace('!', '_');
        string = string.replace('^', '_');
        string = string.replace('%', '_');
        string = string.replace('\"', '_');
        string = string.replace('/', '_');
        string = string.replace('\\', '_');
        string = string.replace('~', '_');
        string = string.replace('+', '_');
        string = string.replace('=', '_');
        string = string.replace('`', '_');
        string = string.replace(';', '_');
        string = string.replace('<', '_');
        string = string.replace('>', '_');
        string = string.replace(',', '_');
        return string;
    }

    /**
     * Reads, from offset off, a two-byte big-endian byte count followed by that many bytes of
     * modified UTF-8 in one-, two- or three-byte forms. This is the layout stringToUTF writes.
     */
    public static String UTFToString(byte[] utf, int off)
    throws UtilitiesException
    {
        int count = 0
        ,   x     = 0
        ,   y     = 0
        ,   z     = 0;
        int c;
        try {
            x = off;
            // Get two first bytes in order to calculate
            // length of character array.
            y = (utf[x++]&0xff) << 8 | (utf[x++] & 0xff);
            char str[] = new char[y];
            z = 0;
            // count tracks the bytes consumed, and each multi-byte branch checks it against y
            // before reading continuation bytes, so a character cannot run past the declared
            // length.
            while (count < y) {
                c = utf[x++];
                // The high nibble of the lead byte selects the form. The byte sign-extends, but
                // >>> 4 & 0x0F still gives 8 to 15 for bytes of 0x80 or more. Nibbles 8 to 11
                // (continuation bytes used as a lead) and 15 fall to default and are rejected.
                switch( (c >>> 4) & 0x0F )
                {
                    case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:
                        count ++;
                        str[z++] = (char) c;
                        break;
                    case 12:case 13:
                        count += 2;
                        if (count > y) {
                            throw new UtilitiesException("UTFDataFormatException: invalid length." );
                        }
                        int c2 = utf[x++];
                        if ((c2 & 0xC0) != 0x80) {
                            throw new UtilitiesException("UTFDataFormatException: invalid hex character." );
                        }
                        // Two-byte form: the bytes C3 A9 give ((0x03) << 6) | 0x29 = 0xE9.
                        str[z++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                        break;
                    case 14:
                        count += 3;
                        if (count > y) {
                            throw new UtilitiesException("UTFDataFormatException: invalid length." );
                        }
                        int c2x = utf[x++];
                        int c3  = utf[x++];
                        if (((c2x & 0xC0) != 0x80) || (( c3 & 0xC0) != 0x80)) {
                            throw new UtilitiesException("UTFDataFormatException: invalid hex character." );
                        }
                        // Three-byte form: the bytes E2 82 AC give 0x2000 | 0x80 | 0x2C = 0x20AC.
                        str[z++] = (char) (((c & 0x0F) << 12) |
                                            ((c2x & 0x3F) << 6 ) |
                                            ((c3 & 0x3F) << 0 ));
                        break;
                    default:
                        throw new UtilitiesException("UTFDataFormatException: general exception." );
                 }
            }

            // The number of chars produced may be less than utfLen
            return new String(str, 0, z);
         }
         catch (java.lang.ArrayIndexOutOfBoundsException uee) {
            // Input that ends before the declared length overruns the array, and that overrun is
            // reported as UtilitiesException.
            throw new UtilitiesException("UTFDataFormatException: " + uee.getMessage() );
         }
    }

    /**
     * Works in two passes: first it sizes the output, then it writes a two-byte big-endian length
     * and the data. Example: "aé" encodes to 00 03 61 C3 A9.
     */
    public static byte[] stringToUTF(String str)
    throws UtilitiesException
    {
        int strlen = str.length();
        int utflen = 0;
        int c, x = 0;

       /* use charAt instead of copying String to char array */
       for (int i = 0; i < strlen; i++) {
          c = str.charAt(i);
          // Char 0 is excluded from the one-byte range, so it takes the two-byte form (C0 80) and
          // no data byte is ever zero. Surrogate halves are above 0x7FF, so each one gets its own
          // three-byte form.
          if ((c >= 0x0001) && (c <= 0x007F)) {
             utflen++;
          } else if (c > 0x07FF) {
             utflen += 3;
          } else {
             utflen += 2;
          }
       }

       // The byte count must fit in the two-byte prefix.
       if (utflen > 65535) {
          throw new UtilitiesException("UTFDataFormatException: String too long: " + str);
       }

       byte[] utf = new byte[utflen+2];
       utf[x++] = (byte) ((utflen >>> 8) & 0xFF);
       utf[x++] = (byte) ((utflen >>> 0) & 0xFF);

       for (int i=0; i<strlen; i++) {
          c = str.charAt(i);
          if ((c >= 0x0001) && (c <= 0x007F)) {
             utf[x++] = (byte) c;
          } else if (c > 0x07FF) {
             utf[x++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
             utf[x++] = (byte) (0x80 | ((c >>  6) & 0x3F));
             utf[x++] = (byte) (0x80 | ((c >>  0) & 0x3F));
          } else {
             utf[x++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
             utf[x++] = (byte) (0x80 | ((c >>  0) & 0x3F));
          }
       }
       return utf;
    }

    // Get empty UTF
    public static byte[] getEmptyUTF()
    {
        return EMPTY_UTF;
    }


    /**
     * Returns the size of the array stringToUTF would produce, including the two-byte prefix ("aé"
     * gives 5), but it does not apply the 65535 limit.
     */
    public static int lengthUTF( String str )
    {
        int strlen = str.length();
        int utflen = 0;
        int c;

       /* use charAt instead of copying String to char array */
       for (int i=0; i<strlen; i++) {
          c = str.charAt(i);
          if ((c >= 0x0001) && (c <= 0x007F)) {
             utflen++;
          } else if (c > 0x07FF) {
             utflen += 3;
          } else {
             utflen += 2;
          }
        }

        return (utflen + 2);
    }

    /**
     * <code>hostToLong</code> converts specified host with an optional port
     * (default port is used otherwise) to long format.
     *
     * @param host a <code>String</code> value
     * @return a <code>long</code> value
     * @exception java.net.UnknownHostException if an error occurs
     */
    public static long hostToLong( String host ) throws java.net.UnknownHostException
    {
        // Port used when host has no ':'. Splitting at the last colon turns "h:99" into host "h"
        // and port 99; a non-numeric port makes Integer.parseInt throw NumberFormatException.
        int port = 2506;
        int i = host.lastIndexOf(":");
        if (i >= 0) {
            port = Integer.parseInt(host.substring(i+1));
            host = host.substring(0, i);
        }

        // Only the exact, case-sensitive name "localhost" is replaced by the local host's address
        // before the lookup.
        if (host.equals("localhost")) host = java.net.InetAddress.getLocalHost().getHostAddress();

        // here we have ip-address in binary format.
        java.net.InetAddress addr = java.net.InetAddress.getByName( host );
        byte adb[] = addr.getAddress(); // get address in byte form

        // convert it to long
        return
                    ((((long)adb[0]&0xff) << 56) |
                    (((long)adb[1]&0xff) << 48) |
                    (((long)adb[2]&0xff) << 40) |
                    (((long)adb[3]&0xff) << 32) |
                    ((long)port&0x000000000000ffffL));
    }


    public static List<String> split( String string, char delimiter )
    {
        List<String> result = new ArrayList<String>();
        split(string, delimiter, result);
        return result;
    }


    /**
     * string must be non-null, and an empty string adds nothing. Otherwise this appends one token
     * more than the number of delimiters and keeps empty tokens: "a,,b," gives a, "", b, "". The
     * result list is not cleared first.
     */
    public static void split( String string, char delimiter, List<String> result )
    {
        // sanity checks
        if( string.length() == 0 )
            return;

        int iBegin=0;
        int iEnd=0;
        while( iEnd <= string.length() )
        {
            iEnd = string.indexOf(delimiter, iBegin);
            if( iEnd == -1 )
                iEnd = string.length();

            result.add(string.substring( iBegin, iEnd ));
            iBegin = iEnd+1;

            // After the final token, iEnd equals the length, so this increment pushes it past the
            // length and ends the loop. Earlier tokens leave it at most at the length.
            ++iEnd;
        }
    }


    public static List<String> split( String string, String delimiter )
    {
        List<String> result = new ArrayList<String>();
        split(string, delimiter, result);
        return result;
    }


    public static void split( String string, String delimiter, List<String> result )
    {
        // sanity checks
        if( string.length() == 0 )
            return;

        int iBegin=0;
        int iEnd=0;
        while( iEnd <= string.length() )
        {
            iEnd = string.indexOf(delimiter, iBegin);
            if( iEnd == -1 )
                iEnd = string.length();

            result.add(string.substring( iBegin, iEnd ));
            // skip the whole delimiter (at least one character)
            iBegin = iEnd + Math.max(1, delimiter.length());

            ++iEnd;
        }
    }

    public static List<String> splitWithTrim( String string, char delimiter )
    {
        List<String> result = new ArrayList<String>();
        splitWithTrim(string, delimiter, result);
        return result;
    }


    public static void splitWithTrim( String string, char delimiter, List<String> result )
    {
        // Each token is trimmed, but empty tokens are kept.
        List<String> prelim = split(string, delimiter);
        for( String str : prelim )
        {
            result.add(str.trim());
        }
    }

    public static List<String> split( String string, char delimiter1, char delimiter2 )
    {
        List<String> result = new ArrayList<String>();
        split(string, delimiter1, delimiter2, result);
        return result;
    }

    /**
     * Either character ends a token: "a;b,c" split on ';' and ',' gives a, b, c. The inner scan
     * resumes at iEnd, which equals iBegin after the increments below.
     */
    public static void split( String string, char delimiter1, char delimiter2, List<String> result )
    {
        // sanity checks
        if( string.length() == 0 )
            return;

        int iBegin = 0;
        int iEnd = 0;

        while( iEnd <= string.length() )
        {
            while( iEnd < string.length() &&
                   string.charAt(iEnd) != delimiter1 && string.charAt(iEnd) != delimiter2 )
            {
                ++iEnd;
            }

            result.add(string.substring( iBegin, iEnd ));
            iBegin = iEnd+1;

            ++iEnd;
        }
    }


    public static List<String> splitWithTrim( String string, char delimiter1, char delimiter2 )
    {
        List<String> result = new ArrayList<String>();
        splitWithTrim(string, delimiter1, delimiter2, result);
        return result;
    }

    public static void splitWithTrim( String string, char delimiter1, char delimiter2, List<String> result )
    {
        List<String> prelim = split(string, delimiter1, delimiter2);
        for( String str : prelim )
        {
            result.add(str.trim());
        }
    }

    public static List<String> splitWithoutEmptyTokens( String string, char delimiter )
    {
        List<String> result = new LinkedList<String>();
        splitWithoutEmptyTokens(string, delimiter, result);
        return result;
    }


    public static void splitWithoutEmptyTokens( String string, char delimiter, List<String> result )
    {
        split(string, delimiter, result);
        // Removes every "" in result, including any the caller's list already held. Tokens made
        // only of whitespace stay.
        result.removeAll(EMPTY_TOKENS);
    }


    /**
     * <code>trimLeadingSlashes</code> removes all leading separator between
     * path items.
     *
     * @param path a <code>String</code> value
     * @param separator a <code>char</code> value
     * @return a <code>String</code> value
     */
    public static String trimLeadingSlashes( String path, char separator )
    {
        // A path made entirely of separators becomes "".
        int i = 0;
        while( i < path.length() &&
               path.charAt(i) == separator )
        {
            ++i;
        }

        return path.substring(i);
    }

    /**
     * <code>trimLeadingSlashes</code> removes all leading system separators between
     * path items.
     *
     * @param path a <code>String</code> value
     * @return a <code>String</code> value
     */
    public static String trimLeadingSlashes( String path )
    {
        return trimLeadingSlashes(path, File.separatorChar);
    }

    /**
     * <code>trimTrailingSlashes</code> removes all trailing separator between
     * path items.
     *
     * @param path a <code>String</code> value
     * @param separator a <code>char</code> value
     * @param keepFirst if true - we keep first character of the input path
     * @return a <code>String</code> value
     */
    public static String trimTrailingSlashes( String path, char separator, boolean keepFirst )
    {
        if( path.length() > 0 )
        {
            // With keepFirst, the scan stops at index 1, so the first character survives even when
            // it is a separator: "///" gives "/" with keepFirst and "" without, and "/a//" gives
            // "/a". An empty path is returned unchanged.
            int i = keepFirst ? 1 : 0;
            int j = path.length() - 1;
            while( j >= i && path.charAt(j) == separator )
            {
                --j;
            }

            path = path.substring(0, j+1);
        }

        return path;
    }

    /**
     * <code>trimTrailingSlashes</code> removes all trailing system separators between
     * path items.
     *
     * @param path a <code>String</code> value
     * @return a <code>String</code> value
     */
    public static String trimTrailingSlashes( String path )
    {
        return trimTrailingSlashes( path, File.separatorChar, false );
    }

    /**
     * <code>trimSlashes</code> removes all leading and trailing system separators
     * of the path.
     *
     * @param path a <code>String</code> value
     * @return a <code>String</code> value
     */
    public static String trimSlashes( String path )
    {
        // Uses the platform separator: "/a/b/" becomes "a/b" on systems whose separator is '/'.
        int i = 0;
        while( i < path.length() && path.charAt(i) == File.separatorChar )
        {
            ++i;
        }

        int j = path.length() - 1;
        while( j >= 0 && path.charAt(j) == File.separatorChar )
        {
            --j;
        }

        return path.substring(i, j+1);
    }

    public static boolean equalsNullSafe( String str1, String str2 )
    {
        // Two nulls are equal; a null and a non-null value are not.
        if( str1 == null )
            return str2 == null;
        else
            return str1.equals(str2);
    }

    public static boolean equalsNullTrimSafe( String str1, String str2 )
    {
        // Null counts as empty, so null equals "  " after trimming.
        if( str1 == null )
            str1 = "";

        if( str2 == null )
            str2 = "";

        return str1.trim().equals(str2.trim());
    }


    public static String toCapitalized( String str )
    {
        // str must be non-null; only the first char is uppercased, and the rest is left unchanged.
        if( str.length() > 0 )
            return Character.toUpperCase(str.charAt(0)) + str.substring(1);
        return str;
    }


    public static String prependSeparatorIfNotEmpty( String str )
    {
        // The separator is prepended even when str already starts with one; the variant below
        // skips that case.
        if( str.length() > 0 )
            str = File.separatorChar + str;
        return str;
    }


    public static String prependSeparatorIfNotEmptyAndRelative( String str )
    {
        if( str.length() > 0 &&
            str.charAt(0) != File.separatorChar )
        {
            str = File.separatorChar + str;
        }
        return str;
    }

    public static String wrapEventId( String eventId )
    {
        // Null or empty becomes "none". A value starting with '[' is treated as already wrapped,
        // with no check for a closing ']', and "a.b" otherwise becomes "[a.b]".
        if( eventId == null || eventId.isEmpty() )
        {
            eventId = "none";
        }
        else if( eventId != null && !eventId.isEmpty() &&
                 eventId.charAt(0) != '[' )
        {
            eventId = "[" + eventId + "]";
        }
        return eventId;
    }

    public static String unwrapEventId( String eventId )
    {
        // Trims, strips one pair of enclosing brackets, then trims again: " [ a.b ] " gives "a.b".
        // Null or empty gives null, and "none" stays "none".
        if( eventId != null && !eventId.isEmpty() )
        {
            eventId = eventId.trim();
            if( eventId.startsWith("[") && eventId.endsWith("]") )
            {
                eventId = eventId.substring(1, eventId.length() - 1);
            }
        }
        else
            eventId = null;

        return eventId != null ? eventId.trim() : eventId;
    }

    public static String escapeDsObjectName( String name )
    {
        // Same rule as wrapEventId, except that names starting with '"' are also left unwrapped.
        if( name == null || name.isEmpty() )
        {
            name = "none";
        }
        else if( name != null && !name.isEmpty() &&
                 name.charAt(0) != '[' && name.charAt(0) != '"' )
        {
            name = "[" + name + "]";
        }

        return name;
    }

    public static boolean isEmpty( String string )
    {
        return string == null || string.isEmpty();
    }

    public static boolean isAlpha( String string )
    {
        // Null or empty gives false; after that, every char must pass the Character test, one
        // UTF-16 unit at a time.
        if( isEmpty(string) )
            return false;

        return IntStream.range( 0, string.length() ).allMatch( i -> Character.isLetter(string.charAt(i)) );
    }

    public static boolean isNumeric( String string )
    {
        if( isEmpty(string) )
            return false;

        return IntStream.range( 0, string.length() ).allMatch( i -> Character.isDigit(string.charAt(i)) );
    }

    public static boolean isAlphanumeric( String string )
    {
        if( isEmpty(string) )
            return false;

        return IntStream.range( 0, string.length() ).allMatch( i -> Character.isLetterOrDigit(string.charAt(i)) );
    }

    public static boolean isAllUpperCase( String string )
    {
        if( isEmpty(string) )
            return false;

        // Digits and punctuation are not uppercase, so "AB1" gives false.
        return IntStream.range( 0, string.length() ).allMatch( i -> Character.isUpperCase(string.charAt(i)) );
    }

    public static boolean isAllLowerCase( String string )
    {
        if( isEmpty(string) )
            return false;

        return IntStream.range( 0, string.length() ).allMatch( i -> Character.isLowerCase(string.charAt(i)) );
    }


    /**
     * Copies chars in order. When a char is a delimiter and not the last char, it skips the whole
     * delimiter run and uppercases the next char. Traces: "foo_bar" with '_' gives "fooBar"; with
     * lcFirstChar, "Foo-bar" with '-' gives "fooBar".
     */
    public static String toCamelCase( String word, boolean lcFirstChar, char... delimiters )
    {
        StringBuilder sb = new StringBuilder();
        String symbols = new String(delimiters);

        char c;
        for( int i = 0; i < word.length(); ++i )
        {
            int startI = i;
            c = word.charAt(i);
            if( lcFirstChar && i == 0 )
                c = Character.toLowerCase(c);

            // Without this guard, a delimiter that is the final char would be skipped past the
            // end; instead it is copied as is, so "foo_" stays "foo_".
            if( word.length() > i+1 )
                while( symbols.indexOf(c) >= 0 )
                {
                    ++i;
                    c = word.charAt(i);
                }

            // i > startI only when delimiters were skipped, so only the char after a delimiter run
            // is uppercased.
            if( i > startI )
                sb.append(Character.toUpperCase(c));
            else
                sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Normalize String removing multiple whitespaces in a row.
     * Used a regular expression for that.
     *
     * @param string the string to replace.
     * @return the result normalized string.
     */
    public static String normalizeSpace(final String string) {
        if (string == null) {
            return null;
        }
        // Trimming first means leading and trailing whitespace is removed rather than turned into
        // a space.
        return WHITESPACE_PATTERN.matcher(string.trim()).replaceAll(" ");
    }

    public static String removeEnd(final String str, final String remove) {
        if (isEmpty(str) || isEmpty(remove)) {
            return str;
        }
        if (str.endsWith(remove)) {
            // Removes only one occurrence: "a.txt.txt" with ".txt" gives "a.txt".
            return str.substring(0, str.length() - remove.length());
        }
        return str;
    }

    /**
     * Returns the largest start index found among the non-null search strings, or -1 when nothing
     * matches, either input is null, or searchStrs is empty. Example: "a/b\c" searched for "/" and
     * "\" gives 3. An empty search string matches at str's length.
     */
    public static int lastIndexOfAny(final CharSequence str, final CharSequence...
            searchStrs) {
        if ((str == null) || (searchStrs == null)) {
            return -1;
        }
        final int sz = str.length();
        int ret = -1;
        int tmp = 0;
        for (final CharSequence search : searchStrs) {
            if (search == null) {
                continue;
            }
            tmp = lastIndexOf(str, search, sz);
            if (tmp > ret) {
                ret = tmp;
            }
        }
        return ret;
    }
    private static int lastIndexOf(final CharSequence cs, final CharSequence searchChar,
            final int start) {
        return cs.toString().lastIndexOf(searchChar.toString(), start);
    }

    /**
     * An empty or null string gives false even when "" is among the search strings.
     */
    public static boolean endsWithAny( String string, String... searchStrings )
    {
        // sanity checks
        if (isEmpty(string) || searchStrings.length == 0)
        {
            return false;
        }

        return Arrays.stream(searchStrings).anyMatch(string::endsWith);
    }
}
