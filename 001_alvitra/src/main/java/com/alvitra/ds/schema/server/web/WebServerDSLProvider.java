/*
 * Manages the HTTP requests stored under one web-server object through a text command language.
 * Each nested operation class builds its grammar in its constructor, turns a parsed DSLStatement
 * into a small Definition holder in convertDslToSl, and then in invoke reads that holder to
 * create, alter, list, drop, describe or execute HTTPRequest objects. Requests are kept through
 * HTTPRequestRepositoryUtils, keyed by the server's object name. The static helpers at the end do
 * two jobs: they declare the shapes of name/value sets and nested sets, and they read those parsed
 * sets back into maps and lists. A set name declared in a constructor must therefore match the one
 * its invoke reads.
 */
package com.alvitra.ds.schema.server.web;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.Base64Encoder;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sdo.http.HTTPResponseSemanticTypes;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Binds the command operations to a single WebServerObject; the nested operations reach that
 * server through their inherited callable.
 */
public class WebServerDSLProvider extends AbstractDSLProvider<WebServerObject> {

	protected WebServerDSLProvider(WebServerObject callable) {
		// The provider name appends the server's schema-qualified statement name after a '$', e.g.
		// a server named X gives WebServerDSLProvider$X, so each server's provider gets its own
		// name.
		super(WebServerDSLProvider.class.getSimpleName() + "$" + callable.getObjectName().getSchemaQualifiedStatementName(), callable);
		
		// http requests
		registerOperation(new WebServerCreateHttpRequestOperation());
		// The seven HTTP request operations are registered first, followed by the eight OpenAPI
		// operations defined in WebServerOapiOperations.
		registerOperation(new WebServerAlterHttpRequestOperation());
		registerOperation(new WebServerListHttpRequestsOperation());
		registerOperation(new WebServerDropHttpRequestOperation());
		registerOperation(new WebServerDescribeHttpRequestOperation());
		registerOperation(new WebServerDescribeServerOperation());
		registerOperation(new WebServerCallHttpRequestOperation());
		
		// OpenAPI operations
		registerOperation(new WebServerOapiOperations.WebServerImportSwaggerDefinitionOperation());
		registerOperation(new WebServerOapiOperations.WebServerDescribeOapiCatalogOperation());
		registerOperation(new WebServerOapiOperations.WebServerListResourcesFromOapiOperation());
		registerOperation(new WebServerOapiOperations.WebServerImportHttpConnectionFactoryFromOapiOperation());
		registerOperation(new WebServerOapiOperations.WebServerImportOperationFromOapiOperation());
		registerOperation(new WebServerOapiOperations.WebServerListModelsFromOapiOperation());
		registerOperation(new WebServerOapiOperations.WebServerImportModelFromOapiOperation());
		registerOperation(new WebServerOapiOperations.WebServerDescribeOapiOperationOperation());

		// Runs after all fifteen registerOperation calls, so activation happens only once the
		// operation set is complete.
		activate(callable);
	}

	@Override
	protected RuntimeContext getRuntimeContext() {
		// The context comes from DataspaceStoreManager, not from the server object given to the
		// constructor.
		return DataspaceStoreManager.getRuntimeContext();
	}
	
	@Override
	protected String getTagsFilePrefix() {
		// Fixed prefix handed to the base class; it is the same for every server instance.
		return "WebServer";
	}
	
	/*********************************************************************************************
	 * Completion advisers
	 */
	public static class HTTPRequestCompletionAdviser implements CompletionAdviser<WebServerObject> {

		@Override
		public List<String> getCompletions(String script, String token, WebServerObject callable, MFSession session) {
			try {
				// Suggests every request name stored under this server; script, token and session
				// are not used, so the list is not narrowed by what has been typed.
				return HTTPRequestRepositoryUtils.listHttpRequests(callable.getObjectName());
			} catch (ObjectConfigurationException e) {
				// A repository failure is logged and becomes an empty suggestion list, so
				// completion does not pass the configuration error on.
				Trace.logException(this, e, true);
				return new ArrayList<>();
			}
		}

		@Override
		public boolean isCaseSensitive() {
			// Request names are completed case-sensitively, unlike HttpMethodEnum values.
			return true;
		}
	}
	
	
	/*********************************************************************************************
	 * HTTP requests
	 */
	public static abstract class AbstractWebServerOperation extends AbstractDSLOperation<WebServerObject> {
		@Override
		protected void createDSLSyntax(String operationName) {
			// The base syntax is set up first, then every web-server operation adds the dataspace
			// tag to it.
			super.createDSLSyntax(operationName);
			this.syntax.addTag(OperationTag.dataspace);
		}
	}

	/**
	 * Grammar value for the seven HTTP verbs; setCaseSensitive(false) lets "get" parse as a valid
	 * value.
	 */
	public static class HttpMethodEnum extends EnumParameter {
		public HttpMethodEnum(String name) {
			super(name);
			addPossibleValues("POST", "GET", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")
				.setCaseSensitive(false);
		}
	}
	
	// CREATE HTTP REQUEST
	static class WebServerCreateHttpRequestOperation extends AbstractWebServerOperation {
		
		/**
		 * Passed to createDSLSyntax and to every Definition of this operation, linking the parsed
		 * statement to this operation.
		 */
		public static final String NAME = "create http request";
		
		/**
		 * Builds the CREATE HTTP REQUEST grammar. The parameter and set names declared here (name,
		 * method, uri, data, timeout, queryparamsset and so on) are the keys invoke reads back, so
		 * a rename must be made on both sides.
		 */
		public WebServerCreateHttpRequestOperation() {
			
			createDSLSyntax(NAME);
			
			syntax.setAction("CREATE HTTP REQUEST")
				.addActionParameter(new IdentifierParameter("name"));
			
			// On METHOD the required flag is set on the parameter, while on URI it is set on the
			// modifier itself.
			syntax.addModifier(new Modifier("METHOD")
					.addParameter(new HttpMethodEnum("method").setRequired(true)));
			
			syntax.addModifier(new Modifier("URI")
					.addParameter(new StringParameter("uri"))
					.setRequired(true));
			
			// Body data and the BASE64 flag are one optional compound; BASE64 only changes how
			// setBodyData stores the data string.
			syntax.addModifier(new CompoundModifier("BodyDataCompound")
					.addModifier(new Modifier("BODY DATA").addParameter(new StringParameter("data")))
					.addModifier(new Modifier("BASE64").setRequired(false))
					.setRequired(false));
			
			// Optional; invoke reads an absent TIMEOUT as 0 and then leaves the request's timeout
			// untouched.
			syntax.addModifier(new Modifier("TIMEOUT")
					.addParameter(new IntegerParameter("timeout"))
					.setRequired(false));

			// Each of these four name/value sets becomes one map on the request; its set name is
			// the key invoke passes to nameValueSetToMap.
			syntax.addModifier(createNameValueSet("QUERY PARAMETERS", "queryparamsset"));
			syntax.addModifier(createNameValueSet("FORM PARAMETERS", "formparamsset"));
			syntax.addModifier(createNameValueSet("HEADERS", "headersset"));
			syntax.addModifier(createNameValueSet("COOKIES", "cookiesset"));
			// Nested shape: a status code followed by a set of spath/type pairs. For example,
			// status 200 with one pair (spath a.b, type T) becomes the entry 200 -> {a.b -> T}.
			// The set name must be spelled exactly as invoke reads it.
			syntax.addModifier(createNameSetNameValueSet("RESPONSE SEMANTIC TYPES", "semanticypesset", "statusCode", "semanticypesset1", "spath", "type")
					.setRequired(false));
			// invoke looks this value up as requestSemanticType, the name given by setName, not as
			// "semantic type".
			syntax.addModifier(new Modifier("REQUEST SEMANTIC TYPE").addParameter(new StringParameter("semantic type").setName("requestSemanticType")).setRequired(false));
			// Both property modifiers build a parameter from the same "properties" argument; their
			// distinct setName values keep them apart in invoke.
			syntax.addModifier(new Modifier("SERIALIZER PROPERTIES").addParameter(new StringParameter("properties").setName("serializerProperties")).setRequired(false));
			syntax.addModifier(new Modifier("DESERIALIZER PROPERTIES").addParameter(new StringParameter("properties").setName("deserializerProperties")).setRequired(false));
			// The CCSID values end up in the request's charset-name fields.
			syntax.addModifier(new Modifier("REQUEST CCSID").addParameter(new StringParameter("ccsid").setName("requestCharsetName")).setRequired(false));
			syntax.addModifier(new Modifier("RESPONSE CCSID").addParameter(new StringParameter("ccsid").setName("responseCharsetName")).setRequired(false));

			syntax.setDescription(""
					+ "Creates new HTTP request for executing a REST style query. HTTP Requests may be defined as\n"
					+ "static URL, HTTP queries or as a combination of URI fragments and parameters that may be \n"
					+ "substituted at request execution.\n\n"
					+ "Header parameters may be passed into the requst as part of the definition or may be inherited\n"
					+ "from the HTTP Server as defined by a Connection Factory.\n\n"
					+ "Body Data can be passed in as part of a POST request and may optionally be encoded as Base64.\n"
					+ "The request can also be configured to pass Form parameters mapped into the call from other\n"
					+ "functions or data flow, allowing for programmatic (robotic) form processing that mimics human\n"
					+ "interactions.\n\n"
					+ "Requests and responses may be mapped to Semantic Types that are used as request or response\n"
					+ "objects, allowing the requests and responses to be exposed as REST API endpoints in the data \n"
					+ "engine. It is assumed JSON format is used to serialize requests and responses.  Further tuning \n"
					+ "of serialization behavior can be controlled by passing parameters to serializer or deserializer.\n\n"
					+ "Character sets for requests and reposnes may be specified to override default behavior. \n"
					+ "When not specified, the default CCSID is UTF-8.\n\n"
					+ "Specifying URI fragment variables can be done in the following way:\n\n"
					+ "\t'/mysite/{version}/data/{state}'\n\n"
					+ "This mapping results in version and state variables being defined in the HTTP request and\n"
					+ "users can then set the variables in the query object of an EXECUTE call from a function,\n"
					+ "actor, event trigger or DSQL query, like so:\n\n"
					+ "\tHTTPRequest req = my_HTTP_Server.lookupRequest('fetch_CountryHistory_All');\n"
					+ "\treq.setParameterValue('version', 'v1.2');\n"
					+ "\treq.setParameterValue('state', 'NY');\n"
					+ "\tHTTPResponse resp = my_HTTP_Server.execute(req);\n"
					+ "\t\n"
					+ "The resulting URI will then be:\n\n"
					+ "\t/mysite/v1.2/data/NY\n"
					+ "\t\n"
					+ "This can be very useful in situations where global changes, such as API versioning or\n"
					+ "regional settings need to be applied across a variety of extrnal HTTP requests.\n\n"
					+ "Specifying Query parameters follows the basic HTTP format of ? separator and &parameters.\n\n"
					+ "URI, query parameters, body, headers and cookies support template variables with syntax\n\n"
					+ "\t{%%name%%}            - without default value\n"
					+ "\t{%%name:%%}           - with empty default value \n"
					+ "\t{%%name:some_value%%} - with default value \n\n"
					+ "Definition samples:\n\n"
					+ "\tquery parameters( 'param1' '{%%param1name:optional_default_value%%}')\n"
					+ "\tquery parameters( 'returnUrl' '/return/url/{%%url_value%%}/')\n\n"
					+ "Then template variables can be set by name:\n\n"
					+ "\treq.setParameterValue('name', 'some value');\n\n"
					+ "Combinations of fragments and parameters may be used to construct dynamic URL's as\n"
					+ "well as perform Form Data Entry and assemble HTTP query requests based on event  \n"
					+ "flows, human interactions or cognitive automation processes."
					);

		}
		
		@Override
		public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
			// The whole parsed statement is kept so that invoke can read any parameter later.
			return new Definition(dslStatement);
		}
		
		@Override
		public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
			
			// The cast relies on this operation's own convertDslToSl having built the Definition.
			DSLStatement stmt = ((Definition)slStatement).statement;
			
			String httpRequestName = stmt.getParameter("name").getValue();
			
			// Duplicate names are rejected before any request object is built, so a failed CREATE
			// leaves the stored request as it was.
			if ( HTTPRequestRepositoryUtils.existsHttpRequest(callable.getObjectName(), httpRequestName) ) {
				throw new Exception("Http request with specified name already exists.");
			}
			
			HTTPRequest request = new HTTPRequest();
			request.setMethod(stmt.getParameter("method").getValue());
			request.setUri(stmt.getParameter("uri").getValue());
			setBodyData(stmt, request);
			// getValue(0) yields 0 when TIMEOUT is omitted, and 0 is treated as "not given". As a
			// result, TIMEOUT 0 cannot be stored explicitly.
			int t = stmt.getParameter("timeout").getValue(0);
			if ( t != 0 ) {
				request.setTimeout(t);
			}
			// With null as the default, an omitted set leaves that map null on the request rather
			// than empty; DESCRIBE later shows such maps as {}.
			request.setQueryParameters(nameValueSetToMap(stmt, "queryparamsset", null));
			request.setFormParameters(nameValueSetToMap(stmt, "formparamsset", null));
			request.setHeaders(nameValueSetToMap(stmt, "headersset", null));
			request.setCookies(nameValueSetToMap(stmt, "cookiesset", null));
			// Each status code is copied with its whole spath-to-type map; with no RESPONSE
			// SEMANTIC TYPES clause the empty HashMap default makes the loop a no-op.
			for ( Entry<String, Map<String, String>> kv : nameSetNameValueSetToMap(stmt, new HashMap<>(), "semanticypesset", "statusCode", "semanticypesset1", "spath", "type").entrySet() ) {
				request.getResponseSemanticTypes().set(kv.getKey(), kv.getValue());
			}
			// The optional string settings are copied only when their modifier was given;
			// otherwise the request keeps whatever the constructor left.
			if ( stmt.existsParameter("requestSemanticType") ) {
				request.setRequestSemanticType(stmt.getParameter("requestSemanticType").getValue());
			}
			if ( stmt.existsParameter("serializerProperties") ) {
				request.setSerializerProperties(stmt.getParameter("serializerProperties").getValue());
			}
			if ( stmt.existsParameter("deserializerProperties") ) {
				request.setDeserializerProperties(stmt.getParameter("deserializerProperties").getValue());
			}
			if ( stmt.existsParameter("requestCharsetName") ) {
				request.setRequestCharsetName(stmt.getParameter("requestCharsetName").getValue());
			}
			if ( stmt.existsParameter("responseCharsetName") ) {
				request.setResponseCharsetName(stmt.getParameter("responseCharsetName").getValue());
			}
			
			// The request is stored under the server's object name, the same scope the existence
			// check above used.
			HTTPRequestRepositoryUtils.saveHttpRequest(callable.getObjectName(), httpRequestName, request);
			
			return new SLResponse();
		}
		
		/**
		 * Shared with ALTER. When data is present, the BASE64 flag makes it decoded bytes,
		 * otherwise the string is stored as is. With no data the current body is kept, so this
		 * path cannot clear a body.
		 */
		static void setBodyData(DSLStatement stmt, HTTPRequest request) {
			String data = stmt.getParameter("data").getValue(null);
			if ( data != null ) {
				if ( stmt.existsModifier("BASE64") ) {
					// Decoding yields bytes, so the request's data is no longer a String; DESCRIBE
					// detects this and re-encodes it as Base64 for display.
					request.setData(Base64.decode(data));
				} else {
					request.setData(data);
				}
			}
		}

		/**
		 * Carries the parsed statement from convertDslToSl to invoke.
		 */
		static class Definition extends AbstractSLStatement {
			private DSLStatement statement;
			
			Definition(DSLStatement dslStatement) {
				super(NAME);
				this.statement = dslStatement;
			}
		}
		
	}
	
	// ALTER HTTP REQUEST
	static class WebServerAlterHttpRequestOperation extends AbstractWebServerOperation {
		
		public static final String NAME = "alter http request";
		
		/**
		 * Builds the ALTER grammar. Unlike CREATE, every modifier is optional, and each list-like
		 * setting has a REMOVE/ADD/SET triple that invoke applies in that order.
		 */
		public WebServerAlterHttpRequestOperation() {
			
			createDSLSyntax(NAME);
			
			// The completion adviser offers the names of the requests already stored under this
			// server.
			syntax.setAction("ALTER HTTP REQUEST")
				.addActionParameter(new IdentifierParameter("name").setCompletionAdviser(new HTTPRequestCompletionAdviser()));
			
			// The new name is read as newname so it does not clash with the action parameter
			// "name".
			syntax.addModifier(new Modifier("SET NAME")
					.addParameter(new IdentifierParameter("name").setName("newname"))
					.setRequired(false));
			// Accepts the same seven verbs as HttpMethodEnum, declared inline with
			// case-insensitive matching.
			syntax.addModifier(new Modifier("SET METHOD")
					.addParameter(new EnumParameter("method")
							.addPossibleValues("POST", "GET", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")
							.setCaseSensitive(false))
					.setRequired(false));
			syntax.addModifier(new Modifier("SET URI")
					.addParameter(new StringParameter("uri"))
					.setRequired(false));
			// The same compound as in CREATE, with SET BODY DATA in place of BODY DATA; both use
			// the "data" parameter that setBodyData reads.
			syntax.addModifier(new CompoundModifier("BodyDataCompound")
					.addModifier(new Modifier("SET BODY DATA").addParameter(new StringParameter("data")))
					.addModifier(new Modifier("BASE64").setRequired(false))
					.setRequired(false));
			syntax.addModifier(new Modifier("SET TIMEOUT")
					.addParameter(new IntegerParameter("timeout"))
					.setRequired(false));

			// Each REMOVE set lists names only, while ADD and SET take name/value pairs; all three
			// set names are passed together to removeAddAndSetMap.
			syntax.addModifier(createNameSet("REMOVE QUERY PARAMETERS", "queryparamssetremove"));
			syntax.addModifier(createNameValueSet("ADD QUERY PARAMETERS", "queryparamssetadd"));
			syntax.addModifier(createNameValueSet("SET QUERY PARAMETERS", "queryparamssetset"));
			syntax.addModifier(createNameSet("REMOVE FORM PARAMETERS", "formparamssetremove"));
			syntax.addModifier(createNameValueSet("ADD FORM PARAMETERS", "formparamssetadd"));
			syntax.addModifier(createNameValueSet("SET FORM PARAMETERS", "formparamssetset"));
			syntax.addModifier(createNameSet("REMOVE HEADERS", "headerssetremove"));
			syntax.addModifier(createNameValueSet("ADD HEADERS", "headerssetadd"));
			syntax.addModifier(createNameValueSet("SET HEADERS", "headerssetset"));
			syntax.addModifier(createNameSet("REMOVE COOKIES", "cookiessetremove"));
			syntax.addModifier(createNameValueSet("ADD COOKIES", "cookiessetadd"));
			syntax.addModifier(createNameValueSet("SET COOKIES", "cookiessetset"));
			
			// For removal the inner spath set is optional, so a status code listed alone removes
			// all of its types.
			syntax.addModifier(createNameSetNameSet("REMOVE RESPONSE SEMANTIC TYPES", "semantictypessetremove", "statusCode", "semantictypessetremove1", "spath"));
			syntax.addModifier(createNameSetNameValueSet("ADD RESPONSE SEMANTIC TYPES", "semantictypessetadd", "statusCode", "semantictypessetadd1", "spath", "type"));
			syntax.addModifier(createNameSetNameValueSet("SET RESPONSE SEMANTIC TYPES", "semantictypessetset", "statusCode", "semantictypessetset1", "spath", "type"));
			syntax.addModifier(new Modifier("SET REQUEST SEMANTIC TYPE").addParameter(new StringParameter("semantic type").setName("requestSemanticType")).setRequired(false));
			syntax.addModifier(new Modifier("SET SERIALIZER PROPERTIES").addParameter(new StringParameter("properties").setName("serializerProperties")).setRequired(false));
			syntax.addModifier(new Modifier("SET DESERIALIZER PROPERTIES").addParameter(new StringParameter("properties").setName("deserializerProperties")).setRequired(false));
			// ALTER writes these as charset names, the same fields CREATE fills from REQUEST CCSID
			// and RESPONSE CCSID.
			syntax.addModifier(new Modifier("SET REQUEST CHARSET NAME").addParameter(new StringParameter("charset name").setName("requestCharsetName")).setRequired(false));
			syntax.addModifier(new Modifier("SET RESPONSE CHARSET NAME").addParameter(new StringParameter("charset name").setName("responseCharsetName")).setRequired(false));

			syntax.setDescription("Alters existing HTTP request object.");

		}
		
		@Override
		public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
			return new Definition(dslStatement);
		}
		
		@Override
		public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
			
			DSLStatement stmt = ((Definition)slStatement).statement;
			
			String httpRequestName = stmt.getParameter("name").getValue();
			
			// Lookup yields null for an unknown name; this is checked before anything is changed.
			HTTPRequest request = HTTPRequestRepositoryUtils.lookupHttpRequest(callable.getObjectName(), httpRequestName);
			if ( request == null ) {
				throw new Exception("HTTP request object with specified name doesn't exist.");
			}
			
			// isPresent separates an omitted SET METHOD from a given one, so fields that are not
			// mentioned keep their stored values.
			if ( stmt.getParameter("method").isPresent() ) {
				request.setMethod(stmt.getParameter("method").getValue());
			}
			if ( stmt.getParameter("uri").isPresent() ) {
				request.setUri(stmt.getParameter("uri").getValue());
			}
			
			// Same body rule as CREATE: when no SET BODY DATA is given, the stored body stays.
			WebServerCreateHttpRequestOperation.setBodyData(stmt, request);
			if ( stmt.getParameter("timeout").isPresent() ) {
				// A given value of 0 is skipped like an absent one, so the stored timeout stays.
				int t = Integer.valueOf(stmt.getParameter("timeout").getValue());
				if ( t != 0 ) {
					request.setTimeout(t);
				}
			}
			
			// Each map goes through remove, then add, then replace. For example, stored {a=1, b=2}
			// with REMOVE (a) and ADD (c 3) becomes {b=2, c=3}, and any SET clause discards that
			// result and uses its own pairs instead.
			request.setQueryParameters(removeAddAndSetMap(stmt, request.getQueryParameters(), "queryparamssetremove", "queryparamssetadd", "queryparamssetset"));
			request.setFormParameters(removeAddAndSetMap(stmt, request.getFormParameters(), "formparamssetremove", "formparamssetadd", "formparamssetset"));
			request.setHeaders(removeAddAndSetMap(stmt, request.getHeaders(), "headerssetremove", "headerssetadd", "headerssetset"));
			request.setCookies(removeAddAndSetMap(stmt, request.getCookies(), "cookiessetremove", "cookiessetadd", "cookiessetset"));
			
			HTTPResponseSemanticTypes responseSemanticTypes = request.getResponseSemanticTypes();
			
			// A null result means there was no REMOVE RESPONSE SEMANTIC TYPES clause; within it,
			// an entry's value is null when no spath set followed the status code.
			Map<String, List<String>> removeTypes = nameSetNameSetToMapList(stmt, null, "semantictypessetremove", 
					"statusCode", "semantictypessetremove1", "spath");
			if ( removeTypes != null ) {
				for ( Entry<String, List<String>> kv : removeTypes.entrySet() ) {
					// When spaths are listed, only those pairs are removed; otherwise the whole
					// status code goes. For example, 404 with (x) removes only 404/x and leaves
					// other spaths under 404.
					if ( kv.getValue() != null && kv.getValue().size() > 0 ) {
						for ( String spath : kv.getValue() ) {
							responseSemanticTypes.remove(kv.getKey(), spath);
						}
					} else {
						responseSemanticTypes.remove(kv.getKey());
					}
				}
			}
			
			// ADD sets one pair at a time, so existing spaths under the same status code survive
			// unless the same spath is given again.
			for ( Entry<String, Map<String, String>> kv : nameSetNameValueSetToMap(stmt, new HashMap<>(), "semantictypessetadd", 
					"statusCode", "semantictypessetadd1", "spath", "type").entrySet() ) {
				for ( Entry<String, String> kv1 : kv.getValue().entrySet() ) {
					request.getResponseSemanticTypes().set(kv.getKey(), kv1.getKey(), kv1.getValue());
				}
			}

			// The null default marks an absent SET clause; when SET is present, removeAll clears
			// everything first, so SET overrides both the REMOVE and ADD steps above.
			Map<String, Map<String, String>> setTypes = nameSetNameValueSetToMap(stmt, null, "semantictypessetset", 
					"statusCode", "semantictypessetset1", "spath", "type");
			if ( setTypes != null ) {
				request.getResponseSemanticTypes().removeAll();
				for ( Entry<String, Map<String, String>> kv : setTypes.entrySet() ) {
					request.getResponseSemanticTypes().set(kv.getKey(), kv.getValue());
				}
			}
			
			if ( stmt.existsParameter("requestSemanticType") ) {
				request.setRequestSemanticType(stmt.getParameter("requestSemanticType").getValue());
			}
			if ( stmt.existsParameter("serializerProperties") ) {
				request.setSerializerProperties(stmt.getParameter("serializerProperties").getValue());
			}
			if ( stmt.existsParameter("deserializerProperties") ) {
				request.setDeserializerProperties(stmt.getParameter("deserializerProperties").getValue());
			}
			if ( stmt.existsParameter("requestCharsetName") ) {
				request.setRequestCharsetName(stmt.getParameter("requestCharsetName").getValue());
			}
			if ( stmt.existsParameter("responseCharsetName") ) {
				request.setResponseCharsetName(stmt.getParameter("responseCharsetName").getValue());
			}
			
			// A null newname means no SET NAME clause, and the request is saved back under its
			// current name.
			String newname = stmt.getParameter("newname").getValue();
			if ( newname != null ) {
				// The target name is checked first, so SET NAME to the request's own current name
				// fails because that name already exists.
				if ( HTTPRequestRepositoryUtils.existsHttpRequest(callable.getObjectName(), newname) ) {
					throw new Exception("HTTP request with name '" + newname + "' already exists.");
				}
				// The new entry is saved before the old one is removed, so if saving throws, the
				// request is still stored under its old name.
				HTTPRequestRepositoryUtils.saveHttpRequest(callable.getObjectName(), newname, request);
				HTTPRequestRepositoryUtils.removeHttpRequest(callable.getObjectName(), httpRequestName);
			} else {
				HTTPRequestRepositoryUtils.saveHttpRequest(callable.getObjectName(), httpRequestName, request);
			}
			
			
			return new SLResponse();
		}
		
		private Map<String, String> removeAddAndSetMap(DSLStatement dslStatement, Map<String, String> params, 
				String removeSetName, String addSetName, String setSetName) {
			// Uses "name" and "value", the same defaults createNameValueSet and createNameSet
			// declare.
			return removeAddAndSetMap(dslStatement, params, removeSetName, addSetName, setSetName, "name", "value");
		}

		/**
		 * params is the map taken from the request; remove and putAll change that map directly,
		 * and the method returns whichever map ends up current.
		 */
		private Map<String, String> removeAddAndSetMap(DSLStatement dslStatement, Map<String, String> params, 
				String removeSetName, String addSetName, String setSetName, String firstName, String secondName) {
			List<String> queryparamsRemove = nameSetToList(dslStatement, removeSetName, null, firstName);
			// When the request has no map yet, REMOVE has nothing to act on and is skipped.
			if ( queryparamsRemove != null && params != null ) {
				queryparamsRemove.forEach(params::remove);
			}
			
			Map<String, String> queryparamsAdd = nameValueSetToMap(dslStatement, addSetName, null, firstName, secondName);
			if ( queryparamsAdd != null ) {
				if ( params != null ) {
					params.putAll(queryparamsAdd);
				} else {
					// With no existing map, the ADD pairs become the whole map.
					params = queryparamsAdd;
				}
			}
			
			Map<String, String> queryparamsSet = nameValueSetToMap(dslStatement, setSetName, null, firstName, secondName);
			if ( queryparamsSet != null ) {
				// SET replaces whatever remove and add produced with exactly the pairs it lists.
				params = queryparamsSet;
			}
			
			return params;
		}

		static class Definition extends AbstractSLStatement {
			private DSLStatement statement;
			
			Definition(DSLStatement dslStatement) {
				super(NAME);
				this.statement = dslStatement;
			}
		}
		
	}
	
	// LIST HTTP REQUESTS
	static class WebServerListHttpRequestsOperation extends AbstractWebServerOperation {
		
		public static final String NAME = "list http requests";
		
		public WebServerListHttpRequestsOperation() {
			
			createDSLSyntax(NAME);
			
			syntax.setAction("LIST HTTP REQUESTS");
			
			syntax.setDescription("Lists HTTP request objects owned by this server.");

		}
		
		@Override
		public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
			return new Definition();
		}
		
		@Override
		public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
		
			RowSet rowset = new RowSet(createResultMetaData());
			// Each stored name is looked up separately to read its method, URI and timeout for the
			// row.
			List<String> requestNames = HTTPRequestRepositoryUtils.listHttpRequests(callable.getObjectName());
			for ( String name : requestNames ) {
				HTTPRequest request = HTTPRequestRepositoryUtils.lookupHttpRequest(callable.getObjectName(), name);
				rowset.addToRowSet(name, request.getMethod(), request.getUri(), request.getTimeout());
			}
			
			return new SLResponse(rowset);
		}
		
		/**
		 * The column order must match the value order passed to addToRowSet in invoke.
		 */
		static RowMetaData createResultMetaData() {
			RowMetaData result = new RowMetaData(10);
			addColumn(result, "Name");
			addColumn(result, "Method");
			addColumn(result, "Uri");
			addColumn(result, "Timeout");
			return result;
		}

		static class Definition extends AbstractSLStatement {
			Definition() {
				super(NAME);
			}
		}
		
	}
	
	// DROP HTTP REQUEST
	static class WebServerDropHttpRequestOperation extends AbstractWebServerOperation {
		
		public static final String NAME = "drop http request";
		
		public WebServerDropHttpRequestOperation() {
			
			createDSLSyntax(NAME);
			
			syntax.setAction("DROP HTTP REQUEST")
				.addActionParameter(new IdentifierParameter("name").setCompletionAdviser(new HTTPRequestCompletionAdviser()));

			syntax.setDescription("Drops specified HTTP request object.");
			
		}
		
		@Override
		public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
			// Only the request name is needed, so it is copied out of the statement here.
			return new Definition(dslStatement.getParameter("name").getValue());
		}
		
		@Override
		public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
			
			// removeHttpRequest returns false for an unknown name, and that is turned into an
			// error.
			if ( !HTTPRequestRepositoryUtils.removeHttpRequest(callable.getObjectName(), ((Definition)slStatement).name) ) {
				throw new Exception("Specified HTTP request doesn't exist.");
			}
			
			return new SLResponse();
		}
		
		static class Definition extends AbstractSLStatement {
			
			String name;
			
			Definition(String n) {
				super(NAME);
				this.name = n;
			}
		}
		
	}
	
	// DESCRIBE HTTP REQUEST
	static class WebServerDescribeHttpRequestOperation extends AbstractWebServerOperation {
		
		public static final String NAME = "describe http request";
		
		public WebServerDescribeHttpRequestOperation() {
			
			createDSLSyntax(NAME);
			
			syntax.setAction("DESCRIBE HTTP REQUEST")
				.addActionParameter(new IdentifierParameter("name").setCompletionAdviser(new HTTPRequestCompletionAdviser()));

			// invoke checks these options in a fixed order and uses the first one it finds; with
			// none given, it returns the full property summary.
			syntax.addModifier(new ChoiceModifier("DescribeOptions")
					.addPossibleValue("BODY DATA")
					.addPossibleValue("QUERY PARAMETERS")
					.addPossibleValue("FORM PARAMETERS")
					.addPossibleValue("HEADERS")
					.addPossibleValue("COOKIES")
					.addPossibleValue("RESPONSE SEMANTIC TYPES")
					.addPossibleValue("USER PARAMETERS")
					.setRequired(false));
			
			syntax.setDescription("Describes specified HTTP request object.");

		}
		
		@Override
		public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
			return new Definition(dslStatement);
		}
		
		@Override
		public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
			
			DSLStatement stmt = ((Definition)slStatement).statement;
			HTTPRequest request = HTTPRequestRepositoryUtils.lookupHttpRequest(callable.getObjectName(), 
					stmt.getParameter("name").getValue());
			
			// An unknown name fails before any result is built.
			if ( request == null ) {
				throw new Exception("Specified HTTP request doesn't exist.");
			}
			
			RowSet result;
			if ( stmt.existsModifier("BODY DATA") ) {
				RowMetaData meta = new RowMetaData();
				addColumn(meta, "Body Data");
				result = new RowSet(meta);
				// String bodies are shown as is and byte bodies as Base64 text. An absent body
				// shows the text "null" here, while the summary below stores an actual null.
				result.addToRowSet(request.getData() == null ? "null" : (request.getData() instanceof String ? 
						request.getDataString() : Base64.encodeBytes(request.getDataBytes())));

			} else if ( stmt.existsModifier("QUERY PARAMETERS") ) {
				// displayMap returns a header-only result when the request's map is null.
				result = displayMap(request.getQueryParameters());
			} else if ( stmt.existsModifier("FORM PARAMETERS") ) {
				result = displayMap(request.getFormParameters());
			} else if ( stmt.existsModifier("HEADERS") ) {
				result = displayMap(request.getHeaders());
			} else if ( stmt.existsModifier("COOKIES") ) {
				result = displayMap(request.getCookies());
			} else if ( stmt.existsModifier("RESPONSE SEMANTIC TYPES") ) {
				// Flattened to one row per status code and spath pair; a status code whose inner
				// map is empty produces no row.
				result = displayMapMap(request.getResponseSemanticTypes().getMap(), "Status Code", "SPath", "Semantic Type");
			} else if ( stmt.existsModifier("USER PARAMETERS") ) {
				RowMetaData meta = new RowMetaData();
				addColumn(meta, "Name");
				addColumn(meta, "Context");
				addColumn(meta, "Default Value");
				addColumn(meta, "Required");
				result = new RowSet(meta);
				// One row per template variable. Context is the variable's context converted to
				// text, and a variable without a default shows "n/a" under Default Value and "x"
				// under Required.
				for ( String name : request.getTemplate().getTemplatesParameterNames() ) {
					Optional<String> defaultValue = request.getTemplate().getTemplateParameterDefaultValue(name);
					result.addToRowSet(
							name,
							request.getTemplate().getTemplateParameterContext(name).toString(),
							defaultValue.orElse("n/a"),
							defaultValue.isPresent() ? "" : "x"
							);
				}
			} else {
				// The default summary puts one property per row in a Name/Value layout; the values
				// are objects, so maps appear in their toString form.
				RowMetaData meta = new RowMetaData();
				addColumn(meta, "Name");
				addColumn(meta, "Value");
				result = new RowSet(meta);
				
				result.addToRowSet("Method", request.getMethod());
				result.addToRowSet("URI", request.getUri());
				result.addToRowSet("Timeout", request.getTimeout());
				result.addToRowSet("Body Data", request.getData() == null ? null : (request.getData() instanceof String ? 
						request.getDataString() : Base64.encodeBytes(request.getDataBytes())));
				// Null maps and an absent request semantic type are shown as "{}" or "None" rather
				// than left empty.
				result.addToRowSet("Query Parameters", request.getQueryParameters() != null ? request.getQueryParameters() : "{}");
				result.addToRowSet("Form Parameters", request.getFormParameters() != null ? request.getFormParameters() : "{}");
				result.addToRowSet("Headers", request.getHeaders() != null ? request.getHeaders() : "{}");
				result.addToRowSet("Cookies", request.getCookies() != null ? request.getCookies() : "{}");
				result.addToRowSet("User Parameters", request.getTemplate().getTemplatesParameterNames() != null ? request.getTemplate().getTemplatesParameterNames() : "{}");
				result.addToRowSet("Request Semantic Type", request.getRequestSemanticType() != null ? request.getRequestSemanticType() : "None");
				result.addToRowSet("Response Semantic Types", request.getResponseSemanticTypes() != null ? request.getResponseSemanticTypes().getMap() : "{}");
				result.addToRowSet("Serializer Properties", request.getSerializerProperties());
				result.addToRowSet("Deserializer Properties", request.getDeserializerProperties());
				result.addToRowSet("Request Charset Name", request.getRequestCharsetName() != null ? request.getRequestCharsetName() : "None");
				result.addToRowSet("Response Charset Name", request.getResponseCharsetName() != null ? request.getResponseCharsetName() : "None");
			}
			
			return new SLResponse(result);
		}
		
		private RowSet displayMap(Map<String, String> params) throws SQLException {
			return displayMap(params, "Name", "Value");
		}
		
		/**
		 * Two columns named by the caller, with one row per map entry; a null map gives a
		 * header-only result.
		 */
		private RowSet displayMap(Map<String, String> params, String firstName, String secondName) throws SQLException {
			RowMetaData meta = new RowMetaData();
			addColumn(meta, firstName);
			addColumn(meta, secondName);
			RowSet result = new RowSet(meta);
			if ( params != null ) {
				for ( Entry<String, String> kv : params.entrySet() ) {
					result.addToRowSet(kv.getKey(), kv.getValue());
				}
			}
			return result;
		}
		
		/**
		 * Three columns: outer key, inner key and inner value, one row per inner entry.
		 */
		private RowSet displayMapMap(Map<String, Map<String, String>> params, String firstName, String secondName, String thirdName) throws SQLException {
			RowMetaData meta = new RowMetaData();
			addColumn(meta, firstName);
			addColumn(meta, secondName);
			addColumn(meta, thirdName);
			RowSet result = new RowSet(meta);
			if ( params != null ) {
				for ( Entry<String, Map<String, String>> kv : params.entrySet() ) {
					for ( Entry<String, String> kv1 : kv.getValue().entrySet() ) {
						result.addToRowSet(kv.getKey(), kv1.getKey(), kv1.getValue());
					}
				}
			}
			return result;
		}
		
		/**
		 * Holds the parsed statement so invoke can check which describe option was given.
		 */
		static class Definition extends AbstractSLStatement {
			private DSLStatement statement;
			Definition(DSLStatement stmt) {
				super(NAME);
				this.statement = stmt;
			}
		}
		
	}
	
	// DESCRIBE SERVER
	static class WebServerDescribeServerOperation extends AbstractWebServerOperation {
		
		public static final String NAME = "describe server";
		
		public WebServerDescribeServerOperation() {
			
			createDSLSyntax(NAME);
			
			syntax.setAction("DESCRIBE SERVER");
			
			syntax.setDescription("Returns connected server info.");

		}
		
		@Override
		public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
			return new Definition();
		}
		
		@Override
		public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
			
			// Uses the shared Property/Value layout, one server attribute per row.
			RowSet result = new RowSet(createResultDescriptorPropertyValue());
			
			result.addToRowSet("Name", callable.getObjectName().getSchemaQualifiedStatementName());
			result.addToRowSet("Factory Type", callable.getFactoryType());
			result.addToRowSet("Factory Name", callable.getFactoryName());
			result.addToRowSet("Server Role", callable.getServerRole().toString());
			result.addToRowSet("Server Type", callable.getServerType());
			// The running flag is reduced to the text STARTED or STOPPED.
			result.addToRowSet("Server State", callable.isRunning() ? "STARTED" : "STOPPED");
			result.addToRowSet("Connection State", callable.getConnectionState().toString());
			// The invalid flag is shown as "x" or blank, in the same style as the Required column
			// above.
			result.addToRowSet("Invalid", callable.isInvalid() ? "x" : "");
			result.addToRowSet("Last Error", callable.getLastError() != null ? callable.getLastError() : "");
			// A timestamp of 0 counts as "no error recorded" and shows blank; any other value is
			// formatted by AbstractOperation.formatDate.
			result.addToRowSet("Last Error Timestamp", callable.getLastErrorTimeStamp() != 0 ? 
					AbstractOperation.formatDate(callable.getLastErrorTimeStamp()) : "");

			return new SLResponse(result);
		}

		
		static class Definition extends AbstractSLStatement {
			protected Definition() {
				super(NAME);
			}
		}
		
	}
	
	// CALL
	public static class WebServerCallHttpRequestOperation extends AbstractWebServerOperation {
		
		/**
		 * The same word is used as both the operation name and its action keyword.
		 */
		public static final String NAME = "call";

		public WebServerCallHttpRequestOperation() {
			createDSLSyntax(NAME);
			
			syntax.setAction(NAME);
			
			// The shared helper adds the action parameters so that other grammars can reuse the
			// request-name-plus-parameters shape.
			addHttpRequestWithParameters("name", p -> syntax.addActionParameter(p));
			
			syntax.setDescription("Executes specified HTTP request.");
		}

		/**
		 * Feeds two parameters to the consumer: the request name, stored under requestName, and an
		 * optional PARAMETERSSET whose elements are name/value pairs separated by "=".
		 */
		public static void addHttpRequestWithParameters(String requestName, Consumer<AbstractParameter> p) {
			p.accept(new IdentifierParameter("http request name").setName(requestName)
					.setCompletionAdviser(new HTTPRequestCompletionAdviser()));
			// Elements use the "name" and "value" parameter names, which the short
			// nameValueSetToMap overload reads by default.
			p.accept(new SetParameter("PARAMETERSSET").setDelimiter(new Modifier("="))
					.addParameter(new IdentifierParameter("parameter name").setName("name"))
					.addParameter(new StringParameter("value"))
					.setRequired(false));
		}

		@Override
		public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
			return new Definition(dslStatement);
		}
		
		@Override
		public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
			DSLStatement stmt = ((Definition)slStatement).statement;
			// This is null when no parameters were given, and it is passed to executeRequest as
			// is.
			Map<String, String> parametersMap = nameValueSetToMap(stmt, "PARAMETERSSET", null);
			// The request is run by the server object under the name from the statement, with the
			// caller's timeout passed through.
			HTTPResponse response = (HTTPResponse)((WebServerObject)callable).executeRequest(null, stmt.getParameter("name").getValue(), timeout, parametersMap);

			RowSet result = new RowSet(createResultDescriptorPropertyValue());
			result.addToRowSet("Status Code", response.getStatusCode());
			result.addToRowSet("Reason Line", response.getReasonLine());
			result.addToRowSet("Version", response.getVersion());
			result.addToRowSet("Original URI", response.getOriginalUri());
			result.addToRowSet("Effective URI", response.getEffectiveUri());
			// strData stays null when the response has no body, which leaves the Data row empty.
			String strData = null;
			if ( response.getData() != null ) {
				try {
					// The bytes are decoded with the platform default charset; if that throws, the
					// body is shown as Base64 text instead.
					strData = new String(response.getData());
				} catch (Exception e) {
					strData = new Base64Encoder().encode(response.getData());
				}
			}
			result.addToRowSet("Data", strData);
			// A dashed marker row separates the fixed properties from the header rows; trailers
			// follow after a second marker, all in the same two-column result.
			result.addToRowSet("Headers", "----------");
			if ( response.getHeaders() != null ) {
				for ( Entry<String, String> kv : response.getHeaders().entrySet() ) {
					result.addToRowSet(kv.getKey(), kv.getValue());
				}
			}
			result.addToRowSet("Trailers", "----------");
			if ( response.getTrailers() != null ) {
				for ( Entry<String, String> kv : response.getTrailers().entrySet() ) {
					result.addToRowSet(kv.getKey(), kv.getValue());
				}
			}
			
			return new SLResponse(result);
		}

		
		static class Definition extends AbstractSLStatement {
			
			private DSLStatement statement;
			
			protected Definition(DSLStatement stmt) {
				super(NAME);
				this.statement = stmt;
			}
		}
		
	}
	
	
	/*********************************************************************************************
	 * Common composite parameters
	 */
	public static Modifier createNameValueSet(String name, String setName) {
		// Uses the same "name" and "value" defaults that the short nameValueSetToMap overload
		// reads, so the two match.
		return createNameValueSet(name, setName, "name", "value");
	}
	
	public static Modifier createNameValueSet(String name, String setName, String nameParameter, String valueParameter) {
		// An optional modifier wrapping a set whose elements are two strings.
		return new Modifier(name).addParameter(new SetParameter(setName)
				.addParameter(new StringParameter(nameParameter))
				.addParameter(new StringParameter(valueParameter)))
			.setRequired(false);
	}
	
	public static Map<String, String> nameValueSetToMap(DSLStatement statement, String setName, Map<String, String> defaultValue) {
		// Reads pairs using the default "name" and "value" parameters.
		return nameValueSetToMap(statement, setName, defaultValue, "name", "value");
	}
	
	/**
	 * Collects a set of pairs into a new HashMap. If a name appears twice, its last value wins,
	 * and element order is not kept. When the set is absent, defaultValue is returned unchanged,
	 * which may be null.
	 */
	public static Map<String, String> nameValueSetToMap(StatementValueList statement, String setName, Map<String, String> defaultValue, String nameParameter, String valueParameter) {
		StatementSetValue s = statement.getSet(setName);
		if ( s.isPresent() ) {
			Map<String, String> result = new HashMap<>();
			for ( StatementValueList e : s.getElements() ) {
				result.put(e.getParameter(nameParameter).getValue(), 
						e.getParameter(valueParameter).getValue());
			}
			return result;
		}
		return defaultValue;
	}
	
	public static Modifier createNameSetNameValueSet(String name, String setName, String nameParameter, String setName1,
			String nameParameter1, String valueParameter1) {
		// The outer set's elements are a name followed by an inner set of name/value pairs.
		return new Modifier(name).addParameter(new SetParameter(setName)
				.addParameter(new StringParameter(nameParameter))
				.addParameter(new SetParameter(setName1)
						.addParameter(new StringParameter(nameParameter1))
						.addParameter(new StringParameter(valueParameter1))))
			.setRequired(false);
	}
	
	public static Map<String, Map<String, String>> nameSetNameValueSetToMap(DSLStatement statement, 
			Map<String, Map<String, String>> defaultValue, 
			String setName, String nameParameter, String setName1, String nameParameter1, String valueParameter1) {
		StatementSetValue s = statement.getSet(setName);
		if ( s.isPresent() ) {
			Map<String, Map<String, String>> result = new HashMap<>();
			for ( StatementValueList e : s.getElements() ) {
				// Inner sets default to a new empty map, so a status code given with no pairs maps
				// to {} rather than null; a repeated outer name keeps its last inner map.
				result.put(e.getParameter(nameParameter).getValue(), nameValueSetToMap(e, setName1, new HashMap<>(), nameParameter1, valueParameter1));
			}
			return result;
		}
		return defaultValue;
	}

	public static Modifier createNameSetNameSet(String name, String setName, String nameParameter, String setName1,
			String nameParameter1) {
		// Unlike createNameSetNameValueSet, the inner set is optional here, so an outer name may
		// be given alone.
		return new Modifier(name).addParameter(new SetParameter(setName)
				.addParameter(new StringParameter(nameParameter))
				.addParameter(new SetParameter(setName1)
						.addParameter(new StringParameter(nameParameter1))
						.setRequired(false)))
			.setRequired(false);
	}
	
	public static Map<String, List<String>> nameSetNameSetToMapList(DSLStatement statement, 
			Map<String, List<String>> defaultValue, 
			String setName, String nameParameter, String setName1, String nameParameter1) {
		StatementSetValue s = statement.getSet(setName);
		if ( s.isPresent() ) {
			Map<String, List<String>> result = new HashMap<>();
			for ( StatementValueList e : s.getElements() ) {
				// An absent inner set gives a null list, which ALTER takes as a request to remove
				// the whole status code.
				result.put(e.getParameter(nameParameter).getValue(), nameSetToList(e, setName1, null, nameParameter1));
			}
			return result;
		}
		return defaultValue;
	}
	
	public static Modifier createNameSet(String name, String setName) {
		// Defaults the element parameter to "name", the same key the short nameSetToList overload
		// reads.
		return createNameSet(name, setName, "name");
	}
	
	public static Modifier createNameSet(String name, String setName, String nameParameter) {
		return new Modifier(name).addParameter(new SetParameter(setName)
				.addParameter(new StringParameter(nameParameter)))
			.setRequired(false);
	}
	
	public static List<String> nameSetToList(DSLStatement statement, String setName, List<String> defaultValue) {
		return nameSetToList(statement, setName, defaultValue, "name");
	}
	
	public static List<String> nameSetToList(StatementValueList statement, String setName, List<String> defaultValue, String nameParameter) {
		StatementSetValue s = statement.getSet(setName);
		if ( s.isPresent() ) {
			// Keeps the elements' order and any duplicates, unlike the map-based readers.
			return s.getElements().stream().map(e -> e.getParameter(nameParameter).getValue()).collect(Collectors.toList());
		}
		return defaultValue;
	}

	
	/*********************************************************************************************
	 * Utilities
	 */
	static RowMetaData createResultDescriptorPropertyValue() {
		// Property/Value layout shared by DESCRIBE SERVER and CALL.
		RowMetaData result = new RowMetaData(10);
		AbstractDSLOperation.addColumn(result, "Property");
		AbstractDSLOperation.addColumn(result, "Value");
		return result;
	}
	
	/**
	 * Only null is replaced; an empty string is returned as is.
	 */
	static String valueOr(String value, String ifValueNull) {
		if ( value != null ) {
			return value;
		} else {
			return ifValueNull;
		}
	}

	
}
