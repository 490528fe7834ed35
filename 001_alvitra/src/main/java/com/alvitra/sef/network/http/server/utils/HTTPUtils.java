package com.alvitra.sef.network.http.server.utils;

import com.alvitra.Trace;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.network.http.server.servlet.ExchangeServletHelper;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the HTTP server: the serializers of REST, JAX-RS and fabric exchanges, reading of
 * request bodies, URL and HTML encoding, and copying of bundled resources.
 */
public class HTTPUtils
{
	/**
	 * Notation levels that the fabric exchange (the /fabric servlet and the Java HTTP client) uses
	 * with the TYPE notation.
	 */
	public static final Set<JsonNotationLevel> JSON_NOTATITION_LEVEL_FOR_FABRIC = Collections.unmodifiableSet(EnumSet.of(
			JsonNotationLevel.ROOT_ELEMENT,
			JsonNotationLevel.ROOT_ENUM,
			JsonNotationLevel.COMPLEX_OBJECTS,
			JsonNotationLevel.POLYMORPHIC_OBJECTS,
			JsonNotationLevel.POLYMORPHIC_MAPS_AND_COLLECTIONS));

	private static final String JSON_SERIALIZER_FOR_REST = "JSONSerializer$HTTPUtilsForRest";
	private static final String JSON_SERIALIZER_FOR_REST_NO_ROOT = "JSONSerializer$HTTPUtilsForRestNoRoot";
	private static final String JSON_SERIALIZER_FOR_JAXRS = "JSONSerializer$HTTPUtilsForJaxrs";
	private static final String JSON_SERIALIZER_FOR_FABRIC = "JSONSerializer$HTTPUtilsForFabric";

	private static final long SIX_MONTHS_MS = 183L * 24 * 60 * 60 * 1000;

	private HTTPUtils()
	{
	}

	//
	// Contexts and serializers
	//

	/**
	 * The fabric context of this process, the runtime's or the client's, or null before one is
	 * created.
	 */
	public static FabricContext getContext()
	{
		return AbstractFabricContextFactory.getContext();
	}

	private static JSONSerializerFactory getJsonSerializerFactory(FabricContext context)
	{
		return context != null ? context.getJSONSerializerFactory() : JSONSerializerFactory.getInstance();
	}

	/**
	 * A builder of REST serializers under the given name: the TOP_ELEMENT notation with the root
	 * element and polymorphic types. getOrBuild() keeps the serializer under its name.
	 */
	public static JSONSerializerFactory.JsonSerializerFactoryBuilderLazy getJsonSerializerForRestBuilder(String name)
	{
		return getJsonSerializerFactory(getContext()).createSerializerDefaultBuilderLazy(name);
	}

	public static JSONSerializer getJsonSerializerForRest()
	{
		return getJsonSerializerForRest(getContext());
	}

	public static JSONSerializer getJsonSerializerForRest(FabricContext context)
	{
		return getJsonSerializer(context, null, false);
	}

	/**
	 * The REST serializer with the settings of the customization; settings it leaves null keep
	 * the REST ones. Each distinct customization gives one serializer, kept by the factory.
	 */
	public static JSONSerializer getJsonSerializerForRest(FabricContext context, JsonCustomization customization)
	{
		return getJsonSerializer(context, customization, false);
	}

	/**
	 * The REST serializer for a request or response format. The parameter swagger=true gives
	 * plain JSON without type information; the parameters notation, level and prettyprint
	 * customize the serializer.
	 */
	public static JSONSerializer getJsonSerializerForRest(FormatAndMimeTypes.FormatAndMimeType format)
	{
		return getJsonSerializer(getContext(), toCustomization(format), false);
	}

	public static JSONSerializer getJsonSerializerForRestNoRoot()
	{
		return getJsonSerializer(getContext(), null, true);
	}

	/**
	 * As getJsonSerializerForRest(format), but the root object is written and read without its
	 * type wrapper.
	 */
	public static JSONSerializer getJsonSerializerForRestNoRoot(FormatAndMimeTypes.FormatAndMimeType format)
	{
		return getJsonSerializer(getContext(), toCustomization(format), true);
	}

	public static JSONSerializer getJsonSerializerForJaxrx()
	{
		return getJsonSerializerForJaxrx(getContext());
	}

	/**
	 * The serializer of the JAX-RS resources and of the objects that they read from parameters.
	 */
	public static JSONSerializer getJsonSerializerForJaxrx(FabricContext context)
	{
		return getJsonSerializerFactory(context).createSerializerDefaultBuilderLazy(JSON_SERIALIZER_FOR_JAXRS).getOrBuild();
	}

	/**
	 * The serializer of the fabric exchange, matching the one of the Java HTTP client: the TYPE
	 * notation with JSON_NOTATITION_LEVEL_FOR_FABRIC and polymorphic primitive objects. The
	 * request may be null; every request of the node gets the same serializer.
	 */
	public static JSONSerializer getJsonSerializerForFabric(HttpServletRequest request)
	{
		return getJsonSerializerFactory(getContext()).createSerializerDefaultBuilderLazy(JSON_SERIALIZER_FOR_FABRIC)
				.apply(builder -> builder
						.setJsonNotation(JsonNotation.TYPE)
						.setJsonNotationLevel(EnumSet.copyOf(JSON_NOTATITION_LEVEL_FOR_FABRIC))
						.addJsonNotationLevel(JsonNotationLevel.POLYMORPHIC_PRIMITIVE_OBJECTS))
				.getOrBuild();
	}

	private static JsonCustomization toCustomization(FormatAndMimeTypes.FormatAndMimeType format)
	{
		if (format == null)
			return null;
		Map<String, String> parameters = format.getParametersMap();
		JsonCustomization.Builder builder = JsonCustomization.builder();
		String swagger = parameters.get("swagger");
		if (parameters.containsKey("swagger") && !"false".equalsIgnoreCase(swagger))
		{
			builder.setNotation(JsonNotation.TYPE).addNotationLevel(JsonNotationLevel.NONE);
		}
		return builder.fromMap(parameters).build();
	}

	/**
	 * The REST serializer with a customization, built once per distinct setting and kept by the
	 * factory under a name that spells the settings out. Without root, the root element and root
	 * enum levels are taken out of the levels that the serializer with root has.
	 */
	private static JSONSerializer getJsonSerializer(FabricContext context, JsonCustomization customization, boolean noRoot)
	{
		final JsonNotation notation = customization != null ? customization.getNotation() : null;
		final EnumSet<JsonNotationLevel> levels = customization != null ? customization.getNotationLevel() : null;
		final Boolean prettyPrint = customization != null ? customization.getPrettyPrint() : null;

		String settings = "";
		if (notation != null || levels != null || prettyPrint != null)
			settings = "(notation=" + notation + ";level=" + levels + ";prettyprint=" + prettyPrint + ")";

		JSONSerializerFactory factory = getJsonSerializerFactory(context);
		Consumer<JSONSerializerFactory.JsonSerializerFactoryBuilder> customizer = builder ->
		{
			if (notation != null)
				builder.setJsonNotation(notation);
			if (levels != null)
				builder.setJsonNotationLevel(levels);
			if (prettyPrint != null)
				builder.setPrettyPrint(prettyPrint);
		};
		JSONSerializer serializer = factory.createSerializerDefaultBuilderLazy(JSON_SERIALIZER_FOR_REST + settings)
				.apply(customizer)
				.getOrBuild();
		if (!noRoot)
			return serializer;

		final EnumSet<JsonNotationLevel> noRootLevels = serializer.getJsonNotationLevel();
		noRootLevels.remove(JsonNotationLevel.ROOT_ELEMENT);
		noRootLevels.remove(JsonNotationLevel.ROOT_ENUM);
		if (noRootLevels.isEmpty())
			noRootLevels.add(JsonNotationLevel.NONE);
		return factory.createSerializerDefaultBuilderLazy(JSON_SERIALIZER_FOR_REST_NO_ROOT + settings)
				.apply(customizer)
				.apply(builder -> builder.setJsonNotationLevel(noRootLevels))
				.getOrBuild();
	}

	/**
	 * The XML serializer of the context.
	 */
	public static XSerializer getXmlSerializer()
	{
		FabricContext context = getContext();
		return context != null ? context.getXSerializer() : XSerializerFactory.getInstance().getDefaultSerializer();
	}

	/**
	 * The XML serializer of this name, created with the default settings the first time.
	 */
	public static XSerializer getOrCreateXmlSerializer(String name)
	{
		FabricContext context = getContext();
		XSerializerFactory factory = context != null ? context.getXSerializerFactory() : XSerializerFactory.getInstance();
		synchronized (factory)
		{
			XSerializer serializer = factory.lookupSerializer(name);
			if (serializer == null)
				serializer = factory.createSerializer(name);
			return serializer;
		}
	}

	/**
	 * An event of the prototype with this id.
	 */
	public static ImmutableEventDatagram createEvent(String eventId) throws DatagramFactoryException
	{
		return ExchangeServletHelper.createEventPrototype(eventId).second;
	}

	//
	// Requests
	//

	/**
	 * The body of a request, or null when it has none.
	 */
	public static byte[] readPostRequest(HttpServletRequest request) throws IOException
	{
		InputStream input = request.getInputStream();
		if (input == null)
			return null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copyStream(input, output);
		return output.size() > 0 ? output.toByteArray() : null;
	}

	/**
	 * The body of a request decoded with its character encoding (UTF-8 when it names none), or
	 * null when it has none.
	 */
	public static String readPostRequestAsString(HttpServletRequest request) throws IOException
	{
		return convertPostData(request, readPostRequest(request));
	}

	/**
	 * Body bytes of a request as text in the request's character encoding, UTF-8 by default.
	 */
	public static String convertPostData(HttpServletRequest request, byte[] content)
	{
		if (content == null)
			return null;
		Charset charset = StandardCharsets.UTF_8;
		String encoding = request != null ? request.getCharacterEncoding() : null;
		if (encoding != null && Charset.isSupported(encoding))
			charset = Charset.forName(encoding);
		return new String(content, charset);
	}

	/**
	 * A form field value without the zero bytes that pad its end.
	 */
	public static String removeTrailingNullsForString(byte[] data)
	{
		if (data == null)
			return null;
		int length = data.length;
		while (length > 0 && data[length - 1] == 0)
			length--;
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	/**
	 * Parses a query string such as "a=1&b=2&a=3" into names and their decoded values.
	 *
	 * @param encoding the character encoding of the escaped characters, UTF-8 when null.
	 */
	public static Hashtable<String, String[]> parseQueryString(String query, String encoding)
	{
		Hashtable<String, String[]> result = new Hashtable<String, String[]>();
		if (query == null)
			return result;
		Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
		for (String pair : query.split("&"))
		{
			if (pair.length() == 0)
				continue;
			int pos = pair.indexOf('=');
			String name = URLDecoder.decode(pos == -1 ? pair : pair.substring(0, pos), charset);
			String value = pos == -1 ? "" : URLDecoder.decode(pair.substring(pos + 1), charset);
			String[] values = result.get(name);
			if (values == null)
			{
				values = new String[] { value };
			}
			else
			{
				String[] newValues = new String[values.length + 1];
				System.arraycopy(values, 0, newValues, 0, values.length);
				newValues[values.length] = value;
				values = newValues;
			}
			result.put(name, values);
		}
		return result;
	}

	/**
	 * The quality with which an Accept-Encoding header accepts gzip: 0 when it does not, 1 when
	 * it names gzip (or *) without a quality.
	 */
	public static float isGzipAccepted(String acceptEncoding)
	{
		if (acceptEncoding == null)
			return 0;
		float wildcard = 0;
		for (String coding : acceptEncoding.split(","))
		{
			String[] parts = coding.split(";");
			String name = parts[0].trim().toLowerCase(Locale.ROOT);
			float quality = 1;
			for (int i = 1; i < parts.length; i++)
			{
				String parameter = parts[i].trim();
				if (parameter.startsWith("q="))
				{
					try
					{
						quality = Float.parseFloat(parameter.substring(2).trim());
					}
					catch (NumberFormatException exception)
					{
						quality = 0;
					}
				}
			}
			if (name.equals("gzip") || name.equals("x-gzip"))
				return quality;
			if (name.equals("*"))
				wildcard = quality;
		}
		return wildcard;
	}

	//
	// Encoding and formatting
	//

	/**
	 * URL encoding in UTF-8, with spaces as %20 so that the result serves in paths and queries.
	 */
	public static String encodeString(String value)
	{
		if (value == null)
			return null;
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Escapes the characters that HTML gives a meaning: &amp;, &lt; and &gt;, and with
	 * encodeQuotes also the double and single quote, for text inside attribute values.
	 */
	public static String htmlEncode(String text, boolean encodeQuotes)
	{
		if (text == null)
			return null;
		StringBuilder builder = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '"':
				builder.append(encodeQuotes ? "&quot;" : "\"");
				break;
			case '\'':
				builder.append(encodeQuotes ? "&#39;" : "'");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * An HTML link with the text shown and the address it points to.
	 */
	public static String getHyperLink(String text, String link)
	{
		return "<a href=\"" + htmlEncode(link, true) + "\">" + htmlEncode(text, false) + "</a>";
	}

	/**
	 * A date as the ls command lists it: "Mar 05 14:07" within the last six months, else
	 * "Mar 05  2019".
	 */
	public static String lsDateStr(Date date)
	{
		boolean recent = Math.abs(System.currentTimeMillis() - date.getTime()) < SIX_MONTHS_MS;
		return new SimpleDateFormat(recent ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US).format(date);
	}

	/**
	 * A path with '/' as separator, without "." segments, and with each ".." removed together
	 * with the segment before it; ".." segments above the start are dropped. A leading and a
	 * trailing separator are kept.
	 */
	public static String canonicalizePath(String path)
	{
		if (path == null)
			return null;
		String normalized = path.replace('\\', '/');
		boolean leading = normalized.startsWith("/");
		boolean trailing = normalized.endsWith("/") && normalized.length() > 1;
		List<String> segments = new ArrayList<String>();
		for (String segment : normalized.split("/"))
		{
			if (segment.length() == 0 || segment.equals("."))
				continue;
			if (segment.equals(".."))
			{
				if (!segments.isEmpty())
					segments.remove(segments.size() - 1);
				continue;
			}
			segments.add(segment);
		}
		StringBuilder builder = new StringBuilder();
		if (leading)
			builder.append('/');
		builder.append(String.join("/", segments));
		if (trailing && !segments.isEmpty())
			builder.append('/');
		return builder.toString();
	}

	//
	// Streams and resources
	//

	/**
	 * Copies the input to the output until the input ends; neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		while ((count = input.read(buffer)) != -1)
			output.write(buffer, 0, count);
		output.flush();
	}

	/**
	 * The bytes of a class path resource such as "com/alvitra/.../file.html", or null if there is
	 * none.
	 */
	public static byte[] getResourceFromJar(String name) throws IOException
	{
		return getResourceFromJar(HTTPUtils.class.getClassLoader(), name);
	}

	private static byte[] getResourceFromJar(ClassLoader loader, String name) throws IOException
	{
		String resource = name.startsWith("/") ? name.substring(1) : name;
		InputStream input = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
		if (input == null && loader != HTTPUtils.class.getClassLoader())
			input = HTTPUtils.class.getClassLoader().getResourceAsStream(resource);
		if (input == null)
			return null;
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			copyStream(input, output);
			return output.toByteArray();
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * Copies the class path resource resourceDir/file to the directory destDir, which is created
	 * if needed. An existing file is replaced only with overwrite. A missing resource is logged
	 * and passed over.
	 *
	 * @return true if the file was written.
	 */
	public static boolean copyResourceFromJar(RuntimeContext context, String resourceDir, String file, String destDir, boolean overwrite)
			throws IOException
	{
		File destination = new File(destDir, file);
		if (destination.exists() && !overwrite)
			return false;

		String resource = (resourceDir == null || resourceDir.length() == 0) ? file
				: resourceDir.endsWith("/") ? resourceDir + file : resourceDir + "/" + file;
		ClassLoader loader = context != null ? context.getSystemClassLoaderChain() : null;
		byte[] bytes = getResourceFromJar(loader != null ? loader : HTTPUtils.class.getClassLoader(), resource);
		if (bytes == null)
		{
			Trace.logError(HTTPUtils.class, "Resource '{}' not found, it is not copied to '{}'.", resource, destDir);
			return false;
		}

		File parent = destination.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try (OutputStream output = new FileOutputStream(destination))
		{
			output.write(bytes);
		}
		return true;
	}

	/**
	 * copyResourceFromJar for each of the files.
	 */
	public static void copyResourcesFromJar(RuntimeContext context, String resourceDir, String[] files, String destDir, boolean overwrite)
			throws IOException
	{
		for (String file : files)
			copyResourceFromJar(context, resourceDir, file, destDir, overwrite);
	}
}
