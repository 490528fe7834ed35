/*
 * Generates a client SDK from a Swagger 2.0 definition text with swagger-codegen and returns the
 * directory it was written to. generate swaps the thread context class loader and then hands off
 * to generateInternal. generateInternal parses and resolves the definition and loads the codegen
 * config for the language. It then fills the config's additional properties in a fixed order:
 * package and artifact defaults, then language tweaks from setLanguageSpecificProperties, then
 * caller-supplied JSON properties, which can override any earlier entry. A bad definition, bad
 * properties JSON or an appName that leaves the output directory is reported as a 400
 * ClientErrorException.
 */
package com.alvitra.swagger.client.gen;

import com.alvitra.Trace;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.sef.network.http.server.swagger.AbstractSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.clientgen.SwaggerClientGenGeneratorService;

import io.swagger.codegen.ClientOptInput;
import io.swagger.codegen.ClientOpts;
import io.swagger.codegen.CodegenConfig;
import io.swagger.codegen.CodegenConfigLoader;
import io.swagger.codegen.DefaultGenerator;
import io.swagger.codegen.auth.AuthParser;
import io.swagger.codegen.languages.AbstractJavaCodegen;
import io.swagger.models.Swagger;
import io.swagger.models.auth.AuthorizationValue;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.parser.Swagger20Parser;
import io.swagger.parser.SwaggerResolver;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;

public class SwaggerClientGenGeneratorServiceImpl implements SwaggerClientGenGeneratorService
{
	/**
	 * Logs the generator's version string once, when the class is initialized.
	 */
	static
	{
		Trace.logInfo(SwaggerClientGenGeneratorServiceImpl.class, Version.getVersionString());
	}
	
	public SwaggerClientGenGeneratorServiceImpl()
	{ }
	
	@Override
	public Path generate(String swaggerDefinition, String lang, String properties, Path tmpOutputDir)
	{
		// The caller's loader is saved so the finally block can restore it even when generation
		// throws. While generating, library code that looks up classes or resources through the
		// thread context loader (such as ServiceLoader.load) sees this class's loader.
		ClassLoader curClassLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			return generateInternal(swaggerDefinition, lang, properties, tmpOutputDir);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(curClassLoader);
		}
	}
	
	private Path generateInternal(String swaggerDefinition, String lang, String properties, Path tmpOutputDir)
	{
		Swagger swagger = null;
		try
		{
			swagger = new Swagger20Parser().parse(swaggerDefinition);
			// The parser returns null for a document it cannot read as Swagger 2.0.
			if (swagger == null)
				throw new IOException("Not a Swagger 2.0 definition.");
			List<AuthorizationValue> auth = AuthParser.parse(null);
			// The resolved model replaces the parsed one; it is this object that later steps edit
			// and generate from.
			swagger = new SwaggerResolver(swagger, auth, null).resolve();
		}
		catch (IOException ex)
		{
			// Both a parse failure and the null case above surface as HTTP 400, with the
			// IOException kept as the cause.
			throw new ClientErrorException("Failed to parse swagger definition.", Response.Status.BAD_REQUEST, ex);
		}
		
		// lang is used as given here, while the switch in setLanguageSpecificProperties matches
		// only exact lowercase names.
		CodegenConfig cc = CodegenConfigLoader.forName(lang);

		// Fixed defaults; any of them can be overridden by the caller's properties JSON, which is
		// merged later with putAll.
		cc.additionalProperties().put("apiPackage", "com.alvitra.swagger.client.api");
		cc.additionalProperties().put("modelPackage", "com.alvitra.swagger.client.model");
		cc.additionalProperties().put("groupId", "com.alvitra");
		
		String artifactId = "stswagger-client";
		// Example: title "Pet Store" and lang "Java" give "stswagger-client-pet-store-java"; with
		// no title the result is "stswagger-client-java".
		if (swagger.getInfo() != null && swagger.getInfo().getTitle() != null)
			artifactId += "-" + sanitizeName(swagger.getInfo().getTitle(), "-");
		
		artifactId += "-" + lang.toLowerCase();
		
		cc.additionalProperties().put("artifactId", artifactId);
		cc.additionalProperties().put("artifactVersion", "1.0.0");
		
		// Runs before the caller's properties are merged, so those properties win over language
		// defaults too; it may also remove security definitions from swagger, which changes what
		// gets generated.
		setLanguageSpecificProperties(swagger, lang, cc);
		
		if ((properties != null) && (properties.trim().length() > 0))
		{
			try
			{
				// Anything that does not read as a JSON object ends as a 400, whether malformed
				// JSON or a value that fails the instanceof check.
				Object obj = JSONSerializerFactory.createDefaultEmptyMapper().reader(Map.class).readValue(properties);
				if (obj instanceof Map)
					cc.additionalProperties().putAll((Map) obj);
				else
					throw new IOException("Invalid value for properties specified. Should be map serialized in json.");
			}
			catch (IOException ex)
			{
				throw new ClientErrorException("Failed to deserialize properties value.", Response.Status.BAD_REQUEST, ex);
			}
		}
		
		// A caller-supplied appName wins; otherwise the escaped API title is used, and only with
		// no info block is it "client_" plus lang.
		String appName = (String) cc.additionalProperties().get("appName");
		
		if (appName == null)
		{
			if (swagger.getInfo() != null)
				appName = cc.escapeText(swagger.getInfo().getTitle());
			else
				appName = "client_" + cc.escapeText(lang);
		}
		
		// appName becomes a directory under tmpOutputDir. The normalized check rejects values that
		// climb out of it: with base /tmp/out and appName "../etc", the path normalizes to
		// /tmp/etc, which does not start with /tmp/out, so a 400 is thrown before anything is
		// written.
		Path tmpOutputDirPath = Paths.get(tmpOutputDir.toAbsolutePath().toString(), appName);
		Path baseDirPath = tmpOutputDir.toAbsolutePath().normalize();
		if (!tmpOutputDirPath.toAbsolutePath().normalize().startsWith(baseDirPath))
			throw new ClientErrorException("Invalid value for appName specified.", Response.Status.BAD_REQUEST);
		
		cc.setOutputDir(tmpOutputDirPath.toAbsolutePath().toString());
		
		final ClientOptInput clientOptInput = 
			new ClientOptInput()
				.config(cc)
				.opts(new ClientOpts())
				.swagger(swagger);

		// Writes the generated files under tmpOutputDirPath, the same path that is returned.
		new DefaultGenerator().opts(clientOptInput).generate();
		
		return tmpOutputDirPath;
	}
	
	/**
	 * Applies per-language settings to cc and, for some languages, edits swagger's security
	 * definitions in place. Matching is by exact string, so values such as "Java" or any other
	 * language fall through with no changes.
	 */
	private void setLanguageSpecificProperties(Swagger swagger, String lang, CodegenConfig cc)
	{
		switch (lang)
		{
			/*----------------JAVA----------------*/
			case "java": {
				// The cast requires the config loaded for "java" to extend AbstractJavaCodegen, or
				// a ClassCastException is thrown.
				cc.setLibrary("jersey2");
				((AbstractJavaCodegen)cc).setDateLibrary("legacy");
				break;
			}
			
			/*----------------ANDROID----------------*/
			case "android": {
				// Removing oauth2Auth from the model means the android client is generated without
				// that security scheme.
				cc.setLibrary("volley");
				if (swagger.getSecurityDefinitions() != null)
					swagger.getSecurityDefinitions().remove("oauth2Auth");
			
				break;
			}
			
			/*----------------JAVASCRIPT----------------*/
			case "javascript": {
				if (swagger.getInfo() != null && swagger.getInfo().getTitle() != null)
					cc.additionalProperties().put("projectName", sanitizeName(swagger.getInfo().getTitle(), "_"));
			
				break;
			}
			
			/*----------------PYTHON----------------*/
			case "python": {
				// packageName joins words with underscores, e.g. title "PetStore" gives
				// "pet_store".
				if (swagger.getInfo() != null && swagger.getInfo().getTitle() != null)
					cc.additionalProperties().put("packageName", sanitizeName(swagger.getInfo().getTitle(), "_"));
				
				if (swagger.getSecurityDefinitions() != null)
				{
					// oauth2Auth is kept only when its description contains
					// AbstractSwaggerBuilder.DEFAULT_AUTH_DESCRIPTION; a missing description or
					// any other text removes it from the model.
					SecuritySchemeDefinition oauthDef = swagger.getSecurityDefinitions().get("oauth2Auth");
					if (oauthDef != null && (oauthDef.getDescription() == null || !oauthDef.getDescription().contains(AbstractSwaggerBuilder.DEFAULT_AUTH_DESCRIPTION)))
					{
						swagger.getSecurityDefinitions().remove("oauth2Auth");
					}
					else if (oauthDef != null)
					{
						SecuritySchemeDefinition basicAuthDef = swagger.getSecurityDefinitions().get("basicAuth");
					}
				}
				
				break;
			}
			
			/*----------------CSHARP----------------*/
			case "csharp": {
				cc.additionalProperties().put("packageName", "com.alvitra.swagger.client.api");
				break;
			}
			
			/*----------------OBJECTIVE C----------------*/
			case "objc": {
				// podName is the title as joined capitalized words, e.g. "pet store" gives
				// "PetStore".
				if (swagger.getInfo() != null && swagger.getInfo().getTitle() != null)
					cc.additionalProperties().put("podName", sanitizeNameForObjc(swagger.getInfo().getTitle()));
			
				cc.additionalProperties().put("authorName", "ExampleVendor");
				cc.additionalProperties().put("authorEmail", "support@vendor.example");
				cc.additionalProperties().put("gitRepoURL", "");
				break;
			}
		}
	}
	
	/**
	 * Turns str into a lowercase name whose words are joined by escapeStr. Brackets, parentheses,
	 * dots, underscores, hyphens, whitespace runs and any other character outside letters, digits
	 * and escapeStr become escapeStr, and camel-case boundaries get escapeStr inserted. With "-",
	 * "PetStoreAPI" gives "pet-store-api" and "XMLParser" gives "xml-parser". Separators are not
	 * collapsed, so "My API (v2)" gives "my-api--v2-".
	 */
	protected static String sanitizeName(String str, String escapeStr)
	{
		// esc is escapeStr made usable inside the character class and replacement string below,
		// where "-" must be escaped and "_" need not be.
		String esc = escapeStr.equals("_") ? escapeStr : "\\" + escapeStr;
		final String regex = "\\[\\s*\\]";
		final String sub = escapeStr;
		final String regex1 = "\\[";
		final String sub1 = escapeStr;
		final String regex2 = "\\]";
		final String sub2 = escapeStr;
		final String regex3 = "\\(\\s*\\)";
		final String sub3 = escapeStr;
		final String regex4 = "\\(";
		final String sub4 = escapeStr;
		final String regex5 = "\\)";
		final String sub5 = escapeStr;
		
		// Empty pairs such as "[ ]" and "( )" are replaced before single brackets so each yields
		// one separator, not two.
		str = str.replaceAll(regex, sub);
		str = str.replaceAll(regex1, sub1);
		str = str.replaceAll(regex2, sub2);
		str = str.replaceAll(regex3, sub3);
		str = str.replaceAll(regex4, sub4);
		str = str.replaceAll(regex5, sub5);
		
		// Each separator character is mapped to escapeStr except escapeStr itself, which stays in
		// place.
		if (!escapeStr.equals("."))
			str = str.replaceAll("\\.", escapeStr);
		if (!escapeStr.equals("_"))
			str = str.replaceAll("_", escapeStr);
		if (!escapeStr.equals("-"))
			str = str.replaceAll("-", escapeStr);
		
		str = str.replaceAll("\\s+", escapeStr);
		str = str.replaceAll("[^a-zA-Z0-9" + esc + "]", escapeStr);
		
		// firstPat splits an uppercase run from a following capitalized word, and secondPat splits
		// a lowercase letter or digit from the next capital. Both run after the character cleanup,
		// so the separators they insert are not replaced again.
		String firstPat = "([A-Z]+)([A-Z][a-z])";
		String secondPat = "([a-z\\d])([A-Z])";
		String replacement = "$1" + esc + "$2";
		str = str.replaceAll(firstPat, replacement);
		str = str.replaceAll(secondPat, replacement);
		
		str = str.toLowerCase();
		return str;
	}

	/**
	 * Builds a pod-style name: an underscore before a lowercase letter is dropped and the letter
	 * capitalized, the first character is uppercased, and any underscores still left (before
	 * digits, for instance) are removed. Example: "_a_b_cdf_0_1_s123" becomes "ABCdf_0_1S123" and
	 * then "ABCdf01S123".
	 */
	protected static String sanitizeNameForObjc(String str)
	{
		str = sanitizeName(str, "_");
		
		Matcher m = Pattern.compile("_([a-z])").matcher(str);
		StringBuffer b = new StringBuffer();
		while (m.find())
			m.appendReplacement(b, m.group(1).toUpperCase());

		m.appendTail(b);
		
		if (b.length() > 0 && Character.isLowerCase(b.charAt(0)))
			b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
		
		str = b.toString();
		str = str.replaceAll("_", "");
		
		return str;
	}
	
	/**
	 * Prints "ABCdf01S123", the sanitizeNameForObjc result for this sample.
	 */
	public static void main(String [] args)
	{
		System.out.println(sanitizeNameForObjc("_a_b_cdf_0_1_s123"));
	}
}
