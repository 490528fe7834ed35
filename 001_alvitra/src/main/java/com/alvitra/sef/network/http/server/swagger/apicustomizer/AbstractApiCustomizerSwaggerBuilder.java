/*
 * Provides the shared helpers that Swagger builders use to describe API-customizer rules. A
 * subclass supplies the rules through getRules, and these helpers turn each rule wrapper into
 * parts of an Operation: its URI, the HTTP method, the format parameters, the response codes and
 * the produced and consumed media types. The base path is either the inherited basePath or a
 * prefix built from the external URI of every rule, and relativeUriFromBasePath strips it from
 * operation paths. An optional Application narrows the method an operation is documented under. A
 * configuration set explicitly takes precedence over the one taken from acceptorConfiguration.
 */
package com.alvitra.sef.network.http.server.swagger.apicustomizer;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.swagger.AbstractSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.uri.UriUtils;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractApiCustomizerSwaggerBuilder extends AbstractSwaggerBuilder{

	private Iterable<? extends Object> rules;
	/**
	 * Null until setApiCustomizerConfiguration is called; while null,
	 * getApiCustomizerConfiguration falls back to acceptorConfiguration.
	 */
	private APICustomizerConfiguration apiCustomizerConfiguration;
	/**
	 * When null, acceptedByApplication applies no access check and only resolves wildcard methods.
	 */
	private Application application;
		
	public AbstractApiCustomizerSwaggerBuilder(String client) {
		super(client);
	}
	
	public void setApiCustomizerConfiguration(APICustomizerConfiguration apiCustomizerConfiguration){
		this.apiCustomizerConfiguration = apiCustomizerConfiguration;
	}
	
	protected APICustomizerConfiguration getApiCustomizerConfiguration(){
		if(apiCustomizerConfiguration != null){
			return apiCustomizerConfiguration;
		}else{			
			return acceptorConfiguration.getAPICustomizerConfiguration();
		}
	}
	
	public void setApplication(Application application){
		this.application = application;
	}
	
	/**
	 * With no explicit basePath the prefix is recomputed on every call, which queries getRules
	 * again each time.
	 */
	protected String getBasePath(){
		if(basePath != null){
			return basePath;
		}else{			
			return buildPrefixForRules();
		}
	}
	
	/**
	 * A URI outside the base path is returned unchanged; with base path "/api", "/api/users"
	 * becomes "/users" and "/api" itself becomes "/" because the empty remainder gets a leading
	 * slash.
	 */
	protected String relativeUriFromBasePath(String uri){
		if(uri.startsWith(getBasePath())){
			uri = uri.substring(getBasePath().length());
			if(!uri.startsWith("/")){
				uri = "/" + uri;
			}
		}
		return uri;
	}

	/**
	 * Every element of getRules is cast to AbstractRule, and UriUtils builds the prefix from their
	 * external URIs; any exception, including a failure of getRules or a failed cast, is logged
	 * and "/" is used instead.
	 */
	protected String buildPrefixForRules(){
		try {
			return UriUtils.buildPrefixForUris(
				(List) getRules()
					.stream()
					.map(r -> ((AbstractRule)r).getExternalURI())
					.collect(Collectors.toList())
			);
		} catch (Exception e) {
			Trace.logException(this, e, true);
			return "/";
		}
	}
	
	/**
	 * Returns the method in lower case, or null when an application is set and refuses every
	 * candidate method, so callers must treat null as "do not document". For a wildcard, the
	 * default method is tried first and then each HttpMethod in the order values() gives, and the
	 * first one the application matches wins. For example, with "*" and default "GET" on a URI the
	 * application allows only for PUT, GET fails, the loop reaches PUT, and the result is "put".
	 */
	protected String acceptedByApplication(String method, String uri, String defaultMethod){
	    
	    //without an application a wildcard method falls back to the default method
	    if(application == null){
	        if(method.contains("*")){
	            method = defaultMethod;
	        }
	    }else if(method.contains("*")){
	        method = null;
	        if(application.matches(defaultMethod, uri) != null){
	            method = defaultMethod;
	        }else{
	            for(HttpMethod httpMethod: HttpMethod.values()){
	                if(application.matches(httpMethod.name(), uri) != null){
	                    method = httpMethod.name();
	                    break;
	                }
	            }
	        }
	    }else{
	        //there is an application but not * in method
	        if(application.matches(method, uri) == null){
	            method = null;
	        }
	    }
	    if(method != null){
	        method = method.toLowerCase();
	    }
	    return method;
	}

	/**
	 * The checks run in order header, query, path, so a macro flagged as more than one kind
	 * becomes a header parameter. A null macro, a value macro or any other kind yields null, and
	 * callers add no parameter in that case. Only unsupported kinds that are not value macros are
	 * logged.
	 */
	protected AbstractSerializableParameter createParameterFromMacros(ParameterMacros parameterMacros){
		if(parameterMacros == null){
			return null;
		}else{		
			if(parameterMacros.isHttpHeader()){
				return new HeaderParameter().name(parameterMacros.getParameterName());
			}else if(parameterMacros.isUrlQueryParameter()){
				return new QueryParameter().name(parameterMacros.getParameterName());
			}else if(parameterMacros.isUriFragment()){
				return new PathParameter().name(parameterMacros.getParameterName());
			}else{
				//no other parameters types are currently supported
				//just return null as safe
				if(!parameterMacros.isAsValue()){
					Trace.logError(this, "Not supported macro '" + parameterMacros.getParameter() + "'.");
				}
				return null;
			}
		}
	}
	
	/**
	 * A return code of 0 means none was set and is documented as 200; a rule returning 201 is
	 * documented with 201.
	 */
	protected int getSuccessCode(AbstractRuleWrapper rule){
		if (rule.getRule().getReturnCode() == 0){
			return HttpURLConnection.HTTP_OK;
		}else{
			return rule.getRule().getReturnCode();
		}
	}
	
	/**
	 * The APICustomizerException from building the URI is logged and turned into null, so callers
	 * must check for null before using the path.
	 */
	protected String buildUri(AbstractRuleWrapper rule, AbstractRuleParametersResolver resolver){
		try {
			return new UriBuilder(rule.getUriMatcher()).build(resolver);
		} catch (APICustomizerException e) {
			Trace.logException(this, e, true);
			return null;
		}		
	}
	
	protected void addCustomizedResponses(Operation operation, AbstractRuleWrapper rule){
	    operation.response(getSuccessCode(rule), new Response().description("OK"));
		//a non-zero error code of the rule replaces each of the default error codes
		operation.response(rule.getRule().getErrorCode() != 0 ? rule.getRule().getErrorCode() : HttpURLConnection.HTTP_BAD_REQUEST, new Response().description("Invalid Request"));
		operation.response(rule.getRule().getErrorCode() != 0 ? rule.getRule().getErrorCode() : HttpURLConnection.HTTP_NOT_FOUND, new Response().description("Not Found"));
		// Operation.response keys responses by code, so a non-zero error code such as 409 makes
		// all three calls write the same entry, and only the last description, "DSQL Error" with
		// the exception schema, remains.
		operation.response(rule.getRule().getErrorCode() != 0 ? rule.getRule().getErrorCode() : HttpURLConnection.HTTP_INTERNAL_ERROR, httpExceptionResponse().description("DSQL Error"));
	}
	
	protected void addCustomizedProduces(Operation operation, AbstractRuleWrapper rule, boolean swaggerTemplate){
		//if there is a response format macros addDefaultProduces should be only ...value
		//so check for value
		//path, header or any other macro cannot know if the response will be json or xml from its definition
		//so it should return all supported formats
		if(rule.getResponseFormatMacros().isAsValue()){
			// "json" is checked before "xml", so a value containing both produces JSON only; any
			// other value, like plain text, falls back to "text/html", which never gets the
			// ";swagger=true" suffix.
			if(rule.getResponseFormatMacros().getValue().contains("json")){
				addDefaultProduces(operation, swaggerTemplate ? "application/json;swagger=true" : "application/json");
			}else if(rule.getResponseFormatMacros().getValue().contains("xml")){
				addDefaultProduces(operation, swaggerTemplate ? "application/xml;swagger=true" : "application/xml");
			}else{
				addDefaultProduces(operation, "text/html");
			}
		}else{
			addDefaultProduces(operation, swaggerTemplate ? "json;swagger=true" : "json", swaggerTemplate ? "xml;swagger=true" : "xml", "text/html");
		}
	}
	
	protected void addCustomizedConsumes(Operation operation, AbstractRuleWrapper rule, boolean swaggerTemplate){
		//if there is a request format macros addDefaultConsumes should be only ...value
		//so check for value
		//path, header or any other macro cannot know if the request will be json or xml from its definition
		//so it should return all supported formats
		if(rule.getRequestFormatMacros().isAsValue()){
			// Follows the same precedence as the produces mapping: json, then xml, then
			// "text/html" for anything else.
			if(rule.getRequestFormatMacros().getValue().contains("json")){
				addDefaultConsumes(operation, swaggerTemplate ? "application/json;swagger=true" : "application/json");
			}else if(rule.getRequestFormatMacros().getValue().contains("xml")){
				addDefaultConsumes(operation, swaggerTemplate ? "application/xml;swagger=true" : "application/xml");
			}else{
				addDefaultConsumes(operation, "text/html");
			}
		}else{
			addDefaultConsumes(operation, swaggerTemplate ? "json;swagger=true" : "json", swaggerTemplate ? "xml;swagger=true" : "xml", "text/html");
		}
	}

	/**
	 * Nothing is added when the rule's response-format macro is missing, is a value or is of an
	 * unsupported kind; the default example passed on matches the one the overload already sets.
	 */
	protected void addResponseFormatParameter(Operation operation, AbstractRuleWrapper rule, boolean swaggerTemplate){		
		AbstractSerializableParameter responseFormatParameter = createParameterFromMacros(rule.getResponseFormatMacros());
		if(responseFormatParameter != null){			
			addResponseFormatParameter(operation, swaggerTemplate ? "json;swagger=true" : "json", responseFormatParameter, swaggerTemplate);
		}
	}

	protected void addResponseFormatParameter(Operation operation, String defaultValue, AbstractSerializableParameter parameter, boolean swaggerTemplate){		
	    parameter
		    .description("Response data format. Overrides Accept header value.")
		    .required(false)
		    .type("string")
		    ._enum(Arrays.asList(new String[]{swaggerTemplate ? "json;swagger=true" : "json", swaggerTemplate ? "xml;swagger=true" : "xml", "string", "html"}))
		    .example(swaggerTemplate ? "json;swagger=true" : "json");
		operation
			.parameter(parameter);
		// The parameter is already attached to the operation, so overwriting its example here
		// still shows in the output; a null default keeps the "json" example set above.
		if(defaultValue != null){
			parameter
				.example(defaultValue);
		}
	}

	protected void addRequestFormatParameter(Operation operation, AbstractRuleWrapper rule, boolean swaggerTemplate){
		AbstractSerializableParameter requestFormatParameter = createParameterFromMacros(rule.getRequestFormatMacros());
		if(requestFormatParameter != null){
			addRequestFormatParameter(operation, requestFormatParameter, swaggerTemplate);
		}
	}
	
	/**
	 * Unlike the response format, the allowed values here omit "html".
	 */
	protected void addRequestFormatParameter(Operation operation, AbstractSerializableParameter requestFormatParameter, boolean swaggerTemplate){
		operation
			.parameter(requestFormatParameter
					.description("Request data format. Overrides Content-Type header value.")
					.required(false)
					.type("string")
					._enum(Arrays.asList(new String[]{swaggerTemplate ? "json;swagger=true" : "json", swaggerTemplate ? "xml;swagger=true" : "xml", "string"}))
					.example(swaggerTemplate ? "json;swagger=true" : "json")
				);
	}

	/**
	 * buildPrefixForRules casts every returned element to AbstractRule, so implementations must
	 * return only such rules.
	 */
	protected abstract List getRules() throws SwaggerBuilderException;
}
