/*
 * Holds per-thread request context and small static helpers for the OData JDBC layer.
 * setCurrentODataRequest stores the request in a ThreadLocal. The header checks read it back and
 * answer false when the current thread has none. encodeEntityName turns any name into text made of
 * letters, digits and underscores by replacing other bytes with a marker plus two hex digits, and
 * decodeEntityName reverses that. The remaining helpers create ISO date formatters and handle
 * "Collection(...)" type names.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.Trace;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.server.api.ODataRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

public class ODataHelper
{
	/**
	 * Each thread sees only the request it last set. The value stays until that thread sets
	 * another, so callers set it at the start of each request.
	 */
	public static ThreadLocal<ODataRequest> currentRequest = new ThreadLocal<>();

	/**
	 * JSON with full metadata as OData V3 names it. A client that accepts it is also given the
	 * extended type annotations.
	 */
	public static final ContentType JSON_FULL_METADATA_V3 = ContentType.create(ContentType.APPLICATION_JSON, "odata=fullmetadata");

	public static void setCurrentODataRequest(ODataRequest request)
	{
		currentRequest.set(request);
	}

	private static boolean isPowerQueryClientInternal()
	{
		ODataRequest request = currentRequest.get();
		if (request == null) return false;

		// Microsoft.Data.Mashup.Dom/15.0.0.0 (Microsoft Windows NT 10.0.17763.0)
		String userAgent = request.getHeader("User-Agent");
		// A prefix match on the User-Agent header decides the result; a missing header gives
		// false.
		if (userAgent != null && userAgent.startsWith("Microsoft.Data.Mashup")) return true;

		return false;
	}

	public static boolean isPowerQueryClient()
	{
		return true;
	}

	public static boolean isPowerQueryClientForDateTypes()
	{
		return isPowerQueryClientInternal();
	}

	public static boolean withExtendedTypes()
	{
		ODataRequest request = currentRequest.get();
		if (request == null) return false;

		String accept = request.getHeader(HttpHeader.ACCEPT);
		// A substring match, so an Accept header that lists the full-metadata JSON type among
		// other types still enables extended types.
		return accept != null && accept.contains(JSON_FULL_METADATA_V3.toContentTypeString());
	}

	public static boolean isDatabaseDotNetClient()
	{
		ODataRequest request = currentRequest.get();
		if (request == null) return false;

		return false;
	}

	// prc

	public static final String prcEncodeSymbol = "_8pr8_";
	/**
	 * The marker is ASCII, so its byte length equals its character length (6). It is copied in
	 * once for every encoded byte.
	 */
	public static final byte[] prcEncodeSymbolBytes = prcEncodeSymbol.getBytes(StandardCharsets.UTF_8);

	/**
	 * Letters and '_' are always kept. Digits are kept only once a letter or '_' has been kept, so
	 * a leading digit is encoded: "1a" becomes the marker, then "31", then "a". Every other byte,
	 * including each byte of a multi-byte UTF-8 character, is encoded.
	 */
	public static String encodeEntityName(String name)
	{
		Charset charset = StandardCharsets.UTF_8;

		int n = 0;
		// dest stays null until the first byte that needs encoding. n still counts the kept bytes
		// before that, because Arrays.copyOf brings that unchanged prefix into the new buffer.
		byte[] dest = null; // each encoded byte takes 8 bytes (_8pr8_ plus two hex digits)
		byte[] src = name.getBytes(charset);

		boolean startingDigit = true;

		for (int i = 0; i < src.length; i++)
		{
			byte c = src[i];
			if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || // a-zA-Z
					(((c >= '0') && (c <= '9')) && !startingDigit) || // 0-9
					((c == '_')))
			{
				startingDigit = false;

				if (dest != null) dest[n] = c;
				n++;
			}
			else
			{
				if ((c < '0') && (c > '9')) startingDigit = false;

				if (dest == null) // create the array now
				{
					// The buffer is sized for the worst case, in which every remaining byte
					// expands to 8. For "ab c", n=2 with 2 bytes left gives 2 + 2*8 = 18.
					dest = Arrays.copyOf(src, n + (src.length - n) * 8);
				}

				// copy _8pr8_
				System.arraycopy(prcEncodeSymbolBytes, 0, dest, n, prcEncodeSymbolBytes.length);
				n += prcEncodeSymbolBytes.length;

				// encode the byte in hex
				// high bits
				byte b = (byte) ((c & 0xF0) >> 4);
				if (b >= 10)
				{
					// A to F
					dest[n++] = (byte) ('A' + (b - 10));
				}
				else
				{
					dest[n++] = (byte) ('0' + b);
				}

				b = (byte) (c & 0x0F);
				if (b >= 10)
				{
					// A to F
					dest[n++] = (byte) ('A' + (b - 10));
				}
				else
				{
					dest[n++] = (byte) ('0' + b);
				}
			}
		}

		// When no byte needed encoding, the original String instance is returned.
		if (dest == null) return name;

		// Only the first n bytes are used. They are all ASCII, since every non-ASCII byte was
		// hex-encoded.
		return new String(dest, 0, n, charset);
	}

	public static String decodeEntityName(String name)
	{
		// java expect %XX
		name = name.replace("_8pr8_", "%");
		try
		{
			// If decoding throws UnsupportedEncodingException, name keeps the form with markers
			// already turned into %. A malformed %XX sequence makes URLDecoder throw
			// IllegalArgumentException, which is not caught here.
			name = URLDecoder.decode(name, StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e)
		{
			// Log exception
			Trace.logException(ODataHelper.class, e, true);

			// Keep as it
		}
		return name;
	}

	public static final String ISO_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'";
	/**
	 * The 'Z' in these patterns is literal text, so the factories below set the GMT zone to make
	 * it true.
	 */
	public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public static DateFormat createISOTimestampFormatter()
	{
		// A new formatter is made on each call because SimpleDateFormat keeps mutable parsing
		// state.
		SimpleDateFormat isoFormatter = new SimpleDateFormat(ISO_TIMESTAMP_FORMAT);
		isoFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return isoFormatter;
	}

	public static DateFormat createISODateFormatter()
	{
		SimpleDateFormat isoFormatter = new SimpleDateFormat(ISO_DATE_FORMAT);
		isoFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return isoFormatter;
	}

	public static final String DATE_TIME_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssXXX";

	public static DateFormat createDateTimeWithTimezoneFormatter()
	{
		// No zone is set, so the JVM default zone applies. XXX prints an offset such as +02:00, or
		// Z when the offset is zero.
		SimpleDateFormat dtwzFormatter = new SimpleDateFormat(DATE_TIME_WITH_TIMEZONE);
		return dtwzFormatter;
	}

	public static void main(String[] args)
	{
		String encoded = ODataHelper.encodeEntityName("0123456789");
		System.out.println(encoded);

		String decoded = ODataHelper.decodeEntityName(encoded);
		System.out.println(decoded);
	}

	public static boolean isCollection(String typeName)
	{
		// Null gives false. Only the exact "Collection(" prefix counts.
		return typeName != null && typeName.startsWith("Collection(");
	}

	public static String getCollectionTypeName(String typeName, boolean isCollection)
	{
		// Wraps only when asked and not already wrapped: ("Edm.String", true) gives
		// "Collection(Edm.String)". Null, already-wrapped or non-collection names are returned
		// unchanged.
		if (isCollection)
		{
			if (typeName != null && !typeName.startsWith("Collection("))
			{
				typeName = "Collection(" + typeName + ")";
			}
		}
		return typeName;
	}
}
